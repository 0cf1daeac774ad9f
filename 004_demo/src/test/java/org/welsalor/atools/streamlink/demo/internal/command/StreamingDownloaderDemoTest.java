/*
 * Checks that the streamlink demo downloader quotes the URL and output path, records the HLS
 * stream for 00:05:00 and picks the best quality.
 */
package org.welsalor.atools.streamlink.demo.internal.command;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StreamingDownloaderDemoTest {

	@Test
	public void theStreamIsRecordedForFiveMinutesAtTheBestQuality() {
		assertArrayEquals(new String[] { "streamlink.exe", "\"http://localhost:8000/live.m3u8\"",
				"--hls-duration", "00:05:00", "--default-stream", "best", "-o", "\"/videos/live.ts\"" },
				StreamlinkFactoryDemo.createStreamingDownloader().createCommand("http://localhost:8000/live.m3u8",
						"/videos/live.ts"));
	}
}
