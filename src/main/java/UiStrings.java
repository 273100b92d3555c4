/**
 * Holds the interface's fixed English text as public static constants: command labels, form and
 * list titles, and the two quit labels of the options list. It also holds the bodies shown by the
 * instructions, controls and credits forms, where "\n" breaks a line and "\n\n" separates
 * paragraphs. Further groups are declared for high-score entry and game status banners. Callers
 * read the fields directly. Asteroids uses the title constants both as form titles and as
 * options-list entries, so that list's append order, not these values, decides which index opens
 * which screen.
 */
public class UiStrings {
	// common
	public static final String backLabel = "BACK";
	public static final String selectLabel = "SELECT";

	// menu / forms (English)
	public static final String hiScoresTitle = "Hi-Scores";
	public static final String newHighScoreLabel = "New High Score";
	public static final String instructionsTitle = "Instructions";
	public static final String controlsTitle = "Controls";
	public static final String creditsTitle = "Credits";
	public static final String optionsTitle = "Options";
	public static final String quitToMenuLabel = "Quit to Menu";
	public static final String quitGameLabel = "Quit Game";
	public static final String instructionsText = "Your ship fires and moves in the direction it is facing.\n\nClear each level of all asteroids by shooting them with your torpedoes.\n\nUse thrust and hyperspace to avoid both asteroids and enemy ships.";
	public static final String controlsText = "D-Pad Up or Key 2\nThrust\n\nD-Pad In or Key 5\nFire\n\nD-PAD Left or Key 4\nRotate Left\n\nD-PAD Right or Key 6\nRotate Right\n\nD-PAD Down or KEY 8\nHyperspace\n\nLeft Soft Key\nMenu\n\nRight Soft Key\nPause";
	public static final String creditsText = "Produced and Published\nby\nNorthwind Mobile\n\nUnder license\nfrom\nBluefield Entertainment\n\nDeveloped\nby\nHarbor Lane Games";
	public static final String doneLabel = "DONE";

	// high score entry
	public static final String rankingTitle = "RANKING";
	public static final String congratulationsTitle = "CONGRATULATIONS";
	public static final String enterNamePrompt = "Enter Name";
	public static final String deleteLabel = "DEL";
	public static final String selLabel = "SEL";

	// Game / Level status
	public static final String getReadyTitle = "GET READY";
	public static final String gameOverTitle = "GAME OVER";
	public static final String waveClearTitle = "WAVE CLEAR";
	public static final String pausedTitle = "PAUSED";
	public static final String waveTitle = "WAVE";
}
