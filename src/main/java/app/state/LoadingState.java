/*
 * Stateless BackButtonState subtype exposing one shared INSTANCE, created at class load.
 */
package app.state;

public final class LoadingState
  extends BackButtonState
{
  public static final LoadingState INSTANCE = new LoadingState();

  public LoadingState() {}
}
