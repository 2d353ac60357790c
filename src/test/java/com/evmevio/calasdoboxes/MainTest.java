/*
 * Launches Main and checks its screen and the splash, which the stored time stamp allows once an
 * hour. It also checks the high score and about dialogs reached from the options menu, and the
 * intent that a logo tap starts.
 */
package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evmevio.calasdoboxes.common.Helper;
import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

  /**
   * Main keeps the last splash time under this key in its preferences, and the test rewrites it to
   * steer the splash.
   */
  private static final String SPLASH_KEY = "LAST_SPLASH_TIME_STAMP";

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

    // The launch has stored the current time, give or take a minute, as the splash time.
    assertTrue(System.currentTimeMillis()
        - main.getPreferences(Context.MODE_PRIVATE).getLong(SPLASH_KEY, 0) < 60_000);

    // Within the hour: no splash. The splash shows when its stored time is more than an hour old,
    // animates once the screen is shown, and fades out.
    assertNull(App.resumed().get().findViewById(R.id.splash).getAnimation());
    // One hour and one second ago, just past the hour that allows a splash.
    SharedPreferences prefs = main.getPreferences(Context.MODE_PRIVATE);
    prefs.edit().putLong(SPLASH_KEY, System.currentTimeMillis() - 3_601_000).commit();
    // Only resumed, not shown, so the animations are set but have not run.
    ActivityController<Main> later = App.resumed();
    View splash = later.get().findViewById(R.id.splash);
    TextView splashText = (TextView) later.get().findViewById(R.id.splash_text);
    assertEquals(Helper.getLogoTypeface(main), splashText.getTypeface());
    Animation fade = splash.getAnimation();
    Animation text = splashText.getAnimation();
    // Showing the splash stores the time anew.
    assertTrue(System.currentTimeMillis() - prefs.getLong(SPLASH_KEY, 0) < 60_000);
    later.visible();
    // Five seconds of main looper time run both animations to their end.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertTrue(fade.hasEnded() && text.hasEnded());
    assertNull(splash.getAnimation());
    assertEquals(View.INVISIBLE, splash.getVisibility());
  }

  /**
   * Finds the item by its title text rather than by id, and fails naming the title when no item
   * matches.
   */
  private static void clickMenu(Main main, int title) {
    Menu menu = shadowOf(main).getOptionsMenu();
    for (int i = 0; i < menu.size(); i++) {
      if (main.getString(title).equals(menu.getItem(i).getTitle().toString())) {
        shadowOf(main).clickMenuItem(menu.getItem(i).getItemId());
        return;
      }
    }
    fail("no menu item " + main.getString(title));
  }

  @Test
  public void menuHighScoreShowsTheTenRanksBlankWhereEmpty() {
    // getPreferences reads the file named after the activity, "Main". Two scores leave ranks 3 to
    // 10 empty.
    RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
        .putString("HIGH_SCORE", "500,300").commit();
    Main main = App.launch().get();
    clickMenu(main, R.string.menu_high_score);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(main.getString(R.string.dialog_high_score_title), shadowOf(dialog).getTitle());
    assertEquals(R.drawable.flag, shadowOf(dialog).getIconId());
    // Each rank follows a newline. Ranks 1 to 9 have three leading spaces and rank 10 one, and an
    // empty rank shows no number.
    assertEquals("\n   1.    500\n   2.    300\n   3.    \n   4.    \n   5.    \n   6.    "
        + "\n   7.    \n   8.    \n   9.    \n 10.    ", shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Dismissal is awaited while the looper runs.
    App.waitFor(() -> !dialog.isShowing());
  }

  @Test
  public void menuAboutShowsTheAboutDialogThatOkCloses() {
    Main main = App.launch().get();
    clickMenu(main, R.string.menu_about);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // innerText gathers the text of every view in the dialog.
    String text = ShadowView.innerText(dialog.getWindow().getDecorView());
    for (int id : new int[] {R.string.dialog_about_copyright, R.string.dialog_about_rights,
        R.string.dialog_about_mail}) {
      assertTrue(text, text.contains(main.getString(id)));
    }
    dialog.findViewById(R.id.about_dialog_button_ok).performClick();
    // OK closes the dialog at once, since its listener calls dismiss.
    assertFalse(dialog.isShowing());
  }

  @Test
  public void aTapOnTheLogoOpensTheStudioSite() {
    Main main = App.launch().get();
    main.findViewById(R.id.ad_logo).performClick();
    // The tap starts a VIEW intent for the studio site's address.
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("http://www.studio.example", intent.getDataString());
  }
}
