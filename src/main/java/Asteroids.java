/*
 * Runs the application on one game thread that loops over a shared static state code. For each
 * state it hands control to the splash canvas, the game, or a newly built form, and it stops when
 * the state becomes stateExit. Each form's show() makes the form current and then polls state
 * every 250 ms. The form's command listener, called by the UI, writes the next state, and that
 * write ends show() so the loop can dispatch again. The score screens read names and scores
 * straight from the splash canvas's score bytes. The lifecycle callbacks only start the thread or
 * pause and resume the current screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Asteroids extends MIDlet implements Runnable {
	public static boolean ready = false;
	public static Display display;
	public static OptionsList optionsMenu;
	public static AsteroidsGame game;
	public static SplashCanvas splash;

	public static final int stateExit = 0;
	public static final int stateSplash = 1;
	public static final int stateGame = 2;
	public static final int stateMenu = 3;
	public static final int stateInstructions = 4;
	public static final int stateControls = 5;
	public static final int stateHiScores = 6;
	public static final int stateCredits = 7;
	public static final int stateHiScoreEntry = 8;
	
	private int startState = stateSplash;
	/**
	 * Shared between run() on the game thread and command listeners on the UI thread; every screen
	 * is left by assigning it, and stateExit ends run().
	 */
	public static int state = stateSplash;
	
	private static Thread gameThread;

	private void initialize() {
		display = Display.getDisplay(this);
		splash = new SplashCanvas();
		game = new AsteroidsGame();
		System.gc();
	}

	public void startApp() {
		// The platform may call startApp again after pauseApp; only the first call creates the
		// thread, and later calls resume whichever screen is showing.
		if (gameThread==null) {
			gameThread = new Thread(this);
			gameThread.start();
		} else {
			if (state==stateGame) {
				game.setPaused(false);
			} else {
				// Resuming outside a game requests one full redraw of the title art on the next
				// paint.
				splash.running = true;
				splash.needsRedraw = true;
			}
		}
	}

	public void pauseApp() {
		if (state==stateGame)
			game.setPaused(true);
	}

	public void destroyApp(boolean unconditional) {}

	public void run() {
		// Must run on this thread before the loop, since every case uses display, splash or game.
		initialize(); 
		while (state != stateExit) {
			// Each case blocks until state changes. Forms are rebuilt on each visit, so the
			// options list re-reads gameInProgress and the score forms show current records.
			switch (state) {
			case stateSplash : splash.runSplash(); break;
			case stateGame : game.play(); break;
			case stateMenu : (new OptionsList()).show(); break;
			case stateInstructions : (new InstructionsForm()).show(); break;
			case stateControls : (new ControlsForm()).show(); break;
			case stateCredits : (new CreditsForm()).show(); break;
			case stateHiScores : 
				String[] names = new String[SplashCanvas.RANK_COUNT];
				int[] scores = new int[SplashCanvas.RANK_COUNT];
				for (int i = 0; i < SplashCanvas.RANK_COUNT; i++) {
					// Entry i occupies bytes i*10 to i*10+9 of scoreRecords. The first NAME_LENGTH
					// bytes are the name, decoded here with the platform default encoding, and
					// readScore decodes the 7 digit bytes after it.
					names[i] = new String(splash.scoreRecords,i*10,SplashCanvas.NAME_LENGTH);
					scores[i] = splash.readScore(i);
				}
				(new HiScoresForm(names, scores, false)).show();
				break;
			case stateHiScoreEntry:
				String[] entryNames = new String[SplashCanvas.RANK_COUNT];
				int[] entryScores = new int[SplashCanvas.RANK_COUNT];
				for (int i = 0; i < SplashCanvas.RANK_COUNT; i++) {
					entryNames[i] = new String(splash.scoreRecords,i*10,SplashCanvas.NAME_LENGTH);
					entryScores[i] = splash.readScore(i);
				}
				(new HiScoresForm(entryNames, entryScores, true)).show();
				break;
			}
			System.gc();
		}
		// Reached only after some listener sets stateExit; tells the platform the MIDlet has
		// ended.
		this.notifyDestroyed();
	}
	
	public class CreditsForm extends Form implements CommandListener {
		private Command backCommand = new Command(UiStrings.backLabel, Command.BACK, 1);
		
		CreditsForm() {
			super(UiStrings.creditsTitle);
			append(UiStrings.creditsText);
			addCommand(backCommand);
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
			if (c==backCommand) {
				state = stateMenu;
			}
		}
		
		/**
		 * Blocks the game thread, waking every 250 ms, until commandAction changes state. Any
		 * exception, such as an interrupt, also returns, and run() then dispatches whatever state
		 * is current.
		 */
		public void show() {
			display.setCurrent(this);
			try {
				while(state==stateCredits) {
					Thread.sleep(250);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public class ControlsForm extends Form implements CommandListener {
		private Command backCommand = new Command(UiStrings.backLabel, Command.BACK, 1);
		
		ControlsForm() {
			super(UiStrings.controlsTitle);
			append(UiStrings.controlsText);
			addCommand(backCommand);
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
			if (c==backCommand) {
				state = stateMenu;
			}
		}
		
		public void show() {
			display.setCurrent(this);
			try {
				while(state==stateControls) {
					Thread.sleep(250);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public class InstructionsForm extends Form implements CommandListener {
		private Command backCommand = new Command(UiStrings.backLabel, Command.BACK, 1);
		
		InstructionsForm() {
			super(UiStrings.instructionsTitle);
			append(UiStrings.instructionsText);
			addCommand(backCommand);
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
			if (c==backCommand) {
				state = stateMenu;
			}
		}
		
		public void show() {
			display.setCurrent(this);
			try {
				while(state==stateInstructions) {
					Thread.sleep(250);
				}
			} catch (Exception e) {
			}
		}
	}
	
	public class HiScoresForm extends Form implements CommandListener {
		private Command backCommand = new Command(UiStrings.backLabel, Command.BACK, 1);
		private Command doneCommand = new Command(UiStrings.doneLabel, Command.OK, 1);
		private boolean entryMode;
		TextField nameField;
		
		public HiScoresForm(String[] names, int[] scores, boolean entry) {
			super(UiStrings.hiScoresTitle);
			entryMode = entry;
			// Accepts at most NAME_LENGTH (3) characters, matching the bytes each score entry
			// reserves for a name.
			nameField = new TextField(UiStrings.newHighScoreLabel, "", SplashCanvas.NAME_LENGTH, TextField.ANY);
			StringItem scoreItem = new StringItem("","");
			StringBuffer scoreText = new StringBuffer();
			for (int i = 0; i < scores.length; i++) {
				// One line per rank, e.g. rank index 0 with name "ACE" and 3000 gives "1.  ACE
				// 3000".
				scoreText.append((i + 1) + ".  " + names[i] + "  " + scores[i] + "\n");
			}
			scoreItem.setText(scoreText.toString());
			// Entry mode shows the name field above the table and offers only Done; view mode
			// offers only Back.
			if(entryMode) {
				append(nameField);
				scoreText.append("\n");
				addCommand(doneCommand);
			} else {
				addCommand(backCommand);
			}
			append(scoreItem);
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
			if (c==backCommand) {
				state = stateSplash;
			} else {
				if(entryMode) {
					// Blanks the shared buffer past the previous name length, so positions
					// getChars does not overwrite hold spaces rather than leftover letters.
					if (splash.nameLength < SplashCanvas.NAME_LENGTH) {
						for (int i = splash.nameLength; i < SplashCanvas.NAME_LENGTH; i++)
							splash.nameBuffer[i] = ' ';
					}
					nameField.getChars(splash.nameBuffer);
					// nameLength must be set before insertNewScore, which reads only the first
					// nameLength chars. An empty field gives an empty name, stored as three
					// spaces.
					splash.nameLength = nameField.size();
					// The state change ends show(); insertNewScore then inserts and saves the
					// score.
					state = stateSplash;
					splash.phase = splash.phaseTitle;
					splash.insertNewScore();
				}
			}
		}
		
		public void show() {
			display.setCurrent(this);
			try {
				// Both score states share this loop, so either Back or Done ends it once state
				// becomes stateSplash.
				while (state==stateHiScores || state == stateHiScoreEntry) {
					Thread.sleep(250);
				}
			} catch (Exception e) {}
		}
		
	}
	
	public class OptionsList extends List implements CommandListener {
		private Command backCommand = new Command(UiStrings.backLabel, Command.BACK, 1);
		private Command selectCommand = new Command(UiStrings.selectLabel, Command.OK, 1);
		
		public OptionsList() {
			super(UiStrings.optionsTitle,List.IMPLICIT);
			addCommand(selectCommand);
			addCommand(backCommand);
			append(UiStrings.hiScoresTitle, null);
			append(UiStrings.instructionsTitle, null);
			append(UiStrings.controlsTitle, null);
			append(UiStrings.creditsTitle, null);
			// The fifth entry depends on whether a game is running when the list is built; index 4
			// in commandAction applies the same test.
			if (game.gameInProgress) {
				append(UiStrings.quitToMenuLabel, null);
			} else {
				append(UiStrings.quitGameLabel, null);
			}
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
			// Back resumes a running game; otherwise it returns to the title screen.
			if (c==backCommand) {
				if (game.gameInProgress)
					state=stateGame;
				else
					state=stateSplash;
			} else if (c==selectCommand) {
				// Indexes follow the append order in the constructor: 0 hi-scores, 1 instructions,
				// 2 controls, 3 credits, 4 quit.
				switch(this.getSelectedIndex()) {
				case 0 : state=stateHiScores; break;
				case 1 : state=stateInstructions; break;
				case 2 : state=stateControls; break;
				case 3 : state=stateCredits; break;
				// With a game running, this code leaves state to game.quitToMenu; otherwise it
				// sets stateExit, which ends run().
				case 4 : if (game.gameInProgress) game.quitToMenu();
				      else 	state=stateExit;
				}
			}
		}
		
		public void show() {
			display.setCurrent(this);
			try {
				while (state==stateMenu) {
					Thread.sleep(250);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Appends val until the buffer reaches size, and returns a longer str unchanged; e.g. ("AB",
	 * '.', 5) gives "AB...".
	 */
	public StringBuffer padString(String str, char val, int size) {
		StringBuffer ret = new StringBuffer(str);
		while (ret.length() < size) {
			ret.append(val);
		}
		return ret;
	}
}
