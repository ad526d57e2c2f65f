/*
 * Runs a touch-screen street cricket game on one full-screen Canvas that is built around a small
 * state machine. The constructor starts a game-loop thread (run) and a loader thread. run advances
 * the logic for the current state, sets finishedFrame and requests a repaint, and then sleeps so
 * each tick takes at least 25 ms. paint draws that state and clears finishedFrame so the next tick
 * can run. The pointer callbacks change state, start deliveries and queue shots. updateBall moves
 * the ball along fixed-point sin/cos flight segments and awards runs or outs, and endBall resets
 * the ball and checks the level target.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Keeps all game state in fields that are read and written by the loop thread, the loader thread,
 * paint and the pointer callbacks; the state byte decides which branch each of them takes.
 */
public final class CricketCanvas extends Canvas implements Runnable {

	/**
	 * current state of game
	 */

	final static byte STARTING_GAME_SPLASH = 1;

	/**
	 * Only these state values have names; paint also draws the playfield for a raw 8, and
	 * handleMenuAction stores a raw 9.
	 */
	final static byte PLAYER_SELECT = 2;

	final static byte ACTION = 3;

	final static byte BOWLER_RETURN = 4;

	final static byte SUCCESS = 5;

	final static byte PLAY_AGAIN = 6;

	final static byte FAILED = 7;

	final static byte SETTING = 10;

	final static byte HELP = 11;

	final static byte CREDITS = 12;

	/**
	 * random generator instance
	 */
	public static Random random;

	/**
	 * Logical play-area height; every layout constant in this class assumes the 360x640 area set
	 * in the constructor.
	 */
	public static int cHeight;

	/**
	 * Always equal to cWidth here; the ball, batsman and stump positions are laid out from it.
	 */
	public static int levelWidth;

	public static int levelHeight;

	public static int cWidth;

	/**
	 * Switched on by run, paint and both pointer callbacks, and written by the loop thread as well
	 * as the event handlers.
	 */
	public static byte state;

	// Device dimensions
	public int deviceWidth = getWidth();

	/**
	 * Read again in the constructor after setFullScreenMode, because these initialisers run before
	 * full-screen mode changes the canvas size.
	 */
	public int deviceHeight = getHeight();

	/**
	 * Offset between device's height/width and game's height/width
	 */
	public int wDiff;

	/**
	 * Half of the spare height, and negative when the device is shorter than 640; paint translates
	 * by wDiff,hDiff to centre the play area.
	 */
	public int hDiff;

	/**
	 * Counts loop ticks since the last reset; splash timing (40/80), the intro dismissal (>20),
	 * the blinking prompt (<10) and the pause after a stump hit (>40) all measure from that reset.
	 */
	public int frameCounter;

	// Index of pressed menu item
	public int menuAction;

	/**
	 * Target points to complete each level
	 */
	public int[] levelScores = { 25, 50, 75, 100, 125, 150, 175, 200, 225, 250 };

	/**
	 * Counted in balls, not overs: paint shows the remaining 60 balls as 10 overs by dividing by
	 * 6.
	 */
	public int totalOvers = 60;

	/**
	 * Index into levelScores, so it runs from 0 to 9.
	 */
	public int currentLevel = 0;

	// Depth of the ball on the field, used to pick its scale frame
	public int ballDepth;

	/**
	 * Subtracted from every playfield drawing position; nothing in this class assigns it, so it
	 * stays 0.
	 */
	public int cameraX;

	public int cameraY;

	// Full length of the current flight and length of the current segment
	public int flightDistance;

	/**
	 * A value above 0 means updateBall treats the ball as airborne, and 0 means it rolls. Its
	 * ratio to flightDistance (65, 100, 80, 20 or 10 percent) tells updateBall which segment comes
	 * next.
	 */
	public int segmentLength;

	// Height of the arc of the current segment and the current height offset
	public int arcHeight;

	/**
	 * Always 0 or negative, so it lifts the drawn ball above its shadow.
	 */
	public int heightOffset;

	// Distance travelled in the current segment
	public int travelled;

	/**
	 * Amount added to travelled on each update; 0 means no ball is in play, which stops drawing,
	 * shots and bounces and allows a new delivery.
	 */
	public int ballSpeed;

	/**
	 * Drawn ball position, including the arc lift; shadowX/shadowY stay on the ground path.
	 */
	public int ballX, ballY;

	public int shadowX, shadowY;

	/**
	 * Origin of the current segment; each new segment or bounce moves it to the ball's current
	 * position.
	 */
	public int startX, startY;

	/**
	 * Whole degrees with y growing downwards, so 90 points down the screen towards the batsman.
	 */
	public int ballAngle;

	/**
	 * Used as the frame for both ball sprites and clamped to the ball sheet's frame range at the
	 * end of updateBall.
	 */
	public int ballFrame;

	/**
	 * Counts rolling ticks so that speed drops by one only every 6th or 9th tick.
	 */
	public int slowdownCounter;

	public int batsmanFrame;

	public int bowlerFrame;

	/**
	 * 0 is the idle sprite and 1 to 6 are the shot sprites picked in pointerReleased; a nonzero
	 * value blocks the shot buttons and new deliveries.
	 */
	public int batsmanIndex;

	/**
	 * Chosen at random as 0 or 1 when a delivery starts.
	 */
	public int bowlerIndex;

	public int batsmanX, batsmanY;

	public int bowlerX, bowlerY;

	public int stumpX, stumpY;

	/**
	 * Batsman idle animation sequence
	 */
	public byte[][] idleAnim = { { 0, 1, 2, 3, 4, 3, 2, 1, 0 } };

	/**
	 * run keeps looping only while this field still refers to its own thread, so assigning another
	 * value ends the loop.
	 */
	public volatile Thread thread;

	public Image StartPic;

	public Image SplashPic;

	/**
	 * Digit strips for drawNumber: index 0 is used for the target and overs, and index 1 for score
	 * and outs.
	 */
	public Image[] numImages;

	public Image background;

	public Image stumpReady;

	public Image stumpDown;

	/**
	 * Sprite 0 holds the idle animation and sprites 1 to 6 hold the shot animations.
	 */
	public Sprite[] batsmenSprites;

	public Sprite[] bowlerSprites;

	public Sprite ballSprite;

	public Sprite ballShadowSprite;

	/**
	 * Supplies the Display used for vibration and the exit call.
	 */
	private StreetCricket midlet;

	// Frame timing
	public static long startTime, elapsedTime;

	// A game is running and can be continued from the menu
	public boolean gameInProgress;

	/**
	 * Opened by loadSettings and kept open for saveSettings.
	 */
	public RecordStore Store;

	// Sound and vibration on/off
	public byte[] settings = new byte[2];

	/**
	 * Each player is created on its first use and then reused; later plays call start() on the
	 * same instance again.
	 */
	public Player hit;

	public Player failmidi;

	// Batsman is playing a shot
	public boolean swinging;

	// Bowler is running up
	public boolean ballready;

	/**
	 * Set when the ball passes through the stumps; it swaps in the fallen-stump image and makes
	 * run call endBall after 40 more ticks.
	 */
	public boolean stumpHit;

	// Result of the ball is shown
	public boolean splashing;

	/**
	 * Frame handshake: run sets it after a tick and then skips updates until paint clears it, so
	 * the logic advances at most one tick per painted frame.
	 */
	public volatile boolean finishedFrame;

	// Index of the run image to show
	public byte resultType;

	/**
	 * Counts deliveries; endBall reports failure once it reaches totalOvers.
	 */
	public int ballsBowled = 0;

	public int outs = 0;

	public int score = 0;

	// Destination of the hit ball
	public int targetX, targetY;

	/**
	 * 0 while no shot is queued. It is set from the pressed button and then replaced by the chosen
	 * batsman sprite index (1 to 6), which shot() switches on.
	 */
	public int shotType;

	public Button continueButton;

	public Button newGameButton;

	public Button settingButton;

	public Button helpButton;

	public Button aboutButton;

	public Button exitButton;

	public Button homeButton;

	public Button SoundButton;

	public Button VibrationButton;

	public Image[] fontImages;

	/**
	 * The four shot buttons along the bottom of the playfield; button i leads to shot sprite
	 * choices in pointerReleased.
	 */
	public Button[] DisplayButton;

	public Button Yes, No;

	public Image LoadingPic;

	public Image[] runImages;

	public Image YourSuccessPic;

	public Image LostPic;

	public Image LevelBanner;

	public Image GameOverBanner;

	public Image playAgain;

	public Image BoxPic;

	public Image TouchToBowl;

	public Image TouchToContinue;

	public boolean finishedLoading;

	/**
	 * True while the level banner is shown; taps then only dismiss it, and the logic in run is
	 * paused.
	 */
	public boolean IntroDisplay;

	// Loading progress, help page and blinking counter
	public short animation_frame_id;

	/**
	 * 0 before any wall bounce, 1 after a left bounce, 2 after a right bounce and 3 after a
	 * far-end bounce. updateBall uses it to stop the ball bouncing off the same side twice, and
	 * after the far end it stops all bounces.
	 */
	private byte bounceState;

	/**
	 * Centre of the result image; each assignment clamps it to 54..306 so it stays 54 px away from
	 * either side.
	 */
	private int resultX;

	private int resultY;

	/**
	 * Glyph order of the num.png strips: character i starts at x = i*13, and '.' is index 10.
	 */
	private String digit = "0123456789.";

	private Image[] helpPages;

