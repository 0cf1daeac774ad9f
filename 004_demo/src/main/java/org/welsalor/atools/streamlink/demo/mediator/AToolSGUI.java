/*
 * Runs console commands as OS processes, shows each in the inherited console through
 * AToolUI.showConsole, and destroys the child processes once that console process terminates.
 * execForConsole starts the process, obtains the IProcess for it, then registers a debug event
 * listener tied to both that IProcess and the raw Process. The listener removes itself after it
 * has acted, so each command gets its own single-use cleanup.
 */
package org.welsalor.atools.streamlink.demo.mediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welsalor.atools.mediator.AToolUI;
import org.welsalor.atools.streamlink.demo.ui.view.ReflectUtil;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.ITerminate;

/**
 * A tool(mediator) class.
 *
 */
public class AToolSGUI extends AToolUI {

    /**
     * When true, each command runs under the Windows shell with cmd /K, which keeps the shell open
     * after the command ends.
     */
    private boolean keepForExit = false;

    public AToolSGUI() {
        super();
    }

    public AToolSGUI(boolean keepForExit) {

        this();

        this.keepForExit = keepForExit;
    }

    /**
     * Called to execute a console.
     *
     * @param command the command for the console program.
     */
    @Override
    public void execForConsole(String[] command) {

        // Only support.
        execForCUIConsole(command);
    }

    private void execForCUIConsole(String[] command) {
        execForCUIConsole(command, null);
    }

    private void execForCUIConsole(String[] command, File directory) {

        Process rawProc = null;
        try {
            List<String> list = new ArrayList<>();

            // For example, {streamlink.exe, x} with keepForExit set becomes {cmd, /K,
            // streamlink.exe, x}.
            if (keepForExit) {
                list.add("cmd");
                list.add("/K");
            }
            list.addAll(Arrays.asList(command));

            ProcessBuilder processBuilder = new ProcessBuilder(list);
            rawProc = processBuilder.start();
        } catch (IOException e) {
            e.printStackTrace();
            // If the process cannot start, nothing is shown and no listener is registered.
            return;
        }

        // Call AToolUI#showConsole by reflection.
        IProcess proc = (IProcess) ReflectUtil.refrectMethod(AToolUI.class, "showConsole", this,
                new Class[] {
                    Process.class
                },
                new Object[] {
                    rawProc
                });

        registerListenerForSafeKilling(proc, rawProc);
    }

    private void registerListenerForSafeKilling(final IProcess proc, final Process rawProc) {

        IDebugEventSetListener listener = new IDebugEventSetListener() {
            @Override
            public void handleDebugEvents(DebugEvent[] events) {
                for (DebugEvent event : events) {
                    handleDebugEvent(event);
                }
            }

            private void handleDebugEvent(DebugEvent event) {
                Object obj = event.getSource();

                ITerminate dt = null;
                // Only TERMINATE events whose source is this exact IProcess, compared by identity,
                // trigger the kill; the listener then unregisters itself so it acts once.
                if ((event.getKind() == DebugEvent.TERMINATE) && obj instanceof ITerminate) {
                    dt = (ITerminate) obj;
                    if ((proc == dt) && (rawProc != null)) {
                        kill(rawProc);
                        DebugPlugin.getDefault().removeDebugEventListener(this);
                    }
                }
            }
        };

        DebugPlugin.getDefault().addDebugEventListener(listener);
    }

    private void kill(Process p) {
        // Destroys each descendant of p that exists at this moment and prints a line for each one;
        // with no descendants, only the final line prints.
        p.descendants().forEach((ph) -> {
            ph.destroy();

            System.out.println("[Info] Child process is finished."); //$NON-NLS-1$
        });

        System.out.println("[Info] All process is finished."); //$NON-NLS-1$
    }
}
