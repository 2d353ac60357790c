package com.evmevio.calasdoboxes;

import android.graphics.drawable.Drawable;

/**
 * Data structure used to store the brick positions in the game field.
 *
 */
public class GameField {

  /**
   * A cell starts free with no drawable. It is drawn as a brick only when free is false and color
   * is set.
   */
  public boolean free = true;
  public Drawable color = null;
  
}
