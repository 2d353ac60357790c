/*
 * Runs a falling-block game on a 12×24 grid of GameField cells, each with a free flag and a
 * colour. The constructor wires the on-screen buttons to the key methods, and start() launches an
 * EngineThread on a background thread. Each pass of that thread repeats held left/right moves, and
 * every cycleDelay passes it tries to drop the brick one row. When the drop is blocked it clears
 * full rows, adds score and spawns the next brick; a failed spawn ends the game. The end of the
 * game is reported through a Handler that shows the high-score dialog. The UI thread and the
 * engine thread both change the grid and the current brick's four cell positions, so every change
 * is made while holding the GAME_FIELD_LOCK monitor.
 */
package com.evmevio.calasdoboxes;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.evmevio.calasdoboxes.common.Helper;

public class GameEngine {

	/**
	 * Number of columns; x runs from 0 at the left to XMAX - 1 = 11, and every move checks against
	 * these two edges.
	 */
	public static final int XMAX = 12;
	/**
	 * Number of rows; y = 0 is the top row where bricks spawn, and moveDown increases y until a
	 * cell reaches YMAX - 1 = 23.
	 */
	public static final int YMAX = 24;
	/**
	 * Left column of every spawn shape; each of the seven shapes fits in columns 5 and 6.
	 */
	public static final int XCENTER = 5;

	/**
	 * Monitor object that every read-modify-write of gameField and of the current brick's
	 * positions synchronizes on. It is public, so other classes can take the same monitor.
	 */
	public static String GAME_FIELD_LOCK = "GAME_FIELD_LOCK";

	/**
	 * Codes the engine thread and the bonus thread send to the handler, so the work they trigger
	 * runs on the handler's thread.
	 */
	private static final int MESSAGE_WHAT_GAME_OVER = 1;
	private static final int MESSAGE_WHAT_BONUS = 2;
	private static final int SPEED_STATUS = 3;
	
	/**
	 * Score step for the trophy flash: each time the score passes a multiple of 3000, the bonus
	 * burst starts.
	 */
	private static final int BONUS_FACTOR = 3000;
	/**
	 * Score step for speeding up: each multiple of 1000 the score passes lowers cycleDelay by one.
	 */
	private static final int CYCLE_DELAY_DECREMENT_BY_POINT = 1000;
	/**
	 * Starting number of 10 ms loop passes between drop attempts. At 50, a drop is tried roughly
	 * every half second or slower.
	 */
	private static final int MAX_CYCLE_DELAY = 50;
	/**
	 * Lower bound for cycleDelay. Going from 50 down to 18 takes 32 steps, so full speed comes
	 * once the score has passed 32000.
	 */
	private static final int MIN_CYCLE_DELAY = 18;
	
	/**
	 * Indexed by brick type 0..6; createBrick paints all four cells of a brick with the entry for
	 * its type.
	 */
	private Drawable[] brickColor;

	/**
	 * Indexed [x][y]. A cell with free == false is occupied, either by a landed brick or by the
	 * brick still falling.
	 */
	private GameField gameField[][] = new GameField[XMAX][YMAX];
	/**
	 * Type of the falling brick, 0..6, or -1 after init. EngineThread.run spawns a first brick
	 * only when it sees -1.
	 */
	private int actualBrick = -1;
	/**
	 * Rotation state of the falling brick: 0, 90, 180 or 270. rotate() picks its cell offsets by
	 * this value and advances it by one step on each successful turn.
	 */
	private int actualAngle = 0;
	/**
	 * Cell i of the falling brick is at (actualBrickPositionX[i], actualBrickPositionY[i]).
	 * createBrick fixes which cell gets which index, and rotate's per-index offsets depend on that
	 * order.
	 */
	private int[] actualBrickPositionX = new int[4];
	private int[] actualBrickPositionY = new int[4];
	/**
	 * Set by createBrick when a spawn cell is taken. Only init() clears it, so once set it also
	 * blocks later spawns until a new game starts.
	 */
	private boolean gameOver = false;
	private long score = 0;
	private Animation trophyAnimation;

	/**
	 * Set while the left or right button is held down; the engine thread repeats the move while
	 * the flag is set.
	 */
	private boolean keyLeftDown = false;
	private boolean keyRightDown = false;
	/**
	 * Time before which the engine thread won't repeat a held move. The key handler sets it 300 ms
	 * into the future, and the engine loop resets it to the time of each repeat.
	 */
	private long lastLeft = 0;
	private long lastRight = 0;
	/**
	 * Time of the last accepted hard drop, used by keyDown to ignore taps closer than 750 ms
	 * apart.
	 */
	private long lastDown = 0;
	/**
	 * Number of 10 ms loop passes between drop attempts. It starts at MAX_CYCLE_DELAY and is
	 * lowered by increaseSpeed as the score grows.
	 */
	private int cycleDelay = MAX_CYCLE_DELAY;
	
	private GameView gameView;
	private EngineThread engineThread;
	private Activity activity;
	private ImageView trophy;
	private ImageButton btnStartPause;

	private HighScore highScore;
	
