/*
 * Base for filters that rewrite an ffmpeg command. appendCommandFilter copies the command, records
 * the unquoted input and output paths, and drops -vf together with any token beginning with
 * "scale". It then appends the tokens from createFilterCommand and moves the output path back to
 * the end. Subclasses add filter tokens by overriding createFilterCommand; with the default empty
 * array the result is just the stripped command.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welsalor.atools.command.filter.extention.ICommandFilterDelegate;

public class FFMpegFilterDemo implements ICommandFilterDelegate {

    /**
     * Main input path from the most recent command passed through, with quote characters removed.
     */
    protected String input;

    /**
     * Output path, taken as the last element of the most recent command passed through, with quote
     * characters removed.
     */
    protected String output;

    public FFMpegFilterDemo() {
        super();
    }

    @Override
    public String[] appendCommandFilter(String[] originCommand) {
        String[] wrappedCommand = createWrappedCommand(originCommand);
        return createWrappingCommand(wrappedCommand);
    }

    private String[] createWrappedCommand(String[] originCommand) {
        String[] newCommand = initializeCommand(originCommand);
        return convertFromVFToFilterComplexCommand(newCommand);
    }

    private String[] initializeCommand(String[] originCommand) {
        List<String> newCommand = new ArrayList<>();
        newCommand.addAll(Arrays.asList(originCommand));
        return initializeCommand(newCommand);

    }

    private String[] initializeCommand(List<String> originCommand) {
        List<String> newCommand = new ArrayList<>();
        newCommand.addAll(originCommand);
        // Takes the element after the first -i as the input. With no -i, indexOf gives -1 and
        // element 0 is read. An empty command throws IndexOutOfBoundsException.
        int idxI = newCommand.indexOf("-i");
        int indexOfInput = idxI + 1;
        String inputTerm = newCommand.get(indexOfInput);
        input = inputTerm.replace("\"", "");

        int lastIndex = originCommand.size() - 1;
        String outputTerm = newCommand.get(lastIndex);
        output = outputTerm.replace("\"", "");
        return newCommand.toArray(new String[newCommand.size()]);
    }

    /**
     * The following replacement rules apply to filtering elements.
     * <ul>
     * <li>scaleはfilter_complexの外出しで個別に設定するので除去する
     * <li>-vf の出し入れをfilter_complexに変換している
     * </ul>
     * 
     * @param command
     */
    private String[] convertFromVFToFilterComplexCommand(String[] command) {
        List<String> newCommand = new ArrayList<>();
        for (String element : command) {
            // For {"ffmpeg.exe","-i","\"in\"","-vf","scale=1920:-1","\"out\""} the result is
            // {"ffmpeg.exe","-i","\"in\"","\"out\""}.
            if (element.equals("-vf") || element.startsWith("scale")) {
                continue;
            }
            newCommand.add(element);
        }

        return newCommand.toArray(new String[newCommand.size()]);
    }

    private String[] createWrappingCommand(String[] wrappedCommand) {
        List<String> result = new ArrayList<>();
        result.addAll(Arrays.asList(wrappedCommand));

        String[] wrappingCommand = createFilterCommand();
        // ベースコマンドの出力ファイル（index[-1]）の前に挿入したいので、出力ファイルを取り外す
        result.addAll(Arrays.asList(wrappingCommand));
        merge(wrappedCommand, result);
        return result.toArray(new String[result.size()]);
    }

    /**
     * Index length-1 is where the output path sat before the filter tokens were appended. Removing
     * it and adding it back places it after them, so {..., "\"out\"", "-x", "y"} becomes {...,
     * "-x", "y", "\"out\""}.
     */
    private void merge(String[] wrappedCommand, List<String> result) {
        int index = wrappedCommand.length - 1;
        String remove = result.remove(index);
        result.add(remove);
    }

    protected String[] createFilterCommand() {
        return new String[] {};
    }

    @Override
    public boolean isSupportedEncode() {
        return true;
    }

}
