/*
 * Builds ffmpeg argument arrays that scale video to 1920 pixels wide, and resolves the ffmpeg
 * executable packaged in the org.welsalor.atools.ffmpeg.demo bundle. Two public static fields,
 * path and vcodec, are shared by every caller, and asset(2) resets them; the static initializer
 * also runs it. createScaleCommand picks the encoder variant from vcodec. covertExecutableCommand
 * later rewrites the first argument to the executable's file-system path, which getPath finds.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class FFMpegDemo {

    private static final String FFMPEG_EXE = "ffmpeg.exe";

    private static final Path PATH_LGPL = new Path(
            "ffmpeg/unofficial-ffmpeg-4.2.1-win64-openh264-2.0.0-lgpl/ffmpeg/Windows/x86_64/bin/ffmpeg.exe");

    /**
     * Bundle-relative location of the executable, read by getPath. Any code can reassign it, and
     * the change lasts until asset(2) is called again.
     */
    public static Path path = PATH_LGPL;

    private static final String VCODEC_H264 = "h264";

    /**
     * Selects the command variant in createScaleCommand: "h264" gives the h264 command, and any
     * other value gives the encoder-neutral one.
     */
    public static String vcodec = VCODEC_H264;

    static {
        asset(2);
    }

    private FFMpegDemo() {
    }

    /**
     * Only usage 2 is handled; any other value leaves path and vcodec as they are.
     */
    public static void asset(int usage) {
        if (usage == 2) {
            path = FFMpegDemo.PATH_LGPL;
            vcodec = VCODEC_H264;
        }
    }

    private static File getPath() {
        Bundle bundle = Platform.getBundle("org.welsalor.atools.ffmpeg.demo");
        // FileLocator.find returns null when the bundle has no such entry, and
        // covertExecutableCommand then turns that into an IOException.
        URL url = FileLocator.find(bundle, path, null);
        if (url == null) {
            return null;
        }
        try {
            // toFileURL gives a file: URL, extracting the entry to disk if the bundle is packed.
            // The multi-argument URI constructor then escapes characters such as spaces, which new
            // File(URI) needs.
            URL fileURL = FileLocator.toFileURL(url);
            URI uri = new URI(fileURL.getProtocol(), null, fileURL.getPath(), null);
            return new File(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String[] covertExecutableCommand(String[] originCommand) throws IOException {
        File executable = getPath();
        if (executable != null) {
            File parent = executable.getParentFile();

            if (parent != null) {
                return covertExecutablePath(executable, originCommand);
            }
        }
        // Reached when the resource is missing, cannot be turned into a file, or has no parent
        // directory.
        throw new IOException("no bundle resource of ffmeg.exe");
    }

    private static String[] covertExecutablePath(File file, String[] originCommand) {
        Set<String> keySet = System.getenv().keySet();
        Map<String, String> envMap = System.getenv();
        // If the value of any environment variable equals the executable's path exactly, the
        // command is returned unchanged.
        for (String key : keySet) {
            String value = envMap.get(key);
            if (file.getPath().equals(value)) {
                return originCommand;
            }
        }
        List<String> newCommands = new ArrayList<>();
        String path = file.getPath();
        // Copies the command with element 0 replaced by the resolved path, so {"ffmpeg.exe", "-i",
        // ...} becomes {path, "-i", ...}. An empty command gives an empty array.
        for (int i = 0; i < originCommand.length; i += 1) {
            if (i == 0) {
                newCommands.add(path);
            } else {
                newCommands.add(originCommand[i]);
            }
        }
        return newCommands.toArray(new String[newCommands.size()]);
    }

    public static String[] createScaleCommand(String inputPath, String outputPath) {
        // isSupportedEncode makes the same comparison with vcodec, so both conditions hold or fail
        // together.
        if (isSupportedEncode() && VCODEC_H264.equals(vcodec)) {
            return createScaleCommandWithH264(inputPath, outputPath);
        } else {
            return createScaleCommandWithNone(inputPath, outputPath);
        }
    }

    private static boolean isSupportedEncode() {
        return VCODEC_H264.equals(vcodec);
    }

    private static String[] createScaleCommandWithH264(String inputPath, String outputPath) {
        // Paths carry literal double quotes inside the argument. scale=1920:-1 sets the width to
        // 1920 and lets ffmpeg derive the height from the aspect ratio. -map 0 keeps every stream
        // of the input, and +faststart moves the MP4 index data to the start of the file.
        return new String[] { FFMPEG_EXE, "-i", //
                "\"" + inputPath + "\"", //
                "-vf", "scale=1920:-1", //
                "-map", "0", //
                "-vcodec", "h264", //
                "-profile:v", "high", //
                "-level:v", "4.2", //
                "-preset", "slower", //
                "-movflags", "+faststart", "\"" + outputPath + "\"" };
    }

    /**
     * Scales to a width of 1920 without choosing an encoder, keeping the
     * highest quality scale.
     */
    private static String[] createScaleCommandWithNone(String inputPath, String outputPath) {
        // No -vcodec is given, so ffmpeg picks the encoder from the output file's extension.
        return new String[] { FFMPEG_EXE, "-i", "\"" + inputPath + "\"", //
                "-vf", "scale=1920:-1" ,//
                "-map", "0", "-qscale:v", "1", //
                "\"" + outputPath + "\"" };
    }

}
