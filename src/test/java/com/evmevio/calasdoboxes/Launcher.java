package com.evmevio.calasdoboxes;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

/**
 * Starts the app as a user does: the manifest's launcher entry is looked up and its activity is
 * created, started, resumed and shown.
 */
public class Launcher {

  /** The manifest's launcher intent, checked to start Main. */
  public static Intent intent() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(intent, 0);
    assertEquals(1, found.size());
    assertEquals(Main.class.getName(), found.get(0).activityInfo.name);
    return intent;
  }

  public static ActivityController<Main> launch() {
    return Robolectric.buildActivity(Main.class, intent()).setup();
  }
}
