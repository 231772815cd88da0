/*
 * Drives the game's activities under Robolectric, one round at a time. Before each test,
 * freshProcess resets the static GameState. startRound then opens the launcher, presses Play and
 * builds the play activity from the intent it started. Tests steer a round by writing GameState
 * fields, tapping board cells or calling the click handlers, and check the state, the bitmaps and
 * texts of one drawn frame, and the activities started next. The game loop advances only when idle
 * moves the main looper's clock. roundEnd pauses and stops the play activity and opens the
 * game-over screen that its intent names.
 */
package net.alnero.alien20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.GameState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher, a round, its controls and dialogs, its end and what follows. */
@RunWith(RobolectricTestRunner.class)
public class GameFlowTest {

	/**
	 * The launcher from the last startRound. Its controller is kept in play so that tests and
	 * roundEnd can drive the round's lifecycle (pause, stop, restart, resume).
	 */
	MenuActivity menu;
	ActivityController<PlayActivity> play;

	/** GameState is static: give each test what a fresh process has. */
	@Before
	public void freshProcess() {
		// Ten-minute sounds: the shadow player's looping of a short sound multiplies its events.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Only these five fields are reset here; every other GameState field keeps what the
		// previous test left in it.
		GameState.screenTag = "Menu";
		GameState.bitmapsLoaded = true;
		GameState.musicReady = false;
		GameState.selectedX = null;
		GameState.selectedY = null;
	}

