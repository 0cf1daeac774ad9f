package org.welsalor.atools.command;

/**
 * これはConcat
 *
 */
public class Concat extends AbstractCommand {

}
