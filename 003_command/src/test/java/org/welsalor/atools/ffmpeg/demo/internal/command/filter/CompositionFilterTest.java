/*
 * Tests the OpenH264 demo encode and the composition filters built by FFMpegFilterFactoryDemo.
 * Each filter's first pass is an echo of a start timestamp. The second pass takes the encode
 * command and inserts a looped template input after the source, plus a -filter_complex blend.
 * appendCommandFilter joins both passes into one cmd /C line with "&&", drops the encode's -vf
 * scale and keeps the output path last.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.welsalor.atools.ffmpeg.demo.internal.command.FFMpegConverterFactoryDemo;

public class CompositionFilterTest {

	/**
	 * The space in the path checks that commands keep the path quoted as a single argument.
	 */
	private static final String IN = "/videos/in put.mp4";
	private static final String OUT = "/videos/out.mp4";
	/**
	 * %s takes the blend mode. scale2ref sizes the template [1] to the source [0], and shortest=1
	 * ends the output with the shorter input.
	 */
	private static final String BLEND = "\"[1][0]scale2ref[b][a];[a][b]blend=all_mode='%s':all_opacity=0.7:shortest=1\"";

	/** The h264 encode's command once its ffmpeg.exe has been resolved, as the filter gets it. */
	private static String[] encodeCommand() {
		// The filters expect the executable already resolved, so the bare "ffmpeg.exe" is replaced
		// here.
		String[] command = new FFMpegConverterFactoryDemo.OpenH264ConverterDemo().createCommand(IN, OUT);
		command[0] = "/bundle/ffmpeg.exe";
		return command;
	}

	@Test
	public void theH264EncodeScalesToFullHdWithOpenH264Options() {
		assertArrayEquals(new String[] { "ffmpeg.exe", "-i", "\"" + IN + "\"", "-vf", "scale=1920:-1", "-map", "0",
				"-vcodec", "h264", "-profile:v", "high", "-level:v", "4.2", "-preset", "slower", "-b:v", "6M",
				"-minrate", "1M", "-maxrate", "50M", "-bufsize", "12M", "-movflags", "+faststart", "\"" + OUT + "\"" },
				new FFMpegConverterFactoryDemo.OpenH264ConverterDemo().createCommand(IN, OUT));
	}

	@Test
	public void eachFilterBlendsItsTemplateOverTheSourceInTheSecondPass() {
		CompositionFilter[] filters = { (CompositionFilter) FFMpegFilterFactoryDemo.createSnowFilter(),
				(CompositionFilter) FFMpegFilterFactoryDemo.createLargeFilter(),
				(CompositionFilter) FFMpegFilterFactoryDemo.createFlareFilter(),
				(CompositionFilter) FFMpegFilterFactoryDemo.createFlareReverseFilter() };
		// Snow blends with overlay and the other three with reflect, matching the filters' order
		// above.
		String[] modes = { "overlay", "reflect", "reflect", "reflect" };
		for (int i = 0; i < filters.length; i++) {
			String[] onePass = filters[i].createFilterCommandWithOnePass();
			assertEquals("echo", onePass[0]);
			// The timestamp must have the form yyyy/MM/dd HH:mm:ss.
			assertTrue(onePass[1].matches("started on \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));

			List<String> twoPass = Arrays.asList(filters[i].createCommandWithTwoPass(new String[] {
					"/bundle/ffmpeg.exe", "-i", "\"" + IN + "\"", "-map", "0", "\"" + OUT + "\"" }));
			// The template follows the source input with -stream_loop -1 so it repeats for the
			// source's whole length, and the blend is appended after the output argument.
			assertEquals(Arrays.asList("/bundle/ffmpeg.exe", "-i", "\"" + IN + "\"", "-stream_loop", "-1", "-i", "\"\"",
					"-map", "0", "\"" + OUT + "\"", "-filter_complex", String.format(BLEND, modes[i])), twoPass);
		}
	}

	@Test
	public void theFilteredCommandRunsBothPassesInTheShellWithTheOutputLast() {
		// The template is looked up in the running bundle; here it stays unresolved.
		CompositionFilter flare = new FFMpegFilterFactoryDemo.FlareFilter() {
			// Overridden to do nothing, so appendCommandFilter runs without the file step.
			@Override
			protected void createTempFile() {
			}
		};
		List<String> command = Arrays.asList(flare.appendCommandFilter(encodeCommand()));

		// Index 3 holds the varying timestamp and is left unchecked. Index 4 is the "&&" joining
		// the passes, and the second pass begins at index 5.
		assertEquals(Arrays.asList("cmd", "/C", "echo"), command.subList(0, 3));
		assertEquals("&&", command.get(4));
		assertEquals(Arrays.asList("/bundle/ffmpeg.exe", "-i", "\"" + IN + "\"", "-stream_loop", "-1", "-i", "\"\"",
				"-map", "0", "-vcodec", "h264"), command.subList(5, 16));
		// The encode's scale=1920:-1 is removed, because the blend already sets the frame size
		// from the source.
		assertTrue(command.stream().noneMatch(word -> word.equals("-vf") || word.startsWith("scale=")));
		assertEquals(Arrays.asList("-filter_complex", String.format(BLEND, "reflect"), "\"" + OUT + "\""),
				command.subList(command.size() - 3, command.size()));
	}
}
