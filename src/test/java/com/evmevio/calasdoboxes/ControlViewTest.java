/*
 * Renders ControlView off screen and checks its title. A view given a text attribute must draw lit
 * pixels, and one built without attributes must draw none.
 */
package com.evmevio.calasdoboxes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric rasterise the canvas for real, so getPixel returns what
 * draw painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlViewTest {

  /** Draws the view and counts its lit pixels, each grey on the black background. */
  private static int litPixels(View view) {
    // A view must be measured and laid out before draw, or it has no size and paints nothing. Both
    // specs are EXACTLY, so the view is 120 by 40.
    view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 120, 40);
    Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    int lit = 0;
    for (int x = 0; x < 120; x++) {
      for (int y = 0; y < 40; y++) {
        int pixel = bitmap.getPixel(x, y);
        // Checked on all 4800 pixels, so a single coloured or see-through pixel fails the test.
        assertTrue(Color.alpha(pixel) == 255 && Color.red(pixel) == Color.green(pixel)
            && Color.red(pixel) == Color.blue(pixel));
        // Red alone decides "lit", since the assertion above has made red, green and blue equal.
        lit += Color.red(pixel) > 0 ? 1 : 0;
      }
    }
    return lit;
  }

  @Test
  public void showsItsLayoutTitleInWhiteOnBlack() {
    ControlView titled = new ControlView(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Drop").build());
    assertTrue(litPixels(titled) > 30);
    // With no attributes there is no title, so every pixel stays black.
    assertEquals(0, litPixels(new ControlView(RuntimeEnvironment.getApplication())));
  }
}
