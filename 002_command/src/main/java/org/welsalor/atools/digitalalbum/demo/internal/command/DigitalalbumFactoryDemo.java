/*
 * Supplies a command delegate whose createCommand expands the given paths to absolute file and
 * parent-directory paths. It builds an eleven-element slideshow-script command from them after
 * resetting DigitalalbumDemo's shared state to the slideshow asset. Executable conversion and
 * encode support are inherited from DigitalalbumConverterDemo.
 */
package org.welsalor.atools.digitalalbum.demo.internal.command;

import java.io.File;

import org.welsalor.atools.command.extention.ICommandDelegate;

public class DigitalalbumFactoryDemo {
    private DigitalalbumFactoryDemo() {

    }

    public static ICommandDelegate createSlideshowConverterDemo() {
        return new SlideshowConverterDemo();
    }

    public static class SlideshowConverterDemo extends DigitalalbumConverterDemo {
        @Override
        public String[] createCommand(String inputPath, String outputPath) {
            File inputFile = new File(inputPath);
            File outputFile = new File(outputPath);
            String input = inputFile.getAbsolutePath();
            String output = outputFile.getAbsolutePath();
            // getParentFile is called on the File built from the raw path, so a bare name such as
            // "a.jpg" has no parent and throws NullPointerException here.
            String inputDirectory = inputFile.getParentFile().getAbsolutePath();
            String outputDirectory = outputFile.getParentFile().getAbsolutePath();
            // Resets the shared path to the slideshow script, so a later covertExecutableCommand
            // resolves that resource.
            DigitalalbumDemo.asset(1);
            return createScaleCommand(input, output, inputDirectory, outputDirectory);
        }

        private static String[] createScaleCommand(String input, String output, String inputDirectory,
                String outputDirectory) {
            // Directories and files go in as separate quoted arguments, each after its own flag.
            return new String[] { "slideshow_demo_20210810_03_by_gui.bat", //$NON-NLS-1$
                    "-input", //$NON-NLS-1$
                    "\"" + inputDirectory + "\"", //$NON-NLS-1$//$NON-NLS-2$
                    "-inputfile", //$NON-NLS-1$
                    "\"" + input + "\"", //$NON-NLS-1$//$NON-NLS-2$
                    "-output", //$NON-NLS-1$
                    "\"" + outputDirectory + "\"", //$NON-NLS-1$//$NON-NLS-2$
                    "-outputfile", //$NON-NLS-1$
                    "\"" + output + "\"", //$NON-NLS-1$//$NON-NLS-2$
                    "-anysize", //$NON-NLS-1$
                    "scale_1920", //$NON-NLS-1$
            };
        }
    }
}
