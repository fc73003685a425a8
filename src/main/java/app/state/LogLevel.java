/*
 * Five log levels, declared in order NONE, DEBUG, INFO, WARN, ERROR.
 */
package app.state;

public enum LogLevel
{
  NONE,
  DEBUG,
  INFO,
  WARN,
  ERROR;

  private LogLevel() {}
}
