/*
 * Stand-in for the ad service's banner view, so the app builds and runs without the ad SDK. It is
 * inflated from the layout and, once given a request, shows a plain placeholder; nothing goes to a
 * network.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Takes the request and shows the placeholder in place of an ad.
   */
  public void loadAd(AdRequest request) {
    setBackgroundColor(Color.DKGRAY);
    setTextColor(Color.WHITE);
    setGravity(Gravity.CENTER);
    setText("Ad");
  }
}
