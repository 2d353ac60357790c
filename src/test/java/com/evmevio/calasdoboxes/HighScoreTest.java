/*
 * Feeds scores to the engine's HighScore and checks the rank each update returns, with 0 when the
 * score is not kept. It then reloads the table through a new Main.
 */
package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighScoreTest {

  /** The table keeps ten scores, highest first, in the app's preferences. */
  @Test
  public void aScoreTakesItsRankTiesLandBelowZeroNeverEntersAndTenAreKeptAcrossStarts() {
    Main main = App.launch().get();
    HighScore table = App.engine(main).getHighScore();
    assertEquals(0, table.update(0));
    assertEquals(1, table.update(500));
    assertEquals(2, table.update(300));
    assertEquals(1, table.update(800));
    // A tie goes below the equal score: 800, 500, then this 500 at rank 3.
    assertEquals(3, table.update(500));
    for (int i = 0; i < 6; i++) {
      assertEquals(5 + i, table.update(100));
    }
    // An eleventh 100 would tie the last one kept, so it is not kept.
    assertEquals(0, table.update(100));
    // 200 takes rank 5 and pushes the last 100 out.
    assertEquals(5, table.update(200));
    assertEquals("800,500,500,300,200,100,100,100,100,100",
        main.getPreferences(Context.MODE_PRIVATE).getString("HIGH_SCORE", ""));

    HighScore loaded = App.engine(App.launch().get()).getHighScore();
    // Loaded from the preferences, 400 ranks after 800, 500 and 500.
    assertEquals(4, loaded.update(400));
    assertEquals(0, loaded.update(100));
  }
}
