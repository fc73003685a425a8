/*
 * Global log level shared process-wide, starting at ERROR until reassigned.
 */
package app.diagnostics;

import app.state.LogLevel;

public abstract class LogSettings
{
  public static LogLevel logLevel;
  
  static {
	  logLevel = LogLevel.ERROR;
  }

  public LogSettings() {}
}
