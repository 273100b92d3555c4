import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen. play() blocks on the app thread and runs one frame every FRAME_MS while the
 * state is stateGame. Key callbacks on the UI thread only set flags or change state, so the game
 * itself changes on the app thread alone. Positions and speeds are in 1/256 pixel.
 */
public class AsteroidsGame extends Canvas {

	public boolean gameInProgress = false;
	public int score = 0;
	public int newScoreRank = 0;
	public boolean paused = false;
	public int ships = 0;
	public int wave = 0;

	// phases of a game; each but play shows its message for MESSAGE_FRAMES
	public static final int phasePlay = 0;
	public static final int phaseReady = 1;
	public static final int phaseWaveClear = 2;
	public static final int phaseGameOver = 3;
	public int phase = phasePlay;
	public int phaseFrames = 0;

	public static final int FRAME_MS = 50;
	public static final int MESSAGE_FRAMES = 40;
	public static final int START_SHIPS = 3;
	// a wave has at most 8 large asteroids, each splitting into at most 4 pieces
	public static final int MAX_LARGE_ROCKS = 8;
	public static final int MAX_ROCKS = 32;
	public static final int MAX_TORPEDOES = 4;
	public static final int TORPEDO_FRAMES = 20;
	public static final int SHOT_FRAMES = 45;
	public static final int ENEMY_DELAY_FRAMES = 200;
	public static final int SHIP_RADIUS = 4;
	public static final int ENEMY_RADIUS = 6;
	public static final int ENEMY_SCORE = 200;
	// indexed by rock size: 1 small, 2 medium, 3 large
	public static final int[] ROCK_RADII = {0, 4, 8, 14};
	public static final int[] ROCK_SCORES = {0, 100, 50, 20};

	// 32 headings, 0 pointing up; sine and cosine scaled by 256
	int[] sin = new int[32];
	int[] cos = new int[32];

	int shipX, shipY, shipVX, shipVY, heading;
	boolean shipAlive = false;
	boolean thrust = false, turnLeft = false, turnRight = false;
	// set by a key press, taken by the next frame
	boolean firePressed = false, hyperspacePressed = false;

	// a rock of size 0 is a free slot
	int[] rockX = new int[MAX_ROCKS], rockY = new int[MAX_ROCKS];
	int[] rockVX = new int[MAX_ROCKS], rockVY = new int[MAX_ROCKS];
	int[] rockSize = new int[MAX_ROCKS];
	int rockCount = 0;

	// a torpedo with no frames left is a free slot
	int[] torpedoX = new int[MAX_TORPEDOES], torpedoY = new int[MAX_TORPEDOES];
	int[] torpedoVX = new int[MAX_TORPEDOES], torpedoVY = new int[MAX_TORPEDOES];
	int[] torpedoFrames = new int[MAX_TORPEDOES];

	// the enemy ship and its one torpedo; enemyFrames counts down to its next appearance while
	// it is away, and to its next shot while it crosses
	boolean enemyAlive = false;
	int enemyX, enemyY, enemyVX, enemyFrames;
	int shotX, shotY, shotVX, shotVY, shotFrames;

	private Random random = new Random();
	private Font font;
	/**
	 * The canvas size is read once here; the code below never reads it again.
	 */
	public int width = getWidth();
	public int height = getHeight();

	public AsteroidsGame() {
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		for (int i = 0; i < 32; i++) {
			// Heading i lies i × 11.25 degrees clockwise from up. The cast truncates, so heading 8
			// gives sin 256, and heading 30 gives sin -97 and cos 236.
			sin[i] = (int) (Math.sin(i * Math.PI / 16) * 256);
			cos[i] = (int) (Math.cos(i * Math.PI / 16) * 256);
		}
	}

