/*
 * Adapts the static FFMpegDemo helpers to ICommandDelegate: command creation builds the scale
 * command, executable conversion swaps in the bundled ffmpeg path, and encoding is reported as
 * supported.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command;

import java.io.IOException;

import org.welsalor.atools.command.extention.ICommandDelegate;

public class FFMpegConverterDemo implements ICommandDelegate {

    @Override
    public String[] createCommand(String inputPath, String outputPath) {
        return FFMpegDemo.createScaleCommand(inputPath, outputPath);
    }

    @Override
    public String[] covertExecutableCommand(String[] originCommand) throws IOException {
        return FFMpegDemo.covertExecutableCommand(originCommand);
    }

    @Override
    public boolean isSupportedEncode() {
        return true;
    }

}
