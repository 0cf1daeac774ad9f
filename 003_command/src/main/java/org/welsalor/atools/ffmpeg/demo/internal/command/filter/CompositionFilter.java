/*
 * Turns a single ffmpeg command into a Windows cmd line that first echoes a start timestamp and
 * then runs ffmpeg with a looping template video blended over the input. appendCommandFilter lets
 * the base class strip the -vf and scale tokens. It then assembles cmd /C, the echo part, &&, and
 * the ffmpeg part, and finally moves the output path to the end. createTempFile, reached through
 * createCommandWithOnePass, resolves the path set by the subclass into appendInput, so the echo
 * part must be built before the ffmpeg part. A null appendInput drops the echo, the extra input
 * and the inherited filter graph.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command.filter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

class CompositionFilter extends FFMpegFilterDemo {

    /**
     * Bundle-relative template video, which subclasses assign in createTempFile before calling
     * super.
     */
    protected Path path;

    /**
     * Resolved template file path, or null after a failed lookup. It starts as "", so it is
     * non-null until createTempFile runs.
     */
    private String appendInput = "";

    public CompositionFilter() {
    }

    @Override
    public String[] appendCommandFilter(String[] origin) {
        String[] originCommand = super.appendCommandFilter(origin);

        List<String> newCommand = new ArrayList<>();
        newCommand.add("cmd");
        newCommand.add("/C");

        // This call resolves the template through createTempFile and yields the echo tokens. It
        // must run before createCommandWithTwoPass, which reads appendInput.
        String[] wrappingCommandWithOnePass = createCommandWithOnePass(origin);
        newCommand.addAll(Arrays.asList(wrappingCommandWithOnePass));

        // With &&, cmd runs ffmpeg only after the echo succeeds.
        newCommand.add("&&");

        String[] wrappingCommandWithTwoPass = createCommandWithTwoPass(originCommand);
        newCommand.addAll(Arrays.asList(wrappingCommandWithTwoPass));

        merge(newCommand);
        return newCommand.toArray(new String[newCommand.size()]);
    }

    protected String[] createCommandWithOnePass(String[] originCommand) {
        createTempFile();

        List<String> newCommand = new ArrayList<>();
        String[] wrappingCommandWithOnePass = createFilterCommandWithOnePass();
        newCommand.addAll(Arrays.asList(wrappingCommandWithOnePass));
        return newCommand.toArray(new String[newCommand.size()]);
    }

    protected void createTempFile() {
        try {
            appendInput = convertExecutablePath(path);
        } catch (IOException e) {
            appendInput = null;
            e.printStackTrace();
        }
    }

    private String convertExecutablePath(IPath path) throws IOException {
        File file = getPath(path);
        if (file != null) {
            return file.getPath();
        } else {
            throw new IOException("no bundle resource of a template file");
        }
    }

    private File getPath(IPath relativePath) {
        Bundle bundle = Platform.getBundle("org.welsalor.atools.ffmpeg.demo");
        URL url = FileLocator.find(bundle, relativePath, null);
        if (url == null) {
            return null;
        }
        try {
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

    protected String[] createCommandWithTwoPass(String[] originCommand) {
        List<String> newCommand = new ArrayList<>();
        newCommand.addAll(Arrays.asList(originCommand));
        appendInputCommandWithTwoPass(newCommand);
        String[] wrappingCommand = createFilterCommandWithTwoPass();
        newCommand.addAll(Arrays.asList(wrappingCommand));
        return newCommand.toArray(new String[newCommand.size()]);
    }

    protected void appendInputCommandWithTwoPass(List<String> newCommand) {
        int index = findInputIndex(newCommand);
        // Inserts the looping template input right after the main input. The template becomes
        // input 1 and the original stays input 0, which is the order the [1][0] labels in the
        // filter graph rely on.
        newCommand.addAll(index, Arrays.asList(createAppendInputWithTwoPass()));
    }

    private int findInputIndex(List<String> newCommand) {
        int idxI = newCommand.indexOf("-i");
        // Gives the position after the path that follows -i: {"ffmpeg.exe","-i","\"in\"",...}
        // gives 3. Without -i, indexOf gives -1 and the insert lands at 1.
        return idxI + 2;
    }

    protected String[] createAppendInputWithTwoPass() {
        if (appendInput == null) {
            return new String[0];
        }
        // -stream_loop -1 repeats the template without end, so it never runs out before the main
        // video.
        return new String[] { "-stream_loop", "-1", "-i", "\"" + appendInput + "\"" };
    }

    /**
     * Removes from a copy as many trailing tokens as createFilterCommandWithTwoPass returns; the
     * copy's last index then points at the output path, which is moved to the end of result. For
     * {..., "\"out\"", "-filter_complex", "\"graph\""} this gives {..., "-filter_complex",
     * "\"graph\"", "\"out\""}. With no filter tokens the last element is removed and added back
     * unchanged. Overrides must return the same length on every call.
     */
    private void merge(List<String> result) {
        List<String> refferedCommand = new ArrayList<>();
        refferedCommand.addAll(result);
        String[] wrappingFilterCommandWithTwoPass = createFilterCommandWithTwoPass();
        for (int i = 0; i < wrappingFilterCommandWithTwoPass.length; i += 1) {
            refferedCommand.remove(refferedCommand.size() - 1);
        }
        merge(refferedCommand, result);
    }

    private void merge(List<String> wrappedCommand, List<String> result) {
        int index = wrappedCommand.size() - 1;
        String remove = result.remove(index);
        result.add(remove);
    }

    protected String[] createFilterCommandWithOnePass() {
        if (appendInput == null) {
            return new String[0];
        }
        return new String[] { "echo",
                "started on " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()) };
    }

    protected String[] createFilterCommandWithTwoPass() {
        if (appendInput == null) {
            return new String[0];
        }
        return new String[] { "-filter_complex",
                "\"[1][0]scale2ref[b][a];[a][b]blend=all_mode='reflect':all_opacity=0.7:shortest=1\"" };
    }

    @Override
    public boolean isSupportedEncode() {
        return true;
    }

}
