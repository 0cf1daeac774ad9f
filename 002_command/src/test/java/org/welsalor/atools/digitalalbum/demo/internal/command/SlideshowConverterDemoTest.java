/*
 * Checks the slideshow converter demo in two ways. The first test checks the batch command it
 * builds: the script name, then the quoted folder and file of both input and output, then
 * "-anysize scale_1920". The second test runs that script for real on three generated pictures in
 * a temporary folder. It then inspects the video with ffprobe and ffmpeg, so those programs must
 * be found on the PATH and the script must exist under target/classes.
 */
package org.welsalor.atools.digitalalbum.demo.internal.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SlideshowConverterDemoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theSlideshowGetsTheFoldersAndFilesOfSourceAndTarget() {
		// Absolute paths keep the expectation correct on any drive or OS; the files need not exist
		// for this test.
		String picture = new File("/album/in/a b.jpg").getAbsolutePath();
		String video = new File("/album/out/show.mp4").getAbsolutePath();
		assertArrayEquals(new String[] { "slideshow_demo_20210810_03_by_gui.bat",
				"-input", "\"" + new File("/album/in").getAbsolutePath() + "\"",
				"-inputfile", "\"" + picture + "\"",
				"-output", "\"" + new File("/album/out").getAbsolutePath() + "\"",
				"-outputfile", "\"" + video + "\"",
				"-anysize", "scale_1920" },
				DigitalalbumFactoryDemo.createSlideshowConverterDemo().createCommand(picture, video));
	}

	@Test
	public void theSlideshowShowsEachPictureOfTwoSizesAndFormatsInTurn() throws Exception {
		File album = folder.newFolder("album");
		// Two PNGs and one JPEG, with one portrait picture (300x600) between two landscape ones.
		picture(new File(album, "a.png"), 800, 600, Color.RED, "png");
		picture(new File(album, "b.jpg"), 300, 600, Color.YELLOW, "jpg");
		picture(new File(album, "c.png"), 1600, 900, Color.BLUE, "png");
		File video = new File(folder.getRoot(), "show.mp4");
		// Only b.jpg is named as the input file, yet the test expects all three pictures in order,
		// so the script is checked to show every picture in the -input folder.
		String[] command = DigitalalbumFactoryDemo.createSlideshowConverterDemo()
				.createCommand(new File(album, "b.jpg").getPath(), video.getPath());
		// createCommand yields the bare script name, which is resolved here to the built copy so
		// that ProcessBuilder can start it.
		command[0] = new File("target/classes/digitalalbum/slideshow_demo", command[0]).getAbsolutePath();
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());

		// 1920x1440 from the first picture's proportions; 3 s of 25 frames for each picture.
		assertEquals("1920,1440,225", run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
				"stream=width,height,nb_read_frames", "-of", "csv=p=0", video.getPath()));
		Color[] shown = { Color.RED, Color.YELLOW, Color.BLUE };
		for (int i = 0; i < shown.length; i++) {
			File frame = new File(folder.getRoot(), i + ".png");
			// Seeks to i*3+1.5 s (1.5, 4.5 and 7.5 s), the middle of each picture's 3 s slot.
			run("ffmpeg", "-v", "error", "-ss", String.valueOf(i * 3 + 1.5), "-i", video.getPath(),
					"-frames:v", "1", frame.getPath());
			BufferedImage image = ImageIO.read(frame);
			assertColor(shown[i], image.getRGB(960, 720));
			// The 300x600 picture fitted to 1440 high is 720 wide and centred. So x=960 is yellow,
			// while x=10 lies in black padding. The other two pictures cover that pixel.
			assertColor(i == 1 ? Color.BLACK : shown[i], image.getRGB(10, 720));
		}
	}

	private static void picture(File file, int width, int height, Color color, String format) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		ImageIO.write(image, format, file);
	}

	/**
	 * Merges stderr into stdout so a failing tool's messages appear in the assertion text. All
	 * output is read before waitFor, so a full pipe cannot stall the process.
	 */
	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/**
	 * A tolerance of under 32 per channel absorbs lossy video encoding.
	 */
	private static void assertColor(Color expected, int rgb) {
		Color actual = new Color(rgb);
		assertTrue(actual.toString(), Math.abs(expected.getRed() - actual.getRed()) < 32
				&& Math.abs(expected.getGreen() - actual.getGreen()) < 32
				&& Math.abs(expected.getBlue() - actual.getBlue()) < 32);
	}
}
