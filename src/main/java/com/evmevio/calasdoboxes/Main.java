package com.evmevio.calasdoboxes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evmevio.calasdoboxes.common.Helper;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class Main extends Activity {

  // Constants
  private static final int MENU_HIGH_SCORE = 1;
  private static final int MENU_ABOUT = 2;
  // Set to true to skip the splash screen
  private static boolean SPLASH_DISABLED = false;
  private static boolean showSplash = true;
  private boolean AD_DISABLED = false;

  private GameEngine engine = null;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    this.setTitle(R.string.app_name);
    // The engine is created here, so the null checks in the key handlers only guard calls made
    // before onCreate.
    this.engine = new GameEngine(this);

    // Implementing Logo on text on the ad
    // And make the logo clickable to the website
    TextView adLogoText = findViewById(R.id.ad_logo);
    adLogoText.setTypeface(Helper.getLogoTypeface(this));
    adLogoText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example")));
      }
    });

    // If the ads are not disabled load the ad for the view
    if (!AD_DISABLED) {
      // Find the adView
      AdView adView = findViewById(R.id.ad);

      // Initiate a generic request to load it with an ad
      adView.loadAd(new AdRequest());
    }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (this.engine != null) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
        this.engine.toggle();
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        // The key action is passed on so the engine can tell a press from a release. Only left and
        // right also receive key-up events.
        this.engine.keyRight(event.getAction());
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        this.engine.keyLeft(event.getAction());
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        this.engine.keyDown();
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        this.engine.keyUp();
        break;
      }
    }
    // Keys are still passed to the superclass, so default handling such as Back keeps working.
    return super.onKeyDown(keyCode, event);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (this.engine != null) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        this.engine.keyRight(event.getAction());
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        this.engine.keyLeft(event.getAction());
        break;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public boolean onMenuOpened(int featureId, android.view.Menu menu) {
    Log.i("Main", "onMenuOpened");
    // A running game is paused while the menu is open. Closing the menu does not resume it.
    if (this.engine != null && this.engine.isRunning()) {
      this.engine.pause();
    }
    return super.onMenuOpened(featureId, menu);
  }

  @Override
  public void onOptionsMenuClosed(android.view.Menu menu) {
    Log.i("Main", "onOptionsMenuClosed");
    super.onOptionsMenuClosed(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.i("Main", "On resume");

    SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

    // Show the splash screen again if it was not
    // seen in the last hour. The time stamp is stored
    // each time the splash is shown.
    if (!Main.showSplash) {
      long lastSplashTimeStamp = prefs.getLong("LAST_SPLASH_TIME_STAMP", 0);
      // One hour is 1000 * 60 * 60 = 3,600,000 ms, which fits in an int before it is added to the
      // long timestamp.
      if (System.currentTimeMillis() > lastSplashTimeStamp + 1000 * 60 * 60) {
        Main.showSplash = true;
      }
    }

    // Implement splash screen
    if (!Main.SPLASH_DISABLED && Main.showSplash) {
      // Setup text view
      TextView splashText = findViewById(R.id.splash_text);
      splashText.setTypeface(Helper.getLogoTypeface(this));
      Animation splashTextAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in_and_out);
      splashText.startAnimation(splashTextAnimation);

      // Setup fade out animation on the entire panel
      Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
      View splash = findViewById(R.id.splash);
      splash.startAnimation(fadeOutAnimation);

      // The splashscreen will be visible in the session
      // unless a new session is created...
      // This is why we must store the last splash time stamp
      // in the shared preferences to reload the splash if the
      // difference between 'now' and the stored value is larger
      // than 1 hour
      SharedPreferences.Editor prefsEditor = prefs.edit();
      // The time is stored each time the splash is shown, so the hour is measured from the last
      // showing.
      prefsEditor.putLong("LAST_SPLASH_TIME_STAMP", System.currentTimeMillis());
      prefsEditor.commit();
      // Later resumes in this process skip the splash until the stored time is more than an hour
      // old.
      Main.showSplash = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // This relies on onCreate having created the engine.
    this.engine.pause();
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, Main.MENU_HIGH_SCORE, 0, R.string.menu_high_score);
    menu.add(0, Main.MENU_ABOUT, 0, R.string.menu_about);
    return true;
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    boolean returnValue = true;
    switch (item.getItemId()) {
    case Main.MENU_HIGH_SCORE:
      // An empty message makes the dialog show only the score table.
      this.engine.getHighScore().displayHighScore("");
      break;
    case Main.MENU_ABOUT:
      Helper.showAboutDialog(this);
      break;
    default:
      returnValue = super.onMenuItemSelected(featureId, item);
    }
    return returnValue;
  }
}