	/**
	 * sin values scaled by 2^14, one per degree from 0 to 90
	 */
	public static final short[] sinTable = { 0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406,
			3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192,
			8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786,
			11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330,
			14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897,
			15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384 };

	/**
	 * tan values scaled by 2^10, one per degree from 0 to 45
	 */
	public static final short[] atanTable = { 0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274,
			294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744,
			772, 800, 829, 859, 890, 922, 955, 989, 1024 };

	/**
	 * Advance widths for characters 33 to 127 of font 0, indexed by character minus 33.
	 */
	public static final byte[][] glyphWidths = { { 4, 8, 15, 13, 19, 15, 4, 8, 8, 8, 14, 4, 8, 4, 9, 12, 8, 12, 12, 13,
			12, 12, 12, 12, 12, 4, 4, 12, 13, 13, 12, 23, 15, 14, 15, 15, 14, 13, 17, 15, 5, 10, 15, 12, 18, 15, 17, 14,
			17, 17, 14, 14, 15, 15, 23, 15, 17, 14, 6, 9, 6, 10, 14, 5, 12, 12, 10, 12, 12, 9, 12, 12, 4, 6, 11, 4, 17,
			12, 12, 12, 12, 8, 10, 6, 12, 13, 18, 11, 13, 12, 9, 4, 9, 14, 0, 0 } };

	// Glyph cell width and height
	public final byte[] glyphCellSize = { 23, 25 };

