/*
 * Base type with no members; DialogBinding tells the states apart by subtype or by singleton
 * instance.
 */
package app.state;

/**
 * What the content web view's back or close button does now: Idle, Loading, Done, or a Progress
 * height change.
 */
public abstract class BackButtonState
{
  public BackButtonState() {}
}
