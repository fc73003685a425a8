/*
 * BackButtonState subtype carrying a progress value fixed at construction.
 */
package app.state;

public final class ProgressState
  extends BackButtonState
{
  public final float progress;

  public ProgressState(float progress)
  {
    this.progress = progress;
  }
}