	/**
	 * The order matters: state and StartPic are set before the loop thread starts, so the first
	 * painted frames show the logo, and loading starts afterwards so the splash can show its
	 * progress.
	 */
	public CricketCanvas(StreetCricket midlet) {
		try {
			setFullScreenMode(true);
			random = new Random();
			this.midlet = midlet;

			cWidth = 360;
			cHeight = 640;

			levelWidth = cWidth;
			levelHeight = cHeight;

			deviceWidth = getWidth();
			deviceHeight = getHeight();

			// Setting offsets
			// to get the game screen in the centre (if the device dimensions are
			// bigger than desired height/width for the game)
			wDiff = (deviceWidth - cWidth) >> 1;
			// Example: on a 480x800 screen wDiff = 60 and hDiff = 80, which places the 360x640
			// area in the middle.
			hDiff = (deviceHeight - cHeight) >> 1;
			fontImages = new Image[1];

			// The wrapped-text font and the loading frame are needed before the loader thread
			// runs, so they are loaded here.
			fontImages[0] = Image.createImage("/res/font0.png");

			LoadingPic = Image.createImage("/res/loading.png");

			// Both run and paint begin on the logo screen; screenPreparation loads the logo image
			// that it shows.
			state = STARTING_GAME_SPLASH;

			screenPreparation();

			thread = new Thread(this);
			thread.start();

			// Loading runs alongside the splash, and run leaves the splash only after the loader
			// sets finishedLoading.
			loadOnThread();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * To Clear images
	 * 
	 */
	public final void cleanImages() {
		// Precondition: loading has finished, because this indexes batsmenSprites, bowlerSprites,
		// DisplayButton and runImages directly and would throw NullPointerException if those
		// arrays were never created.
		SplashPic = null;
		numImages = null;
		background = null;
		stumpReady = null;
		stumpDown = null;
		batsmenSprites[0] = null;
		batsmenSprites[1] = null;
		batsmenSprites[2] = null;
		batsmenSprites[3] = null;
		batsmenSprites[4] = null;
		batsmenSprites[5] = null;
		batsmenSprites[6] = null;
		bowlerSprites[0] = null;
		bowlerSprites[1] = null;
		ballSprite = null;
		ballShadowSprite = null;

		DisplayButton[0] = null;
		DisplayButton[1] = null;
		DisplayButton[2] = null;
		DisplayButton[3] = null;

		runImages[0] = null;
		runImages[1] = null;
		runImages[2] = null;
		runImages[3] = null;

		YourSuccessPic = null;
		LostPic = null;
		LevelBanner = null;
		GameOverBanner = null;
		playAgain = null;
		BoxPic = null;
		TouchToBowl = null;
		TouchToContinue = null;

		Yes = null;
		No = null;

		// helpPages exists only after the help screen has been opened once.
		if (helpPages != null) {
			helpPages[0] = null;
			helpPages[1] = null;
		}

	}

	/**
	 * Load resources asynchronously
	 * 
	 */
	private void loadOnThread() {

		// Runs once and fills the image, sprite and button fields that paint and run use after
		// finishedLoading.
		Thread t = new Thread() {
			public final void run() {
				try {

					// Progress steps climb to 274, which is the pixel width of the loading bar
					// paint slides in, so 274 means a full bar.
					animation_frame_id = 10;

					numImages = new Image[2];

					numImages[0] = Image.createImage("/res/num.png");
					numImages[1] = Image.createImage("/res/num1.png");

					animation_frame_id = 20;

					background = Image.createImage("/res/bg.png");
					stumpReady = Image.createImage("/res/stemp.png");
					stumpDown = Image.createImage("/res/stemp1.png");

					animation_frame_id = 30;
					Image temp;
					batsmenSprites = new Sprite[7];
					temp = Image.createImage("/res/player0.png");
					// Each sheet is a single row of equal frames and the divisor is its frame
					// count; player0 has 5 frames, which the idle sequence 0..4 relies on.
					batsmenSprites[0] = new Sprite(temp, (temp
							.getWidth() / 5), temp.getHeight());
					temp = Image.createImage("/res/player1.png");
					batsmenSprites[1] = new Sprite(temp, (temp
							.getWidth() / 7), temp.getHeight());

					temp = Image.createImage("/res/player2.png");

					animation_frame_id = 50;
					batsmenSprites[2] = new Sprite(temp, (temp
							.getWidth() / 8), temp.getHeight());

					temp = Image.createImage("/res/player3.png");
					batsmenSprites[3] = new Sprite(temp, (temp
							.getWidth() / 11), temp.getHeight());

					temp = Image.createImage("/res/player4.png");
					batsmenSprites[4] = new Sprite(temp, (temp
							.getWidth() / 5), temp.getHeight());

					animation_frame_id = 60;
					temp = Image.createImage("/res/player5.png");
					batsmenSprites[5] = new Sprite(temp, (temp
							.getWidth() / 7), temp.getHeight());

					temp = Image.createImage("/res/player6.png");
					batsmenSprites[6] = new Sprite(temp, (temp
							.getWidth() / 8), temp.getHeight());

					animation_frame_id = 90;

					bowlerSprites = new Sprite[2];
					temp = Image.createImage("/res/bowling0.png");

					bowlerSprites[0] = new Sprite(temp, (temp
							.getWidth() / 11), temp.getHeight());
					animation_frame_id = 120;
					temp = Image.createImage("/res/bowling1.png");
					bowlerSprites[1] = new Sprite(temp, (temp
							.getWidth() / 11), temp.getHeight());

					animation_frame_id = 150;

					temp = Image.createImage("/res/ball.png");
					ballSprite = new Sprite(temp, (temp
							.getWidth() / 14), temp.getHeight());

					temp = Image.createImage("/res/ballShadow.png");
					ballShadowSprite = new Sprite(temp, (temp
							.getWidth() / 14), temp.getHeight());

					animation_frame_id = 180;

					DisplayButton = new Button[4];

					// The four buttons share the row 110 px above the bottom, at x = 5, 73, 212
					// (360-80-68) and 280.
					DisplayButton[0] = new Button(5, cHeight - 110, Image
							.createImage("/res/left0.png"), Image
							.createImage("/res/left1.png"));

					DisplayButton[1] = new Button(73, cHeight - 110, Image
							.createImage("/res/up0.png"), Image
							.createImage("/res/up1.png"));

					DisplayButton[2] = new Button(
							(cWidth - 80) - 68, cHeight - 110, Image
									.createImage("/res/down0.png"), Image
									.createImage("/res/down1.png"));

					DisplayButton[3] = new Button((cWidth - 80), cHeight
							- 110, Image.createImage("/res/right0.png"), Image
							.createImage("/res/right1.png"));

					animation_frame_id = 200;

					runImages = new Image[4];
					for (byte i = 0; i < runImages.length; i++) {
						// Indexed by resultType: 0 is two runs, 1 is a four, 2 is a six and 3 is
						// an out, matching the score added in updateBall and the bounce methods.
						runImages[i] = Image.createImage("/res/run" + i + ".png");
					}

					animation_frame_id = 220;

					YourSuccessPic = Image.createImage("/res/won.png");
					LostPic = Image.createImage("/res/lose.png");
					LevelBanner = Image.createImage("/res/intro.png");

					animation_frame_id = 240;

					GameOverBanner = Image.createImage("/res/game-over.png");
					playAgain = Image.createImage("/res/playAgain.png");
					BoxPic = Image.createImage("/res/box.png");
					TouchToBowl = Image.createImage("/res/touchToBowl.png");

					animation_frame_id = 260;

					TouchToContinue = Image.createImage("/res/touchToContinue.png");

					Yes = new Button(57, 367, Image
							.createImage("/res/yes0.png"), Image
							.createImage("/res/yes1.png"));

					// Placed mirror-wise to Yes: 360-57-43 gives x = 260.
					No = new Button((cWidth - 57) - 43, 367, Image
							.createImage("/res/no0.png"), Image
							.createImage("/res/no1.png"));

					animation_frame_id = 274;

					// Settings are read on this thread, so sound and vibration flags are valid
					// once finishedLoading is true.
					loadSettings();

					Thread.sleep(25);

					// This flag goes up last; run waits for it before leaving the splash.
					finishedLoading = true;
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

		};
		t.start();

	}

	/**
	 * Returns sin(angle)*16384 from the 0..90 table and folds the other quadrants by symmetry.
	 * Values below 0 or above 360 are first reduced with %360. Example: sin(200) falls in 181..270
	 * and gives -sinTable[20] = -5604.
	 */
	private static int sin(int angle) {
		if (angle > 360 || angle < 0) {
			if (angle < 0) {
				angle = (angle % 360) + 360;
			} else {
				angle = (angle % 360);
			}
		}

		if (angle < 91) {
			return sinTable[angle];

		} else if (angle < 181) {
			return sinTable[180 - angle];
		} else {
			if (angle < 271) {
				return -sinTable[angle - 180];
			} else {
				return -sinTable[360 - angle];
			}
		}

	}

	/**
	 * Uses cos(a) = sin(90-a); an angle above 90 makes a negative argument, which sin wraps.
	 * Example: cos(180) = sin(-90), which becomes 270 and gives -16384.
	 */
	private static int cos(int angle) {
		return sin(90 - angle);
	}

	/**
	 * returns angle of distance to horizontal
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return angle in degrees
	 */
	private static int angleBetween(int x1, int y1, int x2, int y2) {
		// Returns the direction from (x1,y1) to (x2,y2) in degrees 0..360 with y pointing down. It
		// does this by looking up the smaller/larger offset ratio in atanTable and then folding
		// the result into the correct octant and quadrant.
		int angle = 0;
		int dx = Math.abs(x2 - x1);
		int dy = Math.abs(y2 - y1);
		int tan = 0;

		// A purely horizontal or vertical line, or a zero-length one, gives tan 0; a vertical line
		// then becomes 90 through the dx < dy fold.
		if (dx == 0 || dy == 0) {
			tan = 0;
		} else {
			if (dx >= dy) {
				// The ratio is kept at 1024 or below by dividing the smaller offset by the larger,
				// so it fits the 0..45 degree table.
				tan = (dy << 10) / dx;
			} else {
				tan = (dx << 10) / dy;
			}
		}

		switch (tan) {
		case 0:
			angle = tan;
			break;
		case 1024:
			angle = 45;
			break;
		default:
			// The thresholds equal the table entries at indices 10, 19, 28 and 37, so the linear
			// search starts inside the right band.
			if (tan < 181) {
				angle = 1;
			} else if (tan < 353) {
				angle = 10;
			} else if (tan < 544) {
				angle = 19;
			} else if (tan < 772) {
				angle = 28;
			} else {
				angle = 37;
			}
			// Stops at the first entry at least as large as tan, which rounds up. Example: tan 768
			// starts at 28 and stops at 37 (772).
			while (tan > atanTable[angle]) {
				angle++;
			}
			break;
		}

		// Steep lines measured against the y axis are turned back into angles from the horizontal.
		if (dx < dy) {
			angle = 90 - angle;
		}
		// The x fold mirrors into 90..180, and then the y fold mirrors upward directions into
		// 180..360. Example: (0,0) to (10,-10) gives 45 and then 315.
		if (x2 < x1) {
			angle = 180 - angle;
		}
		if (y2 < y1) {
			angle = 360 - angle;
		}
		return angle;
	}

	/**
	 * Distance (scaled by 2^14) between the given coordinates along the given
	 * angle
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param angle
	 *            angle of flight direction to horizontal
	 * @return distance
	 */
	private static int travelDistance(int x1, int y1, int x2, int y2, int angle) {
		// Returns the straight-line length in plain pixels, because the <<14 cancels the table's
		// 2^14 scale. Sectors 0 and 2 are within 45 degrees of horizontal and divide by the
		// cosine; the others divide by the sine. Example: (0,0) to (30,40) at angle 53 gives
		// 655360/13085 = 50.
		int sector = (angle + 45) % 360 / 90;
		if (sector != 0 && sector != 2) {
			// A divisor of zero is replaced by 1 so that an exact axis angle cannot divide by
			// zero.
			return Math.abs(((y2 - y1) << 14) / (sin(angle) == 0 ? 1 : sin(angle)));
		} else {
			return Math.abs(((x2 - x1) << 14) / (sin(90 - angle) == 0 ? 1 : sin(90 - angle)));
		}
	}

	/**
	 * Plays given sound...
	 * 
	 * @param id
	 *            the id of sound to be played
	 */
	private void playSound(int id) {
		// Sound flag 1 means on. Id 0 plays the bat-hit sample and any other id plays the out
		// tune, and playback errors are ignored.
		if (settings[0] == 1) {
			try {
				if (id == 0) {
					if (hit == null) {
						hit = Manager.createPlayer(this.getClass()
								.getResourceAsStream("/res/hit.wav"),
								"audio/x-wav");
						hit.start();
					} else {
						hit.start();
					}
				} else {
					if (failmidi == null) {
						failmidi = Manager.createPlayer(this.getClass()
								.getResourceAsStream("/res/out.mid"),
								"audio/midi");
						failmidi.start();
					} else {
						failmidi.start();
					}
				}
			} catch (Exception e1) {
			}

		}
	}

	/**
	 * vibrate
	 * 
	 */
	private void vibrate() {
		// Vibration flag 1 means on; this buzzes for 300 ms.
		if (settings[1] == 1) {
			try {
				midlet.display.vibrate(300);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * load game settings
	 * 
	 */
	public final void loadSettings() {
		try {
			// The store is created if it is missing; the first run writes the default {1,1} as
			// record 1, and later runs replace the settings array with record 1's bytes.
			Store = RecordStore.openRecordStore("SETTING", true);
			if (Store.getNumRecords() == 0) {
				byte[] data = { 1, 1 };
				// Writes settings.length (2) bytes of data, so record 1 always holds the sound
				// flag and then the vibration flag.
				Store.addRecord(data, 0, settings.length);
				settings[0] = 1;
				settings[1] = 1;
			} else
				settings = Store.getRecord(1);
		} catch (Exception e) {
		}
	}

	/**
	 * store game settings
	 * 
	 */
	private void saveSettings() {
		try {
			// Relies on Store having been opened by loadSettings and on record 1 existing.
			Store.setRecord(1, settings, 0, settings.length);
		} catch (Exception e) {
		}
	}

	/*
	 * Draws text with the bitmap font, wrapping it into lines of the given width
	 */
	private void drawWrappedText(String text, Graphics graphics, int x, int y, int fontIndex, int maxWidth,
			int alignment) {
		// Character array for glyphs
		char[] letters = text.toCharArray();
		// Marks where the current line stops; the outer loop resumes after it. Only font 0 exists,
		// because glyphCellSize holds one width/height pair and glyphWidths one row.
		int endLetterIndex = 0;

		// The caller's clip is saved because every glyph is drawn through a one-cell clip that
		// must be undone.
		int clipX_BEFORE = graphics.getClipX(), clipY_BEFORE = graphics.getClipY();
		int clipWIDTH_BEFORE = graphics.getClipWidth(), clipHEIGHT_BEFORE = graphics.getClipHeight();

		boolean wordCut = false;

		// loop in characters
		for (int i = 0; (i < letters.length); i++) {
			// Measures from i until adding the pending word would exceed maxWidth. Only whole
			// words that fit are counted into lineWidth.
			int lineWidth = 0;
			int wordWidth = 0;
			int startLetterIndex = i;
			// Measure the glyphs that fit into the current line
			for (int j = i; (lineWidth + wordWidth <= maxWidth); j++) {
				// The end of the text or a newline ends the line and keeps the pending word.
				if ((j == letters.length) || (letters[j] == '\n')) {
					lineWidth += wordWidth;
					endLetterIndex = j;
					break;
				}
				// A space or code 160 commits the pending word to the line and starts the next
				// word at 5 px for the gap.
				if ((letters[j] == ' ') || (letters[j] == (char) 160)) {
					lineWidth += wordWidth;
					endLetterIndex = j;
					wordWidth = 5;
				} else if (letters[j] > ' ' && letters[j] <= 127) {
					// Printable ASCII characters add their glyph width, looked up at character
					// minus 33.
					wordWidth += glyphWidths[fontIndex][letters[j] - 33];
					// A single word wider than the whole line is cut at this glyph, and
					// wordCut makes the outer loop restart on it instead of skipping it.
					if ((lineWidth == 0) && (wordWidth > maxWidth)) {
						lineWidth += wordWidth;
						endLetterIndex = j;
						wordCut = true;
						break;
					}
				} else {
					// Control characters and characters above 127 commit the pending word and
					// count 3 px.
					lineWidth += wordWidth;
					endLetterIndex = j;
					wordWidth = 3;
				}
			}
			int letterX;
			// Alignment 0 starts the line at x.
			if (alignment == 0) {
				letterX = x;
			} else if (alignment == 1) {
				// Alignment 1 centres the measured line inside maxWidth; any other non-zero
				// value treats x as the right edge.
				letterX = x + ((maxWidth - lineWidth) >> 1);
			} else {
				letterX = x - lineWidth;
			}

			// Lines that lie entirely above the clip are measured but not drawn, so long text can
			// scroll upwards.
			if (y >= clipY_BEFORE - glyphCellSize[1]) {
				for (int i2 = startLetterIndex; i2 < endLetterIndex; i2++) {
					// The font sheet holds 16 glyphs per column: glyph>>4 picks the column and
					// glyph&0xf the row. Example: 'A' is glyph 32, so column 2, row 0, offset by
					// 23x25 cells.
					int glyph = letters[i2] - 33;
					if ((letters[i2] > ' ') && (letters[i2] != (char) 160)) {
						if (letters[i2] <= 127) {
							// Clipping to one glyph cell (plus 1 px) means that only this
							// character of the sheet is drawn.
							graphics.clipRect(letterX, y, glyphWidths[fontIndex][glyph] + 1,
									glyphCellSize[fontIndex * 2 + 1]);
							graphics.drawImage(fontImages[fontIndex], letterX
									- (glyph >> 4) * glyphCellSize[fontIndex * 2], y
									- (glyph & 0xf) * glyphCellSize[fontIndex * 2 + 1], Graphics.TOP | Graphics.LEFT);
							letterX += glyphWidths[fontIndex][glyph];
						} else if ((letters[i2] != 8217) && (letters[i2] != 8216) && (letters[i2] != 8219)) {
							// Characters outside ASCII, other than the three quote marks, are
							// skipped with a 3 px gap.
							letterX += 3;
						} else {
							// typographic quotes are drawn as an apostrophe
							letters[i2] = 39;
							glyph = letters[i2] - 33;
							graphics.clipRect(letterX, y, glyphWidths[fontIndex][glyph] + 1,
									glyphCellSize[fontIndex * 2 + 1]);
							graphics.drawImage(fontImages[fontIndex], letterX
									- (glyph >> 4) * glyphCellSize[fontIndex * 2], y
									- (glyph & 0xf) * glyphCellSize[fontIndex * 2 + 1], Graphics.TOP | Graphics.LEFT);
							letterX += glyphWidths[fontIndex][glyph];
						}
					} else {
						// Spaces and code 160 advance by 5 px without drawing.
						letterX += 5;
					}
					graphics.setClip(clipX_BEFORE, clipY_BEFORE, clipWIDTH_BEFORE, clipHEIGHT_BEFORE);
				}
			}

			graphics.setClip(clipX_BEFORE, clipY_BEFORE, clipWIDTH_BEFORE, clipHEIGHT_BEFORE);
			// Moves to the next line by the 25 px cell height plus 2 px spacing.
			y += glyphCellSize[fontIndex * 2 + 1] + 2;

			// Continues after the break point; a cut word steps back one so its cut glyph opens
			// the next line.
			i = endLetterIndex - (wordCut ? 1 : 0);
			wordCut = false;

			// Stops as soon as a line starts below the clip, since nothing further would be
			// visible.
			if (y > clipY_BEFORE + clipHEIGHT_BEFORE)
				return;
		}
	}

	/**
	 * Sets up the work for current State given the State ID taking state variable
	 * as input...
	 */
	private void screenPreparation() {
		// Builds the resources a state needs when it is entered, so callers set state first.
		// Buttons and help pages are created once and kept, so entering a state again only
		// repositions buttons or resets counters.
		try {
			switch (state) {

			case STARTING_GAME_SPLASH:
				StartPic = Image.createImage("/res/nextwavelogo.png");

				break;
			case PLAYER_SELECT:
				frameCounter = 0;
				menuAction = 0;
				// Create menu buttons
				if (continueButton == null) {
					Image normal = Image
							.createImage("/res/continue0.png");
					Image pressed = Image
							.createImage("/res/continue1.png");
					// Menu buttons are centred horizontally and get their vertical positions from
					// the gameInProgress branch below.
					continueButton = new Button((cWidth - normal.getWidth()) >> 1, 0,
							normal, pressed);

					normal = Image.createImage("/res/newgame0.png");
					pressed = Image.createImage("/res/newgame1.png");
					newGameButton = new Button((cWidth - normal.getWidth()) >> 1, 0,
							normal, pressed);

					normal = Image.createImage("/res/setting0.png");
					pressed = Image.createImage("/res/setting1.png");
					settingButton = new Button((cWidth - normal.getWidth()) >> 1, 0,
							normal, pressed);

					normal = Image.createImage("/res/help0.png");
					pressed = Image.createImage("/res/help1.png");
					helpButton = new Button((cWidth - normal.getWidth()) >> 1, 0,
							normal, pressed);

					normal = Image.createImage("/res/about0.png");
					pressed = Image.createImage("/res/about1.png");
					aboutButton = new Button((cWidth - normal.getWidth()) >> 1, 0,
							normal, pressed);

					normal = Image.createImage("/res/home-icon.png");
					// The home button has no pressed image.
					homeButton = new Button((cWidth - 60), cHeight - 45, normal, null);

					normal = Image.createImage("/res/exit0.png");
					pressed = Image.createImage("/res/exit1.png");
					exitButton = new Button((cWidth - 90), cHeight - 45, normal, pressed);

				}

				// Place buttons
				if (gameInProgress) {
					// With Continue shown the stack starts at 350 with 50 px spacing; without it,
					// the stack starts at 355 with 55 px spacing.
					continueButton.top = 350;
					newGameButton.top = 400;
					settingButton.top = 450;
					helpButton.top = 500;
					aboutButton.top = 550;
				} else {
					newGameButton.top = 355;
					settingButton.top = 410;
					helpButton.top = 465;
					aboutButton.top = 520;
				}

				break;

			case ACTION:
				frameCounter = 0;
				// The ACTION case restarts the match through newGame, which resets balls, outs and
				// score and shows the level banner again.
				newGame();
				break;

			case SETTING:

				if (SoundButton == null) {
					try {
						Image normal = Image.createImage("/res/sound0.png");
						Image pressed = Image.createImage("/res/sound1.png");
						SoundButton = new Button((cWidth - normal.getWidth()) >> 1,
								373, normal, pressed);

						normal = Image.createImage("/res/vibration0.png");
						pressed = Image.createImage("/res/vibration1.png");
						VibrationButton = new Button((cWidth - normal.getWidth()) >> 1,
								454, normal, pressed);
					} catch (Exception e) {
					}
				}
				break;
			case HELP:
				// animation_frame_id is used here as the help page index, starting at page 0.
				animation_frame_id = 0;
				if (helpPages == null) {
					helpPages = new Image[2];
					helpPages[0] = Image.createImage("/res/helpPage0.png");
					helpPages[1] = Image.createImage("/res/helpPage1.png");
				}
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Sets all required values for a new game
	 * 
	 */
	private void newGame() {
		// Sets state itself because handleMenuAction calls this directly without
		// screenPreparation.
		state = ACTION;

		// The ball waits at the centre (x 180), and the batsman and stumps are placed relative to
		// the bottom edge (batsmanY 350, stumpY 443).
		ballX = startX = levelWidth >> 1;
		startY = 100;
		ballY = 100;
		ballDepth = levelHeight - 50;
		ballFrame = 0;

		batsmanX = (levelWidth >> 1) - 60;
		batsmanY = levelHeight - 290;
		stumpX = (levelWidth >> 1) - 13;
		stumpY = levelHeight - 197;
		bowlerX = (levelWidth >> 1) - 25;
		bowlerY = 200;

		// Per-level counters restart, but currentLevel is kept, so a replay or next level uses its
		// own target.
		ballsBowled = 0;
		outs = 0;
		score = 0;

		// Frame 10 is also the bowler's resting frame, the same one run sets after a release.
		ballFrame = 10;
		bowlerSprites[bowlerIndex].setFrame(ballFrame);

		// The level banner is shown, and pointerReleased dismisses it only after 20 ticks.
		IntroDisplay = true;
		frameCounter = 0;
	}

	/**
	 * Maps a menu index to a state: 0 continue, 1 new game from level 0, 3 settings, 4 help and 5
	 * credits. Cases that need resources call screenPreparation themselves and return.
	 */
	private void handleMenuAction() {
		byte destinationState;
		switch (menuAction) {
		case 0:
			frameCounter = 0;
			// Continue passes through BOWLER_RETURN, which waits for a tap before play resumes.
			destinationState = BOWLER_RETURN;
			break;
		case 1:
			frameCounter = 0;
			currentLevel = 0;
			newGame();
			return;
		case 2:
			destinationState = 9;
			break;
		case 3:
			state = SETTING;
			screenPreparation();
			return;
		case 4:
			state = HELP;
			screenPreparation();
			return;
		case 5:
			destinationState = CREDITS;
			break;
		default:
			return;
		}
		// Only the cases that break out of the switch reach this line.
		state = destinationState;
	}

	/** Moves the ball along its flight and handles bounces and scoring. */
	private void updateBall() {
		// Airborne branch: travelled grows by 1.5 times ballSpeed and is capped at segmentLength,
		// so the end of a segment is reached exactly.
		if (segmentLength > 0) {
			// the ball is in the air
			travelled += ballSpeed + (ballSpeed >> 1);
			travelled = travelled > segmentLength ? segmentLength : travelled;

			// Fixed-point step along the angle; example: travelled 100 at 90 degrees moves x by 0
			// and y by (100*16384)>>14 = 100.
			ballX = shadowX = startX + ((travelled * cos(ballAngle)) >> 14);
			ballY = shadowY = startY + ((travelled * sin(ballAngle)) >> 14);
			// The argument runs from 180 to 360 across the segment, so the lift goes from 0 down
			// to -arcHeight at mid-flight and back to 0. Example: arcHeight 50 at halfway gives
			// sin(270) and lifts the ball 50 px.
			heightOffset = (arcHeight * sin(180 + travelled * 180 / segmentLength)) >> 14;
			ballY += heightOffset;

			// end of the current segment
			if (travelled == segmentLength) {
				// Segment chain: a hit (100%) is followed by 20% and then 10% bounces and a roll.
				// A delivery (65%) is followed by an 80% segment and then a roll. When two ratios
				// give the same value, the first test wins.
				if (flightDistance * 100 / 100 == segmentLength) {
					segmentLength = flightDistance * 20 / 100;
					ballSpeed = 5;
					arcHeight = segmentLength / (ballSpeed >> 1);
					// over the boundary without bouncing: six
					if (targetY < 258 && !splashing) {
						resultType = 2;
						splashing = true;
						resultX = ballX;
						// The six image is fixed at y 160 and drawn behind the players.
						resultY = 160;
						score += 6;
						if (resultX < 54) {
							resultX = 54;
						} else if (resultX > cWidth - 54) {
							resultX = cWidth - 54;
						}
					}
				} else if (flightDistance * 65 / 100 == segmentLength) {
					// After the first 65% of a delivery the ball pitches and heads towards the
					// batsman with its angle nudged by -6..6 degrees.
					segmentLength = flightDistance * 80 / 100;
					ballSpeed = 8;
					arcHeight = segmentLength >> 1;
					ballAngle += random.nextInt() % 7;
				} else if (flightDistance * 20 / 100 == segmentLength) {
					segmentLength = flightDistance * 10 / 100;
					ballSpeed = 5;
					arcHeight = segmentLength / (ballSpeed >> 1);
					// reached the boundary after a bounce: four
					if (!splashing && targetY < 250) {
						splashing = true;
						resultX = ballX;
						resultY = ballY;
						resultType = 1;
						score += 4;
						if (resultX < 54) {
							resultX = 54;
						} else if (resultX > cWidth - 54) {
							resultX = cWidth - 54;
						}
					}
				} else {
					// After the last segment the ball rolls at speed 2 until it stops.
					segmentLength = 0;
					ballSpeed = 2;
				}

				// The next segment starts where this one ended; heightOffset is 0 there, so ball
				// and shadow coincide.
				travelled = 0;
				startX = shadowX = ballX;
				startY = shadowY = ballY;
			}
			ballDepth = shadowY;
			// A high ball in the far field scales by levelHeight/5 (128 px per frame), and
			// otherwise by levelHeight/12 (53 px per frame). Example: shadowY 200 gives frame 1 or
			// 3.
			if (shadowY < 250 && arcHeight > 20) {
				ballFrame = ballDepth / (levelHeight / 5);
			} else {
				ballFrame = ballDepth / (levelHeight / 12);
			}
		}

		// the ball rolls on the ground
		else {
			// Rolling branch: the ball sits on the ground, so it has no arc.
			arcHeight = 0;
			heightOffset = 0;

			if (ballSpeed > 0) {
				// Slow down...
				slowdownCounter++;
				// Above speed 5 the ball loses 1 every 6 ticks, and at 5 or below every 9 ticks.
				if (ballSpeed > 5 ? (slowdownCounter % 6) == 0
						: (slowdownCounter % 9) == 0)
					ballSpeed--;

				travelled += ballSpeed;

				ballX = shadowX = startX + ((travelled * cos(ballAngle)) >> 14);
				ballY = shadowY = startY + ((travelled * sin(ballAngle)) >> 14);
				ballFrame = ballDepth / (levelHeight / 12);

				// A ball that has stopped ends the delivery, which resets the ball for the next
				// one.
				if (ballSpeed < 1) {
					ballSpeed = 0;
					slowdownCounter = 0;
					endBall();
				}
			}
			ballDepth = ballY;
		}

		// ball reaches the stumps
		if (!stumpHit && ballY > stumpY + 100 && ballX > stumpX && ballX < stumpX + 50) {
			// The ball counts as hitting the stumps below stumpY+100 (543) and strictly between
			// stumpX and stumpX+50 (167..217), and each hit adds one out.
			outs++;
			stumpHit = true;
			ballready = false;
			playSound(1);
			frameCounter = 0;

			// The out image is shown at the bottom centre (180, 594) only when no run result is
			// already showing.
			if (!splashing) {
				splashing = true;
				resultType = 3;
				vibrate();
				resultX = levelWidth >> 1;
				resultY = cHeight - 46;
				if (resultX < 54) {
					resultX = 54;
				} else if (resultX > cWidth - 54) {
					resultX = cWidth - 54;
				}
			}
		}

		// Each wall is tested only while the ball moves, and a side just bounced off is skipped
		// according to bounceState.
		if (ballSpeed > 0) {
			if (bounceState == 0) {
				bounceLeft();
				bounceRight();
				bounceCenter();
			} else if (bounceState == 1) {
				bounceRight();
				bounceCenter();
			} else if (bounceState == 2) {
				bounceLeft();
				bounceCenter();
			}
		}

		// Keeps the depth-derived frame inside the ball sheet's frames.
		if (ballFrame > ballSprite.getRawFrameCount() - 1)
			ballFrame = ballSprite.getRawFrameCount() - 1;
		else if (ballFrame < 0)
			ballFrame = 0;

	}

	/**
	 * Ball bounces off the left side of the field
	 */
	private void bounceLeft() {
		// Fires for shots aimed left of x 147 once the shadow, seen from (150,250), lies past 159
		// degrees.
		if (targetX < 147 && angleBetween(150, 250, shadowX, shadowY) > 159) {
			// Math.abs of %20 gives 0..19, so the rebound heads at 341..360 degrees.
			ballAngle = 360 - Math.abs(random.nextInt() % 20);
			// Adjust positions...
			startX = ballX;
			startY = ballY;
			travelled = 0;
			// Each bounce halves the speed (never below 1) and the remaining segment, and the arc
			// is the new segment divided by speed, capped at 40.
			ballSpeed >>= 1;
			if (ballSpeed < 1)
				ballSpeed = 1;
			segmentLength >>= 1;
			arcHeight = segmentLength / ballSpeed;
			if (arcHeight > 40)
				arcHeight = 40;
			bounceState = 1;
			if (!splashing) {
				splashing = true;
				resultX = ballX;
				resultY = ballY;

				// A shot aimed into the far-left corner (x<112, y<250) scores four; any other left
				// bounce scores two, and only if no result is showing yet.
				if (targetX < 112 && targetY < 250) {
					resultType = 1;
					score += 4;
				} else {
					resultType = 0;
					score += 2;
				}
				if (resultX < 54)
					resultX = 54;
				else if (resultX > cWidth - 54)
					resultX = cWidth - 54;
			}
		}
	}

	/**
	 * Ball bounces off the right side of the field
	 */
	private void bounceRight() {
		// Fires for shots aimed right of x 213 once the shadow, seen from (253,250), lies below 28
		// degrees.
		if (targetX > cWidth - 147 && angleBetween(253, 250, shadowX, shadowY) < 28) {
			// The rebound heads at 180..199 degrees, back towards the left.
			ballAngle = 180 + Math.abs(random.nextInt() % 20);
			// Adjust positions...
			startX = ballX;
			startY = ballY;
			travelled = 0;
			ballSpeed >>= 1;
			if (ballSpeed < 1)
				ballSpeed = 1;
			segmentLength >>= 1;
			arcHeight = segmentLength / ballSpeed;
			if (arcHeight > 40)
				arcHeight = 40;
			bounceState = 2;
			if (!splashing) {
				splashing = true;
				resultX = ballX;
				resultY = ballY;

				// Mirrors bounceLeft: the far-right corner (x>248, y<250) scores four, and
				// otherwise two.
				if (targetX > cWidth - 112 && targetY < 250) {
					resultType = 1;
					score += 4;
				} else {
					resultType = 0;
					score += 2;
				}
				if (resultX < 54)
					resultX = 54;
				else if (resultX > cWidth - 54)
					resultX = cWidth - 54;
			}
		}
	}

	/**
	 * Ball bounces off the far end of the field
	 */
	private void bounceCenter() {
		// Fires when a low ball (arc below 10) reaches above y 250 at the far end.
		if (shadowY < 250 && arcHeight < 10) {
			// nextInt()%90 can be negative, so the rebound is 1..179 degrees, always back down the
			// field.
			ballAngle = 90 + random.nextInt() % 90;
			// Adjust positions...
			startX = ballX;
			startY = ballY;
			travelled = 0;
			ballSpeed >>= 1;
			if (ballSpeed < 1)
				ballSpeed = 1;
			segmentLength >>= 1;
			arcHeight = segmentLength / ballSpeed;
			if (arcHeight > 40)
				arcHeight = 40;
			bounceState = 3;

			if (!splashing) {
				splashing = true;
				resultType = 1;
				resultX = ballX;
				resultY = ballY;
				score += 4;

				if (resultX < 54)
					resultX = 54;
				else if (resultX > cWidth - 54)
					resultX = cWidth - 54;
			}
		}
	}

	/**
	 * Resets the ball to (180,80) and the batsman to idle, clears the bounce and result flags, and
	 * then checks whether the level is won or lost.
	 */
	private void endBall() {
		// The blink counter restarts, so a SUCCESS or FAILED screen begins with its image visible.
		animation_frame_id = 0;

		ballX = startX = levelWidth >> 1;
		startY = 80;
		ballY = 80;
		shadowX = ballX;
		shadowY = ballY;
		travelled = 0;
		ballSpeed = 0;
		ballFrame = 0;
		segmentLength = 0;
		batsmanIndex = 0;
		batsmanFrame = 0;
		batsmanX = (levelWidth >> 1) - 60;
		batsmanY = levelHeight - 290;
		bounceState = 0;
		splashing = false;
		stumpHit = false;

		// Success is checked first, so reaching the target on the last ball wins. Example: level 0
		// needs 25 runs.
		if (score >= levelScores[currentLevel]) {
			frameCounter = 0;
			state = SUCCESS;
			screenPreparation();
		} else if (ballsBowled >= totalOvers || outs > 9) {
			state = FAILED;
			frameCounter = 0;
			screenPreparation();
		}
		// Also restarts the prompt blink and the more-than-5-ticks wait before a tap can bowl
		// again.
		frameCounter = 0;
	}

	/**
	 * Returns true only when the queued shot connects. That needs a moving ball whose shadow is in
	 * the bottom 160 px and that lies inside the batsman's box (150 wide, 180 tall or 200 for shot
	 * 2). Each shot type also needs the ball in its own x zone and picks a random target.
	 */
	private boolean shot() {

		boolean shotHit = false;

		if (ballSpeed > 0 && shadowY > cHeight - 160) {
			if (!stumpHit) {
				if (ballX <= batsmanX || ballX >= batsmanX + 150 || ballY <= batsmanY
						|| (shotType == 2 ? ballY >= batsmanY + 200 : ballY >= batsmanY + 180)) {
					// ball is out of reach of the bat
				} else {
					// Which shot?
					switch (shotType) {
					// Shots 1 and 2 need the ball left of x 210 and aim at x 0..99, y 151..449.
					case 1:
					case 2:
						if (ballX < (levelWidth >> 1) + 30) {
							targetX = Math.abs(random.nextInt() % 100);
							targetY = 300 + random.nextInt() % 150;
							shotHit = true;
						}
						break;
					// Shot 3 needs the ball within 15 px of the centre and aims at x 151..209, y
					// 250..349.
					case 3:
						if (ballX > (levelWidth >> 1) - 15 && ballX < (levelWidth >> 1) + 15) {
							targetX = (levelWidth >> 1) + random.nextInt() % 30;
							targetY = 250 + Math.abs(random.nextInt() % 100);
							shotHit = true;
						}
						break;
					// Shot 4 needs the ball right of x 170 and aims at x 81..279, y 350..359.
					case 4:
						if (ballX > (levelWidth >> 1) - 10) {
							targetX = (levelWidth >> 1) + random.nextInt() % 100;
							targetY = 350 + Math.abs(random.nextInt() % 10);
							shotHit = true;
						}
						break;
					// Shots 5 and 6 need the ball right of the centre and aim at x 210..389, y
					// 101..299.
					case 5:
					case 6:
						if (ballX > levelWidth >> 1) {
							targetX = (levelWidth >> 1) + 30 + Math.abs(random.nextInt() % (levelWidth >> 1));
							targetY = 200 + random.nextInt() % 100;
							shotHit = true;
						}
						break;
					default:
						break;
					}

					// The early return skips the swinging reset below, so run keeps trying during
					// the rest of the swing.
					if (!shotHit) {
						return shotHit;
					}
					playSound(0);
					ballAngle = angleBetween(ballX, ballY, targetX, targetY);
					flightDistance = travelDistance(ballX, ballY, targetX, targetY, ballAngle);
					if (shotType == 3) {
						// Shot 3 is a slow, high lob. Example: a distance of 300 gives speed 7 and
						// an arc of 150+300/3 = 250.
						ballSpeed = 2 + flightDistance / 60;
						segmentLength = flightDistance;
						arcHeight = 150 + segmentLength / (ballSpeed >> 1);
					} else {
						// Other shots are faster and flatter. Example: a distance of 240 gives
						// speed 10..14 and an arc of 115.
						ballSpeed = 10 - Math.abs(random.nextInt() % 5)
								+ flightDistance / 60;
						segmentLength = flightDistance * 100 / 100;
						arcHeight = (segmentLength >> 1) - 5;
					}

					// Adjust ball position to match the shot's position...
					startX = ballX;
					startY = ballY;
					travelled = 0;
				}
			}
			// Reached when the ball was in the hitting zone but the shot missed or the stumps were
			// already down; the swing is then over.
			swinging = false;
		}

		return shotHit;
	}

	public final void run() {
		Thread thisThread = Thread.currentThread();
		while (thisThread == thread) {
			// Skips work until paint has consumed the previous frame.
			if (!finishedFrame) {
				startTime = System.currentTimeMillis();
				try {

					frameCounter++;
					switch (state) {

					case STARTING_GAME_SPLASH:
						// The logo is shown for 40 ticks, then the splash with the loading bar;
						// the menu follows after 80 ticks once loading is done.
						if (frameCounter == 40) {
							// show the loading splash
							SplashPic = Image.createImage("/res/splash.png");
						} else if (frameCounter > 80
								&& finishedLoading) {
							state = PLAYER_SELECT;

							screenPreparation();
						}
						break;

					case ACTION:

						if (!IntroDisplay) {
							if (ballready) {
								// Bowling animation
								if (bowlerFrame < 9) {
									if ((frameCounter & 1) == 0) {
										bowlerFrame++;
									}
								} else {
									// release the ball
									bowlerFrame = 10;
									ballready = false;
									stumpHit = false;
									ballsBowled++;
									// Release point (180, 270), heading 84..96 degrees.
									// flightDistance 370 gives a first segment of 240, arc 50 and
									// speed 10+370/55 = 16.
									ballX = startX = levelWidth >> 1;
									ballY = startY = (levelHeight >> 1) - 50;
									travelled = 0;
									ballAngle = 90 + random.nextInt() % 7;
									flightDistance = 370;
									segmentLength = flightDistance * 65 / 100;
									arcHeight = 50;
									ballSpeed = 10 + flightDistance / 55;
								}
								bowlerSprites[bowlerIndex]
										.setFrame(bowlerFrame);
							} else {
								if (stumpHit) {
									// After a stump hit, the fallen stumps stay for 40 ticks
									// before endBall.
									if (frameCounter > 40) {
										endBall();
									}
								} else {
									if (frameCounter > 20) {
										// Otherwise the counter cycles through 0..20, which drives
										// the blinking bowl prompt.
										frameCounter = 0;
									}
								}
								// The idle batsman steps through the 9-frame sequence once every 5
								// ticks.
								if (batsmanIndex == 0 && (frameCounter % 5) == 0) {
									batsmanFrame = (batsmanFrame + 1) % idleAnim[batsmanIndex].length;
									batsmenSprites[batsmanIndex]
											.setFrame(idleAnim[batsmanIndex][batsmanFrame]);
								}
								// The swing advances one frame per tick. From the third-last frame
								// each tick tries shot(), except for shot 4, and a hit jumps to
								// the final frame.
								if (swinging) {
									batsmanFrame = (batsmanFrame + 1) % batsmenSprites[batsmanIndex]
											.getRawFrameCount();
									if (shotType != 4 && batsmanFrame >= (batsmenSprites[batsmanIndex]
											.getRawFrameCount() - 3)) {
										if (shot()) {
											batsmanFrame = batsmenSprites[batsmanIndex].getRawFrameCount() - 1;
											shotType = 0;
											swinging = false;
										} else {
											swinging = true;
										}
									}
									// On the last frame shot() is called once more and the swing
									// ends whether it hits or not.
									if (swinging
											&& batsmanFrame == (batsmenSprites[batsmanIndex]
													.getRawFrameCount() - 1)) {
										shot();
										shotType = 0;
										swinging = false;
									}
									batsmenSprites[batsmanIndex]
											.setFrame(batsmanFrame);
								}

							}

							if (ballSpeed > 0) {
								// the ball moves slower at the far end of the field
								if (ballY < 120 && arcHeight < 10) {
									if (ballY < 90) {
										if ((frameCounter & 3) == 0) {
											updateBall();
										}
									} else if ((frameCounter & 1) == 0) {
										updateBall();
									}
								} else {
									updateBall();
								}
							}

						}
						break;
					case SUCCESS:
					case FAILED:
						// Cycles 0..25; paint shows the result image while it is below 15, which
						// makes it blink.
						animation_frame_id++;
						if (animation_frame_id > 25)
							animation_frame_id = 0;
						break;
					default:
						break;
					}

					finishedFrame = true;

					repaint();
					// Each tick takes at least 25 ms; a longer tick sleeps up to the next multiple
					// of 16 ms. Example: 30 ms elapsed rounds to 32 and sleeps 2 ms.
					elapsedTime = System.currentTimeMillis() - startTime;
					// if we didn't use the full frame time
					if (elapsedTime < 25)
						Thread.sleep(25 - elapsedTime);
					else if (elapsedTime < (((elapsedTime >> 4) + 1) << 4))
						Thread.sleep(((((elapsedTime >> 4) + 1) << 4) - elapsedTime));
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}

	}

	/**
	 * Draws characters found in digit from 13x16 cells; any other character is skipped. Gravity 0
	 * draws left to right from x, gravity 2 draws right to left with the last character at x, and
	 * other values draw nothing.
	 */
	private void drawNumber(String number, Graphics graphics, int x, int y, int fontId, int gravity) {

		int x0BEFORE = graphics.getClipX(), y0BEFORE = graphics.getClipY();
		int widthBEFORE = graphics.getClipWidth(), heightBEFORE = graphics.getClipHeight();

		if (gravity == 0) {
			for (byte i = 0; i < number.length(); i++) {
				int ordinal;
				if ((ordinal = digit.indexOf(number.charAt(i))) > -1) {
					graphics.setClip(x, y, 13, 16);
					graphics.drawImage(numImages[fontId], x
							- (ordinal * 13), y, Graphics.TOP | Graphics.LEFT);
					// The decimal point advances 8 px and digits advance 14 px.
					if (ordinal == digit.length() - 1)
						x += 8;
					else
						x += 14;
				}
			}
		} else if (gravity == 2) {
			for (int i = number.length() - 1; i >= 0; i--) {
				int ordinal;
				if ((ordinal = digit.indexOf(number.charAt(i))) > -1) {
					graphics.setClip(x, y, 13, 16);
					graphics.drawImage(numImages[fontId], x
							- (ordinal * 13), y, Graphics.TOP | Graphics.LEFT);

					if (gravity == 2) {
						if (ordinal == digit.length() - 1)
							x -= 8;
						else
							x -= 14;
					}
				}
			}
		}
		// Restores the caller's clip, which each digit had narrowed.
		graphics.setClip(x0BEFORE, y0BEFORE, widthBEFORE, heightBEFORE);
	}

	/**
	 * Draws nothing while a result image is up or no ball is in play. The shadow goes first so the
	 * ball covers it, and both are shifted 4 px up and left of the tracked point.
	 */
	private void drawBall(Graphics g) {
		if (!splashing && ballSpeed > 0) {
			g.setClip(0, 0, cWidth, cHeight);
			ballShadowSprite.setFrame(ballFrame);
			ballShadowSprite.setPosition(shadowX - 4, shadowY - 4);

			ballShadowSprite.paint(g);

			ballSprite.setFrame(ballFrame);
			ballSprite.setPosition(ballX - 4, ballY - 4);
			ballSprite.paint(g);
		}
	}

	/**
	 * Clears the whole device area and then draws in play-area coordinates centred by wDiff/hDiff.
	 */
	public final void paint(Graphics g) {

		g.setColor(0xffffff);
		g.fillRect(0, 0, deviceWidth, deviceHeight);

		g.translate(wDiff, hDiff);

		// set the clip to the visible area of the canvas
		g.setClip(0, 0, cWidth, cHeight);

		switch (state) {

		case STARTING_GAME_SPLASH:

			// For the first 40 ticks only the logo is shown.
			if (frameCounter < 40) {

				g.drawImage(StartPic, cWidth >> 1, cHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			g.drawImage(SplashPic, cWidth >> 1, cHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			// loading bar
			g.setClip((cWidth - LoadingPic.getWidth()) >> 1, cHeight
					- 200, 278, cHeight);
			// The red bar is 274 px wide and slides in from the left by animation_frame_id; the
			// clip hides the part not yet loaded. Example: at 137, half of the bar shows.
			g.setColor(0xff0000);
			g.fillRect((((cWidth - LoadingPic.getWidth()) >> 1) + 2)
					- 274 + animation_frame_id, cHeight - 200
					+ 34, 274, 9);
			// The loading frame is drawn over the bar.
			g.drawImage(LoadingPic, (cWidth - LoadingPic
					.getWidth()) >> 1, cHeight - 200, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, cWidth, cHeight);
			break;
		case PLAYER_SELECT:
			g.setClip(0, 0, cWidth, cHeight);
			g.drawImage(SplashPic, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			// Draw the buttons
			if (gameInProgress) {
				continueButton.paint(g);
			}
			newGameButton.paint(g);
			settingButton.paint(g);
			helpButton.paint(g);
			aboutButton.paint(g);
			exitButton.paint(g);
			break;

		// All in-match states draw the playfield, and the switch further down adds each state's
		// overlay.
		case ACTION:
		case BOWLER_RETURN:
		case SUCCESS:
		case PLAY_AGAIN:
		case FAILED:
		case 8:

			g.translate(-cameraX, -cameraY);

			g.setClip(cameraX, cameraY, cWidth, cHeight);
			g.drawImage(background, 0, 0,
					Graphics.TOP | Graphics.LEFT);

			// the six image is drawn below the players
			if (splashing && resultType == 2) {
				// The six image is drawn before anything else, so the players cover it.
				g.drawImage(runImages[resultType], resultX, resultY, Graphics.HCENTER | Graphics.VCENTER);
			}

			// Draw ball and bowler
			if (shadowY <= bowlerY + 100) {
				// Depth order using the newGame positions: above y 300 the ball goes behind the
				// bowler; up to batsmanY+150 it goes behind the batsman; up to stumpY+100 it goes
				// between batsman and stumps; further down it goes over the stumps.
				drawBall(g);

				bowlerSprites[bowlerIndex].setPosition(bowlerX, bowlerY);
				bowlerSprites[bowlerIndex].paint(g);
			} else {
				bowlerSprites[bowlerIndex].setPosition(bowlerX, bowlerY);
				bowlerSprites[bowlerIndex].paint(g);

				if (ballY <= batsmanY + 150) {
					drawBall(g);
				}
			}

			// Batsman
			g.setClip(cameraX, cameraY, cWidth, cHeight);
			batsmenSprites[batsmanIndex].setPosition(batsmanX, batsmanY);
			batsmenSprites[batsmanIndex].paint(g);

			if (ballY > batsmanY + 150 && ballY <= stumpY + 100) {
				drawBall(g);
			}

			// stumps
			g.setClip(cameraX, cameraY, cWidth, cHeight);
			g.drawImage(stumpHit ? stumpDown : stumpReady, stumpX, stumpY,
					Graphics.TOP | Graphics.LEFT);

			if (ballY > batsmanY + 150 && ballY >= stumpY + 100) {
				drawBall(g);
			}

			// Undoes the camera shift so the scoreboard is drawn in screen coordinates.
			g.translate(cameraX, cameraY);

			// Target at (85,25), with the remaining overs just below as overs.balls. Example: 47
			// balls left shows "7.5", and 48 shows "8".
			drawNumber("" + levelScores[currentLevel], g, 170 >> 1, 50 >> 1, 0, 0);

			// remaining overs
			drawNumber(
					((totalOvers - ballsBowled) % 6) > 0
							? "" + ((totalOvers - ballsBowled) / 6) + "." + ((totalOvers - ballsBowled) % 6)
							: "" + ((totalOvers - ballsBowled) / 6),
					g, 8 >> 1, 108 >> 1, 0, 0);

			// The score is right-aligned ending at x 242 and outs are left-aligned from x 264,
			// both with the second digit strip.
			drawNumber("" + score, g, 242, 24, 1, 2);
			drawNumber("" + outs, g, 264, 24, 1, 0);

			switch (state) {
			case ACTION:
				for (byte i = 0; i < DisplayButton.length; i++) {
					DisplayButton[i].paint(g);
				}

				// A two, four or out image replaces the intro and prompt overlays while it shows.
				if (splashing) {
					if (resultType != 2) {
						g.drawImage(runImages[resultType], resultX, resultY, Graphics.HCENTER | Graphics.VCENTER);
					}
					break;
				}
				if (IntroDisplay) {
					g.drawImage(LevelBanner, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					drawNumber("" + levelScores[currentLevel],
							g, 245, 606 >> 1, 0, 0);
					break;
				}
				// The prompt shows only while no ball, run-up or shot is active, and blinks with
				// the 0..20 cycle (visible below 10).
				if (frameCounter < 10 && ballSpeed == 0 && !ballready
						&& batsmanIndex == 0) {
					g.drawImage(TouchToBowl, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case BOWLER_RETURN:
				g.drawImage(TouchToContinue, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case SUCCESS:
				g.drawImage(BoxPic, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				// Passing the last level adds the game-over banner above the blinking win image.
				if (currentLevel == levelScores.length - 1) {
					g.drawImage(GameOverBanner, cWidth >> 1, (cHeight >> 1) - 25, Graphics.HCENTER | Graphics.VCENTER);
					if (animation_frame_id < 15) {
						g.drawImage(YourSuccessPic, cWidth >> 1, (cHeight >> 1) + 25, Graphics.HCENTER | Graphics.VCENTER);
					}
				} else if (animation_frame_id < 15) {
					g.drawImage(YourSuccessPic, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			case PLAY_AGAIN:
				g.drawImage(BoxPic, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(playAgain, (cWidth - 198) >> 1, 250, Graphics.TOP | Graphics.LEFT);
				Yes.paint(g);
				No.paint(g);
				break;
			case FAILED:
				g.drawImage(BoxPic, cWidth >> 1, cHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(GameOverBanner, cWidth >> 1, (cHeight >> 1) - 25, Graphics.HCENTER | Graphics.VCENTER);
				if (animation_frame_id < 15) {
					g.drawImage(LostPic, cWidth >> 1, (cHeight >> 1) + 25, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;

			default:
				break;
			}

			break;

		case SETTING:

			g.drawImage(SplashPic, 0, 0, Graphics.TOP
					| Graphics.LEFT);

			// Flag 0 draws the button's first image and flag 1 its second, so the picture shows
			// the current on/off state.
			if (settings[0] == 0) {

				g.drawImage(SoundButton.images[0], SoundButton.left,
						SoundButton.top, Graphics.TOP | Graphics.LEFT);
			} else
				g.drawImage(SoundButton.images[1], SoundButton.left,
						SoundButton.top, Graphics.TOP | Graphics.LEFT);

			if (settings[1] == 0) {

				g.drawImage(VibrationButton.images[0],
						VibrationButton.left, VibrationButton.top, Graphics.TOP | Graphics.LEFT);
			} else
				g.drawImage(VibrationButton.images[1], VibrationButton.left, VibrationButton.top, Graphics.TOP | Graphics.LEFT);
			homeButton.paint(g);
			break;
		case HELP:
			// animation_frame_id holds the help page index, 0 or 1.
			g.drawImage(helpPages[animation_frame_id], 0, 0,
					Graphics.TOP | Graphics.LEFT);
			break;
		case CREDITS:
			g.drawImage(SplashPic, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			// Alignment 1 across the full width centres each line.
			drawWrappedText("Version 1.0", g, 0, 325, 0, cWidth, 1);
			drawWrappedText("Developed by", g, 0, 350, 0, cWidth, 1);
			g.drawImage(StartPic, cWidth >> 1, (cHeight >> 1) + 170, Graphics.HCENTER | Graphics.VCENTER);
			homeButton.paint(g);
			break;

		default:
			break;
		}

		// Lets run compute the next tick.
		finishedFrame = false;
	}

	/**
	 * Presses only call hitTest; the actions happen in pointerReleased.
	 */
	public final void pointerPressed(int pointerX, int pointerY) {
		// split by states
		boolean pressed = false;
		switch (state) {
		case PLAYER_SELECT:
			if (gameInProgress) {
				pressed = continueButton.hitTest(pointerX, pointerY);
			}
			// The first button whose hitTest returns true stops the remaining tests, except that
			// about and exit are both tested.
			if (!pressed && !newGameButton.hitTest(pointerX, pointerY)
					&& !settingButton.hitTest(pointerX, pointerY)
					&& !helpButton.hitTest(pointerX, pointerY)) {
				aboutButton.hitTest(pointerX, pointerY);
				exitButton.hitTest(pointerX, pointerY);
			}
			break;

		case ACTION:
			// Shot buttons respond only after the intro, while the ball is moving and the batsman
			// is idle.
			if (!IntroDisplay && ballSpeed > 0 && batsmanIndex == 0) {
				for (byte i = 0; i < DisplayButton.length; i++) {
					if (DisplayButton[i].hitTest(pointerX, pointerY)) {
						break;
					}
				}
			}
			break;

		case PLAY_AGAIN:
			if (!Yes.hitTest(pointerX, pointerY)) {
				No.hitTest(pointerX, pointerY);
			}
			break;

		case SETTING:
			if (!homeButton.hitTest(pointerX, pointerY) && !SoundButton.hitTest(pointerX, pointerY)) {
				VibrationButton.hitTest(pointerX, pointerY);
			}
			break;

		case CREDITS:
			homeButton.hitTest(pointerX, pointerY);
			return;

		default:
			break;
		}
	}

	/**
	 * Sets ballsBowled to totalOvers; newGame later sets it back to 0 when ACTION is prepared.
	 */
	private void resetOvers() {
		ballsBowled = totalOvers;
		outs = 0;
		score = 0;
	}

	public final void pointerReleased(int pointerX, int pointerY) {
		boolean released = false;
		byte destinationState;
		switch (state) {
		case PLAYER_SELECT:
			if (gameInProgress) {
				released = continueButton.release(pointerX, pointerY);
			}
			// Buttons are tested in menu order, and the first release that returns true runs its
			// action.
			if (released) {
				menuAction = 0;
				handleMenuAction();
				return;
			}
			released = newGameButton.release(pointerX, pointerY);
			if (released) {
				// (re)start with the first level...
				menuAction = 1;
				handleMenuAction();
				return;
			}
			released = settingButton.release(pointerX, pointerY);
			if (released) {
				menuAction = 3;
				handleMenuAction();
				return;
			}
			released = helpButton.release(pointerX, pointerY);
			if (released) {
				menuAction = 4;
				handleMenuAction();
				return;
			}
			released = aboutButton.release(pointerX, pointerY);
			if (released) {
				menuAction = 5;
				handleMenuAction();
				return;
			}
			released = exitButton.release(pointerX, pointerY);
			// Exit has no menuAction and goes straight to the midlet.
			if (released) {
				// exit the game
				midlet.exit();
			}

			return;

		case ACTION:
			if (!IntroDisplay) {
				// A release in the top-right 70x70 corner (x > 290, y < 70) returns to the menu
				// and enables Continue.
				if (pointerX > cWidth - 70 && pointerY < 70) {
					// back to the menu, the game can be continued
					gameInProgress = true;
					state = PLAYER_SELECT;
					screenPreparation();
				} else if (ballSpeed > 0 && batsmanIndex == 0) {
					// Only the first button that reports a release is used, and released stays
					// true so the same tap cannot also start a delivery.
					for (byte i = 0; i < DisplayButton.length; i++) {
						if (released = DisplayButton[i].release(pointerX, pointerY)) {
							if (shotType == 0) {
								shotType = i + 1;
								if (!swinging) {
									swinging = true;
									batsmanFrame = 0;
									batsmanIndex = i + 1;

									// Button 0 picks sprite 1 or 2 at random, button 1 picks 3,
									// button 2 picks 4, and button 3 picks 5 or 6.
									if (batsmanIndex == 1) {
										batsmanIndex = 1 + Math.abs(random
												.nextInt() % 2);
									} else if (batsmanIndex == 2) {
										batsmanIndex = 3;
									} else if (batsmanIndex == 3) {
										batsmanIndex = 4;
									} else if (batsmanIndex == 4) {
										batsmanIndex = 5 + Math.abs(random
												.nextInt() % 2);
									}

									// From here shotType holds the sprite index, which shot() and
									// run's swing logic switch on.
									shotType = batsmanIndex;

									// shift the batsman to fit the shot sprite
									switch (batsmanIndex) {
									case 1:
										// Raises the batsman so the taller shot sprites line up;
										// endBall restores batsmanY to levelHeight-290.
										batsmanY -= 20;
										break;
									case 2:
										batsmanY -= 55;
										break;
									case 3:
										batsmanY -= 30;
										break;
									case 6:
										batsmanY -= 55;
										break;
									default:
										break;
									}
								}
							}
							break;
						}
					}
				}

				// Any other tap bowls the next ball once the ball is dead, the batsman is idle, no
				// run-up is under way, and more than 5 ticks have passed.
				if (!released && batsmanIndex == 0 && ballSpeed == 0
						&& !ballready
						&& frameCounter > 5) {
					// start bowling
					ballready = true;
					frameCounter = 0;
					batsmanIndex = 0;
					batsmanFrame = 0;
					bowlerFrame = 0;
					bowlerIndex = Math.abs(random.nextInt() % 2);
					stumpHit = false;
					return;
				}
				return;
			}
			// The level banner can be dismissed only after 20 ticks.
			if (frameCounter > 20) {
				IntroDisplay = false;
				return;
			}
			return;

		case BOWLER_RETURN:
			// A tap after Continue clears the ball in flight, and play resumes in ACTION.
			endBall();
			state = ACTION;
			return;

		case SUCCESS:
			// The win screen ignores taps for its first 20 ticks.
			if (frameCounter > 20) {
				if (currentLevel < (levelScores.length - 1)) {
					// goto next level in the array
					currentLevel++;
					// resetOvers sets ballsBowled to totalOvers; newGame, run by screenPreparation
					// below, sets it back to 0 for the new level.
					resetOvers();
					IntroDisplay = true;
					frameCounter = 0;
					destinationState = ACTION;
					break;
				}
				// last level finished, back to the menu
				resetOvers();
				gameInProgress = false;
				destinationState = PLAYER_SELECT;
				break;
			}
			return;

		case PLAY_AGAIN:
			// Yes replays the same level, because currentLevel is left unchanged.
			released = Yes.release(pointerX, pointerY);
			if (released) {
				// Replay this level
				resetOvers();
				IntroDisplay = true;
				frameCounter = 0;
				destinationState = ACTION;
				break;
			}
			released = No.release(pointerX, pointerY);
			if (released) {
				resetOvers();
				gameInProgress = false;
				destinationState = PLAYER_SELECT;
				break;
			}
			return;

		case FAILED:
			// After 20 ticks, a tap on the lost screen leads to the play-again question.
			if (frameCounter > 20) {
				destinationState = PLAY_AGAIN;
				break;
			}
			return;

		case SETTING:

			// Returning home skips screenPreparation, so the menu keeps the button positions from
			// its last preparation.
			released = homeButton.release(pointerX, pointerY);
			if (released) {
				state = PLAYER_SELECT;
				return;
			}
			released = SoundButton.release(pointerX, pointerY);
			if (released) {
				// Each toggle flips one flag between 0 and 1 and writes both flags back to record
				// 1.
				settings[0] = (byte) (settings[0] == 1 ? 0 : 1);
				saveSettings();
				return;
			}
			released = VibrationButton.release(pointerX, pointerY);
			if (released) {
				settings[1] = (byte) (settings[1] == 1 ? 0 : 1);
				saveSettings();
				return;
			}

			return;

		case HELP:
			// The top-right corner leaves the help screen, the bottom-right 150x100 area turns to
			// page 1, and the bottom-left area turns back to page 0.
			if (pointerX > cWidth - 70 && pointerY < 70) {
				state = PLAYER_SELECT;
				return;
			}
			if (animation_frame_id == 0) {
				if (pointerX > cWidth - 150
						&& pointerY > cHeight - 100) {
					animation_frame_id++;
				}
				return;
			}
			if (animation_frame_id == 1 && pointerX < 150
					&& pointerY > cHeight - 100) {
				animation_frame_id--;
			}
			return;

		case CREDITS:
			released = homeButton.release(pointerX, pointerY);
			if (released) {
				state = PLAYER_SELECT;
				return;
			}
			return;

		default:
			return;
		}
		// Cases that break out of the switch apply their destination and prepare it; entering
		// ACTION runs newGame, which resets the counters and shows the level banner.
		state = destinationState;
		screenPreparation();
	}
}
