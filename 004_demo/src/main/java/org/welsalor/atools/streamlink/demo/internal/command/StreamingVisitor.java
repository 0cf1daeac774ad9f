/*
 * A visitor takes source and target through set, reports whether it applies, and builds a command
 * from an ICommandDelegate.
 */
package org.welsalor.atools.streamlink.demo.internal.command;

import org.welsalor.atools.command.extention.ICommandDelegate;

/* package */ interface StreamingVisitor {

    String[] visit(ICommandDelegate delegate);

    boolean isSupported();

    void set(String source, String target);
}
