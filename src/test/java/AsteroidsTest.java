/*
 * Each game test follows one path: startGame presses key 3 on the title and pauses the game so the
 * app thread's frame loop stops calling update, arrange rewrites the game's fields into a known
 * layout, and step runs update on the test thread, so every frame is counted exactly. Each test
 * ends back on the title so the next can start from it. The record store carries over from test to
 * test, so the high score test depends on the low score game before it having saved nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet, started once in MicroEmulator's headless host, through its key handlers and
 * its screens' commands. The tests run in name order: the first reads the table that a new store
 * gets, and the last quits the MIDlet. A game test pauses the game and runs its frames itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AsteroidsTest {

	@BeforeClass
	public static void start() throws Exception {
		// Starts the emulator with the MIDlet class named Asteroids, then waits for its title
		// before any test runs.
		Headless.main(new String[] {"--usesystemclassloader", "Asteroids"});
		waitForTitle();
	}

	static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 100 ms, about 20 seconds. The assert makes one last check, so a
		// condition that turns true just after the loop still passes.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(what, done.getAsBoolean());
	}

	static Displayable shown(Class<?> screen) throws InterruptedException {
		waitUntil(screen.getName() + " shown", () -> screen.isInstance(Asteroids.display.getCurrent()));
		return Asteroids.display.getCurrent();
	}

	static void waitForTitle() throws InterruptedException {
		// All four checks are needed: the state, the screen shown and the splash phase can each
		// change at a different moment.
		waitUntil("title shown", () -> Asteroids.splash != null && Asteroids.state == Asteroids.stateSplash
				&& Asteroids.display.getCurrent() == Asteroids.splash && Asteroids.splash.phase == Asteroids.splash.phaseTitle);
	}

	/** Gives the current screen the command with this label, as its soft key would. */
	static void command(String label) {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Commands are matched by label, and the first match wins. Calling commandAction with the
		// current displayable takes the same path a soft key press does.
		Vector<?> commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command c = ((CommandUI) commands.elementAt(i)).getCommand();
			if (c.getLabel().equals(label)) {
				access.commandAction(c, access.getCurrent());
				return;
			}
		}
		fail("no " + label + " command");
	}

	/** Presses key 1 on the screen shown, the title or the game. */
	static Asteroids.OptionsList openMenu() throws InterruptedException {
		// The key goes through the display to whichever canvas is shown, so this works on both the
		// title and the game.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM1);
		return (Asteroids.OptionsList) shown(Asteroids.OptionsList.class);
	}

	static void select(Asteroids.OptionsList menu, int item) {
		menu.setSelectedIndex(item, true);
		command(UiStrings.selectLabel);
	}

	/** Each rank as its 10 stored bytes, such as "ACE0003000". */
	static String rank(int i) throws Exception {
		// Opens the existing store without creating one. Record 1 holds the whole table, and rank
		// i starts at byte i * 10, so rank 9 is bytes 90 to 99.
		RecordStore store = RecordStore.openRecordStore(SplashCanvas.RECORD_STORE_NAME, false);
		byte[] table = store.getRecord(1);
		store.closeRecordStore();
		return new String(table, i * 10, 10);
	}

	static AsteroidsGame startGame() throws Exception {
		Asteroids.splash.keyPressed(Canvas.KEY_NUM3);
		AsteroidsGame game = (AsteroidsGame) shown(AsteroidsGame.class);
		// play() shows the canvas before newGame runs, so the waves and rocks are only ready once
		// gameInProgress is set.
		waitUntil("game started", () -> game.gameInProgress);
		// While paused, the frame loop still repaints but never calls update, so only step moves
		// the game.
		game.setPaused(true);
		// lets the frame under way end
		Thread.sleep(200);
		return game;
	}

	/** Leaves one still rock of this size at (dx, dy) from the ship, which faces up at the centre. */
	static void arrange(AsteroidsGame game, int size, int dx, int dy) {
		// Phase play with no frames left means no message countdown can revive, replace or end
		// anything during the test.
		game.phase = AsteroidsGame.phasePlay;
		game.phaseFrames = 0;
		game.shipAlive = true;
		game.shipX = game.width << 7;
		game.shipY = game.height << 7;
		game.shipVX = game.shipVY = game.heading = 0;
		game.enemyAlive = false;
		// --enemyFrames will not reach 0 within any test, so no enemy appears unless a test places
		// one.
		game.enemyFrames = 100000;
		game.shotFrames = 0;
		// A fresh array frees every other slot. The stale coordinates left in those slots are
		// ignored, because their size is 0.
		game.rockSize = new int[AsteroidsGame.MAX_ROCKS];
		game.rockSize[0] = size;
		game.rockX[0] = game.shipX + (dx << 8);
		game.rockY[0] = game.shipY + (dy << 8);
		game.rockVX[0] = game.rockVY[0] = 0;
		game.rockCount = 1;
	}

	static void step(AsteroidsGame game, int frames) {
		for (int i = 0; i < frames; i++)
			game.update();
	}

	static void endGame(AsteroidsGame game, int score) {
		// A large rock on the ship is within 14 + SHIP_RADIUS pixels, so the first frame loses the
		// last ship and enters phaseGameOver. After MESSAGE_FRAMES more frames, endGame runs. Ship
		// collisions never score, so the score set here is the one that gets ranked.
		arrange(game, 3, 0, 0);
		game.ships = 1;
		game.score = score;
		step(game, 1);
		assertEquals(AsteroidsGame.phaseGameOver, game.phase);
		step(game, AsteroidsGame.MESSAGE_FRAMES);
		assertFalse(game.gameInProgress);
	}

	@Test
	public void test01StartShowsTitleAndCreatesDefaultTable() throws Exception {
		assertEquals("ACE0003000", rank(0));
		assertEquals("ZAP0002765", rank(1));
		assertEquals("DOT0000885", rank(9));
	}

	@Test
	public void test02TitleKeyOneOpensMenuAndBackReturns() throws Exception {
		Asteroids.OptionsList menu = openMenu();
		// Item 4 on the title quits the game; inside a game the same item quits to the menu
		// instead.
		assertEquals(5, menu.size());
		assertEquals(UiStrings.quitGameLabel, menu.getString(4));
		command(UiStrings.backLabel);
		waitForTitle();
	}

	@Test
	public void test03TextScreensShowTheirTextAndReturnToMenu() throws Exception {
		String[] texts = {UiStrings.instructionsText, UiStrings.controlsText, UiStrings.creditsText};
		Asteroids.OptionsList menu = openMenu();
		for (int i = 0; i < texts.length; i++) {
			// Items 1 to 3 are the text screens, in the order of texts; item 0 is the high scores.
			select(menu, i + 1);
			waitUntil("text screen shown", () -> Asteroids.display.getCurrent() instanceof Form);
			Form form = (Form) Asteroids.display.getCurrent();
			assertEquals(texts[i], ((StringItem) form.get(0)).getText());
			command(UiStrings.backLabel);
			menu = (Asteroids.OptionsList) shown(Asteroids.OptionsList.class);
		}
		command(UiStrings.backLabel);
		waitForTitle();
	}

	@Test
	public void test04HiScoresListsTheStoredRanks() throws Exception {
		select(openMenu(), 0);
		Form form = (Form) shown(Asteroids.HiScoresForm.class);
		String[] lines = ((StringItem) form.get(0)).getText().split("\n");
		assertEquals(SplashCanvas.RANK_COUNT, lines.length);
		for (int i = 0; i < lines.length; i++) {
			String stored = rank(i);
			// The score loses its leading zeros through parseInt, so rank 0 shows as "1.  ACE
			// 3000".
			assertEquals((i + 1) + ".  " + stored.substring(0, 3) + "  " + Integer.parseInt(stored.substring(3)), lines[i]);
		}
		command(UiStrings.backLabel);
		waitForTitle();
	}

	@Test
	public void test05TorpedoSplitsAsteroidAndScores() throws Exception {
		AsteroidsGame game = startGame();
		assertEquals(1, game.wave);
		assertEquals(AsteroidsGame.START_SHIPS, game.ships);
		// Wave 1 brings wave + 3 = 4 large rocks.
		assertEquals(4, game.rockCount);
		// The torpedo flies up at 4 pixels a frame and is moved in the frame it is fired. It hits
		// when 40 - 4n < 14, so at frame 7 the rock splits into two medium rocks in slots 0 and 1,
		// and scores ROCK_SCORES[3] = 20.
		arrange(game, 3, 0, -40);
		game.keyPressed(Canvas.KEY_NUM5);
		step(game, 10);
		assertEquals(2, game.rockCount);
		assertEquals(2, game.rockSize[0]);
		assertEquals(2, game.rockSize[1]);
		assertEquals(20, game.score);
		game.quitToMenu();
		waitForTitle();
	}

	@Test
	public void test06KeysTurnThrustAndHyperspace() throws Exception {
		AsteroidsGame game = startGame();
		// A far, still small rock keeps rockCount at 1, so no wave clear starts.
		arrange(game, 1, 60, 60);
		int left = game.getKeyCode(Canvas.LEFT);
		game.keyPressed(left);
		// Two frames of left turn take the heading 0 to 31 to 30, and the frame after the release
		// leaves it at 30.
		step(game, 2);
		game.keyReleased(left);
		step(game, 1);
		assertEquals(30, game.heading);
		// At heading 30, sin is negative and cos is positive. Thrust adds -97 / 8 = -12 to shipVX
		// and subtracts 236 / 8 = 29 from shipVY, so the ship moves left and up from the centre.
		game.keyPressed(Canvas.KEY_NUM2);
		step(game, 5);
		game.keyReleased(Canvas.KEY_NUM2);
		assertTrue(game.shipX < game.width << 7);
		assertTrue(game.shipY < game.height << 7);
		game.keyPressed(Canvas.KEY_NUM8);
		step(game, 1);
		assertEquals(0, game.shipVX);
		assertEquals(0, game.shipVY);
		game.quitToMenu();
		waitForTitle();
	}

	@Test
	public void test07ShipIsLostOnCollisionAndReturns() throws Exception {
		AsteroidsGame game = startGame();
		// An offset of 5 in each axis gives 25 + 25 = 50, which is less than (8 + 4)^2 = 144, so
		// the first frame loses a ship.
		arrange(game, 2, 5, 5);
		step(game, 1);
		assertFalse(game.shipAlive);
		assertEquals(AsteroidsGame.START_SHIPS - 1, game.ships);
		assertEquals(AsteroidsGame.phaseReady, game.phase);
		// Moves the rock away from the centre, where the ship reappears when the message ends.
		game.rockX[0] = 0;
		step(game, AsteroidsGame.MESSAGE_FRAMES);
		assertTrue(game.shipAlive);
		game.quitToMenu();
		waitForTitle();
	}

	@Test
	public void test08EnemyShipFiresAndCanBeShot() throws Exception {
		AsteroidsGame game = startGame();
		arrange(game, 1, 60, 60);
		// The count reaches 0 in this frame, so the enemy appears and first fires SHOT_FRAMES / 3
		// = 15 frames later.
		game.enemyFrames = 1;
		step(game, 1);
		assertTrue(game.enemyAlive);
		for (int i = 0; i < 2 * AsteroidsGame.SHOT_FRAMES && game.shipAlive; i++)
			step(game, 1);
		assertEquals(AsteroidsGame.START_SHIPS - 1, game.ships);
		arrange(game, 1, 60, 60);
		game.enemyAlive = true;
		game.enemyX = game.shipX;
		// The torpedo closes 4 pixels a frame, and 30 - 4n < ENEMY_RADIUS first holds at frame 7.
		// The enemy cannot fire meanwhile, because arrange set its count high.
		game.enemyY = game.shipY - (30 << 8);
		game.enemyVX = 0;
		game.keyPressed(Canvas.KEY_NUM5);
		step(game, 10);
		assertFalse(game.enemyAlive);
		assertEquals(AsteroidsGame.ENEMY_SCORE, game.score);
		game.quitToMenu();
		waitForTitle();
	}

	@Test
	public void test09ClearingAWaveStartsTheNext() throws Exception {
		AsteroidsGame game = startGame();
		// A small rock leaves no pieces, so rockCount drops to 0 and the same frame starts
		// phaseWaveClear. After MESSAGE_FRAMES, wave 2 brings 2 + 3 = 5 rocks and GET READY.
		arrange(game, 1, 0, -30);
		game.keyPressed(Canvas.KEY_NUM5);
		step(game, 10);
		assertEquals(0, game.rockCount);
		assertEquals(AsteroidsGame.phaseWaveClear, game.phase);
		step(game, AsteroidsGame.MESSAGE_FRAMES);
		assertEquals(2, game.wave);
		assertEquals(5, game.rockCount);
		assertEquals(AsteroidsGame.phaseReady, game.phase);
		game.quitToMenu();
		waitForTitle();
	}

	@Test
	public void test10PauseStopsEverything() throws Exception {
		AsteroidsGame game = startGame();
		game.setPaused(false);
		game.keyPressed(Canvas.KEY_NUM3);
		assertTrue(game.paused);
		// Waits out the frame under way before reading the position, so it cannot move after the
		// read.
		Thread.sleep(100);
		int x = game.rockX[0], y = game.rockY[0];
		Thread.sleep(300);
		assertEquals(x, game.rockX[0]);
		assertEquals(y, game.rockY[0]);
		game.keyPressed(Canvas.KEY_NUM3);
		Thread.sleep(300);
		// A large rock's speed is sin / 2 and cos / 2 of its heading, which are never both 0, so
		// some coordinate changes within about 6 frames.
		assertTrue(x != game.rockX[0] || y != game.rockY[0]);
		Asteroids midlet = (Asteroids) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		assertTrue(game.paused);
		midlet.startApp();
		assertFalse(game.paused);
		game.quitToMenu();
		waitForTitle();
	}

	@Test
	public void test11InGameMenuResumesOrQuitsTheGame() throws Exception {
		AsteroidsGame game = startGame();
		// The Back test then checks that leaving the menu keeps the game as it was.
		game.score = 123;
		Asteroids.OptionsList menu = openMenu();
		assertEquals(UiStrings.quitToMenuLabel, menu.getString(4));
		command(UiStrings.backLabel);
		assertEquals(game, shown(AsteroidsGame.class));
		assertTrue(game.gameInProgress);
		assertEquals(123, game.score);
		select(openMenu(), 4);
		waitForTitle();
		assertFalse(game.gameInProgress);
	}

	@Test
	public void test12GameOverWithLowScoreGoesToTitle() throws Exception {
		// Score 0 beats no rank, so the game goes to the title and nothing is saved.
		endGame(startGame(), 0);
		waitForTitle();
		assertEquals("DOT0000885", rank(9));
	}

	@Test
	public void test13HighScoreEntryInsertsAtItsRankAndSaves() throws Exception {
		AsteroidsGame game = startGame();
		// The search stops at the first stored score below 5000, which is rank 0. The ranks below
		// move down one, and the old last rank drops out.
		endGame(game, 5000);
		assertEquals(Asteroids.stateHiScoreEntry, Asteroids.state);
		assertEquals(0, game.newScoreRank);
		((Asteroids.HiScoresForm) shown(Asteroids.HiScoresForm.class)).nameField.setString("NEW");
		command(UiStrings.doneLabel);
		waitForTitle();
		assertEquals("NEW0005000", rank(0));
		assertEquals("ACE0003000", rank(1));
		assertEquals("ARC0001120", rank(9));
		// beats the last rank alone, under an empty name
		endGame(startGame(), 1121);
		assertEquals(SplashCanvas.RANK_COUNT - 1, game.newScoreRank);
		shown(Asteroids.HiScoresForm.class);
		command(UiStrings.doneLabel);
		waitForTitle();
		assertEquals("ION0001355", rank(8));
		assertEquals("   0001121", rank(9));
	}

	@Test
	public void test14QuitGameEndsTheMidlet() throws Exception {
		Asteroids midlet = (Asteroids) MIDletBridge.getCurrentMIDlet();
		// On the title, item 4 ends the MIDlet, which is why this test must sort last.
		select(openMenu(), 4);
		assertEquals(Asteroids.stateExit, Asteroids.state);
		waitUntil("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
