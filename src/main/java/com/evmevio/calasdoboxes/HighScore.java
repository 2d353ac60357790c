package com.evmevio.calasdoboxes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * This class handles the keeping track of high score for the game. It allows
 * for the request to update the high score, and it will store the score in the
 * preferences; update the ordered array in memory and will return a ranking
 * for the score.
 * 
 */
public class HighScore {

  // Key to be used in the shared preferences
  private static String KEY_HIGH_SCORE = "HIGH_SCORE";

  /**
   * The table holds ten scores, highest first. A value of 0 marks an empty slot and is shown
   * blank.
   */
  private long[] highScores = new long[10];

  private Activity activity = null;

  /**
   * Constructs the HighScore by loading the high score table stored in the
   * preferences.
   * 
   * @param activity
   */
  public HighScore(Activity activity) {
    this.activity = activity;

    // Initialize the high scores
    for (int i = 0; i < highScores.length; i++) {
      highScores[i] = 0;
    }

    // Load a high score table 
    // from the preferences
    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
    // Scores are stored as one comma-separated string, highest first. It must hold at most ten
    // numeric entries, or this constructor throws.
    String prefHighScore = prefs.getString(KEY_HIGH_SCORE, "");
    if (prefHighScore.length() > 0) {
      String[] prefHighScores = prefHighScore.split(",");
      for (int i = 0; i < prefHighScores.length; i++) {
        highScores[i] = Long.parseLong(prefHighScores[i]);
      }
    }

  }

  /**
   * @param score
   *          requested to update high score
   * @return caller location within the high score in descending order. Zero if
   *         the score was not on the high score table any other integer
   *         otherwise.
   */
  public int update(long score) {
    // The result is the 1-based rank, or 0 when the score did not enter the table.
    int location = 0;

    // Update score if it makes the top ten
    // NOTE: This algorithm for insertion does not have any protection for
    // large high score tables. This is ok, since we are only concerned with
    // keeping 10 entries.
    for (int i = 0; i < highScores.length; i++) {
      // The comparison is strict, so a tie lands below the existing entry and a score of 0 never
      // enters.
      if (score > highScores[i]) {
        // Calculate the returned score's ranking
        location = i + 1;

        // Make room for the score at its location in descending order
        for (int j = highScores.length - 1; j >= i + 1; j--) {
          highScores[j] = highScores[j - 1];
        }

        // Insert the score at its location in descending order
        highScores[i] = score;

        // Update the locally persisted copy of the high scores.
        StringBuilder buf = new StringBuilder();
        // All ten values, zeros included, are written, for example "500,300,0,0,0,0,0,0,0,0".
        for (int j = 0; j < highScores.length; j++) {
          if (j > 0) {
            buf.append(",");
          }
          buf.append(highScores[j]);
        }
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(KEY_HIGH_SCORE, buf.toString());
        prefsEditor.commit();

        // The score is inserted at its first qualifying slot only.
        break;
      }
    }

    return location;
  }

  /**
   * Displays the high scores list in a pop-up.
   */
  public void displayHighScore(String message) {
    displayHighScore(message, R.drawable.flag);
  }
  
  public void displayHighScore(String message, int iconId) {
    
    // Each pass appends one rank line. Ranks 1 to 9 get an extra space so they line up with "10.".
    // A null message becomes the text "null".
    for (int i = 0; i < highScores.length; i++) {
      message = new StringBuilder(String.valueOf(message))
      .append("\n")
      .append(i < highScores.length - 1 ? "   " : " ")
      .append(i + 1)
      .append(".    ")
      .append(highScores[i] > 0 ? Long.valueOf(highScores[i]) : "")
      .toString();
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    // The dialog cannot be cancelled and closes only through its OK button.
    builder.setIcon(iconId)
           .setTitle(R.string.dialog_high_score_title)
           .setMessage(message)
           .setCancelable(false)
           .setPositiveButton(R.string.dialog_button_ok, 
               new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                   }
           });
    AlertDialog dialog = builder.create();
    dialog.show();
    
  }

  
}
