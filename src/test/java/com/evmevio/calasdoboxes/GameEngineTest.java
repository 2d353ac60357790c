/*
 * Plays GameEngine through Main's own controls: touches on the field, button clicks and D-pad
 * keys. It checks the field as App.cells strings of "x,y" pairs, the score, the status, the
 * vibrator, the trophy and the game-over dialog. Setups that need exact positions hold
 * GameEngine.GAME_FIELD_LOCK while they clear the field, create a brick and press controls, and
 * rely on it to keep the engine's timed falls out of those steps. Java monitors are reentrant, so
 * controls that take the same lock on this thread still run. Checks of the engine's own timing
 * drop the lock and poll with App.waitFor.
 */
package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

  private static final Object LOCK = GameEngine.GAME_FIELD_LOCK;

  /**
   * Without this, a game left running would keep stepping into the next test.
   */
  @After
  public void stop() {
    App.stopGames();
  }

  /**
   * Sends the up as well as the down, because a down alone counts as a held key, which repeats the
   * move (see the hold test below).
   */
  private static void key(Main main, int keyCode) {
    main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
  }

  /**
   * The up ends the hold that the down starts, so each press moves the brick once.
   */
  private static void press(View button) {
    App.touch(button, MotionEvent.ACTION_DOWN);
    App.touch(button, MotionEvent.ACTION_UP);
  }

  /**
   * App.cells lists cells column by column, so the first pair's x is the leftmost taken column.
   * For "4,0 4,1 5,0 5,1" it is 4, the brick's left edge on a cleared field.
   */
  private static int leftmost(GameEngine engine) {
    synchronized (LOCK) {
      return Integer.parseInt(App.cells(engine).split(",")[0]);
    }
  }

  /** Places brick type on a clear field and turns it the given number of times. */
  private static String placeTurned(GameEngine engine, View turn, int type, int turns) {
    // Clearing first leaves the new brick as the only taken cells. The returned string is then its
    // shape alone, and each call starts from the spawn place.
    App.clear(engine);
    engine.createBrick(type);
    for (int i = 0; i < turns; i++) {
      turn.performClick();
    }
    return App.cells(engine);
  }

  @Test
  public void touchStartButtonOrDpadCentreStartsANewGameWhoseBrickFalls() {
    // Way 0 touches the field, way 1 clicks the start button and way 2 presses D-pad centre, each
    // on a new Main.
    for (int way = 0; way < 3; way++) {
      Main main = App.launch().get();
      GameEngine engine = App.engine(main);
      // The checks below find this cell gone, so a new game begins on an empty field.
      App.take(engine, 0, 23);
      View button = main.findViewById(R.id.control_start_pause);
      if (way == 0) {
        App.touch(main.findViewById(R.id.game_view), MotionEvent.ACTION_DOWN);
      } else if (way == 1) {
        button.performClick();
      } else {
        key(main, KeyEvent.KEYCODE_DPAD_CENTER);
      }
      App.waitFor(() -> engine.getScore() > 0);
      String placed;
      synchronized (LOCK) {
        // The first brick is worth 10, and only its four cells are taken, all in rows 0 to 3.
        assertEquals(10, engine.getScore());
        placed = App.cells(engine);
        assertEquals(4, placed.split(" ").length);
        assertEquals("", App.cells(engine, 4));
      }
      assertEquals(View.INVISIBLE, button.getVisibility());
      // Waits for the first fall step, which must move every cell one row down, x,0 to x,1 and so
      // on.
      App.waitFor(() -> !placed.equals(App.cells(engine)));
      synchronized (LOCK) {
        assertEquals(App.moved(placed, 0, 1), App.cells(engine));
      }
    }
  }

  @Test
  public void theSameControlsPauseAndResumeKeepingFieldBrickAndScore() {
    ActivityController<Main> controller = App.launch();
    Main main = controller.get();
    GameEngine engine = App.start(main);
    View button = main.findViewById(R.id.control_start_pause);
    // A touch on the field during play pauses the game and shows the start button again.
    App.touch(main.findViewById(R.id.game_view), MotionEvent.ACTION_DOWN);
    assertEquals("Paused", engine.getStatus());
    assertEquals(View.VISIBLE, button.getVisibility());
    App.sleep(100);
    String cells = App.cells(engine);
    long score = engine.getScore();
    // 700 ms with no change to the cells means a paused game makes no fall steps.
    App.sleep(700);
    assertEquals(cells, App.cells(engine));

    button.performClick();
    assertEquals("Playing", engine.getStatus());
    assertEquals(View.INVISIBLE, button.getVisibility());
    // Resuming keeps field, brick and score as they were, and then the falls start again.
    assertEquals(cells, App.cells(engine));
    assertEquals(score, engine.getScore());
    App.waitFor(() -> !cells.equals(App.cells(engine)));

    key(main, KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("Paused", engine.getStatus());
    key(main, KeyEvent.KEYCODE_DPAD_CENTER);
    assertEquals("Playing", engine.getStatus());
    App.sleep(100);

    // Pausing the activity pauses the game, and resuming the activity leaves the game paused until
    // the player restarts it.
    controller.pause();
    assertEquals("Paused", engine.getStatus());
    controller.resume();
    assertEquals("Paused", engine.getStatus());
    button.performClick();
    assertEquals("Playing", engine.getStatus());
    App.sleep(100);
    main.openOptionsMenu();
    assertEquals("Paused", engine.getStatus());
  }

  @Test
  public void leftAndRightMoveOnPressRepeatWhileHeldAndStopOnRelease() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    View left = main.findViewById(R.id.control_left);
    View right = main.findViewById(R.id.control_right);
    // Brick 0 spawns in columns 5 and 6, rows 0 and 1, and each press or key moves it one column.
    synchronized (LOCK) {
      App.clear(engine);
      engine.createBrick(0);
      press(left);
      assertEquals("4,0 4,1 5,0 5,1", App.cells(engine));
      press(right);
      assertEquals("5,0 5,1 6,0 6,1", App.cells(engine));
      key(main, KeyEvent.KEYCODE_DPAD_LEFT);
      assertEquals("4,0 4,1 5,0 5,1", App.cells(engine));
      key(main, KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals("5,0 5,1 6,0 6,1", App.cells(engine));
    }
    // The hold checks run outside the lock and on real time, since the repeats come only while the
    // control stays down.
    App.touch(left, MotionEvent.ACTION_DOWN);
    App.waitFor(() -> leftmost(engine) <= 2);
    App.touch(left, MotionEvent.ACTION_UP);
    // Key down only, so the key counts as held and the brick repeats right until its left edge
    // reaches column 6 or more.
    main.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    App.waitFor(() -> leftmost(engine) >= 6);
    main.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT,
        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    // After the release the column must not change for 500 ms; falling changes rows, not the
    // leftmost column.
    int stopped = leftmost(engine);
    App.sleep(500);
    assertEquals(stopped, leftmost(engine));
  }

  /** Walls and taken cells stop a move. */
  @Test
  public void aMoveIntoAWallOrATakenCellIsRefused() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    View left = main.findViewById(R.id.control_left);
    View right = main.findViewById(R.id.control_right);
    synchronized (LOCK) {
      App.clear(engine);
      // Brick 4 is the upright bar in column 5, rows 0 to 3. Five lefts reach column 0, so the
      // sixth is refused at the wall.
      engine.createBrick(4);
      for (int i = 0; i < 6; i++) {
        press(left);
      }
      assertEquals("0,0 0,1 0,2 0,3", App.cells(engine));
      // Eleven rights reach column 11, the last one, so the twelfth is refused.
      for (int i = 0; i < 12; i++) {
        press(right);
      }
      assertEquals("11,0 11,1 11,2 11,3", App.cells(engine));
      // One taken cell beside the bar's lowest cell refuses the whole move, even though the other
      // three cells would fit.
      App.take(engine, 10, 3);
      press(left);
      assertEquals("10,3 11,0 11,1 11,2 11,3", App.cells(engine));
    }
  }

  @Test
  public void theTurnButtonAndDpadUpTurnTheBrick() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    synchronized (LOCK) {
      App.clear(engine);
      // Brick 3 starts with its nub at the right. With row 0 at the top, the button puts the nub
      // on top and D-pad up then puts it at the left: a quarter turn counterclockwise on screen
      // each time.
      engine.createBrick(3);
      assertEquals("5,0 5,1 5,2 6,1", App.cells(engine));
      main.findViewById(R.id.control_rotate).performClick();
      assertEquals("5,1 6,0 6,1 7,1", App.cells(engine));
      key(main, KeyEvent.KEYCODE_DPAD_UP);
      assertEquals("5,1 6,0 6,1 6,2", App.cells(engine));
    }
  }

  /** Bricks 1 to 6 are back at their start after four turns; the square does not turn. */
  @Test
  public void fourTurnsComeBackToTheStartAndTheSquareStays() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    View turn = main.findViewById(R.id.control_rotate);
    synchronized (LOCK) {
      // Type 0 is the only type whose single turn gives back its start shape, and every type is
      // back at its start after four turns.
      for (int type = 0; type < 7; type++) {
        String start = placeTurned(engine, turn, type, 0);
        assertEquals(type == 0, start.equals(placeTurned(engine, turn, type, 1)));
        assertEquals(start, placeTurned(engine, turn, type, 4));
      }
    }
  }

  /** A turn whose cell is taken, or that would leave the field, leaves the brick as it was. */
  @Test
  public void aTurnIntoATakenCellOrAWallIsRefused() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    View turn = main.findViewById(R.id.control_rotate);
    View right = main.findViewById(R.id.control_right);
    synchronized (LOCK) {
      for (int type = 1; type < 7; type++) {
        for (int angle = 0; angle < 4; angle++) {
          // For types 1 to 6 at each of four angles, each cell the next turn would newly take is
          // blocked in turn, and that turn must then change nothing.
          String before = placeTurned(engine, turn, type, angle);
          for (String cell : placeTurned(engine, turn, type, angle + 1).split(" ")) {
            // Padding with spaces matches whole pairs only, so " 1,1 " is not found in " 11,1 ".
            if (!(" " + before + " ").contains(" " + cell + " ")) {
              placeTurned(engine, turn, type, angle);
              String[] xy = cell.split(",");
              App.take(engine, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
              // This string includes the one newly taken cell, so equality after the turn means
              // the brick did not move.
              String blocked = App.cells(engine);
              turn.performClick();
              assertEquals(blocked, App.cells(engine));
            }
          }
        }
      }
      App.clear(engine);
      engine.createBrick(4);
      // Six rights put the bar in column 11. Laying it flat would leave the field, so it stays
      // upright.
      for (int i = 0; i < 6; i++) {
        press(right);
      }
      turn.performClick();
      assertEquals("11,0 11,1 11,2 11,3", App.cells(engine));
    }
  }

  /** A drop that can't move the brick does not vibrate. */
  @Test
  public void dropLandsTheBrickAtOnceAndVibratesButNotTwiceWithin750Ms() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
    // The lock is held through the sleeps below, so only the controls move the bar here.
    synchronized (LOCK) {
      App.clear(engine);
      engine.createBrick(4);
      main.findViewById(R.id.control_drop).performClick();
      // The drop lands the bar at once on the bottom, rows 20 to 23 of 24, and starts a vibration.
      assertEquals("5,20 5,21 5,22 5,23", App.cells(engine));
      assertTrue(shadowOf(vibrator).isVibrating());
      App.clear(engine);
      engine.createBrick(4);
      // A drop within 750 ms of the last one is ignored, so the new bar stays at rows 0 to 3.
      key(main, KeyEvent.KEYCODE_DPAD_DOWN);
      assertEquals("5,0 5,1 5,2 5,3", App.cells(engine));
      App.sleep(760);
      // 760 ms on, the drop is accepted again.
      key(main, KeyEvent.KEYCODE_DPAD_DOWN);
      assertEquals("5,20 5,21 5,22 5,23", App.cells(engine));
      App.sleep(760);
      // A second of looper time lets the 50 ms vibration from the last drop end, so the check
      // below sees only this key.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // This bar already lies on the bottom, so the drop cannot move it and must not vibrate.
      key(main, KeyEvent.KEYCODE_DPAD_DOWN);
      assertFalse(shadowOf(vibrator).isVibrating());
    }
  }

  @Test
  public void aLandedBrickStaysAndAFullRowIsClearedAndScored() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    long score;
    synchronized (LOCK) {
      App.clear(engine);
      // Row 23 is full except columns 5 and 6, which the square fills. The cell at 0,21 marks the
      // rows above so that their move down shows.
      for (int x = 0; x < GameEngine.XMAX; x++) {
        if (x != 5 && x != 6) {
          App.take(engine, x, 23);
        }
      }
      App.take(engine, 0, 21);
      engine.createBrick(0);
      // The score is read at the drop, before the full row clears, because the clearing comes
      // later and is awaited.
      main.findViewById(R.id.control_drop).performClick();
      score = engine.getScore();
    }
    App.waitFor(() -> engine.getScore() > score);
    synchronized (LOCK) {
      // 100 for the row and 10 for the next brick. The square's top half moves from row 22 to 23
      // and the marker from 21 to 22; rows 0 to 3 are skipped because the next brick appears
      // there.
      assertEquals(score + 100 + 10, engine.getScore());
      assertEquals("0,22 5,23 6,23", App.cells(engine, 4));
    }
  }

  /** Stacked full rows all clear, a row with a hole stays, and four rows score 200 more. */
  @Test
  public void fourStackedFullRowsClearForSixHundredAndARowWithAHoleStays() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    long score;
    synchronized (LOCK) {
      App.clear(engine);
      // Columns 1 to 11 are taken in rows 19 to 23 except column 5, and column 0 only in rows 20
      // to 23, so row 19 has holes at 0 and 5.
      for (int x = 1; x < GameEngine.XMAX; x++) {
        for (int y = 19; y < GameEngine.YMAX; y++) {
          if (x != 5) {
            App.take(engine, x, y);
          }
        }
      }
      App.take(engine, 0, 20, 0, 21, 0, 22, 0, 23);
      engine.createBrick(4);
      // The bar falls down the free column 5 to rows 20 to 23, filling those four rows.
      main.findViewById(R.id.control_drop).performClick();
      score = engine.getScore();
    }
    App.waitFor(() -> engine.getScore() > score);
    synchronized (LOCK) {
      assertEquals(score + 600 + 10, engine.getScore());
      // After the four rows clear, row 19 with its holes drops four rows to row 23.
      assertEquals("1,23 2,23 3,23 4,23 6,23 7,23 8,23 9,23 10,23 11,23", App.cells(engine, 4));
    }
  }

  /**
   * Reads GameEngine's private cycleDelay field by reflection, so renaming that field makes this
   * test fail with NoSuchFieldException.
   */
  private static int cycleDelay(GameEngine engine) throws Exception {
    Field field = GameEngine.class.getDeclaredField("cycleDelay");
    field.setAccessible(true);
    return field.getInt(engine);
  }

  /** Each 1000 points shorten the fall delay by one, down to its floor of 18. */
  @Test
  public void eachThousandPointsShortenTheFallDelayDownToItsFloor() throws Exception {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    synchronized (LOCK) {
      int delay = cycleDelay(engine);
      assertEquals(50, delay);
      // Each brick adds 10 points, so the loop meets every multiple of 1000 exactly. From 50, the
      // floor of 18 comes at 32,000 points, and the loop runs on to 40,000 to show that the delay
      // stays there.
      while (engine.getScore() < 40_000) {
        App.clear(engine);
        engine.createBrick(0);
        if (engine.getScore() % 1000 == 0) {
          delay = Math.max(18, delay - 1);
        }
        assertEquals(delay, cycleDelay(engine));
      }
      assertEquals(18, delay);
    }
  }

  /** Crossing 3000 points flashes the trophy three times. */
  @Test
  public void eachThreeThousandPointsFlashTheTrophyThreeTimes() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    ImageView trophy = (ImageView) main.findViewById(R.id.trophy);
    synchronized (LOCK) {
      // Places bricks, 10 points each, up to 3000 under the lock; the flashes are then awaited
      // with the lock released.
      while (engine.getScore() < 3000) {
        App.clear(engine);
        engine.createBrick(0);
      }
    }
    App.waitFor(() -> shadowOf(trophy).getAnimations().size() == 3);
    // After one more second of looper time there are still three animations, so no further flash
    // starts and the trophy ends hidden.
    App.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, shadowOf(trophy).getAnimations().size());
    assertEquals(View.INVISIBLE, trophy.getVisibility());
  }

  @Test
  public void gameOverShowsTheTopTenWithTheRankAndTheNextStartIsANewGame() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    // The game ends at the next fall step. The score read now is the final one, as the stored
    // table below confirms.
    App.blockTheTop(engine);
    long score = engine.getScore();
    App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Game over", engine.getStatus());
    View button = main.findViewById(R.id.control_start_pause);
    assertEquals(View.VISIBLE, button.getVisibility());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A score that ranks gets the happy face, and the message opens with the congratulation text
    // for rank 1, followed by the table.
    assertEquals(R.drawable.happy_face, shadowOf(dialog).getIconId());
    String message = shadowOf(dialog).getMessage().toString();
    assertTrue(message, message.startsWith(main.getString(
        R.string.dialog_high_score_message_congratulation, 1) + "\n   1.    " + score + "\n"));
    // Empty places are stored as 0, so the one score is followed by nine zeros.
    assertEquals(score + ",0,0,0,0,0,0,0,0,0", main.getPreferences(Context.MODE_PRIVATE)
        .getString("HIGH_SCORE", ""));
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    App.waitFor(() -> !dialog.isShowing());

    // After game over, the start button begins a new game: the score is back to the first brick's
    // 10 and four cells are taken.
    button.performClick();
    App.waitFor(() -> engine.getScore() == 10);
    assertEquals("Playing", engine.getStatus());
    assertEquals(4, App.cells(engine).split(" ").length);
  }

  /** A score below the ten kept gets the sad face and the "didn't make it" text. */
  @Test
  public void gameOverBelowTheTopTenShowsTheSadFace() {
    // Activity.getPreferences reads a file named after the activity, "Main", so this seeds the
    // table that Main loads. Ten 900s leave no room for a game this short.
    RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
        .putString("HIGH_SCORE", "900,900,900,900,900,900,900,900,900,900").commit();
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    App.blockTheTop(engine);
    App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The sad face and the "didn't make it" text, with the table still led by 900.
    assertEquals(R.drawable.sad_face, shadowOf(dialog).getIconId());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith(
        main.getString(R.string.dialog_high_score_message_didnt_make_it) + "\n   1.    900\n"));
  }

  @Test
  public void statusTellsNothingThenPlayingPausedAndGameOver() {
    Main main = App.launch().get();
    GameEngine engine = App.engine(main);
    assertEquals("", engine.getStatus());
    App.start(main);
    assertEquals("Playing", engine.getStatus());
    engine.toggle();
    assertEquals("Paused", engine.getStatus());
    engine.toggle();
    // Lets play resume before the top is blocked.
    App.sleep(100);
    App.blockTheTop(engine);
    App.waitFor(() -> "Game over".equals(engine.getStatus()));
  }
}
