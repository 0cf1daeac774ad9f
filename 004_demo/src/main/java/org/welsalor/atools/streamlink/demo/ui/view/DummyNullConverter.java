/*
 * Stands in for a real conversion delegate by producing a Windows cmd echo that logs the source
 * and destination paths, and passes commands through unchanged.
 */
package org.welsalor.atools.streamlink.demo.ui.view;

import java.io.IOException;

import org.welsalor.atools.command.extention.ICommandDelegate;

/**
 * 不进行转换，直接传递参数。<br />
 * 作为一个打印日志的替身使用。
 */
@Deprecated
public class DummyNullConverter implements ICommandDelegate {
  @Override
  public String[] createCommand(String sourceFilePath, String destFilePath) {
    // The cmd /C command prints a line such as [Info] "a.ts" -> "b.mp4" and then exits.
    return new String[] {"cmd", "/C", "echo", "[Info] \"" + sourceFilePath + "\"" + " -> " + "\"" + destFilePath + "\""};
  }

  @Override
  public String[] covertExecutableCommand(String[] command) throws IOException {
    return command;
  }
  
  @Override
  public boolean isSupportedEncode() {
    return true;
  }
}
