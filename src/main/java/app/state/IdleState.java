/*
 * Stateless BackButtonState subtype exposing one shared INSTANCE, created at class load.
 */
package app.state;

public final class IdleState
  extends BackButtonState
{
  public static final IdleState INSTANCE = new IdleState();

  public IdleState() {}
}
