/*
 * Creates CompositionFilter variants that differ in the template video blended over the input and,
 * for SnowFilter, in the blend mode. Each variant sets the inherited path just before
 * CompositionFilter resolves it in createTempFile, so the template is chosen when the command is
 * built. The four create methods return a new instance on every call, so the appendInput state
 * each filter holds is not shared between them.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command.filter;

import org.welsalor.atools.command.filter.extention.ICommandFilterDelegate;
import org.eclipse.core.runtime.Path;

public class FFMpegFilterFactoryDemo {

    public static class SnowLargeFilter extends CompositionFilter {

        /**
         * Resolved inside the org.welsalor.atools.ffmpeg.demo bundle. If the file is missing,
         * appendInput becomes null and the echo, template input and filter graph are left out.
         */
        private static final Path PATH_TEMPLATE_SNOW = new Path("ffmpeg/templates/snow/Snow - 19426.mp4");

        @Override
        protected void createTempFile() {
            path = PATH_TEMPLATE_SNOW;
            super.createTempFile();
        }
        
    }

    public static class SnowFilter extends CompositionFilter {

        private static final Path PATH_TEMPLATE_SNOW = new Path("ffmpeg/templates/snow/Abstract - 19725.mp4");

        @Override
        protected void createTempFile() {
            path = PATH_TEMPLATE_SNOW;
            super.createTempFile();
        }
        
        @Override
        protected String[] createFilterCommandWithTwoPass() {
            // Unlike the inherited version, this does not check appendInput, so it returns these
            // two tokens whether or not the template was found. merge gets the same two tokens,
            // and overlay takes the place of reflect as the blend mode.
            return new String[] { "-filter_complex",
                    "\"[1][0]scale2ref[b][a];[a][b]blend=all_mode='overlay':all_opacity=0.7:shortest=1\"" };
        }
        
    }

    public static class FlareReverseFilter extends CompositionFilter {
    
        private static final Path PATH_TEMPLATE_FLARE = new Path("ffmpeg/templates/light/original_flare_reverse.mp4");

        @Override
        protected void createTempFile() {
            path = PATH_TEMPLATE_FLARE;
            super.createTempFile();
        }
        
    }

    public static class FlareFilter extends CompositionFilter {

        private static final Path PATH_TEMPLATE_FLARE = new Path("ffmpeg/templates/light/original_flare.mp4");

        @Override
        protected void createTempFile() {
            path = PATH_TEMPLATE_FLARE;
            super.createTempFile();
        }
        
    }

    private FFMpegFilterFactoryDemo() {
    }

    public static ICommandFilterDelegate createSnowFilter() {
        return new SnowFilter();
    }

    public static ICommandFilterDelegate createLargeFilter() {
        return new SnowLargeFilter();
    }

    public static ICommandFilterDelegate createFlareFilter() {
        return new FlareFilter();
    }

    public static ICommandFilterDelegate createFlareReverseFilter() {
        return new FlareReverseFilter();
    }

}
