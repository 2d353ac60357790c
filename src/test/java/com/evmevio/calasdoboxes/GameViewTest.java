/*
 * Draws the running game into a bitmap the size of the laid-out GameView with one known brick
 * placed. It then checks colours at grid positions worked out the way the view works them out, and
 * checks that the score sits centred in the space above the grid.
 */
package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameViewTest {

  @After
  public void stop() {
    App.stopGames();
  }

  @Test
  public void drawsFreeCellsBricksInTheirColoursAndTheScoreCentredAboveTheGrid() {
    Main main = App.launch().get();
    GameEngine engine = App.start(main);
    GameView view = (GameView) main.findViewById(R.id.game_view);
    int width = view.getWidth();
    int height = view.getHeight();
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Under the lock the square stays at its spawn place while it is drawn.
    synchronized (GameEngine.GAME_FIELD_LOCK) {
      App.clear(engine);
      engine.createBrick(0);
      view.draw(new Canvas(bitmap));
      // 10 for the start brick plus 10 for this one.
      assertEquals(20, engine.getScore());
    }
    // The grid's measures, as GameView works them out: 24 rows at the bottom, the score above.
    int cell = Math.min((height - 21) / GameEngine.YMAX, width / GameEngine.XMAX);
    int top = height - GameEngine.YMAX * cell;
    // For a 480 by 800 view: cell = min(779 / 24, 480 / 12) = 32, top = 800 - 768 = 32, and left =
    // (480 - 384) / 2 + 1 = 49.
    int left = (width - GameEngine.XMAX * cell) / 2 + 1;
    int background = bitmap.getPixel(1, 1);
    int free = bitmap.getPixel(left + cell / 2, top + 10 * cell + cell / 2);
    assertNotEquals(background, free);
    assertEquals(free, bitmap.getPixel(left + 11 * cell + cell / 2, top + 23 * cell + cell / 2));
    // The last pixel column of a cell shows the background, so cells are drawn with a gap between
    // them.
    assertEquals(background, bitmap.getPixel(left + cell - 1, top + 10 * cell + cell / 2));
    // Brick type 0 is drawn with the brick_1 image, sampled at the square's cells 5,0 and 6,1.
    int brick = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.brick_1))
        .getBitmap().getPixel(0, 0);
    assertEquals(brick, bitmap.getPixel(left + 5 * cell + cell / 2, top + cell / 2));
    assertEquals(brick, bitmap.getPixel(left + 6 * cell + cell / 2, top + cell + cell / 2));

    int first = width;
    int last = -1;
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < top; y++) {
        if (bitmap.getPixel(x, y) != background) {
          first = Math.min(first, x);
          last = x;
          // Every drawn pixel above the grid lies within 14 pixels of that space's middle row, and
          // the drawn span's centre must be within 2 pixels of the view's centre.
          assertTrue(y > top / 2 - 14 && y < top / 2 + 14);
        }
      }
    }
    assertTrue(last > first);
    assertTrue(Math.abs((first + last) / 2 - width / 2) <= 2);
  }
}
