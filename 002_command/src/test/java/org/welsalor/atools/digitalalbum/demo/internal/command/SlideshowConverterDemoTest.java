package org.welsalor.atools.digitalalbum.demo.internal.command;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Test;

public class SlideshowConverterDemoTest {

	@Test
	public void theSlideshowGetsTheFoldersAndFilesOfSourceAndTarget() {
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
}
