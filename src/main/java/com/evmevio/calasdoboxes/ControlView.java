/*
 * Paints a black view and, when inflated from XML with the Android "text" attribute, draws that
 * text in white at the top-left corner.
 */
package com.evmevio.calasdoboxes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 
 *         This is a super class to allow controls in the view
 * 
 * 
 */
public class ControlView extends View {

  /**
   * Null when built from code with only a Context, or when the XML omits the attribute; onDraw
   * then draws nothing.
   */
  private String title;
  private Paint paint;

  public ControlView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.title = attrs
        .getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    this.init();
  }

  public ControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.title = attrs
        .getAttributeValue("http://schemas.android.com/apk/res/android", "text");
    this.init();
  }

  public ControlView(Context context) {
    super(context);
    this.init();
  }

  private void init() {
    this.setBackgroundColor(Color.BLACK);
    paint = new Paint();
    paint.setColor(Color.WHITE);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (this.title != null) {
      // drawText puts the baseline at y, so passing the text size keeps the glyphs inside the view
      // instead of above its top edge.
      canvas.drawText(this.title, 0, paint.getTextSize(), paint);
    }
  }

}