	/** Launcher, then its Play button; the alien is parked where given (null: where the level put it). */
	PlayActivity startRound(Integer alienX, Integer alienY, Integer alienDirection) {
		// A new launcher on each call, so each round starts from its own MenuActivity.
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.clickPlay(null);
		// setup() runs create, start and resume with the intent that the Play button started.
		play = Robolectric.buildActivity(PlayActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
		// Parking happens after setup, so these values overwrite the position the level gave the
		// alien.
		if (alienX != null) {
			GameState.alienX = alienX;
			GameState.alienY = alienY;
			GameState.alienDirection = alienDirection;
		}
		return play.get();
	}

	/**
	 * Moves the shadow main looper's clock ahead by ms and runs every message due in that span;
	 * the game loop only advances this way.
	 */
	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static void tapCell(PlayActivity game, int x, int y) {
		// Centre of the cell in pixels; with tileSize 4, cell (2, 20) gives (10, 82).
		float px = x * GameState.tileSize + GameState.tileSize / 2f, py = y * GameState.tileSize + GameState.tileSize / 2f;
		// Only ACTION_DOWN is sent; the board acts on the press without an up event.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0);
		game.findViewById(R.id.act_play_drawboard).dispatchTouchEvent(down);
	}

	/** The bitmaps and texts one frame of the board draws. */
	static List<Object> drawFrame(PlayActivity game) {
		List<Object> drawn = new ArrayList<>();
		// Records the bitmap objects and texts passed to these three overloads instead of painting
		// them, so tests can check which tiles and labels a frame contains; other draw calls go
		// unrecorded.
		Canvas canvas = new Canvas(Bitmap.createBitmap(GameState.screenWidth, GameState.screenHeight, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
				drawn.add(bitmap);
			}

			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				drawn.add(bitmap);
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		// draw runs the board's drawing at once onto the recording canvas.
		game.findViewById(R.id.act_play_drawboard).draw(canvas);
		return drawn;
	}

	/** Ends the round the way the given set-up leads to and opens the game-over screen it started. */
	GameOverActivity roundEnd() {
		// One second of looper time lets the loop reach the end its set-up leads to. The started
		// intent is read only after pause and stop, and the test fails unless it names
		// GameOverActivity.
		idle(1000);
		play.pause().stop();
		Intent next = shadowOf(play.get()).getNextStartedActivity();
		assertEquals(GameOverActivity.class.getName(), next.getComponent().getClassName());
		// Built from that intent, so the game-over screen gets whatever the round put in it.
		return Robolectric.buildActivity(GameOverActivity.class, next).setup().get();
	}

	/** Walks from (12, 24) onto the exit below it with all fuel counted, beside the waiting alien. */
	GameOverActivity winRound() {
		// Alien at (13, 25), right next to the exit cell below the player.
		PlayActivity game = startRound(13, 25, 0);
		// Tests set this high to keep the alien from stepping; the caught test does the opposite
		// by setting the counter to the limit.
		GameState.alienStepLimit = 1000;
		GameState.playerX = 12;
		GameState.playerY = 24;
		// Counts all fuel as collected, which the exit needs for a win.
		GameState.fuelCollected = GameState.fuelCount;
		tapCell(game, GameState.exitX, GameState.exitY);
		return roundEnd();
	}

	@Test
	public void launcherSetsUpStateAndOpensScreens() {
		// Sound is off, and one ;-terminated best score and ID tag are stored; the asserts show
		// the first entry lands at index 1 of bestScores and scoreIdTags.
		getPrefs().edit().putBoolean("SoundON", false).putString("ScoreVsechMap", "4321;").putString("ScoreIDtagVsechMap", "ABCD1234;").commit();
		menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Screen and tile sizes are worked out when the launcher is created; with Robolectric's
		// default display they come to 320, 470 and 4.
		assertEquals(320, (int) GameState.screenWidth);
		assertEquals(470, (int) GameState.screenHeight);
		assertEquals(4, (int) GameState.tileSize);
		assertFalse(GameState.soundOn);
		assertEquals(4321L, (long) GameState.bestScores[1]);
		assertEquals("ABCD1234", GameState.scoreIdTags[1]);
		menu.clickPlay(null);
		assertEquals(PlayActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// clickHallOfFame also starts an activity, and the next check reads it from the same
		// launcher.
		menu.clickHallOfFame(null);
		assertEquals(HallOfFameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	/** The game's clock runs on System.currentTimeMillis, real time here; the loop on the looper's clock. */
	@Test
	public void roundDrawsBoardAndLoopMovesAlienAndClock() {
		// No parking: the alien stays where the level put it.
		PlayActivity game = startRound(null, null, null);
		idle(50);
		List<Object> drawn = drawFrame(game);
		// Each wall draws the shared wall bitmap once, so its count equals wallCount; the ten fuel
		// pickups likewise draw fuelTile ten times.
		assertEquals(GameState.wallCount, (Integer) Collections.frequency(drawn, DrawBoard.wallTile));
		assertEquals(10, Collections.frequency(drawn, DrawBoard.fuelTile));
		assertTrue(drawn.containsAll(List.of(DrawBoard.exitIcon, DrawBoard.exitDoorIcon, DrawBoard.viewMask)));
		assertTrue(drawn.contains(DrawBoard.alienFrames.get(GameState.alienFrame)));
		assertTrue(drawn.contains(DrawBoard.playerFrames.get(GameState.playerFrame)));
		// "0 / 10" is the fuel counter at the start of a round.
		assertTrue(drawn.containsAll(List.of(GameState.timeText, "0 / 10")));
		assertFalse("sound is on", drawn.contains(DrawBoard.soundOffIcon));

		int alienX = GameState.alienX, alienY = GameState.alienY;
		// Two seconds of looper time is enough for the loop to move the alien at least once.
		idle(2000);
		assertTrue(alienX != GameState.alienX || alienY != GameState.alienY);
		// The comment's 535.5 s left means a total of 600 000 ms; 535.5 s is 8 min 55.5 s, shown
		// as "08:55".
		GameState.timeGame = 64500L; // 535.5 s left, less the next frame's few ms
		idle(50);
		assertTrue(drawFrame(game).contains("08:55"));

		// Within the alert radius the warning blinks and the distance shows.
		GameState.alienX = GameState.playerX + 20;
		GameState.alienY = GameState.playerY;
		GameState.alienStepLimit = 1000;
		GameState.alertCounter = 0;
		idle(50);
		drawn = drawFrame(game);
		assertTrue(GameState.alienAlerted);
		assertTrue(drawn.contains(DrawBoard.alienWarningIcon));
		assertTrue(drawn.contains("20.0"));
	}

	@Test
	public void tapWalksAlongClearLineAndCollectsFuel() {
		// The alien is parked far off at (59, 20) so that it stays out of the player's way.
		PlayActivity game = startRound(59, 20, 0);
		GameState.alienStepLimit = 1000;
		tapCell(game, 2, 37); // in line, but farther than targetRadius
		assertFalse(GameState.movingToTarget);
		tapCell(game, 2, 20); // fuel pickup 3, 18 cells down
		assertTrue(GameState.movingToTarget);
		// The player walks from row 2 to row 20, and six seconds of looper time covers those 18
		// cells.
		idle(6000);
		assertEquals(2, (int) GameState.playerX);
		assertEquals(20, (int) GameState.playerY);
		// Walking onto pickup 3 clears its flag and raises the counter to "1 / 10".
		assertFalse(GameState.fuelActive[3]);
		assertTrue(drawFrame(game).contains("1 / 10"));
		// The tap is refused because of the wall in between, so the player does not move even
		// after a second of idling.
		tapCell(game, 12, 20); // a wall at (4, 20) blocks the line
		assertFalse(GameState.movingToTarget);
		idle(1000);
		assertEquals(2, (int) GameState.playerX);
	}

	@Test
	public void controlsTurnStepStopAndToggleSound() {
		PlayActivity game = startRound(59, 20, 0);
		GameState.alienStepLimit = 1000;
		// A new round faces down (direction 2), so the first press takes one step from row 2 to
		// row 3 at once and keeps moving; a second press stops it.
		game.clickStopGo(null); // facing down: one step at once
		assertEquals(3, (int) GameState.playerY);
		assertTrue(GameState.movingToTarget);
		game.clickStopGo(null);
		assertFalse(GameState.movingToTarget);
		// Direction codes: 0 up, 1 right, 2 down, 3 left.
		game.clickUp(null);
		assertEquals(0, (int) GameState.direction);
		game.clickRight(null);
		assertEquals(1, (int) GameState.direction);
		game.clickDown(null);
		assertEquals(2, (int) GameState.direction);
		game.clickLeft(null);
		assertEquals(3, (int) GameState.direction);
		// Facing left from column 2, the step is blocked and playerX stays 2.
		game.clickStopGo(null); // the wall on the left stops it
		assertEquals(2, (int) GameState.playerX);
		// Turning sound off stops the music and makes the frame draw soundOffIcon; turning it on
		// again restarts the music.
		game.clickSound(null);
		assertFalse(GameState.soundOn);
		assertFalse(GameState.ambientMusic.isPlaying());
		assertTrue(drawFrame(game).contains(DrawBoard.soundOffIcon));
		game.clickSound(null);
		assertTrue(GameState.soundOn);
		assertTrue(GameState.ambientMusic.isPlaying());
	}

	@Test
	public void pauseAndBackDialogs() {
		PlayActivity game = startRound(59, 20, 0);
		GameState.alienStepLimit = 1000;
		idle(1000);
		// Stopping the activity writes the game time to preferences as TimeGame.
		play.pause().stop();
		long saved = getPrefs().getLong("TimeGame", -1);
		// Coming back shows the paused dialog, and the music stays stopped until it is dismissed.
		play.restart().resume();
		AlertDialog paused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.scrplay_txt_gamepaused), shadowOf(paused).getTitle().toString());
		assertFalse(GameState.ambientMusic.isPlaying());
		// Real time passes here because the game's clock reads System.currentTimeMillis. Since
		// timeGame then differs from the saved value by under 300 ms, the paused span is not
		// counted.
		sleep(500);
		paused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle(50);
		assertTrue(GameState.ambientMusic.isPlaying());
		assertTrue(GameState.timeGame >= saved && GameState.timeGame < saved + 300);

		// Back shows the quit dialog. Three seconds of looper time and half a second of real time
		// pass while it is open, yet the game time grows by under 300 ms.
		game.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.getString(R.string.scrplay_txt_backtomenu), shadowOf(quit).getTitle().toString());
		saved = GameState.timeGame;
		idle(3000);
		sleep(500);
		// The negative button keeps playing.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(50);
		assertTrue(GameState.timeGame >= saved && GameState.timeGame < saved + 300);

		// Sound is turned off before quitting, and the false SoundON shows the setting is saved
		// when the round is left.
		game.clickSound(null);
		game.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(game.isFinishing());
		assertFalse(getPrefs().getBoolean("SoundON", true));

		// Opening the game again from the launcher releases the last round's music.
		MediaPlayer music = GameState.ambientMusic;
		startRound(59, 20, 0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void caughtTimeOutAndExitEachOpenTheirGameOver() {
		// Caught: the alien two cells below the player steps next to it.
		startRound(2, 4, 0);
		// With the counter already at the limit, the alien takes its step on the next tick.
		GameState.alienStepCounter = GameState.alienStepLimit;
		assertGameOver(roundEnd(), 2, R.string.scrplay_txt_gameover2);

		// Out of time.
		startRound(59, 20, 0);
		// No time left: the round ends in state 3.
		GameState.timeGame = GameState.totalTime;
		assertGameOver(roundEnd(), 3, R.string.scrplay_txt_gameover3);

		// Exit with all fuel: the time left is the score, and a new best score. The alien beside
		// the exit turns the win into no second, lost round.
		GameOverActivity over = winRound();
		assertGameOver(over, 1, R.string.scrplay_txt_gameover1);
		// The game-over screen was started once; the alien next to the exit did not start a second
		// one.
		assertNull(shadowOf(play.get()).getNextStartedActivity());
		// The win's score is the remaining time, which is over 500 000 ms for a round won right
		// away.
		long score = GameState.remainingMs;
		assertTrue(score > 500000);
		assertTrue(((TextView) over.findViewById(R.id.act_go_txt_info)).getText().toString().endsWith(": " + score));

		// The best score survives a restart of the launcher.
		GameState.bestScores[1] = 0L;
		GameState.scoreIdTags[1] = "";
		Robolectric.buildActivity(MenuActivity.class).setup();
		assertEquals(score, (long) GameState.bestScores[1]);
		// The win gave the new best score an eight-character ID tag.
		assertEquals(8, GameState.scoreIdTags[1].length());
	}

	/**
	 * Checks the game state, the start of the info text and the picture; state 2, for example,
	 * expects the drawable gameover_2.
	 */
	static void assertGameOver(GameOverActivity over, int state, int text) {
		assertEquals(state, (int) GameState.gameState);
		assertTrue(((TextView) over.findViewById(R.id.act_go_txt_info)).getText().toString().startsWith(over.getString(text)));
		ImageView picture = over.findViewById(R.id.act_go_img_info);
		assertEquals(over.getResources().getIdentifier("gameover_" + state, "drawable", over.getPackageName()), shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void playAgainStartsFreshRoundAndBackReturnsToLauncher() {
		startRound(59, 20, 0);
		// Five seconds before the end sets timeWarned; moving to the full total then runs the time
		// out.
		GameState.timeGame = GameState.totalTime - 5000; // warned, then out of time
		idle(100);
		assertTrue(GameState.timeWarned);
		GameState.timeGame = GameState.totalTime;
		GameOverActivity over = roundEnd();
		// The fuel sound of the round that just ended, checked below for release.
		MediaPlayer fuel = play.get().fuelSound;
		over.clickPlayAgain(null);
		assertTrue(over.isFinishing());
		// The play activity comes back through restart and resume, and that resets state, clock
		// and screen tag for a new round.
		play.restart().resume();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(fuel).getState());
		assertEquals(0, (int) GameState.gameState);
		assertEquals(0, (int) GameState.fuelCollected);
		assertEquals("00:00", GameState.timeText);
		assertFalse(GameState.timeWarned);
		assertEquals("Play", GameState.screenTag);
		// The clock text moves off "00:00" once a second of looper time has passed.
		idle(1000);
		assertNotEquals("00:00", GameState.timeText);

		GameState.timeGame = GameState.totalTime;
		over = roundEnd();
		// Back to menu makes the play activity finish on its next restart and leaves the tag
		// "PlayReturn".
		over.clickBackToMenu(null);
		play.restart();
		assertTrue(play.get().isFinishing());
		assertEquals("PlayReturn", GameState.screenTag);
	}

	/**
	 * Lets real time pass for the game's wall-clock timer; an interruption is rethrown unchecked.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The preferences file "ALIEN20" where the game keeps sound, scores and game time.
	 */
	static android.content.SharedPreferences getPrefs() {
		return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ALIEN20", Context.MODE_PRIVATE);
	}
}
