package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does, through the manifest's launcher entry, and plays it with the
 * app's own controls. Engines handed out here are paused by stopGames() after each test.
 */
public class App {

  private static final List<GameEngine> ENGINES = new ArrayList<>();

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

  /** Creates, starts and resumes Main, not yet shown. */
  public static ActivityController<Main> resumed() {
    return Robolectric.buildActivity(Main.class, intent()).create().start().resume();
  }

  /** Creates, starts, resumes and shows Main. */
  public static ActivityController<Main> launch() {
    return Robolectric.buildActivity(Main.class, intent()).setup();
  }

  /** The engine that Main created, as its GameView holds it. */
  public static GameEngine engine(Main main) {
    GameEngine engine = ((GameView) main.findViewById(R.id.game_view)).getEngine();
    ENGINES.add(engine);
    return engine;
  }

  /** Touches the field to start a game and waits until its first brick is there. */
  public static GameEngine start(Main main) {
    GameEngine engine = engine(main);
    touch(main.findViewById(R.id.game_view), MotionEvent.ACTION_DOWN);
    waitFor(() -> engine.getScore() > 0);
    return engine;
  }

  /**
   * Lands a bar in column 5 on a taken column and takes the top of column 6, so that no new brick
   * can be placed: the next fall step ends the game.
   */
  public static void blockTheTop(GameEngine engine) {
    synchronized (GameEngine.GAME_FIELD_LOCK) {
      clear(engine);
      engine.createBrick(4);
      for (int y = 0; y < GameEngine.YMAX; y++) {
        take(engine, 5, y, 6, y);
      }
    }
  }

  public static void stopGames() {
    for (GameEngine engine : ENGINES) {
      engine.pause();
    }
    ENGINES.clear();
  }

  public static void touch(View view, int action) {
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
  }

  /** Waits up to ten seconds of real time, delivering the main looper's messages meanwhile. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("timed out");
      }
      sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Frees every cell. Call it holding GameEngine.GAME_FIELD_LOCK. */
  public static void clear(GameEngine engine) {
    for (GameField[] column : engine.getGameField()) {
      for (GameField cell : column) {
        cell.free = true;
      }
    }
  }

  /** Sets cells taken, each given as x and y. */
  public static void take(GameEngine engine, int... xy) {
    for (int i = 0; i < xy.length; i += 2) {
      engine.getGameField()[xy[i]][xy[i + 1]].free = false;
    }
  }

  /** The taken cells as "x,y", column by column. */
  public static String cells(GameEngine engine) {
    return cells(engine, 0);
  }

  /** The taken cells from row fromRow down. */
  public static String cells(GameEngine engine, int fromRow) {
    StringBuilder out = new StringBuilder();
    GameField[][] field = engine.getGameField();
    for (int x = 0; x < field.length; x++) {
      for (int y = fromRow; y < field[x].length; y++) {
        if (!field[x][y].free) {
          out.append(out.length() > 0 ? " " : "").append(x).append(',').append(y);
        }
      }
    }
    return out.toString();
  }

  /** The cells moved by dx columns and dy rows. */
  public static String moved(String cells, int dx, int dy) {
    StringBuilder out = new StringBuilder();
    for (String cell : cells.split(" ")) {
      String[] xy = cell.split(",");
      out.append(out.length() > 0 ? " " : "").append(Integer.parseInt(xy[0]) + dx).append(',')
          .append(Integer.parseInt(xy[1]) + dy);
    }
    return out.toString();
  }
}
