/*
 * Shows the timed opening screens and the title screen, and owns the high-score table that other
 * screens read and update. runSplash loops on phase, advancing the publisher, licensor and delay
 * screens by elapsed time and repainting. The loop ends when a key press on the title screen sets
 * phaseIdle and picks the next application state. Scores live in one 100-byte array of ten 10-byte
 * entries, each a 3-byte name plus 7 ASCII digits. loadScores fills it from record 1 of a record
 * store, or seeds defaults on first use, and saveScores writes it back after every insertion.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SplashCanvas extends Canvas {
	
	public static KeyCodes keyCanvas;

	public int tick = 0;
	// phases
	public final int phaseIdle = 0;
	public final int phasePublisher	= 1;
	public final int phaseLicensor = 2;
	public final int phaseTitle = 3;
	public final int phaseHold = 5;
	public final int phaseDelay = 6;

	// splash state
	public int phase = phaseTitle;
	public Image publisherImage = null, licensorImage = null, partnerImage = null, 
	logoImage = null, optionsImage = null, playImage = null, play2Image = null, 
	reserveImage = null, reserveImage2 = null, reserveImage3 = null;
	public int pendingAction = 0;
	public boolean keyHeld = false;
	public boolean needsRedraw = true;
	public boolean firstRun = true;
	public boolean running = true;

	// timing (ms)
	public final int publisherDelayMs = 2000;
	public final int licensorDelayMs = 4000;
	public final int waitDelayMs = 4000;
	public long phaseStartTime;

	/**
	 * Stays null until loadScores runs, which runSplash calls on leaving the publisher phase;
	 * entry i starts at byte i*10.
	 */
	public byte[] scoreRecords = null;
	public static final int NAME_LENGTH = 3;
	public static final int SCORE_DIGITS = 7;
	public static final int RANK_COUNT = 10;
	public static final int MAX_RECORDS = 10;
	// size of the single stored record: ten entries of 10 bytes each
	public static final int RECORD_SIZE = 10 * 10;
	public static final String RECORD_STORE_NAME = "_Asteroids_HS";
	public int scratch = 0;
	public int selectedRow = 0;
	/**
	 * Written by HiScoresForm before insertNewScore; only the first nameLength chars form the
	 * name.
	 */
	public char[] nameBuffer = null;
	public int nameLength = 0;
	boolean dirty = false;
	private Font font;

	// layout sizes
	public int marginX = 5, marginY = 5, lineHeight = 22;
	/**
	 * Read once at construction; paint uses these values for all centring and corner placement.
	 */
	public int screenWidth = this.getWidth();
	public int screenHeight = this.getHeight()+15;

	public SplashCanvas() {
		nameBuffer = new char[NAME_LENGTH];
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		loadFirstImages();
		loadMenuImages();
	}

	public void loadFirstImages() {
		try {
			publisherImage = Image.createImage("/iFone.png");
			licensorImage = Image.createImage("/Atari.png");
			partnerImage = Image.createImage("/Funbox.png");
		} catch (Exception e) {}
	}

	public void releaseFirstImages() {
		publisherImage = null;
		licensorImage = null;
		partnerImage = null;
	}

	public void loadMenuImages() {
		try {
			logoImage = Image.createImage("/Logo.png");
			optionsImage = Image.createImage("/Options.png");
			playImage = Image.createImage("/Play.png");
			play2Image = Image.createImage("/Play2.png");
		} catch (Exception e) {}
	}

	public void runSplash() {
		Asteroids.display.setCurrent(this);
		running = true;
		needsRedraw = true;
		// Restarts the timer on every entry, so the current phase gets its full delay counted from
		// now.
		phaseStartTime = System.currentTimeMillis();
		// Only the first call runs the publisher and licensor screens. Later calls go straight to
		// the title unless phase was left in delay or hold, which then resume.
		if (firstRun) {
			phase = phasePublisher;
			firstRun = false;
		} else if (phase!=phaseDelay && phase!=phaseHold)
			phase = phaseTitle;
		
		// Repaints on every pass without sleeping; phaseIdle is set only in keyPressed, which
		// returns control to run() in Asteroids.
		while(phase != phaseIdle) {
			if (phase==phasePublisher) {
				// From first run: publisher for just over 2000 ms, licensor about 4000 ms, delay
				// about 4000 ms, then the title, roughly 10 s in all.
				if (System.currentTimeMillis() - phaseStartTime > publisherDelayMs) {
					phaseStartTime = System.currentTimeMillis();
					phase = phaseLicensor;
					// Loading while the licensor screen shows means scoreRecords is filled before
					// the title screen lets the player reach the menu.
					loadScores();
				}
			} else if (phase==phaseLicensor) {
				if (System.currentTimeMillis() - phaseStartTime > licensorDelayMs) {
					phaseStartTime = System.currentTimeMillis();
					phase = phaseDelay;
				}
			} else if (phase==phaseDelay) {
				if (System.currentTimeMillis() - phaseStartTime > waitDelayMs) {
					phaseStartTime = System.currentTimeMillis();
					phase = phaseTitle;
				}
			}
			repaint();
		}
	}

	public void paint(Graphics g) {
		if (phase == phasePublisher) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// Centres the image; e.g. a width of 176 and an image 100 wide gives x = 88 - 50 = 38.
			g.drawImage(publisherImage, screenWidth / 2 - publisherImage.getWidth() / 2, 
					screenHeight / 2 - publisherImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		} else if (phase == phaseLicensor) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(licensorImage, screenWidth / 2 - licensorImage.getWidth() / 2, 
					screenHeight / 2 - licensorImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
		} else if (phase == phaseTitle) {
			// Draws the title art only when needsRedraw is set, then clears it, so the repeated
			// repaint calls from runSplash's loop do not redraw it; runSplash and startApp set the
			// flag.
			if (needsRedraw) {
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, 
						screenHeight / 2 - logoImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				// Options art sits at the bottom-left and play art at the bottom-right, each 5
				// pixels from the edges.
				g.drawImage(optionsImage, 5,  
						screenHeight-5-playImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(playImage, screenWidth-5-playImage.getWidth(),  
						screenHeight-5-playImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				needsRedraw = false;
			}
		} else if (phase == phaseHold) {
			
		}
	}
	
	private void drawText(String text, int x, int y, Graphics g) {
		g.drawString(text, x, y, Graphics.TOP |Graphics.LEFT);
	}
	
	public void keyPressed(int keyCode) {
		if (keyHeld) return;
		int action = 0;
		try {
			action = getGameAction(keyCode);
			if (phase == phaseTitle) {
				// The soft key codes are matched with KEY_NUM3 and KEY_NUM1 as alternatives.
				// Setting phaseIdle ends runSplash's loop so run() dispatches the new state.
				if (keyCode == KeyCodes.PLAY_KEY || keyCode == Canvas.KEY_NUM3) {
					phase = phaseIdle;
					Asteroids.state = Asteroids.stateGame;
				} else
					if (keyCode == KeyCodes.MENU_KEY || keyCode == Canvas.KEY_NUM1) {
						phase = phaseIdle;
						Asteroids.state = Asteroids.stateMenu;
					}
			} else if (phase == phaseHold) {
			}
		} catch (Exception e) {
		}
	}
	
	public void keyReleased(int keyCode) {
		// keyPressed ignores presses while keyHeld is set; a release clears it.
		keyHeld = false;
	}
	
	public void loadScores() {
		RecordStore recordStore = null;
		try {
			// Allocated before the store is opened, so the buffer exists even when reading fails.
			scoreRecords = new byte[RECORD_SIZE];
			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			// Copies record 1 into the buffer from offset 0; a record written by this class is
			// exactly RECORD_SIZE bytes, so it fits.
			recordStore.getRecord(1, scoreRecords, 0);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (RecordStoreNotFoundException e) {
			// A missing store means first use: it is created, seeded with defaults and added. The
			// first record added to a new store gets ID 1, which the getRecord and setRecord calls
			// rely on.
			try {
				recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
				resetScores();
				recordStore.addRecord(scoreRecords, 0, RECORD_SIZE);
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			recordStore = null;
		}
	}
	
	private boolean saveScores() {
		RecordStore recordStore = null;
		boolean ret = false;
		try {
			recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
			// Overwrites record 1 in place with all 100 bytes; ret becomes true only on this path.
			recordStore.setRecord(1, scoreRecords, 0, RECORD_SIZE);
			recordStore.closeRecordStore();
			ret = true;
		} catch (RecordStoreNotFoundException e) {
			try {
				recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
				recordStore.addRecord(scoreRecords, 0, RECORD_SIZE);
				recordStore.setRecord(1, scoreRecords, 0, RECORD_SIZE);
				recordStore.closeRecordStore();
			} catch (RecordStoreNotFoundException e2) {
				e.printStackTrace();
			} catch (RecordStoreFullException e1) {
				e.printStackTrace();
			} catch (RecordStoreException e1) {
				e.printStackTrace();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			recordStore = null;
		}
		System.gc();
		return ret;
	}
	
	public void insertNewScore() {
		// The rank and score come from the game object; the name is only the first nameLength
		// chars of nameBuffer.
		String curName = new String(nameBuffer, 0, nameLength);
		insertScore(Asteroids.game.newScoreRank, Asteroids.game.score, curName);
	}
	
	private void resetScores() {
		byte[] name;
		int offset = 0;
		int value = 0;
		for (int i = 0; i < RANK_COUNT; i++) {
			// The arraycopy below keeps only NAME_LENGTH bytes of each default name, so only the
			// first three letters matter.
			name = "             ".getBytes();
			if (i==0)
				name = "ACE           ".getBytes();
			else if (i == 1)
				name = "ZAP           ".getBytes();
			else if (i == 2)
				name = "SKY           ".getBytes();
			else if (i == 3)
				name = "ORB           ".getBytes();
			else if (i == 4)
				name = "JET           ".getBytes();
			else if (i == 5)
				name = "UFO           ".getBytes();
			else if (i == 6)
				name = "VEX           ".getBytes();
			else if (i == 7)
				name = "ION           ".getBytes();
			else if (i == 8)
				name = "ARC           ".getBytes();
			else if (i == 9)
				name = "DOT           ".getBytes();
			System.arraycopy(name, 0, scoreRecords, offset, NAME_LENGTH);
			// Defaults descend by 235 per rank: 3000, 2765, and so on down to 885 at rank 9.
			value = 3000-i*235;
			writeScore(i, value);
			offset += 10;
		}
	}
	
	private void writeScore(int rank, int value) {
		// Writes digits right to left into the 7 bytes after the name. E.g. rank 2, value 2530:
		// idx 23, end 29, and bytes 23..29 become "0002530". Values above 9999999 keep only their
		// low 7 digits.
		int idx = (rank * 10) + NAME_LENGTH;
		int end = idx + SCORE_DIGITS - 1;
		while (idx <= end) {
			scoreRecords[end--] = (byte) ((value % 10) + 48);
			value /= 10;
		}
	}
	
	public int readScore(int rank) {
		int idx = (rank * 10) + NAME_LENGTH;
		int end = SCORE_DIGITS;
		int ret = 0;
		// Reverses writeScore by reading 7 bytes from rank*10+3 and subtracting 48 ('0') per
		// digit, so "0002530" gives 2530.
		while (end-- > 0) {
			ret = ret * 10 + (scoreRecords[idx++] - 48);
		}
		return ret;
	}
	
	private void insertScore(int rank, int score, String name) {
		int idx = rank * 10;
		if (rank < MAX_RECORDS) {
			// Shifts entries rank..8 down one slot, dropping the last. E.g. rank 3 copies bytes
			// 30..89 to 40..99 (60 bytes), and rank 9 copies nothing. arraycopy handles the
			// overlapping ranges.
			System.arraycopy(scoreRecords, idx, scoreRecords, idx + 10, (MAX_RECORDS - rank) * 10 - 10);
		}
		// Space padding makes a short or empty name fill all 3 bytes; e.g. "JO" becomes "JO ".
		System.arraycopy((name + "           ").getBytes(), 0, scoreRecords, idx, NAME_LENGTH);
		writeScore(rank, score);
		// Every insertion saves the whole table at once.
		saveScores();
	}
}
