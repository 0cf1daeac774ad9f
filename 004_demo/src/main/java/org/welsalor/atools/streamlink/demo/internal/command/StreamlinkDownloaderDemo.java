/*
 * Adapts StreamlinkDemo's static helpers to ICommandDelegate: createCommand and
 * covertExecutableCommand forward their arguments unchanged, so results follow the static vcodec
 * and path that StreamlinkDemo.asset last set.
 */
package org.welsalor.atools.streamlink.demo.internal.command;

import java.io.IOException;

import org.welsalor.atools.command.extention.ICommandDelegate;

public class StreamlinkDownloaderDemo implements ICommandDelegate {

    @Override
    public String[] createCommand(String source, String target) {
        return StreamlinkDemo.createStreamCommand(source, target);
    }

    @Override
    public String[] covertExecutableCommand(String[] command) throws IOException {
        return StreamlinkDemo.covertExecutableCommand(command);
    }

    @Override
    public boolean isSupportedEncode() {
        // Always true, whatever StreamlinkDemo.vcodec holds.
        return true;
    }
}
