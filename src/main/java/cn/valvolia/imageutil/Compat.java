/*
 * Runs a runnable on the view after 16 ms, because integer 1000 / 60 is 16, about one frame at 60
 * fps.
 */
package cn.valvolia.imageutil;

import android.view.View;

public class Compat {

  private static final int SIXTY_FPS_INTERVAL = 1000 / 60;

  public static void postOnAnimation(View view, Runnable runnable) {
		view.postDelayed(runnable,SIXTY_FPS_INTERVAL );

  }

}
