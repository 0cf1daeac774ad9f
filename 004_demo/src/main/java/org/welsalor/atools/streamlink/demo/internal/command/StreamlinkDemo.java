package org.welsalor.atools.streamlink.demo.internal.command;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Static holder of the selected asset path and codec name. It also builds and rewrites streamlink
 * command lines.
 */
public final class StreamlinkDemo {

    private static final String STREAMLINK_EXE = "streamlink.exe"; //$NON-NLS-1$

    private static final Path PATH_STREAMLINK_V1_0_0_WITH_TWITCH_PY_V1_3_0 = new Path("streamlink/Streamlink_for_Windows_Portable_v1.0.0/Streamlink.exe"); //$NON-NLS-1$

    /**
     * The path of the asset.
     */
    public static Path path = PATH_STREAMLINK_V1_0_0_WITH_TWITCH_PY_V1_3_0;

    private static final String VCODEC_STREAMLINK_STREAMING = "streamlink - streaming (Demo)"; //$NON-NLS-1$

    /**
     * The current codec name.
     */
    public static String vcodec = VCODEC_STREAMLINK_STREAMING;

    static {
        // Runs asset(1) on class load so path and vcodec start at the only defined asset.
        asset(1);
    }

    private StreamlinkDemo() {
        // Don't instantiate.
    }

    /**
     * Sets asset.
     *
     * @param asset the asset number.
     */
    public static void asset(int asset) {
        // Any asset number other than 1 leaves path and vcodec unchanged.
        switch (asset) {
        case 1:
            // streamlink v1.0.0
            path = PATH_STREAMLINK_V1_0_0_WITH_TWITCH_PY_V1_3_0;
            vcodec =  VCODEC_STREAMLINK_STREAMING;
            break;
        default:
        }
    }

    /**
     * Get the asset path.
     *
     * @return the asset path.
     */
    private static File getPath() {

        Bundle bundle = Platform.getBundle("org.welsalor.atools.streamlink.demo"); //$NON-NLS-1$
        // The path is resolved relative to the root of the demo bundle.
        URL url = FileLocator.find(bundle, StreamlinkDemo.path, null);
        if (url == null) {
            return null;
        }

        try {
            // Turns the bundle URL into a file: URL so it can back a java.io.File.
            url = FileLocator.toFileURL(url);

            // build the URI from the parts because of a character '%' and space(' ') in URL's path.
            URI uri = new URI(url.getProtocol(), null, url.getPath(), null);
            return new File(uri);
        } catch (URISyntaxException e) {
            // Do not log because no message.
            e.printStackTrace();
        } catch (IOException e) {
            // Do not log because no message.
            e.printStackTrace();
        }

        // Appears not occur.
        return null;
    }

    /**
     * Converts the <code>command</code>.
     *
     * @param command the command.
     * @return the converted command.
     * @throws IOException if error.
     */
    public static String[] covertExecutableCommand(String[] command) throws IOException {
        File file = getPath(); //  ../streamlink/streamlink.exe

        if (file == null) {
            // Appears not occur.
            throw new IOException("no bundle resource of " + STREAMLINK_EXE); //$NON-NLS-1$
        }

        // Only checked for presence; the rewrite below uses the executable file itself.
        File directory = file.getParentFile();	// ../streamlink

        if (directory == null) {
            // Appears not occur.
            throw new IOException("no bundle resource of " + STREAMLINK_EXE); //$NON-NLS-1$
        }

        return covertExecutablePath(file, command);
    }

    /**
     * Converts the path.
     *
     * @param path the executable file.
     * @param command the command.
     * @return the converted command.
     */
    private static String[] covertExecutablePath(File path, String[] command) {
        Map<String, String> map = System.getenv();
        for (String key : map.keySet()) {
            if (path.getPath().equals(map.get(key))) {
                // Returns without conversion.
                return command;
            }
        }

        // Overwrite command.
        List<String> converted = new ArrayList<>();
        // Only element 0 is replaced, e.g. {"streamlink.exe", "\"u\"", "--hls-duration", ...}
        // becomes {<resolved exe path>, "\"u\"", "--hls-duration", ...}. An empty command gives an
        // empty array.
        String executablePath = path.getPath();
        for (int index = 0; index < command.length; index++) {
            if (index == 0) { // command[0] is only streamlink.exe.
                converted.add(executablePath);
            } else {
                converted.add(command[index]);
            }
        }
        return converted.toArray(new String[converted.size()]);
    }

    /**
     * Creates a streamlink command.
     *
     * @param source the source path.
     * @param target the target path.
     * @return the command.
     */
    public static String[] createStreamCommand(String source, String target) {
        // isSupportedEncode repeats the vcodec check, so the first branch is taken exactly when
        // vcodec equals the streaming codec name.
        if (isSupportedEncode() && VCODEC_STREAMLINK_STREAMING.equals(vcodec)) {
            return createStreamCommandWithStreaming(source, target);
        } else {
            return createStreamCommandWithNone(source, target);
        }
    }
    private static boolean isSupportedEncode() {
        if (VCODEC_STREAMLINK_STREAMING.equals(vcodec)) {
            return true;
        }

        return false;
    }
    /**
     * Index 0 must stay the executable name because covertExecutablePath replaces it. Source and
     * target get literal double quotes. --hls-duration 00:05:00 stops the HLS recording after five
     * minutes, and best picks the highest quality stream.
     */
    private static String[] createStreamCommandWithStreaming(String source, String target) {
        List<String> command = new ArrayList<>();

        command.add(STREAMLINK_EXE);
        command.add("\"" + source + "\"");

        command.add("--hls-duration");
        command.add("00:05:00");
        command.add("--default-stream");
        command.add("best");
        command.add("-o");
        command.add("\"" + target + "\"");

        return command.toArray(new String[command.size()]);
    }
    private static String[] createStreamCommandWithNone(String source, String target) {
        List<String> command = new ArrayList<>();

        command.add(STREAMLINK_EXE);
        command.add("\"" + source + "\"");

        command.add("--hls-duration");
        command.add("00:05:00");
        command.add("--default-stream");
        command.add("best");
        command.add("-o");
        command.add("\"" + target + "\"");

        return command.toArray(new String[command.size()]);
    }
}
