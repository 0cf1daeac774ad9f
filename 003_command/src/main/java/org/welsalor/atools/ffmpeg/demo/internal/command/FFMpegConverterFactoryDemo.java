/*
 * Supplies an ICommandDelegate that builds a fixed h264 scale command with bitrate limits.
 * Constructing that delegate schedules AjustViewActionJob, which switches the convert view's
 * encode menu to the libopenh264 demo entry. Executable resolution is inherited from
 * FFMpegConverterDemo.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command;

import org.welsalor.atools.command.extention.ICommandDelegate;
import org.eclipse.ui.progress.WorkbenchJob;

public class FFMpegConverterFactoryDemo {

    private FFMpegConverterFactoryDemo() {
    }

    public static ICommandDelegate createOpenH264Converter() {
        return new OpenH264ConverterDemo();
    }

    public static class OpenH264ConverterDemo extends FFMpegConverterDemo {
        public OpenH264ConverterDemo() {
            // schedule() only queues the job, so the menu change happens later on the UI thread,
            // after this constructor has returned.
            runInUIThread();
        }

        private void runInUIThread() {
            WorkbenchJob job = new AjustViewActionJob();

            job.schedule();
        }

        @Override
        public String[] createCommand(String inputPath, String outputPath) {
            // Resets FFMpegDemo's shared path and vcodec before each command, so the inherited
            // covertExecutableCommand resolves the LGPL executable even if other code changed
            // those fields.
            FFMpegDemo.asset(2);
            return createScaleCommand(inputPath, outputPath);
        }

        private String[] createScaleCommand(String inputPath, String outputPath) {
            // Uses the same stream choices as FFMpegDemo's h264 command, plus a 6M target bitrate,
            // 1M and 50M rate bounds and a 12M rate-control buffer. Slot 0 holds the token that
            // covertExecutableCommand may swap for the bundled executable's path.
            return new String[] { "ffmpeg.exe", "-i", "\"" + inputPath + "\"", "-vf", "scale=1920:-1", //
                    "-map", "0", //
                    "-vcodec", "h264", //
                    "-profile:v", "high", //
                    "-level:v", "4.2", //
                    "-preset", "slower", //
                    "-b:v", "6M", //
                    "-minrate", "1M", //
                    "-maxrate", "50M", //
                    "-bufsize", "12M", //
                    "-movflags", "+faststart", "\"" + outputPath + "\"", };
        }

    }

}
