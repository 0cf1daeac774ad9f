package org.welsalor.atools.streamlink.demo.internal.command;

import java.util.ArrayList;
import java.util.List;

import org.welsalor.atools.command.extention.ICommandDelegate;

/**
 * The factory that creates a command instance for streamlink.
 *
 */
public class StreamlinkFactoryDemo {

    private StreamlinkFactoryDemo() {
    }

    /**
     * Creates the streaming downloader instance.
     *
     * @return ICommandDelegate the streaming downloader instance.
     */
    public static ICommandDelegate createStreamingDownloader() {
        return new StreamingDownloaderDemo();
    }

    /**
     * The streaming downloader.
     *
     */
    public static class StreamingDownloaderDemo extends StreamlinkDownloaderDemo implements StreamingElement {
        private List<StreamingVisitor> visitors = new ArrayList<>();

        public StreamingDownloaderDemo() {
            pre();
        }
        private void pre() {
        }

        @Override
        public String[] createCommand(String source, String target) {
            // Resets the asset to 1 so the fallback command uses the streamlink path and codec
            // name.
            StreamlinkDemo.asset(1);

            // The first supported visitor creates the command.
            for (StreamingVisitor visitor : visitors) {
                // set runs on every visitor tried, even unsupported ones. The first supported
                // visitor wins and later ones are not consulted.
                visitor.set(source, target);

                if (visitor.isSupported()) {
                    return accept(visitor);
                }
            }

            return super.createCommand(source, target);
        }

        @Override
        public String[] accept(StreamingVisitor visitor) {
            return visitor.visit(this);
        }
    }
}
