package app.state;

public final class InitStateHolder
{
  /**
   * Public and mutable; every new holder starts at not_started_yet.
   */
  public InitState state = InitState.not_started_yet;

  public InitStateHolder() {}
}
