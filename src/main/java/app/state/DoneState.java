/*
 * Stateless BackButtonState subtype exposing one shared INSTANCE, created at class load.
 */
package app.state;

public final class DoneState
  extends BackButtonState
{
  public static final DoneState INSTANCE = new DoneState();

  public DoneState() {}
}
