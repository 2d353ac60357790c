package com.evmevio.calasdoboxes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class GameView extends View {

  private static final int COLOR_FREE = Color.parseColor("#AAAABB");

  private GameEngine engine;

  private Paint paint;

  /**
   * The Handler receives repaint messages and invalidates the view on the
   * UI thread.
   */
  private final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only message 0 triggers a redraw. Other message codes are ignored.
      switch (msg.what) {
      case 0:
        invalidate();
        break;
      }
    }
  };

  /**
   * @return the engine
   */
  public GameEngine getEngine() {
    return engine;
  }

  /**
   * @param engine
   *          the engine to set
   */
  public void setEngine(GameEngine engine) {
    this.engine = engine;
  }

  public GameView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.init();
  }

  public GameView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.init();
  }

  public GameView(Context context) {
    super(context);
    this.init();
  }

  private void init() {
    this.setBackgroundDrawable(this.getResources().getDrawable(
        R.drawable.background));
    paint = new Paint();
    paint.setColor(COLOR_FREE);
    paint.setAlpha(50);
    paint.setTextSize(14);

    // A touch anywhere on the view toggles the game.
    this.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        Log.i("GameView", "OnTouch: " + event.toString());
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // The engine must be set with setEngine before the first touch, or this throws a
          // NullPointerException.
          getEngine().toggle();       
          break;
        }
        // Returning true consumes every touch event, so the view keeps receiving the rest of the
        // gesture.
        return true;
      }
    });
  }

  /**
   * Send a message to the UI thread to repaint the view.
   */
  public void repaint() {
    // The Handler is bound to the thread that built the view, so any thread may call this and
    // invalidate() still runs on that thread.
    handler.sendEmptyMessage(0);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    this.drawGrid(canvas);
  }

  private void drawGrid(Canvas canvas) {
    // The field and score are read under GAME_FIELD_LOCK, so drawing never overlaps code that
    // changes them under the same lock.
    synchronized (GameEngine.GAME_FIELD_LOCK) {
      GameField[][] gameField = getEngine().getGameField();

      // Measurements for the score text on the canvas
      final String score = Long.toString(getEngine().getScore());
      final int textWidth = (int) paint.measureText(score);
      final int textHeight = (int) paint.getTextSize();
      int height, width, offsetTop, offsetLeft;
      // The field is indexed [column][row], and at least one column must exist.
      int cols = gameField.length;
      int rows = gameField[0].length;

      // Calculate the width and height of the rectangles
      // the first value will hold the max value if it was
      // a square and the second is the max values that will
      // ensure that the bricks are rectangles of the same
      // dimensions:
      // 1) Subtract the height of the font for the max height
      // 2) Calculate the max height and width
      // 3) Used the smallest
      // 4) Calculate the top and left offsets for the application
      //    to keep the bricks centered.
      height = (getHeight() - (int) (textHeight * 1.5)) / rows;
      width = getWidth() / cols;
      height = width = Math.min(height, width);
      // The grid sits at the bottom, and all leftover height above it is used for the score.
      offsetTop = getHeight() - (rows * height);
      offsetLeft = (getWidth() - (cols * width)) / 2 + 1;

      // Draw empty bricks
      paint.setColor(COLOR_FREE);
      // setColor also resets alpha, so alpha is set again after it. Both are set on every draw
      // because the score step leaves the paint light gray and opaque.
      paint.setAlpha(50);
      for (int x = 0; x < gameField.length; x++) {
        GameField[] column = gameField[x];
        for (int y = 0; y < column.length; y++) {
          if (column[y].free) {
            // Subtracting 1 on the right and bottom leaves a one-pixel gap between cells.
            canvas.drawRect(new Rect(x * width + offsetLeft,
                                     y * height + offsetTop,
                                     x * width + width - 1 + offsetLeft,
                                     y * height + height - 1 + offsetTop), 
                                     paint);
          }
        }
      }

      // Draw bricks
      paint.setAlpha(200);
      for (int x = 0; x < gameField.length; x++) {
        GameField[] column = gameField[x];
        for (int y = 0; y < column.length; y++) {
          // An occupied cell with no drawable is not painted.
          if (!column[y].free && column[y].color != null) {
            Drawable brick = column[y].color;
            Rect r = new Rect(x * width + offsetLeft, 
                              y * height + offsetTop, 
                              x * width + width - 1 + offsetLeft, 
                              y * height + height - 1 + offsetTop);
            brick.setBounds(r);
            brick.draw(canvas);
          }
        }
      }

      // Draw the score in the upper part of the screen
      paint.setColor(Color.LTGRAY);
      // The score is centred horizontally, with its baseline in the band above the grid. With
      // offsetTop 40 and text height 14, y = 40 - 13 = 27.
      canvas.drawText(score, (getWidth() - textWidth) / 2,
          offsetTop - ((offsetTop - textHeight) / 2), paint);
    }
  }
}
