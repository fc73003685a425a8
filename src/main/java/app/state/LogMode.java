/*
 * Two logging modes, ERROR and LOG, carrying no extra data.
 */
package app.state;

public enum LogMode
{
  ERROR,
  LOG;

  private LogMode() {}
}