	/**
	 * gameView must be assigned before init() runs at the end, because init() hands this engine to
	 * the view.
	 */
	public GameEngine(Activity activity) {
		this.activity = activity;
		this.gameView = activity.findViewById(R.id.game_view);
		this.highScore = new HighScore(activity);
		this.trophy = activity.findViewById(R.id.trophy);
		this.trophyAnimation = AnimationUtils.loadAnimation(activity, R.anim.flash_trophy);
		
		ImageButton btnLeft = activity.findViewById(R.id.control_left);
		// Returning true consumes ACTION_DOWN, so Android keeps sending the gesture's later
		// events, including the ACTION_UP that clears keyLeftDown.
		btnLeft.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				keyLeft(event.getAction());
				return true;
			}
		});
		ImageButton btnRight = activity.findViewById(R.id.control_right);
		btnRight.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				keyRight(event.getAction());
				return true;
			}
		});
		ImageButton btnRotate = activity.findViewById(R.id.control_rotate);
		// Rotate and drop react once per click; only left and right need the separate down and up
		// events for auto-repeat.
		btnRotate.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				keyUp();
			}
		});
		ImageButton btnDrop = activity.findViewById(R.id.control_drop);
		btnDrop.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				keyDown();
			}
		});
		btnStartPause = activity.findViewById(R.id.control_start_pause);
		// The same button starts, pauses and resumes. toggle() chooses between these from the
		// engine thread's state, and start, pause and resume show or hide the button.
		btnStartPause.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				toggle();
			}
		});
		// Builds an empty grid and loads the colours, so the view has a field to draw before the
		// first start.
		init();
	}

	public HighScore getHighScore() {
		return highScore;
	}
	
	/**
	 * Rotation runs on the calling thread; rotate() takes GAME_FIELD_LOCK, so it can't interleave
	 * with the engine thread's moves.
	 */
	public void keyUp() {
		if (isRunning()) {
			rotate();
		}
	}
	
	/**
	 * ACTION_DOWN moves the brick once at once and arms auto-repeat. ACTION_UP stops the repeat.
	 * Both actions are ignored while the game is not running.
	 */
	public void keyRight(int action) {
		if (isRunning()) {
			if (action == MotionEvent.ACTION_DOWN) {
				keyRightDown = true;
				// Delays the first repeat. Pressed at t = 1000, lastRight becomes 1300, and the
				// engine loop repeats only once now > 1350, so after more than 350 ms; later
				// repeats need more than 50 ms each.
				lastRight = System.currentTimeMillis() + 300;
				moveRight();
			} else if (action == MotionEvent.ACTION_UP) {
				keyRightDown = false;
			}
		}
	}

	/**
	 * Hard drop: slides the brick down as far as it can go. It does not land the brick or spawn
	 * the next one; the engine thread's next blocked moveDown does that.
	 */
	public void keyDown() {
		if (isRunning()) {
			long now = System.currentTimeMillis();
			// Debounce: after a drop accepted at t = 10000, a tap at 10600 is ignored and one at
			// 10751 is accepted.
			if (now > lastDown + 750) {
				lastDown = System.currentTimeMillis();
				boolean didMove = false;
				// moveDown(false) skips the repaint for each row; it returns false once the bottom
				// edge or an occupied cell stops the brick.
				while (moveDown(false)) {
					didMove = true;
				}
				// One repaint covers the whole slide, and the vibration only happens when the
				// brick moved at least one row.
				gameView.repaint();
				if (didMove) {
					Helper.vibrate(activity);
				}
			}
		}
	}

	/**
	 * Same scheme as keyRight: move once on ACTION_DOWN, arm the repeat 300 ms ahead, and clear
	 * the held flag on ACTION_UP.
	 */
	public void keyLeft(int action) {
		if (isRunning()) {
			if (action == MotionEvent.ACTION_DOWN) {
				keyLeftDown = true;
				lastLeft = System.currentTimeMillis() + 300;
				moveLeft();
			} else if (action == MotionEvent.ACTION_UP) {
				keyLeftDown = false;
			}
		}
	}

	/**
	 * Resets a game: clears gameOver and the brick type, builds new cells, sets score to 0 and
	 * cycleDelay back to its maximum. start() calls it before each new engine thread.
	 */
	public void init() {
		gameOver = false;
		actualBrick = -1;
		// Index i holds the colour used by createBrick for brick type i, for the seven types 0..6.
		brickColor = new Drawable[7];
		brickColor[0] = activity.getResources().getDrawable(R.drawable.brick_1);
		brickColor[1] = activity.getResources().getDrawable(R.drawable.brick_2);
		brickColor[2] = activity.getResources().getDrawable(R.drawable.brick_3);
		brickColor[3] = activity.getResources().getDrawable(R.drawable.brick_4);
		brickColor[4] = activity.getResources().getDrawable(R.drawable.brick_5);
		brickColor[5] = activity.getResources().getDrawable(R.drawable.brick_6);
		brickColor[6] = activity.getResources().getDrawable(R.drawable.brick_7);
		// New GameField objects replace the old ones under the lock, so a thread holding the lock
		// never sees a half-built grid.
		synchronized (GAME_FIELD_LOCK) {
			for (int x = 0; x < gameField.length; x++) {
				for (int y = 0; y < gameField[x].length; y++) {
					gameField[x][y] = new GameField();
					gameField[x][y].free = true;
					gameField[x][y].color = null;
				}
			}
		}
		score = 0;
		cycleDelay = MAX_CYCLE_DELAY;
		// Hands this engine to the view.
		this.gameView.setEngine(this);
	}

	/**
	 * Returns the live array, not a copy. The engine thread changes it in place, so readers should
	 * hold GAME_FIELD_LOCK.
	 */
	public GameField[][] getGameField() {
		return gameField;
	}

	public long getScore() {
		return score;
	}

	/**
	 * A Handler created with no arguments binds to the Looper of the thread that builds the
	 * engine. Messages from the engine and bonus threads therefore run there, and view changes
	 * happen on that thread.
	 */
	private final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the start button again so a new game can begin, then records the score.
			case (MESSAGE_WHAT_GAME_OVER):
				btnStartPause.setVisibility(View.VISIBLE);
				int location = highScore.update(score);
				// A positive place from highScore.update picks the congratulation text, which
				// includes that place; otherwise the "didn't make it" text and the sad face are
				// shown.
				if (location > 0) {
					highScore.displayHighScore(activity.getString(
							R.string.dialog_high_score_message_congratulation, location), R.drawable.happy_face);
				} else {
					highScore.displayHighScore(
							activity.getString(R.string.dialog_high_score_message_didnt_make_it), R.drawable.sad_face);
				}
				break;

			case (SPEED_STATUS):
				Toast.makeText(activity, "Cycle delay: " + cycleDelay, 3000).show();
				break;
				
			// Each bonus message restarts the trophy's flash animation.
			case (MESSAGE_WHAT_BONUS):
				trophy.startAnimation(trophyAnimation);
				break;

			default:
				break;
			}
		}
		
	};

	/**
	 * Adds points, flashes the trophy when the score passes a multiple of BONUS_FACTOR, and passes
	 * the old and new score to increaseSpeed. It runs on the engine thread after each spawn and
	 * after each landing that clears rows.
	 */
	private void incrementScore(int increment) {
		long oldScore = score;
		// Crossing a multiple of BONUS_FACTOR triggers the bonus; for example 2990 + 10 = 3000
		// takes the quotient from 0 to 1. An increment that crosses several multiples still fires
		// only one burst.
		long prevFactor = score / BONUS_FACTOR;
		score += increment;
		long newFactor = score / BONUS_FACTOR;
		if (newFactor > prevFactor) {
			// Three bonus messages 600 ms apart make the trophy flash three times. They come from
			// a separate thread so the engine loop doesn't sleep for 1.2 s.
			new Thread (new Runnable() {
				public void run() {
					for (int i=0;i<3;i++) {
						handler.sendEmptyMessage(MESSAGE_WHAT_BONUS);
						try {
							Thread.sleep(600);
						} catch (InterruptedException e) {
						}
					}
				}
			}).start();
		}
		// The speed check gets the score before and after this increment, so it can tell whether a
		// multiple of 1000 was passed.
		increaseSpeed(oldScore, score);
	}

	/**
	 * Lowers cycleDelay by one when the score passes a multiple of 1000, and stops at
	 * MIN_CYCLE_DELAY. From 990, a spawn's +10 gives 1000; the quotients go 0 → 1, so cycleDelay
	 * goes 50 → 49. Passing several multiples at once still lowers it by only one.
	 */
	private void increaseSpeed(long oldScore, long newScore) {
		if (cycleDelay > MIN_CYCLE_DELAY) {
			long prevSpeedFactor = oldScore / CYCLE_DELAY_DECREMENT_BY_POINT;
			long newSpeedFactor = newScore / CYCLE_DELAY_DECREMENT_BY_POINT;
			if (newSpeedFactor > prevSpeedFactor) {
				cycleDelay --;
			}
		}
	}
	
	/**
	 * Maps the engine thread's state to a label. It returns an empty string before the first
	 * start; after a stop, the gameOver flag chooses between the two end labels.
	 */
	public String getStatus() {
		if (engineThread == null) {
			return "";
		} else {
			if (engineThread.stopped) {
				return gameOver ? "Game over" : "Stopped";
			} else if (engineThread.paused) {
				return "Paused";
			} else {
				return "Playing";
			}
		}
	}

	/**
	 * Removes every full row, shifts the rows above down by one for each, and returns how many
	 * rows it removed. The engine thread calls it only after the falling brick has landed, so that
	 * brick's cells count as filled.
	 */
	public int checkRows() {
		int counter = 0;
		synchronized (GAME_FIELD_LOCK) {
			// Scans from the bottom row upward. A full row is cleared and refilled from above, so
			// the same y must be checked again.
			for (int y = YMAX - 1; y >= 0; y--) {
				boolean fullRow = true;
				for (int x = 0; x < XMAX; x++) {
					if (gameField[x][y].free == true) {
						fullRow = false;
						break;
					}
				}

				// Full means no free cell in any of the XMAX columns.
				if (fullRow == true) {
					// The row is emptied first. When the shift below writes into row y, every cell
					// there is already free.
					for (int i = 0; i < XMAX; i++) {
						gameField[i][y].free = true;
					}

					gameView.repaint();

					// Shifting runs upward from y - 1. When row i is handled, row i + 1 is already
					// all free: row y was emptied above, and each later row was either emptied by
					// the previous step or never had a filled cell. So an occupied (j, i) can be
					// copied down and then freed, and row 0 ends up empty.
					for (int i = y - 1; i >= 0; i--) {
						for (int j = 0; j < XMAX; j++) {
							if (gameField[j][i].free == false) {
								gameField[j][i + 1].free = false;
								gameField[j][i + 1].color = gameField[j][i].color;
								gameField[j][i].free = true;
							} else {
								// An empty source cell leaves the target free and clears its
								// colour, so no stale colour stays in the shifted row.
								gameField[j][i + 1].color = null;
							}
						}
					}
					counter++;
					// Cancels the loop's y--, so the row that just moved into y is checked again.
					// With rows 22 and 23 both full, row 23 is cleared twice and the method
					// returns 2.
					y++;
				}
			}
		}
		return counter;
	}

	/**
	 * Places a new brick of the given type in the top rows around XCENTER. It returns false, and
	 * sets gameOver, if any of its four cells is already occupied; in that case nothing is placed.
	 * The callers pass (int) (Math.random() * 7); Math.random() is in [0, 1), so the type is 0..6.
	 * A successful spawn is worth 10 points.
	 */
	public boolean createBrick(int type) {
		Log.i("GameEngine", "Create brick type " + type);

		synchronized (GAME_FIELD_LOCK) {
			// actualBrick and actualAngle change even when the spawn fails. They change under the
			// lock, like the positions, so no turn runs between the two.
			actualBrick = type;
			actualAngle = 0;

			switch (type) {
			// Cells 0..3 = (5,0), (6,0), (5,1), (6,1): a 2×2 square. rotate() leaves this type
			// unchanged.
			case 0: // elkocka
				if (gameField[XCENTER][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][1].free == false) {
					gameOver = true;
				}

				// The four cells are marked only when all four checks passed. A failed spawn
				// leaves the grid as it was.
				if (gameOver == false) {
					gameField[XCENTER][0].free = false;
					gameField[XCENTER + 1][0].free = false;
					gameField[XCENTER][1].free = false;
					gameField[XCENTER + 1][1].free = false;

					gameField[XCENTER][0].color = brickColor[0];
					gameField[XCENTER + 1][0].color = brickColor[0];
					gameField[XCENTER][1].color = brickColor[0];
					gameField[XCENTER + 1][1].color = brickColor[0];

					actualBrickPositionX[0] = XCENTER;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER + 1;
					actualBrickPositionY[1] = 0;
					actualBrickPositionX[2] = XCENTER;
					actualBrickPositionY[2] = 1;
					actualBrickPositionX[3] = XCENTER + 1;
					actualBrickPositionY[3] = 1;
				}
				break;
			// Cells 0..3 = (5,0), (5,1), (5,2), (6,2): a column of three with a foot to the right
			// of its bottom.
			case 1: // jl elfordulva
				if (gameField[XCENTER][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][2].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][2].free == false) {
					gameOver = true;
				}

				if (gameOver == false) {
					gameField[XCENTER][0].free = false;
					gameField[XCENTER][1].free = false;
					gameField[XCENTER][2].free = false;
					gameField[XCENTER + 1][2].free = false;

					gameField[XCENTER][0].color = brickColor[1];
					gameField[XCENTER][1].color = brickColor[1];
					gameField[XCENTER][2].color = brickColor[1];
					gameField[XCENTER + 1][2].color = brickColor[1];

					actualBrickPositionX[0] = XCENTER;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER;
					actualBrickPositionY[1] = 1;
					actualBrickPositionX[2] = XCENTER;
					actualBrickPositionY[2] = 2;
					actualBrickPositionX[3] = XCENTER + 1;
					actualBrickPositionY[3] = 2;
				}
				break;

			// Cells 0..3 = (6,0), (5,1), (6,1), (5,2): two vertical pairs offset by one row.
			case 2: // zl alu
				if (gameField[XCENTER + 1][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][2].free == false) {
					gameOver = true;
				}

				if (gameOver == false) {
					gameField[XCENTER + 1][0].free = false;
					gameField[XCENTER][1].free = false;
					gameField[XCENTER + 1][1].free = false;
					gameField[XCENTER][2].free = false;

					gameField[XCENTER + 1][0].color = brickColor[2];
					gameField[XCENTER][1].color = brickColor[2];
					gameField[XCENTER + 1][1].color = brickColor[2];
					gameField[XCENTER][2].color = brickColor[2];

					actualBrickPositionX[0] = XCENTER + 1;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER;
					actualBrickPositionY[1] = 1;
					actualBrickPositionX[2] = XCENTER + 1;
					actualBrickPositionY[2] = 1;
					actualBrickPositionX[3] = XCENTER;
					actualBrickPositionY[3] = 2;
				}
				break;

			// Cells 0..3 = (5,0), (5,1), (5,2), (6,1): a column of three with a cell to the right
			// of its middle.
			case 3: // t alul
				if (gameField[XCENTER][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][2].free == false) {
					gameOver = true;
				}

				if (gameOver == false) {
					gameField[XCENTER][0].free = false;
					gameField[XCENTER][1].free = false;
					gameField[XCENTER + 1][1].free = false;
					gameField[XCENTER][2].free = false;

					gameField[XCENTER][0].color = brickColor[3];
					gameField[XCENTER][1].color = brickColor[3];
					gameField[XCENTER + 1][1].color = brickColor[3];
					gameField[XCENTER][2].color = brickColor[3];

					actualBrickPositionX[0] = XCENTER;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER;
					actualBrickPositionY[1] = 1;
					actualBrickPositionX[2] = XCENTER + 1;
					actualBrickPositionY[2] = 1;
					actualBrickPositionX[3] = XCENTER;
					actualBrickPositionY[3] = 2;
				}
				break;

			// Cells 0..3 = (5,0) to (5,3): a vertical bar four cells long, index 0 at the top.
			case 4: // hosszu
				if (gameField[XCENTER][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][2].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][3].free == false) {
					gameOver = true;
				}

				if (gameOver == false) {
					gameField[XCENTER][0].free = false;
					gameField[XCENTER][1].free = false;
					gameField[XCENTER][2].free = false;
					gameField[XCENTER][3].free = false;

					gameField[XCENTER][0].color = brickColor[4];
					gameField[XCENTER][1].color = brickColor[4];
					gameField[XCENTER][2].color = brickColor[4];
					gameField[XCENTER][3].color = brickColor[4];

					actualBrickPositionX[0] = XCENTER;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER;
					actualBrickPositionY[1] = 1;
					actualBrickPositionX[2] = XCENTER;
					actualBrickPositionY[2] = 2;
					actualBrickPositionX[3] = XCENTER;
					actualBrickPositionY[3] = 3;
				}
				break;
			// Cells 0..3 = (5,0), (5,1), (6,1), (6,2): the mirror of type 2's layout.
			case 5: // Z
				if (gameField[XCENTER][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][2].free == false) {
					gameOver = true;
				}

				if (gameOver == false) {
					gameField[XCENTER][0].free = false;
					gameField[XCENTER][1].free = false;
					gameField[XCENTER + 1][1].free = false;
					gameField[XCENTER + 1][2].free = false;

					gameField[XCENTER][0].color = brickColor[5];
					gameField[XCENTER][1].color = brickColor[5];
					gameField[XCENTER + 1][1].color = brickColor[5];
					gameField[XCENTER + 1][2].color = brickColor[5];

					actualBrickPositionX[0] = XCENTER;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER;
					actualBrickPositionY[1] = 1;
					actualBrickPositionX[2] = XCENTER + 1;
					actualBrickPositionY[2] = 1;
					actualBrickPositionX[3] = XCENTER + 1;
					actualBrickPositionY[3] = 2;
				}
				break;
			// Cells 0..3 = (6,0), (6,1), (6,2), (5,2): a column of three with a foot to the left
			// of its bottom.
			case 6: // J
				if (gameField[XCENTER + 1][0].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][1].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER + 1][2].free == false) {
					gameOver = true;
				}
				if (gameField[XCENTER][2].free == false) {
					gameOver = true;
				}

				if (gameOver == false) {
					gameField[XCENTER + 1][0].free = false;
					gameField[XCENTER + 1][1].free = false;
					gameField[XCENTER + 1][2].free = false;
					gameField[XCENTER][2].free = false;

					gameField[XCENTER + 1][0].color = brickColor[6];
					gameField[XCENTER + 1][1].color = brickColor[6];
					gameField[XCENTER + 1][2].color = brickColor[6];
					gameField[XCENTER][2].color = brickColor[6];

					actualBrickPositionX[0] = XCENTER + 1;
					actualBrickPositionY[0] = 0;
					actualBrickPositionX[1] = XCENTER + 1;
					actualBrickPositionY[1] = 1;
					actualBrickPositionX[2] = XCENTER + 1;
					actualBrickPositionY[2] = 2;
					actualBrickPositionX[3] = XCENTER;
					actualBrickPositionY[3] = 2;
				}
				break;
			}
		}
		
		// Only a successful spawn scores. On failure the engine thread stops and calls gameOver().
		if (!gameOver) {
			incrementScore(10);
		}

		return !gameOver;
	}

	/**
	 * Used by the engine tick, which wants the view redrawn after each one-row drop.
	 */
	private boolean moveDown() {
		return moveDown(true);
	}
	
	/**
	 * Moves the falling brick down one row if it can and returns whether it moved. The brick's
	 * four cells are always marked occupied again afterwards, at the new or the old position.
	 */
	private boolean moveDown(boolean repaint) {
		boolean ret = true;

		synchronized (GAME_FIELD_LOCK) {
			// Colours are saved per cell before the cells are freed, so they can be written back
			// at the new positions.
			Drawable colors[] = new Drawable[4];
			colors[0] = gameField[actualBrickPositionX[0]][actualBrickPositionY[0]].color;
			colors[1] = gameField[actualBrickPositionX[1]][actualBrickPositionY[1]].color;
			colors[2] = gameField[actualBrickPositionX[2]][actualBrickPositionY[2]].color;
			colors[3] = gameField[actualBrickPositionX[3]][actualBrickPositionY[3]].color;

			// The brick's own cells are freed first. Otherwise, in a vertical piece, the cell
			// below index 0 (which is index 1) would count as blocked.
			for (int i = 0; i < 4; i++) {
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
			}

			// The bottom test comes before the lookup, so gameField[x][YMAX] is never read. Any
			// one blocked cell stops the whole brick.
			for (int i = 0; i < 4; i++) {
				if (actualBrickPositionY[i] == (YMAX - 1)) {
					ret = false;
					break;
				}
				if (gameField[actualBrickPositionX[i]][actualBrickPositionY[i] + 1].free == false) {
					ret = false;
					break;
				}
			}
			if (ret == true) {
				for (int i = 0; i < 4; i++) {
					actualBrickPositionY[i] = actualBrickPositionY[i] + 1;
				}
			}

			// On a blocked move this marks the same cells as before, which leaves the landed brick
			// in the grid for checkRows to see.
			for (int i = 0; i < 4; i++) {
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].color = colors[i];
			}

			// keyDown passes false so a slide of many rows gives one repaint; a blocked move never
			// repaints here.
			if (ret && repaint) {
				gameView.repaint();
			}

			return ret;
		}
	}

	/**
	 * Shifts the falling brick one column left if every cell can move, and returns whether it
	 * moved. The left edge (x == 0) and occupied neighbours block the move.
	 */
	private boolean moveLeft() {
		boolean ret = true;
		synchronized (GAME_FIELD_LOCK) {
			// Cell 0's colour is used for all four cells. createBrick paints a brick with one
			// colour, so one value is enough.
			Drawable color = gameField[actualBrickPositionX[0]][actualBrickPositionY[0]].color;

			for (int i = 0; i < 4; i++) {
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
			}

			for (int i = 0; i < 4; i++) {
				if (actualBrickPositionX[i] == 0) {
					ret = false;
					break;
				}

				// Runs only when x > 0, because the edge test above breaks out first, so x - 1
				// never goes below 0.
				if (gameField[actualBrickPositionX[i] - 1][actualBrickPositionY[i]].free == false) {
					ret = false;
					break;
				}
			}
			if (ret == true) {
				for (int i = 0; i < 4; i++) {
					actualBrickPositionX[i] = actualBrickPositionX[i] - 1;
				}
			}
			for (int i = 0; i < 4; i++) {
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].color = color;
			}

			if (ret) {
				gameView.repaint();
			}

			return ret;
		}
	}

	/**
	 * Mirror of moveLeft: the right edge is XMAX - 1, and the neighbour checked is at x + 1.
	 */
	private boolean moveRight() {
		boolean ret = true;
		synchronized (GAME_FIELD_LOCK) {
			Drawable color = gameField[actualBrickPositionX[0]][actualBrickPositionY[0]].color;

			for (int i = 0; i < 4; i++) {
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
			}

			for (int i = 0; i < 4; i++) {
				if (actualBrickPositionX[i] == (XMAX - 1)) {
					ret = false;
					break;
				}
				if (gameField[actualBrickPositionX[i] + 1][actualBrickPositionY[i]].free == false) {
					ret = false;
					break;
				}
			}
			if (ret == true) {
				for (int i = 0; i < 4; i++) {
					actualBrickPositionX[i] = actualBrickPositionX[i] + 1;
				}
			}

			for (int i = 0; i < 4; i++) {
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
				gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].color = color;
			}

			if (ret) {
				gameView.repaint();
			}

			return ret;
		}
	}

	/**
	 * Turns the falling brick one quarter step, using a hand-written table of per-cell offsets for
	 * each type and angle. In each case the brick's cells are freed, the target cells of the cells
	 * that move are checked, and then all four positions and the angle change together, or none of
	 * them do. Some cases guard one column edge; a target outside the array throws, and the catch
	 * below takes the old cells back.
	 */
	private void rotate() {
		try {
			synchronized (GAME_FIELD_LOCK) {
				// Colours are read before any change, and rewritten by index after the switch, so
				// each cell keeps its colour through the turn.
				Drawable colors[] = new Drawable[4];
				colors[0] = gameField[actualBrickPositionX[0]][actualBrickPositionY[0]].color;
				colors[1] = gameField[actualBrickPositionX[1]][actualBrickPositionY[1]].color;
				colors[2] = gameField[actualBrickPositionX[2]][actualBrickPositionY[2]].color;
				colors[3] = gameField[actualBrickPositionX[3]][actualBrickPositionY[3]].color;

				switch (actualBrick) {
				// The 2×2 square looks the same at every angle, so nothing changes.
				case 0:
					break;

				// Four turns bring this brick back to its starting cells. From the spawn cells
				// (5,0), (5,1), (5,2), (6,2), the turn to 90 gives (5,2), (6,2), (7,2), (7,1): a
				// row of three with a cell above its right end.
				case 1: // jl
					switch (actualAngle) {
					case 0:
						// ok is declared here, but it is in scope for the whole inner switch, so
						// the later angle cases reuse it by assignment.
						boolean ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}

						// The row-shaped result reaches two columns right of cell 0, so x must be
						// at most XMAX - 3 = 9.
						if (actualBrickPositionX[0] < (XMAX - 2)) {
							if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] + 2].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] + 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[2] + 2][actualBrickPositionY[2]].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 1][actualBrickPositionY[3] - 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] + 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] + 2;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 90;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					// No column guard here; a target beyond the grid throws and is handled by the
					// catch.
					case 90:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] + 2][actualBrickPositionY[0]].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[2]][actualBrickPositionY[2] - 2].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 1][actualBrickPositionY[3] - 1].free == false) {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionY[2] = actualBrickPositionY[2] - 2;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 180;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 180:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						// This turn reaches two columns left of cell 0, so x must be at least 2.
						if (actualBrickPositionX[0] > 1) {
							if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] - 2].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[2] - 2][actualBrickPositionY[2]].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] - 1][actualBrickPositionY[3] + 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] - 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] - 2;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 270;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 270:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] - 2][actualBrickPositionY[0]].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[2]][actualBrickPositionY[2] + 2].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] + 1][actualBrickPositionY[3] + 1].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionY[2] = actualBrickPositionY[2] + 2;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 0;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					default:
						break;
					}
					break;

				// From the spawn cells (6,0), (5,1), (6,1), (5,2), the turn to 90 gives (5,0),
				// (6,0), (6,1), (7,1). Cell 2 keeps its place in every case of this type, so it is
				// never checked.
				case 2: // zl
					switch (actualAngle) {
					case 0:
						boolean ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}

						// Cell 3 moves two columns right of its own x, which is one column right
						// of cell 0, so cell 0 must be left of XMAX - 1.
						if (actualBrickPositionX[0] < (XMAX - 1)) {
							if (gameField[actualBrickPositionX[0] - 1][actualBrickPositionY[0]].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 2][actualBrickPositionY[3] - 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 90;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 90:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] + 2].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 1][actualBrickPositionY[3] - 1].free == false) {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] + 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 180;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 180:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] < (XMAX - 2)) {
							if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] - 2].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 1][actualBrickPositionY[3] + 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] - 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 270;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 270:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] + 1][actualBrickPositionY[0]].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 2][actualBrickPositionY[3] + 1].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 0;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					default:
						break;
					}
					break;

				// From the spawn cells (5,0), (5,1), (5,2), (6,1), the turn to 90 gives (5,1),
				// (6,0), (6,1), (7,1): a row of three with a cell above its middle. Cell 2 keeps
				// its place in every case of this type.
				case 3: // t
					switch (actualAngle) {
					case 0:
						boolean ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] < (XMAX - 2)) {
							if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] + 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 2][actualBrickPositionY[3] - 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 90;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 90:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] + 1][actualBrickPositionY[0] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 1][actualBrickPositionY[3] - 1].free == false) {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 180;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 180:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] < (XMAX - 1)) {
							if (gameField[actualBrickPositionX[0] - 1][actualBrickPositionY[0] - 2].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 1][actualBrickPositionY[3]].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] - 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 1;
							actualAngle = 270;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 270:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}

						// Cell 0 keeps its place in this turn, so only cells 1 and 3 are checked.
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 2][actualBrickPositionY[3] + 2].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 2;
							actualAngle = 0;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					default:
						break;
					}
					break;
				// Switches between vertical and horizontal. From the spawn column (5,0)..(5,3),
				// the turn to 90 gives row 2, columns 4..7. Four turns return the bar to its
				// starting cells.
				case 4: // long
					switch (actualAngle) {
					case 0:
						boolean ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						// The horizontal result spans x - 1 to x + 2, so x must be at least 1 and
						// at most 9.
						if (actualBrickPositionX[0] > 0) {
							if (actualBrickPositionX[1] < (XMAX - 2)) {
								if (gameField[actualBrickPositionX[0] - 1][actualBrickPositionY[0] + 2].free == false) {
									ok = false;
								}
								if (gameField[actualBrickPositionX[1]][actualBrickPositionY[1] + 1].free == false) {
									ok = false;
								}
								if (gameField[actualBrickPositionX[2] + 1][actualBrickPositionY[2]].free == false) {
									ok = false;
								}
								if (gameField[actualBrickPositionX[3] + 2][actualBrickPositionY[3] - 1].free == false) {
									ok = false;
								}
							} else {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] + 2;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 1;
							actualAngle = 90;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					// Cell 1 is the pivot; it stays in place, and the others are placed in a
					// column through it.
					case 90:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] + 1][actualBrickPositionY[0] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[2] - 1][actualBrickPositionY[2] - 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 2][actualBrickPositionY[3] - 2].free == false) {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] - 1;
							actualBrickPositionY[2] = actualBrickPositionY[2] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 2;
							actualAngle = 180;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 180:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] > 0) {
							if (actualBrickPositionX[1] < (XMAX - 2)) {
								if (gameField[actualBrickPositionX[0] - 1][actualBrickPositionY[0] - 2].free == false) {
									ok = false;
								}
								if (gameField[actualBrickPositionX[1]][actualBrickPositionY[1] - 1].free == false) {
									ok = false;
								}
								if (gameField[actualBrickPositionX[2] + 1][actualBrickPositionY[2]].free == false) {
									ok = false;
								}
								if (gameField[actualBrickPositionX[3] + 2][actualBrickPositionY[3] + 1].free == false) {
									ok = false;
								}
							} else {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] - 2;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 270;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 270:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] + 1][actualBrickPositionY[0] - 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[2] - 1][actualBrickPositionY[2] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 2][actualBrickPositionY[3] + 2].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] - 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] - 1;
							actualBrickPositionY[2] = actualBrickPositionY[2] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 2;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 2;
							actualAngle = 0;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					default:
						break;
					}
					break;
				// From the spawn cells (5,0), (5,1), (6,1), (6,2), the turn to 90 gives (5,1),
				// (6,0), (6,1), (7,0). Cell 2 keeps its place in every case of this type.
				case 5: // Z
					switch (actualAngle) {
					case 0:
						boolean ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] < (XMAX - 2)) {
							if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] + 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 1][actualBrickPositionY[3] - 2].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 2;
							actualAngle = 90;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 90:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] + 1][actualBrickPositionY[0] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 2][actualBrickPositionY[3]].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 2;
							actualAngle = 180;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 180:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] < (XMAX - 1)) {
							if (gameField[actualBrickPositionX[0] + 1][actualBrickPositionY[0] - 2].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3]][actualBrickPositionY[3] + 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] - 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 270;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 270:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] - 2][actualBrickPositionY[0]].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] + 1][actualBrickPositionY[3] + 1].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 0;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					default:
						break;
					}
					break;
				// From the spawn cells (6,0), (6,1), (6,2), (5,2), the turn to 90 gives (5,1),
				// (6,1), (7,1), (7,2): a row of three with a cell below its right end.
				case 6: // J
					switch (actualAngle) {
					case 0:
						boolean ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						// Cell 3 moves two columns right of its own x, which is one column left of
						// cell 0, so cell 0 must be left of XMAX - 1.
						if (actualBrickPositionX[0] < (XMAX - 1)) {
							if (gameField[actualBrickPositionX[0] - 1][actualBrickPositionY[0] + 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[2] + 1][actualBrickPositionY[2] - 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] + 2][actualBrickPositionY[3]].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] + 1;
							actualBrickPositionY[2] = actualBrickPositionY[2] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] + 2;
							actualAngle = 90;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 90:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0]][actualBrickPositionY[0] + 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1] - 1][actualBrickPositionY[1]].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[2] - 2][actualBrickPositionY[2] - 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3] - 1][actualBrickPositionY[3] - 2].free == false) {
							ok = false;
						}

						if (ok) {
							actualBrickPositionY[0] = actualBrickPositionY[0] + 1;
							actualBrickPositionX[1] = actualBrickPositionX[1] - 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] - 2;
							actualBrickPositionY[2] = actualBrickPositionY[2] - 1;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] - 2;
							actualAngle = 180;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 180:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (actualBrickPositionX[0] < (XMAX - 2)) {
							if (gameField[actualBrickPositionX[0] + 2][actualBrickPositionY[0]].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[1] + 1][actualBrickPositionY[1] + 1].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[2]][actualBrickPositionY[2] + 2].free == false) {
								ok = false;
							}
							if (gameField[actualBrickPositionX[3] - 1][actualBrickPositionY[3] + 1].free == false) {
								ok = false;
							}
						} else {
							ok = false;
						}

						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] + 2;
							actualBrickPositionX[1] = actualBrickPositionX[1] + 1;
							actualBrickPositionY[1] = actualBrickPositionY[1] + 1;
							actualBrickPositionY[2] = actualBrickPositionY[2] + 2;
							actualBrickPositionX[3] = actualBrickPositionX[3] - 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 270;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					case 270:
						ok = true;
						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = true;
						}
						if (gameField[actualBrickPositionX[0] - 1][actualBrickPositionY[0] - 2].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[1]][actualBrickPositionY[1] - 1].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[2] + 1][actualBrickPositionY[2]].free == false) {
							ok = false;
						}
						if (gameField[actualBrickPositionX[3]][actualBrickPositionY[3] + 1].free == false) {
							ok = false;
						}
						if (ok) {
							actualBrickPositionX[0] = actualBrickPositionX[0] - 1;
							actualBrickPositionY[0] = actualBrickPositionY[0] - 2;
							actualBrickPositionY[1] = actualBrickPositionY[1] - 1;
							actualBrickPositionX[2] = actualBrickPositionX[2] + 1;
							actualBrickPositionY[3] = actualBrickPositionY[3] + 1;
							actualAngle = 0;
						}

						for (int i = 0; i < 4; i++) {
							gameField[actualBrickPositionX[i]][actualBrickPositionY[i]].free = false;
						}
						break;
					default:
						break;
					}
					break;
				}

				// Runs for every type, turned or not. For a blocked turn it writes each cell's own
				// colour back in place.
				for (int j = 0; j < 4; j++) {
					gameField[actualBrickPositionX[j]][actualBrickPositionY[j]].color = colors[j];
				}
			}
		} catch (Exception ex) {
			// A check past the field's edge refuses the turn: the brick's unmoved cells are taken
			// again, so it stays as it was.
			synchronized (GAME_FIELD_LOCK) {
				// The catch only runs when a check threw before any position changed, so these are
				// the brick's cells from before the turn.
				for (int j = 0; j < 4; j++) {
					gameField[actualBrickPositionX[j]][actualBrickPositionY[j]].free = false;
				}
			}
		}
		// The repaint runs whether or not the turn happened.
		gameView.repaint();
	}

	/**
	 * Resets the grid and score before the thread starts, so the new run sees actualBrick == -1
	 * and spawns the first brick. The start button stays hidden until a pause or the end of the
	 * game.
	 */
	public void start() {
		init();
		btnStartPause.setVisibility(View.INVISIBLE);
		engineThread = new EngineThread();
		new Thread(engineThread).start();
	}

	/**
	 * Only sets the flag. The engine thread sees it on its next pass, leaves its loop and ends, so
	 * a later resume needs a new thread.
	 */
	public void pause() {
		btnStartPause.setVisibility(View.VISIBLE);
		if (engineThread != null) {
			engineThread.pause();
			gameView.repaint();
		}
	}

	/**
	 * A fresh EngineThread starts with both flags false. The current brick and grid are kept, and
	 * since actualBrick is no longer -1, run() does not spawn a new brick.
	 */
	public void resume() {
		btnStartPause.setVisibility(View.INVISIBLE);
		if (engineThread != null) {
			engineThread = new EngineThread();
			new Thread(engineThread).start();
		}
	}

	/**
	 * No thread yet, or a stopped one, means a new game; otherwise the button flips between pause
	 * and resume.
	 */
	public void toggle() {
		if (engineThread == null || engineThread.stopped) {
			start();
		} else {
			if (engineThread.paused) {
				resume();
			} else {
				pause();
			}
		}
	}

	/**
	 * The key handlers use this to ignore input before the start, after the game ends and while
	 * paused.
	 */
	public boolean isRunning() {
		return engineThread != null && !engineThread.stopped && !engineThread.paused;
	}

	/**
	 * The game-over message goes through the handler, so the button and the dialog are changed on
	 * the handler's thread, not the engine thread.
	 */
	private void gameOver() {
		Log.i("GameEngine", "Game is over!");
		this.handler.sendEmptyMessage(MESSAGE_WHAT_GAME_OVER);
	}

	/**
	 * Body of the engine thread. Its loop runs until a spawn fails (stopped) or pause() sets
	 * paused. Its two flags are read from the UI thread by getStatus, toggle and isRunning.
	 */
	private class EngineThread implements Runnable {

		private boolean stopped = false;
		private boolean paused = false;

		public void run() {
			Log.i("GameEngine", "Starting game engine");

			stopped = false;
			paused = false;

			// Only the first run after start() spawns a brick here; a resumed run continues with
			// the brick already on the grid.
			if (actualBrick == -1) {
				createBrick((int) (Math.random() * 7));
			}
			gameView.repaint();

			// Counts loop passes; a drop is tried whenever c is a multiple of cycleDelay. With
			// cycleDelay 50, passes 50, 100, 150, and so on, try a drop.
			int c = 1;
			while (!stopped) {
				try {
					if (!paused) {

						long now = System.currentTimeMillis();
						// Auto-repeat for held buttons. It needs more than 50 ms since lastLeft,
						// which the key handler set 300 ms ahead at the first press.
						if (keyLeftDown && now > lastLeft + 50) {
							moveLeft();
							lastLeft = now;
						}
						if (keyRightDown && now > lastRight + 50) {
							moveRight();
							lastRight = now;
						}

						// The 10 ms sleep sets each pass's length, so cycleDelay works as a count
						// of about 10 ms steps.
						Thread.sleep(10);

						if ((c % cycleDelay) == 0) {
							// A blocked drop means the brick has landed. Full rows are cleared,
							// points are added and the next brick is spawned, in that order, so
							// the new brick spawns into the grid after the clear.
							if (!moveDown()) {
								int rows = checkRows();
								// 100 points per cleared row; clearing four rows at once adds 200
								// more, so 600 in total.
								incrementScore(rows * 100);
								if (rows == 4) {
									incrementScore(200);
								}
								// A blocked spawn stops this loop and reports the end of the game;
								// gameOver stays set until the next init().
								if (!createBrick((int) (Math.random() * 7))) {
									stopped = true;
									gameOver();
								}
							}
							gameView.repaint();
						}
						c++;
						// c wraps from 10001 to 0. Since 0 % cycleDelay is 0, the pass right after
						// the wrap also tries a drop.
						if (c > 10000)
							c = 0;
					} else {
						// A pause ends this run() instead of waiting; resume() starts a new
						// EngineThread.
						break;
					}
				} catch (Exception ex) {
					// Errors from a pass are logged and the loop goes on, so one failing pass
					// doesn't stop the game.
					Log.i("GameEngine", "Error: " + ex, ex);
				}
			}
			Log.i("GameEngine", "Stopped game engine");
		}

		/**
		 * Called from GameEngine.pause on the UI thread; the loop checks the flag at the top of
		 * its next pass.
		 */
		public void pause() {
			this.paused = true;
		}
	}

}
