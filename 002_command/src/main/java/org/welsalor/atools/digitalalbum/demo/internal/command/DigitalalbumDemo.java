/*
 * Builds argument arrays for a slideshow batch script and resolves that script inside the OSGi
 * bundle to a local file, so the first argument can be replaced by the file's path. The static
 * mutable fields path and vcodec are set by asset. They decide which bundle resource getPath
 * resolves and which variant createScaleCommand returns. The static initializer calls asset(1), so
 * both fields hold the slideshow values before any method runs. Callers build an array with
 * createScaleCommand or createCommand and then pass it to covertExecutableCommand.
 */
package org.welsalor.atools.digitalalbum.demo.internal.command;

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

public final class DigitalalbumDemo {

    private static final String FFMPEG_EXE = "ffmpeg.exe"; //$NON-NLS-1$
    private static final String SLIDESHOW_BAT = "slideshow_demo_20210810_03_by_gui.bat"; //$NON-NLS-1$
    private static final Path PATH_FFMPEG = new Path("digitalalbum/slideshow_demo/ffmpeg/ffmpeg-20191031-7c872df-win64-static/bin/ffmpeg.exe"); //$NON-NLS-1$
    private static final Path PATH_SLIDESHOW = new Path("digitalalbum/slideshow_demo/" + SLIDESHOW_BAT); //$NON-NLS-1$
    /**
     * Shared mutable state read by getPath and rewritten by asset, so a change here affects every
     * later resolution in the JVM.
     */
    public static Path path = PATH_SLIDESHOW;
    private static final String VCODEC_DIGITALALBUM_SLIDESHOW = "digitalalbum - slideshow"; //$NON-NLS-1$

    /**
     * Compared with the slideshow value by createScaleCommand and isSupportedEncode; any other
     * value sends createScaleCommand to the plain variant.
     */
    public static String vcodec = VCODEC_DIGITALALBUM_SLIDESHOW;
    static {
        asset(1);
    }
    private DigitalalbumDemo() {

    }

    /**
     * Only type 1 changes state, setting path and vcodec together; any other type leaves both
     * fields as they were.
     */
    public static void asset(int type) {
        switch (type) {
        case 1:
            path = PATH_SLIDESHOW;
            vcodec = VCODEC_DIGITALALBUM_SLIDESHOW;
            break;
        default:
            break;
        }
    }

    /**
     * Resolves path inside the bundle to a local file, which FileLocator.toFileURL may extract.
     * Returns null if the bundle lacks it, or after printing the stack trace if the URI or file
     * URL cannot be built.
     */
    private static File getPath() {
        Bundle bundle = Platform.getBundle("org.welsalor.atools.digitalalbum.demo"); //$NON-NLS-1$
        URL bundleResourceURL = FileLocator.find(bundle, path, null);
        File file = null;
        // A missing resource yields null, which covertExecutableCommand turns into an IOException.
        if (bundleResourceURL == null) {
            return null;
        }
        try {
            URL fileURL = FileLocator.toFileURL(bundleResourceURL);
            // The multi-argument URI constructor quotes characters such as spaces that toFileURL
            // leaves raw, which new File(URI) would otherwise reject.
            URI uri = new URI(fileURL.getProtocol(), null, fileURL.getPath(), null);
            file = new File(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null when either exception was caught, so the caller sees the same result as a
        // missing resource.
        return file;
    }

    /**
     * Throws IOException when the script cannot be resolved to a local file or that file has no
     * parent directory; otherwise it delegates to covertExecutablePath.
     */
    public static String[] covertExecutableCommand(String[] commands) throws IOException {
        File file = getPath();

        if (file == null) {
            throw new IOException("no bundle resource of streamlink.exe"); //$NON-NLS-1$
        }

        File parent = file.getParentFile();
        if (parent == null) {
            throw new IOException("no bundle resource of streamlink.exe"); //$NON-NLS-1$
        }

        return covertExecutablePath(file, commands);
    }

    // Keeps the commands unchanged if an environment variable already holds the executable,
    // otherwise replaces the first command with the executable's path.
    private static String[] covertExecutablePath(File executable, String[] commands) {
        Map<String, String> envs = System.getenv();

        // The check is exact string equality against each variable's value, so the same path
        // written with a different case or separators does not match.
        for (String name : envs.keySet()) {
            String val = envs.get(name);
            if (executable.getPath().equals(val)) {
                return commands;
            }
        }

        List<String> result = new ArrayList<String>();
        String executablePath = executable.getPath();

        // Example: {bat, "-input", "\"a\""} becomes {localPath, "-input", "\"a\""}. An empty array
        // gives an empty array, because index 0 is never reached.
        for (int i = 0; i < commands.length; ++i) {
            if (i == 0) {
                result.add(executablePath);
            } else {
                result.add(commands[i]);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    public static String[] createScaleCommand(String inputPath, String outputPath) {
        // The slideshow variant is chosen only while vcodec equals the slideshow value.
        if (isSupportedEncode() && VCODEC_DIGITALALBUM_SLIDESHOW.equals(vcodec)) {
            return createScaleCommandWithSlideshow(inputPath, outputPath);
        } else {
            return createScaleCommandWithNone(inputPath, outputPath);
        }
    }

    private static boolean isSupportedEncode() {
        if (VCODEC_DIGITALALBUM_SLIDESHOW.equals(vcodec)) {
            return true;
        }
        return false;
    }

    private static String[] createScaleCommandWithSlideshow(String inputPath, String outputPath) {
        // Each path is wrapped in literal double quotes inside its own element, and the fixed
        // scale_1920 value follows the -anysize flag.
        return new String[] { SLIDESHOW_BAT,
                "-input", //$NON-NLS-1$
                "\"" + inputPath + "\"", //$NON-NLS-1$//$NON-NLS-2$
                "-anysize", //$NON-NLS-1$
                "scale_1920", //$NON-NLS-1$
                "-output", //$NON-NLS-1$
                "\"" + outputPath + "\"", //$NON-NLS-1$//$NON-NLS-2$
        };
    }

    private static String[] createScaleCommandWithNone(String inputPath, String outputPath) {
        return new String[] { SLIDESHOW_BAT,
                "-input", //$NON-NLS-1$
                "\"" + inputPath + "\"", //$NON-NLS-1$//$NON-NLS-2$
                "-anysize", //$NON-NLS-1$
                "scale_1920", //$NON-NLS-1$
                "-output", //$NON-NLS-1$
                "\"" + outputPath + "\"", //$NON-NLS-1$//$NON-NLS-2$
        };
    }

    /**
     * Only a null or empty commands array changes the outcome, giving an empty array. Otherwise
     * its contents are not read and a three-element ffmpeg call with the quoted input and output
     * paths is returned.
     */
    public static String[] createCommand(String[] commands, String inputPath, String outputPath) {
        if (commands == null || commands.length == 0) {
            return new String[] {};
        }

        return new String[] { FFMPEG_EXE
                , "\"" + inputPath + "\"" //$NON-NLS-1$//$NON-NLS-2$
                , "\"" + outputPath + "\"" //$NON-NLS-1$//$NON-NLS-2$
        };
    }

}
