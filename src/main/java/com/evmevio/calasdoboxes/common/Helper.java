package com.evmevio.calasdoboxes.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.view.View;

import com.evmevio.calasdoboxes.R;

/**
 * Small helpers shared by the activity and the engine.
 */
public class Helper {

    /**
     * Length of the vibration that confirms a drop, in milliseconds.
     */
    private static final long VIBRATE_MILLIS = 50;

    /**
     * The typeface of the logo texts: a built-in one, as the app ships no font file.
     */
    public static Typeface getLogoTypeface(Context context) {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
    }

    /**
     * Shows layout about in a dialog that its OK button closes.
     */
    public static void showAboutDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.menu_about);
        dialog.setContentView(R.layout.about);
        dialog.findViewById(R.id.about_dialog_button_ok).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        dialog.show();
    }

    /**
     * A short vibration.
     */
    public static void vibrate(Activity activity) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_MILLIS);
    }
}
