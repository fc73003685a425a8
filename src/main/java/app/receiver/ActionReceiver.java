/*
 * Abstract broadcast receiver base holding a shared static counter, starting at zero.
 */
package app.receiver;

import android.content.BroadcastReceiver;

public abstract class ActionReceiver
extends BroadcastReceiver
{
  public static int counter = 0;

  public ActionReceiver() {}
}
