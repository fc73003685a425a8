package app.notification;

import android.view.MotionEvent;
import android.view.View;

/** Consumes every touch event so it does not reach the views below. */
public final class TouchBlocker
implements View.OnTouchListener {
   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      // Returning true also keeps later events of this gesture here.
      return true;
   }
}