	/**
	 * Blocks until a key, the menu or the end of the game changes the state. Starts a new game
	 * unless one is in progress.
	 */
	public void play() {
		Asteroids.display.setCurrent(this);
		// Key releases sent to another screen never arrive here, so held keys start cleared.
		thrust = turnLeft = turnRight = false;
		if (!gameInProgress) {
			newGame();
		}
		while (Asteroids.state == Asteroids.stateGame) {
			// A paused game still repaints, so its PAUSED title shows.
			if (!paused)
				update();
			repaint();
			// Waits until paint is done, so update never changes the game while a frame is being
			// drawn.
			serviceRepaints();
			try {
				Thread.sleep(FRAME_MS);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Drops a fire or hyperspace press that no frame has taken yet, so none acts on resuming.
	 */
	public void setPaused(boolean p) {
		paused = p;
		firePressed = hyperspacePressed = false;
	}

	/**
	 * Ends the game in progress with no score entry; the menu then closes to the title.
	 */
	public void quitToMenu() {
		gameInProgress = false;
		Asteroids.state = Asteroids.stateSplash;
	}

	private void newGame() {
		score = 0;
		ships = START_SHIPS;
		wave = 0;
		// Only sizes and frame counts mark a slot as taken, so fresh zeroed arrays free every rock
		// and torpedo.
		rockSize = new int[MAX_ROCKS];
		rockCount = 0;
		torpedoFrames = new int[MAX_TORPEDOES];
		shotFrames = 0;
		enemyAlive = false;
		// The first enemy waits 200 play frames, 10 seconds at FRAME_MS.
		enemyFrames = ENEMY_DELAY_FRAMES;
		paused = false;
		gameInProgress = true;
		newWave();
	}

	/**
	 * Sends in one more large rock than the last wave, from the edges, then GET READY.
	 */
	private void newWave() {
		wave++;
		// Wave 1 has 4 rocks, and wave 5 onward has 8. A wave starts only when every slot is free,
		// and 8 large rocks break into at most 32 small ones, so MAX_ROCKS slots are enough.
		for (int i = 0; i < wave + 3 && i < MAX_LARGE_ROCKS; i++) {
			// Rocks enter on the top or the left edge, and wrapping carries them on.
			if (random.nextInt(2) == 0)
				addRock(random.nextInt(width) << 8, 0, 3);
			else
				addRock(0, random.nextInt(height) << 8, 3);
		}
		// There is no ship during GET READY; it appears at the centre when the message ends.
		shipAlive = false;
		phase = phaseReady;
		phaseFrames = MESSAGE_FRAMES;
	}

	/**
	 * One frame: steers and moves everything, checks hits and moves the phases on.
	 */
	void update() {
		if (shipAlive) {
			if (turnLeft)
				heading = (heading + 31) & 31;
			if (turnRight)
				heading = (heading + 1) & 31;
			if (thrust) {
				// Adds at most 32 units, 1/8 pixel a frame, for each frame the key is held.
				shipVX += sin[heading] / 8;
				shipVY -= cos[heading] / 8;
			}
			// the ship drifts on, slowing a little each frame
			shipVX -= shipVX / 24;
			shipVY -= shipVY / 24;
			// Hyperspace comes before fire, so a torpedo fired in the same frame leaves from the
			// new spot.
			if (hyperspacePressed) {
				shipX = random.nextInt(width) << 8;
				shipY = random.nextInt(height) << 8;
				shipVX = shipVY = 0;
			}
			if (firePressed)
				fire();
			shipX = wrap(shipX + shipVX, width);
			shipY = wrap(shipY + shipVY, height);
		}
		// Cleared even with no ship, so presses made during a message never act later.
		firePressed = hyperspacePressed = false;
		for (int i = 0; i < MAX_ROCKS; i++) {
			if (rockSize[i] > 0) {
				rockX[i] = wrap(rockX[i] + rockVX[i], width);
				rockY[i] = wrap(rockY[i] + rockVY[i], height);
			}
		}
		for (int t = 0; t < MAX_TORPEDOES; t++) {
			if (torpedoFrames[t] > 0) {
				torpedoFrames[t]--;
				torpedoX[t] = wrap(torpedoX[t] + torpedoVX[t], width);
				torpedoY[t] = wrap(torpedoY[t] + torpedoVY[t], height);
				// Radius 0 treats the torpedo as a point. A torpedo spent on a rock cannot also
				// hit the enemy.
				int r = hitRock(torpedoX[t], torpedoY[t], 0);
				if (r >= 0) {
					torpedoFrames[t] = 0;
					splitRock(r);
				} else if (enemyAlive && near(torpedoX[t], torpedoY[t], enemyX, enemyY, ENEMY_RADIUS)) {
					torpedoFrames[t] = 0;
					score += ENEMY_SCORE;
					removeEnemy();
				}
			}
		}
		// The enemy moves after the torpedo checks, so torpedoes meet it where it was last frame.
		moveEnemy();
		if (shipAlive && (hitRock(shipX, shipY, SHIP_RADIUS) >= 0
				|| enemyAlive && near(shipX, shipY, enemyX, enemyY, ENEMY_RADIUS + SHIP_RADIUS)
				|| shotFrames > 0 && near(shipX, shipY, shotX, shotY, SHIP_RADIUS))) {
			loseShip();
		}
		// phaseFrames stays 0 during play, so only message phases count down and move on.
		if (phaseFrames > 0 && --phaseFrames == 0) {
			if (phase == phaseReady) {
				// Shifting by 7 gives half the size in 1/256 pixel: a width of 176 gives 22528,
				// which is pixel 88.
				shipX = width << 7;
				shipY = height << 7;
				shipVX = shipVY = heading = 0;
				shipAlive = true;
				phase = phasePlay;
			} else if (phase == phaseWaveClear) {
				newWave();
			} else if (phase == phaseGameOver) {
				endGame();
			}
		}
		// Checked only in play. A wave cleared as the ship is lost ends after the next GET READY;
		// with no ships left, GAME OVER comes instead.
		if (phase == phasePlay && rockCount == 0) {
			phase = phaseWaveClear;
			phaseFrames = MESSAGE_FRAMES;
		}
	}

	/**
	 * Launches a torpedo from the ship at 4 pixels a frame, if fewer than MAX_TORPEDOES fly.
	 */
	private void fire() {
		for (int t = 0; t < MAX_TORPEDOES; t++) {
			if (torpedoFrames[t] == 0) {
				torpedoX[t] = shipX;
				torpedoY[t] = shipY;
				// Over TORPEDO_FRAMES the torpedo travels 80 pixels on top of the ship's drift.
				torpedoVX[t] = shipVX + sin[heading] * 4;
				torpedoVY[t] = shipVY - cos[heading] * 4;
				torpedoFrames[t] = TORPEDO_FRAMES;
				return;
			}
		}
	}

	/**
	 * Scores the rock and replaces it with two of the next smaller size; a small one is gone.
	 */
	private void splitRock(int r) {
		int size = rockSize[r];
		score += ROCK_SCORES[size];
		// The slot is freed first, so the first piece can reuse it. Both pieces start where the
		// parent was.
		rockSize[r] = 0;
		rockCount--;
		if (size > 1) {
			addRock(rockX[r], rockY[r], size - 1);
			addRock(rockX[r], rockY[r], size - 1);
		}
	}

	/**
	 * Puts a rock in the first free slot with a random heading; smaller rocks move faster.
	 */
	private void addRock(int x, int y, int size) {
		for (int i = 0; i < MAX_ROCKS; i++) {
			if (rockSize[i] == 0) {
				int h = random.nextInt(32);
				rockX[i] = x;
				rockY[i] = y;
				// Speed is up to (5 - size)/4 pixel a frame: 0.5 for large, 0.75 for medium, 1 for
				// small. With no free slot, nothing is added.
				rockVX[i] = sin[h] * (5 - size) / 4;
				rockVY[i] = cos[h] * (5 - size) / 4;
				rockSize[i] = size;
				rockCount++;
				return;
			}
		}
	}

	/**
	 * Returns the first rock within radius pixels of its edge, or -1.
	 */
	private int hitRock(int x, int y, int radius) {
		for (int i = 0; i < MAX_ROCKS; i++) {
			if (rockSize[i] > 0 && near(x, y, rockX[i], rockY[i], ROCK_RADII[rockSize[i]] + radius))
				return i;
		}
		return -1;
	}

	private boolean near(int x1, int y1, int x2, int y2, int radius) {
		// Working in whole pixels keeps the squares within int. At 240 pixels apart the gap is
		// 61440 units, and its square would overflow. Distance is measured straight across, not
		// around the wrap, and must be strictly under radius.
		int dx = (x1 - x2) >> 8;
		int dy = (y1 - y2) >> 8;
		return dx * dx + dy * dy < radius * radius;
	}

	private int wrap(int value, int size) {
		size <<= 8;
		// Java's % keeps the sign of the dividend, so adding size and taking % again brings
		// negatives into range: -100 becomes size × 256 - 100.
		return (value % size + size) % size;
	}

	/**
	 * While play goes on, the enemy ship appears at a side edge from time to time, crosses the
	 * screen and fires at the ship every SHOT_FRAMES.
	 */
	private void moveEnemy() {
		if (shotFrames > 0) {
			shotFrames--;
			shotX = wrap(shotX + shotVX, width);
			shotY = wrap(shotY + shotVY, height);
		}
		if (!enemyAlive) {
			// Counts only during play, so messages never bring the enemy sooner.
			if (phase == phasePlay && --enemyFrames <= 0) {
				enemyAlive = true;
				enemyVX = random.nextInt(2) == 0 ? 256 : -256;
				// The enemy enters at the left edge heading right, or just inside the right edge
				// heading left, at 1 pixel a frame. It leaves at the far side instead of wrapping.
				enemyX = enemyVX > 0 ? 0 : (width << 8) - 1;
				enemyY = random.nextInt(height) << 8;
				// The first shot comes 15 frames after the enemy appears.
				enemyFrames = SHOT_FRAMES / 3;
			}
			return;
		}
		enemyX += enemyVX;
		if (enemyX < 0 || enemyX >= width << 8) {
			removeEnemy();
		} else if (--enemyFrames <= 0) {
			enemyFrames = SHOT_FRAMES;
			// With no ship, no shot is fired, but the countdown still restarts.
			if (shipAlive) {
				// dx is in 1/256 pixel and distance is in pixels. A ship 30 pixels to the right
				// gives 7680 × 3 / 30 = 768, which is 3 pixels. The shot aims at where the ship is
				// now.
				int dx = shipX - enemyX;
				int dy = shipY - enemyY;
				// Kept at least 1, so the division below never divides by zero.
				int distance = Math.max(1, (int) Math.sqrt((double) (dx >> 8) * (dx >> 8) + (double) (dy >> 8) * (dy >> 8)));
				// 3 pixels a frame towards the ship
				shotVX = dx * 3 / distance;
				shotVY = dy * 3 / distance;
				shotX = enemyX;
				shotY = enemyY;
				shotFrames = SHOT_FRAMES;
			}
		}
	}

	private void removeEnemy() {
		enemyAlive = false;
		// The next appearance comes 200 to 399 frames later.
		enemyFrames = ENEMY_DELAY_FRAMES + random.nextInt(ENEMY_DELAY_FRAMES);
	}

	private void loseShip() {
		shipAlive = false;
		// The enemy's shot goes with the ship. An enemy that rammed it goes too; a rock that hit
		// it stays.
		shotFrames = 0;
		if (enemyAlive && near(shipX, shipY, enemyX, enemyY, ENEMY_RADIUS + SHIP_RADIUS))
			removeEnemy();
		ships--;
		// ships counts the ship in play, so losing the last one ends the game.
		phase = ships > 0 ? phaseReady : phaseGameOver;
		phaseFrames = MESSAGE_FRAMES;
	}

	/**
	 * After GAME OVER: newScoreRank is the first rank whose score is lower than this game's.
	 * With one, the name entry follows; without, the title.
	 */
	private void endGame() {
		gameInProgress = false;
		newScoreRank = 0;
		// A stored score equal to this game's keeps its place, so a tie does not enter. RANK_COUNT
		// means no rank.
		while (newScoreRank < SplashCanvas.RANK_COUNT && Asteroids.splash.readScore(newScoreRank) >= score)
			newScoreRank++;
		if (newScoreRank < SplashCanvas.RANK_COUNT)
			Asteroids.state = Asteroids.stateHiScoreEntry;
		else
			Asteroids.state = Asteroids.stateSplash;
	}

	public void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(0xffffff);
		for (int i = 0; i < MAX_ROCKS; i++) {
			if (rockSize[i] > 0) {
				int r = ROCK_RADII[rockSize[i]];
				g.drawArc((rockX[i] >> 8) - r, (rockY[i] >> 8) - r, 2 * r, 2 * r, 0, 360);
			}
		}
		for (int t = 0; t < MAX_TORPEDOES; t++) {
			if (torpedoFrames[t] > 0)
				g.fillRect((torpedoX[t] >> 8) - 1, (torpedoY[t] >> 8) - 1, 2, 2);
		}
		if (shotFrames > 0)
			g.fillRect((shotX >> 8) - 1, (shotY >> 8) - 1, 3, 3);
		if (enemyAlive) {
			int x = enemyX >> 8, y = enemyY >> 8;
			// A 12 by 6 oval with a half-circle dome; angles 0 to 180 are the upper half.
			g.drawArc(x - ENEMY_RADIUS, y - 3, 2 * ENEMY_RADIUS, 6, 0, 360);
			g.drawArc(x - 3, y - 6, 6, 6, 0, 180);
		}
		if (shipAlive)
			drawShip(g, shipX >> 8, shipY >> 8, heading, 6);
		// score at the top left, one small ship a ship left at the top right
		g.setFont(font);
		g.drawString(String.valueOf(score), 2, 2, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < ships; i++)
			drawShip(g, width - 6 - i * 9, 8, 0, 4);
		String title = null, subtitle = null;
		if (paused) {
			title = UiStrings.pausedTitle;
		} else if (phase == phaseReady) {
			title = UiStrings.waveTitle + " " + wave;
			subtitle = UiStrings.getReadyTitle;
		} else if (phase == phaseWaveClear) {
			title = UiStrings.waveClearTitle;
		} else if (phase == phaseGameOver) {
			title = UiStrings.gameOverTitle;
		}
		if (title != null)
			g.drawString(title, width / 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		if (subtitle != null)
			g.drawString(subtitle, width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
	}

	private void drawShip(Graphics g, int x, int y, int h, int r) {
		// The back corners are 13 and 19 headings round from the nose, about 34 degrees either
		// side of the tail.
		int left = (h + 13) & 31, right = (h + 19) & 31;
		int noseX = x + sin[h] * r / 256, noseY = y - cos[h] * r / 256;
		int leftX = x + sin[left] * r / 256, leftY = y - cos[left] * r / 256;
		int rightX = x + sin[right] * r / 256, rightY = y - cos[right] * r / 256;
		g.drawLine(noseX, noseY, leftX, leftY);
		g.drawLine(noseX, noseY, rightX, rightY);
		g.drawLine(leftX, leftY, rightX, rightY);
	}

	private int action(int keyCode) {
		try {
			// getGameAction throws IllegalArgumentException for a code that is not a valid key; 0
			// matches no game action.
			return getGameAction(keyCode);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The number keys are matched by code, since a phone need not map them to game actions.
	 * Menu and pause take the title screen's alternates, keys 1 and 3.
	 */
	public void keyPressed(int keyCode) {
		int action = action(keyCode);
		// Menu and pause are tested first, so keys 1 and 3 never also steer or fire.
		if (keyCode == KeyCodes.MENU_KEY || keyCode == KEY_NUM1) {
			Asteroids.state = Asteroids.stateMenu;
		} else if (keyCode == KeyCodes.PLAY_KEY || keyCode == KEY_NUM3) {
			setPaused(!paused);
		} else if (action == UP || keyCode == KEY_NUM2) {
			thrust = true;
		} else if (action == LEFT || keyCode == KEY_NUM4) {
			turnLeft = true;
		} else if (action == RIGHT || keyCode == KEY_NUM6) {
			turnRight = true;
		} else if (action == FIRE || keyCode == KEY_NUM5) {
			firePressed = true;
		} else if (action == DOWN || keyCode == KEY_NUM8) {
			hyperspacePressed = true;
		}
	}

	/**
	 * Only held keys need a release; fire and hyperspace act once per press.
	 */
	public void keyReleased(int keyCode) {
		int action = action(keyCode);
		if (action == UP || keyCode == KEY_NUM2)
			thrust = false;
		else if (action == LEFT || keyCode == KEY_NUM4)
			turnLeft = false;
		else if (action == RIGHT || keyCode == KEY_NUM6)
			turnRight = false;
	}
}
