/*
 * Lets an element pass itself to a StreamingVisitor and return the command that visitor builds.
 */
package org.welsalor.atools.streamlink.demo.internal.command;

/* package */ interface StreamingElement {

	String[] accept(StreamingVisitor visitor);
}
