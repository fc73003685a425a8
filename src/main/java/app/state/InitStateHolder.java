package app.state;

public final class InitStateHolder
{
  /**
   * Public and mutable; every new holder starts at not_started_yet.
   */
  public InitState state = InitState.not_started_yet;

  public InitStateHolder() {}

  /** Kotlin callers read and write the state as status. */
  public InitState getStatus() { return state; }

  public void setStatus(InitState status) { state = status; }
}
