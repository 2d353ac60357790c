package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evmevio.calasdoboxes.common.Helper;
import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

  private static final String SPLASH_KEY = "LAST_SPLASH_TIME_STAMP";

  private static ActivityController<Main> resumed() {
    return Robolectric.buildActivity(Main.class, App.intent()).create().start().resume();
  }

  /** Job 1. */
  @Test
  public void startShowsTheMainScreenAndTheSplashOnlyWhenItsTimeIsAnHourOld() {
    Main main = App.launch().get();
    assertTrue(main.findViewById(R.id.game_view) instanceof GameView);
    for (int id : new int[] {R.id.control_left, R.id.control_right, R.id.control_rotate,
        R.id.control_drop, R.id.control_start_pause}) {
      assertTrue(main.findViewById(id) instanceof ImageButton);
      assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
    }
    TextView logo = (TextView) main.findViewById(R.id.ad_logo);
    assertEquals(Helper.getLogoTypeface(main), logo.getTypeface());
    assertEquals("Ad", ((AdView) main.findViewById(R.id.ad)).getText().toString());

    assertTrue(System.currentTimeMillis()
        - main.getPreferences(Context.MODE_PRIVATE).getLong(SPLASH_KEY, 0) < 60_000);

    // Within the hour: no splash. The splash shows when its stored time is more than an hour old,
    // animates once the screen is shown, and fades out.
    assertNull(resumed().get().findViewById(R.id.splash).getAnimation());
    SharedPreferences prefs = main.getPreferences(Context.MODE_PRIVATE);
    prefs.edit().putLong(SPLASH_KEY, System.currentTimeMillis() - 3_601_000).commit();
    ActivityController<Main> later = resumed();
    View splash = later.get().findViewById(R.id.splash);
    TextView splashText = (TextView) later.get().findViewById(R.id.splash_text);
    assertEquals(Helper.getLogoTypeface(main), splashText.getTypeface());
    Animation fade = splash.getAnimation();
    Animation text = splashText.getAnimation();
    assertTrue(System.currentTimeMillis() - prefs.getLong(SPLASH_KEY, 0) < 60_000);
    later.visible();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(fade.hasEnded() && text.hasEnded());
    assertNull(splash.getAnimation());
    assertEquals(View.INVISIBLE, splash.getVisibility());
  }
}
