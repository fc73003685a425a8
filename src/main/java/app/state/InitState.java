/*
 * Initialization lifecycle: not started, in progress, succeeded, or failed.
 */
package app.state;

public enum InitState
{
  not_started_yet,
  initializing,
  initialized,
  initialization_failed;

  private InitState() {}
}
