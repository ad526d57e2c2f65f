/*
 * Drives the StreetCricket MIDlet end to end and checks the canvas's fields and its static state
 * after each simulated tap. The start method waits for a fresh MIDlet that has a canvas, and stop
 * exits it and joins its game loop. The helpers build on one another: menu waits for the
 * player-select screen, newGame taps New Game and closes the intro banner, and bowl seeds the
 * shared random and taps until a ball is ready. The game loop runs on its own thread, so outcomes
 * are polled with await rather than asserted right after a tap.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts the MIDlet in MicroEmulator's headless host and taps its canvas as the phone would.
 */
public class StreetCricketTest {

	// With this seed the ball is bowled straight at the stumps, and a left shot sends it to the boundary.
	private static final long STRAIGHT_BALL = 76;

	/**
	 * Holds the previous test's MIDlet, so that start can tell a new instance from one the bridge
	 * still reports.
	 */
	private static StreetCricket last;

	private StreetCricket midlet;

	private CricketCanvas game;

	@Before
	public void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "--device", "device/device.xml", "StreetCricket" });
		// Requiring an instance other than last stops a test from picking up the MIDlet that the
		// previous test has just exited.
		await(() -> MIDletBridge.getCurrentMIDlet() != last && MIDletBridge.getCurrentMIDlet() instanceof StreetCricket
				&& ((StreetCricket) MIDletBridge.getCurrentMIDlet()).gameCanvas != null);
		midlet = last = (StreetCricket) MIDletBridge.getCurrentMIDlet();
		game = midlet.gameCanvas;
	}

	@After
	public void stop() throws Exception {
		// one running canvas at a time: CricketCanvas.state is static
		Thread loop = game.thread;
		// The thread is read before exiting because exit clears gameCanvas, and the exit test has
		// already exited, so exit is not called again.
		if (midlet.gameCanvas != null) {
			midlet.exit();
		}
		if (loop != null) {
			// The join is bounded at five seconds so that a stuck loop cannot hang the suite.
			loop.join(5000);
		}
	}

	/**
	 * Polls every 5 ms and fails with "timed out" after 15 seconds; a condition that is already
	 * true returns at once.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/**
	 * Pressing and releasing at the same point means a button hit on the press is also released
	 * inside, so it fires.
	 */
	private void tap(int x, int y) {
		game.pointerPressed(x, y);
		game.pointerReleased(x, y);
	}

	// Taps again until the game takes it, as a player does.
	private void tapUntil(int x, int y, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each tap, so no extra tap lands once the game has taken
		// one.
		await(() -> {
			if (!condition.getAsBoolean()) {
				tap(x, y);
			}
			return condition.getAsBoolean();
		});
	}

	private void menu() throws InterruptedException {
		// Waiting for a positive top on the about button, not just for the state, makes sure the
		// menu has been laid out before any tap.
		await(() -> CricketCanvas.state == CricketCanvas.PLAYER_SELECT && game.aboutButton != null
				&& game.aboutButton.top > 0);
	}

	private void closeBanner() throws InterruptedException {
		// The banner must already be showing, or the caller is on the wrong screen.
		assertTrue(game.IntroDisplay);
		tapUntil(20, 300, () -> !game.IntroDisplay);
	}

	private void newGame() throws InterruptedException {
		menu();
		// Pointer handlers run on the test thread, so the new state can be asserted straight away.
		tap(180, 377);
		assertEquals(CricketCanvas.ACTION, CricketCanvas.state);
		closeBanner();
	}

	private void bowl() throws InterruptedException {
		// Reseeding just before the tap makes the ball's path repeatable, whatever random draws
		// came earlier.
		CricketCanvas.random = new Random(STRAIGHT_BALL);
		tapUntil(20, 300, () -> game.ballready);
	}

	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		assertEquals(CricketCanvas.STARTING_GAME_SPLASH, CricketCanvas.state);
		menu();
		assertTrue(game.finishedLoading);
		assertFalse(game.gameInProgress);
	}

	@Test
	public void newGameBowlsAndTheNextBallWaitsUntilTheLastHasStopped() throws Exception {
		newGame();
		bowl();
		await(() -> game.ballsBowled == 1 && game.ballSpeed > 0);

		// a tap while the ball is moving bowls nothing
		tap(20, 300);
		assertFalse(game.ballready);

		// left alone, the ball hits the stumps
		await(() -> game.outs == 1);
		await(() -> game.ballSpeed == 0);
		tapUntil(20, 300, () -> game.ballready);
		await(() -> game.ballsBowled == 2);
	}

	@Test
	public void aShotInReachHitsTheBallForRuns() throws Exception {
		newGame();
		bowl();
		// the ball has pitched and rises towards the batsman
		await(() -> game.ballSpeed == 8);
		// This is the left-shot spot; swinging is set during the tap itself.
		tap(37, 562);
		assertTrue(game.swinging);
		await(() -> game.score > 0);
		assertEquals(0, game.outs);
	}

	@Test
	public void reachingTheTargetWinsTheLevelUntilTheTenth() throws Exception {
		newGame();
		// With the score already at the first target, the outcome of the next ball ends the level
		// in SUCCESS.
		game.score = game.levelScores[0];
		bowl();
		await(() -> CricketCanvas.state == CricketCanvas.SUCCESS);
		tapUntil(20, 300, () -> CricketCanvas.state == CricketCanvas.ACTION);
		assertEquals(1, game.currentLevel);
		assertEquals(0, game.score);
		assertEquals(0, game.outs);
		assertEquals(0, game.ballsBowled);

		// Jumps to the tenth level, index 9, whose success goes back to the menu instead of to
		// another level.
		game.currentLevel = 9;
		closeBanner();
		game.score = game.levelScores[9];
		bowl();
		await(() -> CricketCanvas.state == CricketCanvas.SUCCESS);
		tapUntil(20, 300, () -> CricketCanvas.state == CricketCanvas.PLAYER_SELECT);
		assertFalse(game.gameInProgress);
	}

	@Test
	public void tenOutsOrSixtyBallsLoseTheLevel() throws Exception {
		newGame();
		// The straight ball hits the stumps, so it makes the tenth out.
		game.outs = 9;
		bowl();
		await(() -> CricketCanvas.state == CricketCanvas.FAILED);
		tapUntil(20, 300, () -> CricketCanvas.state == CricketCanvas.PLAY_AGAIN);
		// Yes replays the level
		tap(78, 382);
		assertEquals(CricketCanvas.ACTION, CricketCanvas.state);
		assertEquals(0, game.currentLevel);
		assertEquals(0, game.outs);

		closeBanner();
		// The next ball is the sixtieth.
		game.ballsBowled = 59;
		bowl();
		await(() -> CricketCanvas.state == CricketCanvas.FAILED);
		tapUntil(20, 300, () -> CricketCanvas.state == CricketCanvas.PLAY_AGAIN);
		// No returns to the menu
		tap(281, 382);
		assertEquals(CricketCanvas.PLAYER_SELECT, CricketCanvas.state);
		assertFalse(game.gameInProgress);
	}

	@Test
	public void theCornerPausesAndContinueResumes() throws Exception {
		newGame();
		tap(350, 10);
		assertEquals(CricketCanvas.PLAYER_SELECT, CricketCanvas.state);
		assertTrue(game.gameInProgress);
		tap(180, 372);
		assertEquals(CricketCanvas.BOWLER_RETURN, CricketCanvas.state);
		tap(20, 300);
		assertEquals(CricketCanvas.ACTION, CricketCanvas.state);
		bowl();
	}

	@Test
	public void settingsTogglesAreStored() throws Exception {
		menu();
		// The clone keeps the values from before the toggles, because the later calls change
		// settings.
		byte[] before = game.settings.clone();
		tap(180, 432);
		assertEquals(CricketCanvas.SETTING, CricketCanvas.state);
		// each toggle is read back from the store by loadSettings
		tap(180, 400);
		game.loadSettings();
		// Each toggle flips one byte between 0 and 1, and only that byte changes.
		assertArrayEquals(new byte[] { (byte) (1 - before[0]), before[1] }, game.settings);
		tap(180, 480);
		game.loadSettings();
		assertArrayEquals(new byte[] { (byte) (1 - before[0]), (byte) (1 - before[1]) }, game.settings);
		tap(320, 615);
		assertEquals(CricketCanvas.PLAYER_SELECT, CricketCanvas.state);
	}

	@Test
	public void helpTurnsItsPagesAndTheCornerLeaves() throws Exception {
		menu();
		tap(180, 487);
		assertEquals(CricketCanvas.HELP, CricketCanvas.state);
		tap(300, 600);
		// animation_frame_id works as the help page index: the right side steps forward and the
		// left side steps back.
		assertEquals(1, game.animation_frame_id);
		tap(50, 600);
		assertEquals(0, game.animation_frame_id);
		tap(350, 10);
		assertEquals(CricketCanvas.PLAYER_SELECT, CricketCanvas.state);
	}

	@Test
	public void aboutShowsTheCreditsAndHomeReturns() throws Exception {
		menu();
		tap(180, 542);
		assertEquals(CricketCanvas.CREDITS, CricketCanvas.state);
		tap(320, 615);
		assertEquals(CricketCanvas.PLAYER_SELECT, CricketCanvas.state);
	}

	@Test
	public void exitEndsTheMidletAndItsGameLoop() throws Exception {
		menu();
		Thread loop = game.thread;
		tap(285, 615);
		loop.join(5000);
		// The loop thread ending shows that the exit stopped the game loop, not just the MIDlet.
		assertFalse(loop.isAlive());
		assertNull(midlet.gameCanvas);
	}

	// Needs the host's images, so it stands here rather than in ButtonTest.
	@Test
	public void aTransparentButtonIgnoresTouchesOnItsClearPixels() throws Exception {
		menu();
		// left half clear, right half opaque
		int[] argb = new int[20 * 10];
		// A 20×10 image whose columns 0–9 have zero alpha and whose columns 10–19 are opaque
		// green.
		for (int i = 0; i < argb.length; i++) {
			argb[i] = i % 20 < 10 ? 0 : 0xFF00FF00;
		}
		Image image = Image.createRGBImage(argb, 20, 10, true);
		Button button = new Button(100, 100, image, image);
		button.mode = Button.TRANSPARENT_MODE;

		// At the same row, x = 103 lies three pixels into the image, on the clear half, and x =
		// 114 lies fourteen pixels in, on the opaque half.
		assertFalse(button.hitTest(103, 105));
		assertTrue(button.hitTest(114, 105));
	}
}
