package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {

  @After
  public void stop() {
    App.stopGames();
  }

  /** Issue 4: block 0 of the L brick checks the cell it moves to. */
  @Test
  public void lBrickAt180TurnsWhenTheCellTwoColumnsLeftOfItsLowestBlockIsTaken() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    View turn = main.findViewById(R.id.control_rotate);
    synchronized (GameEngine.GAME_FIELD_LOCK) {
      App.clear(engine);
      engine.createBrick(1);
      turn.performClick();
      turn.performClick();
      assertEquals("6,0 7,0 7,1 7,2", App.cells(engine));
      App.take(engine, 5, 2);
      turn.performClick();
      assertEquals("5,0 5,1 5,2 6,0 7,0", App.cells(engine));
    }
  }
}
