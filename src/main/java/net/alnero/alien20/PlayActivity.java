/*
 * Runs one round of a maze chase game on Android: a level held as text rows is parsed into a cell
 * grid, then a Handler loop that reposts itself each frame counts down the clock, walks the player
 * toward a tapped target and steers a roaming alien until the player wins, is caught or runs out
 * of time. Game data lives in static GameState fields written here, with boardView.postInvalidate
 * asking for a redraw after changes, while the sound players are fields of this activity. initGame
 * must run before loadLevel, which fills the arrays initGame allocates and posts the first frame.
 * Pause, stop and back stop the loop and save elapsed time to SharedPreferences, and the resume
 * and back dialogs restore it before reposting. Directions 0 to 3 mean up, right, down and left
 * for both player and alien, and cells coded 9 block both movement and sight.
 */
package net.alnero.alien20;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import unnamed.ActivityHub;
import unnamed.GameState;

public class PlayActivity extends Activity {

	
	/**
	 * Preferences file "ALIEN20" in private mode; it keeps elapsed game time under "TimeGame"
	 * across pauses and the sound choice under "SoundON".
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	DrawBoard boardView;
	/**
	 * Created on the main thread in onCreate, so gameLoop runs on the same thread as the touch
	 * listener and the click handlers, and they never run at the same time.
	 */
	Handler handler;
	LayoutInflater inflater;

	AlertDialog.Builder dialogBuilder;
	/**
	 * One player per effect, made in initGame and released in releaseSounds; each effect checks
	 * GameState.soundOn before it starts.
	 */
	MediaPlayer fuelSound;
	MediaPlayer bleepSound;
	MediaPlayer alienScreamSound;
	MediaPlayer bombTickerSound;
	MediaPlayer ripleyScreamSound;
	MediaPlayer explodeSound;
	MediaPlayer successSound;

	// Ray-casting state shared by the touch handler and hasLineOfSight
	Integer stepX;
	Integer stepY;
	/**
	 * Probes 1 and 3 are the rays on either side across the heading and probe 2 the centre one;
	 * stepX/stepY are the offset per step, e.g. (0, -1) for direction 0.
	 */
	Integer probeX1;
	Integer probeY1;
	Integer probeX2;
	Integer probeY2;
	Integer probeX3;
	Integer probeY3;

	
	/**
	 * One frame of play: clock, player step, alien step, proximity cues and redraw, then a repost
	 * after frameDelayMs (50 ms from initGame). loadLevel and the resume and back dialogs post it;
	 * removeCallbacks in endGame, onPause, onStop and onBackPressed stops it.
	 */
	private Runnable gameLoop = new Runnable() {
		@Override
		public void run() {
			// Any other gameState (1 won, 2 caught, 3 out of time) makes the run do nothing and
			// skip the repost, which ends the loop.
			if (GameState.gameState == 0) {
				// Time is summed from wall-clock gaps between frames, so any gap since lastTick
				// counts; the resume paths reset lastTick for this reason.
				GameState.elapsedDelta = System.currentTimeMillis()	- GameState.lastTick;
				GameState.lastTick = System.currentTimeMillis();
				GameState.timeGame = GameState.timeGame	+ GameState.elapsedDelta;
				// Worked example: totalTime 600000 and timeGame 534800 give remainingMs 65200,
				// which is 1 minute and 65 - 60 = 5 seconds, shown as "01:05".
				GameState.remainingMs = GameState.totalTime - GameState.timeGame;
				GameState.remainingMinutes = TimeUnit.MILLISECONDS.toMinutes(GameState.remainingMs);
				GameState.remainingSeconds = (TimeUnit.MILLISECONDS.toSeconds(GameState.remainingMs) - (GameState.remainingMinutes * 60));
				GameState.timeText = String.format("%02d:%02d", GameState.remainingMinutes, GameState.remainingSeconds);
				// timeWarned makes this fire once: on the first frame below 10 s the colour
				// changes, clockTextSize doubles and the ticker starts.
				if (GameState.remainingMs < 10000 && GameState.timeWarned == false) {
					GameState.timeWarned = true;
					GameState.clockColor = 0xAAE04006;
					GameState.clockTextSize = (GameState.clockTextSize * 2);
					if (GameState.soundOn) {
						bombTickerSound.start();
					}
				}
				// Time out: the explosion plays, gameState 3 is set before endGame, and this
				// branch does not repost.
				if (GameState.remainingMs <= 0) {
					if (GameState.soundOn) {
						explodeSound.start();
					}
					GameState.gameState = 3;
					endGame();
				} else {
					if (GameState.movingToTarget) {
						// The counter climbs to playerStepLimit and the step happens on the frame
						// where it equals the limit, so limit 5 moves the player every sixth
						// frame, 300 ms at 50 ms a frame. Stopping a walk does not reset it, so
						// the next walk resumes mid-count.
						if (GameState.playerStepCounter
								.equals(GameState.playerStepLimit)) {
							movePlayer();
							GameState.playerStepCounter = 0;
							GameState.playerStepReady = true;
						} else {
							GameState.playerStepCounter += 1;
						}
					}
					// With alienStepLimit 3 the alien steps every fourth frame, faster than the
					// player. A round that the player's step has ended moves the alien no more.
					if (GameState.gameState == 0 && GameState.alienStepCounter
							.equals(GameState.alienStepLimit)) {
						// Fills alienProbe1-3 with the three cells two steps ahead along
						// alienDirection; null means the current heading.
						loadCellsAhead(null);
						if (GameState.alienProbe1 != 9 && GameState.alienProbe2 != 9
								&& GameState.alienProbe3 != 9) {
							// Same coding as the player: 0 is y - 1, 1 is x + 1, 2 is y + 1, 3 is
							// x - 1.
							switch (GameState.alienDirection) {
							case 0:
								GameState.alienY -= 1;
								break;
							case 1:
								GameState.alienX += 1;
								break;
							case 2:
								GameState.alienY += 1;
								break;
							case 3:
								GameState.alienX -= 1;
								break;
							}
							// Capture needs an orthogonal neighbour: alien at (10,5) and player at
							// (11,5) ends the round, while a diagonal (11,6) does not. movePlayer
							// runs the same test after each player step.
							if ((GameState.alienX.equals(GameState.playerX - 1) && GameState.alienY.equals(GameState.playerY)) ||
							(GameState.alienX.equals(GameState.playerX + 1) && GameState.alienY.equals(GameState.playerY)) ||
							(GameState.alienX.equals(GameState.playerX) && GameState.alienY.equals(GameState.playerY - 1)) || 
							(GameState.alienX.equals(GameState.playerX) && GameState.alienY.equals(GameState.playerY + 1))) {
								if (GameState.soundOn) {
									ripleyScreamSound.start();
								}
								GameState.gameState = 2;
								endGame();
							} else {
								// After stepping onto a cell coded 4 the alien keeps its heading
								// only if it sees the player straight ahead; otherwise moveAlien
								// may turn it. hasLineOfSight also plays the scream when it
								// returns true.
								if (GameState.grid[GameState.alienX][GameState.alienY] == 4 && hasLineOfSight(GameState.alienDirection) == false) {
									moveAlien();
								}
							}
						} else {
							// Blocked ahead: only the heading changes this round, so the alien
							// moves again on its next step frame at the earliest.
							moveAlien();
						}
						GameState.alienStepCounter = 0;
						GameState.alienStepReady = true;
					} else {
						GameState.alienStepCounter += 1;
					}
					GameState.tickCount += 1;
					// Straight-line distance in cells, e.g. offsets 3 and 4 give 5.0; the
					// truncated alienDistanceInt sets the bleep rate below.
					GameState.alienDistance = Math.sqrt(Math.pow(
							Math.abs(GameState.playerX - GameState.alienX), 2)
							+ Math.pow(
									Math.abs(GameState.playerY
											- GameState.alienY), 2));
					GameState.alienDistanceInt = GameState.alienDistance.intValue();
					GameState.alienAlerted = false;
					if (GameState.alienDistance <= GameState.alertRadius) {
						// Bleeps come faster as the alien nears: at alienDistanceInt 5 the counter
						// climbs from 0 to 6 over seven frames and bleeps on the seventh, every
						// 350 ms; at 1 it bleeps every third frame.
						if (GameState.alienSoundCounter > GameState.alienDistanceInt) {
							if (GameState.soundOn) {
								bleepSound.start();
							}
							GameState.alienSoundCounter = 0;
						} else {
							GameState.alienSoundCounter += 1;
						}
						// While in range alienAlerted is true for four frames and false on the
						// fifth (alertLimit 4), giving a blinking flag; leaving the radius
						// restarts the cycle.
						if (!GameState.alertLimit.equals(GameState.alertCounter)) {
							GameState.alienAlerted = true;
							GameState.alertCounter += 1;
						} else {
							GameState.alertCounter = 0;
						}
					} else {
						GameState.alertCounter = 0;
					}
					boardView.postInvalidate();
					// This repost also happens when the player's step has just ended the round;
					// that next run exits at the gameState check, so the loop stops one frame
					// later.
					handler.postDelayed(this, GameState.frameDelayMs);
				}
			}
		}
	};

	
	/**
	 * Resets every per-round GameState value and allocates the grid, wall, piece and level arrays,
	 * so it must run before loadLevel, which writes into them. onCreate calls it, and onStart
	 * calls it again on a play-again return.
	 */
	private void initGame() {
		GameState.firstResume = true;
		GameState.levelScore = 0;
		GameState.levelTries = 0;
		GameState.direction = 0;
		GameState.moveCount = 0;
		GameState.movingToTarget = false;
		GameState.playerFrameCount = 3;
		GameState.playerFrame = 0;
		GameState.playerStepReady = false;
		GameState.frameDelayMs = 50;
		GameState.playerStepCounter = 0;
		GameState.playerStepLimit = 5;
		// Level text is rowCount map rows followed by five data lines: player, alien starts, exit,
		// time limit and fuel.
		GameState.levels = new String[GameState.rowCount + 5];
		// The grid is indexed [column][row], that is grid[x][y], throughout.
		GameState.grid = new Integer[GameState.columnCount][GameState.rowCount];
		GameState.probe1 = 0;
		GameState.probe2 = 0;
		GameState.probe3 = 0;
		GameState.fuelCollected = 0;
		GameState.tickCount = 0;
		GameState.killCount = 0;
		GameState.bonusPoints = 0;
		GameState.alienFrameCount = 3;
		GameState.alienFrame = 0;
		GameState.alienStepReady = false;
		GameState.alienStepCounter = 0;
		GameState.alienStepLimit = 3;
		GameState.alienDirection = 0;
		GameState.alienDistance = 0.0;
		GameState.alertRadius = 25.0;
		GameState.targetDistance = 0.0;
		GameState.targetRadius = 20.0;
		GameState.alienSoundCounter = 0;
		GameState.alienDistanceInt = 0;
		GameState.wallCount = 0;
		// wallX/wallY are filled from index 1 by loadLevel; wallCount is reset above.
		GameState.wallX = new Integer[GameState.columnCount
				* GameState.rowCount];
		GameState.wallY = new Integer[GameState.columnCount
				* GameState.rowCount];
		GameState.fuelCount = 0;
		GameState.timeGame = 0L;
		GameState.timeText = "00:00";
		GameState.gameState = 0;
		GameState.alienAlerted = false;
		GameState.alertCounter = 0;
		GameState.alertLimit = 4;
		GameState.timeWarned = false;
		GameState.clockColor = 0x88EEEEEE;
		// Scales the clock font with the screen, e.g. a 1200 px high screen gives 100; the
		// ten-second warning later doubles it.
		GameState.clockTextSize = GameState.screenHeight / 12;
		GameState.fuelTextColor = 0xFFE04006;
		GameState.distanceTextColor = 0x88FFEEEE;
		GameState.hintShown = false;
		GameState.musicReady = false;
		// Three-cell pieces use indices 3n-2 to 3n, so 2000 slots fit at most 666 pieces.
		GameState.partX = new Integer[2000];
		GameState.partY = new Integer[2000];
		// A negative cell keeps the touch mark off the grid until the first tap.
		GameState.touchX = -3;
		GameState.touchY = -3;
		// Only levelIndex 1 is filled here. Each map row has one digit per column: 9 wall, 4 the
		// centre of a 3x3 block, 2 the centre of a horizontal three-cell piece, 3 the centre of a
		// vertical one; loadLevel expands these into cell groups.
		switch (GameState.levelIndex) {
		case 1:
			GameState.levels[0] = "999999999999999999999999999999999999999999999999999999999999999999";
			GameState.levels[1] = "900000009990000000000000000000000000000000000000000000000000000009";
			GameState.levels[2] = "904030409990403333333333333333304033333333333333333333304033330409";
			GameState.levels[3] = "900000009990000000000000000000000000000000000000000000000000000009";
			GameState.levels[4] = "902090209999999999999999999999902099999999999999999999902099990209";
			GameState.levels[5] = "902090209999999999999999999999902099999999999999999999902099990209";
			GameState.levels[6] = "902090209999999999999999999999902099999999999999999999902099990209";
			GameState.levels[7] = "902090209990000000000000000000000000000000000000000099902099990209";
			GameState.levels[8] = "902090209990403333333333333333304033333333333333304099902099990209";
			GameState.levels[9] = "902090209990000000000000000000000000000000000000000099902099990209";
			GameState.levels[10] = "902090209990209999999999999999999999999999999999999999902099990209";
			GameState.levels[11] = "902090209990209999999999999999999999999999999999999999902099990209";
			GameState.levels[12] = "902090209990209000000000000000000000000000000000000099902099990209";
			GameState.levels[13] = "902090209990209040040333333333304033333333333333304099902099990209";
			GameState.levels[14] = "902090209990209000000000000000000000000000000000000099902099990209";
			GameState.levels[15] = "902090209990209999020999999999900099999999999999902099902099990209";
			GameState.levels[16] = "902090209990209999020999999999904099999999999999902099902099990209";
			GameState.levels[17] = "902090209990209999020999999999900099999999999999902099902099990209";
			GameState.levels[18] = "902090209990209999020999999999999999999999999999902099902099990209";
			GameState.levels[19] = "902090000000000000000000000000000000000000000000000000000000000009";
			GameState.levels[20] = "902090403330403333040333333333333333333333333333304033304033330409";
			GameState.levels[21] = "902090000000000000000000000000000000000000000000000000000000000009";
			GameState.levels[22] = "902090209999999999020999999999999999999999999999999999902099990209";
			GameState.levels[23] = "902090209999999999020999999999999999999999999999999999902099990209";
			GameState.levels[24] = "902090209990009999000000000000000000000000000000000099902099990209";
			GameState.levels[25] = "902090209990409999040333333333304033333333333333304099902099990209";
			GameState.levels[26] = "902090209990009999000000000000000000000000000000000099902099990209";
			GameState.levels[27] = "902090209990009999020999999999900099999999999999999999902099990209";
			GameState.levels[28] = "902090209990009999020999999999904099999999999999999999902099990209";
			GameState.levels[29] = "902090209990009999020999999999900099999999999999999999902099990209";
			GameState.levels[30] = "902090209990009999020000000000000000000000000000000099902099990209";
			GameState.levels[31] = "902090209990009999040333333333304033333333333333304099902099990209";
			GameState.levels[32] = "902090209990009999000000000000000000000000000000000099902099990209";
			GameState.levels[33] = "902090209990009999999999999999999999999999999999902099902099990209";
			GameState.levels[34] = "902090209990009999999999999999999999999999999999902099902099990209";
			GameState.levels[35] = "902090209990009999999999999999999999999999999999902099902099990209";
			GameState.levels[36] = "900000009990000000000000000000000000000000000000000000000000000009";
			GameState.levels[37] = "904030409990403333333333333333333333333333333333304033304033330409";
			GameState.levels[38] = "900000009990000000000000000000000000000000000000000000000000000009";
			GameState.levels[39] = "999999999999999999999999999999999999999999999999999999999999999999";
			// Player start as x;y;direction: cell (2,2) facing down. String.split drops the
			// trailing empty field.
			GameState.levels[40] = "2;2;2;";
			// Alien starts as x;y;direction triples; twelve numbers give four starts, one picked
			// at random on each load.
			GameState.levels[41] = "59;20;3;15;37;1;35;2;1;32;20;3;";
			// Exit at (12,25) with rotation 0, which puts the door two cells above at (12,23).
			GameState.levels[42] = "12;25;0";
			// Time limit in milliseconds: 600000 shows as 10:00 when play starts.
			GameState.levels[43] = "600000;";
			// Ten fuel cells as x;y pairs; all must be collected before the exit counts.
			GameState.levels[44] = "12;2;16;13;2;20;12;37;56;11;32;28;32;16;32;5;50;8;50;25;";
			// Nine-cell blocks use indices 9n-8 to 9n, so 999 slots hold at most 110 blocks.
			GameState.groupX = new Integer[999];
			GameState.groupY = new Integer[999];
			break;
		}
		// MediaPlayer.create returns null when a resource cannot be prepared; releaseSounds checks
		// for that. The last round's players are released before new ones are made.
		releaseSounds();
		fuelSound = MediaPlayer.create(this, R.raw.fuel_collect);
		bleepSound = MediaPlayer.create(this, R.raw.bleep);
		alienScreamSound = MediaPlayer.create(this, R.raw.alien_scream);
		bombTickerSound = MediaPlayer.create(this, R.raw.bomb_ticker);
		ripleyScreamSound = MediaPlayer.create(this, R.raw.ripley_scream);
		explodeSound = MediaPlayer.create(this, R.raw.spaceship_explode);
		successSound = MediaPlayer.create(this, R.raw.success);
	}

	
	/**
	 * Order matters: initGame resets state first, the window feature request comes before
	 * setContentView as Android requires, and loadLevel runs last because it needs boardView, the
	 * handler and the sizes set here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("ALIEN20", Context.MODE_PRIVATE);
		initGame();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_play);
		handler = new Handler();
		boardView = ((DrawBoard) findViewById(R.id.act_play_drawboard));
		inflater = getLayoutInflater();
		// Sprites span three tiles and icons two, e.g. tileSize 20 gives 60 px sprites and 40 px
		// icons; tileSize and the screen sizes must already be set in GameState.
		GameState.spriteSize = GameState.tileSize * 3;
		GameState.iconSize = GameState.tileSize * 2;
		GameState.fuelTextSize = GameState.tileSize * 2;
		GameState.distanceTextSize = GameState.iconSize;		
		View v = this.findViewById(R.id.act_play_drawboard);
		v.getLayoutParams().width = GameState.screenWidth;
		v.getLayoutParams().height = GameState.screenHeight;		
		// The view mask is twice the screen width; e.g. a 720 px wide screen gives 1440 px,
		// and both board offsets become -720.
		GameState.viewMaskSize = GameState.screenWidth * 2;
    	// Half the mask size negated, so the mask starts one screen width left of and above the
    	// origin.
    	GameState.boardOffsetX = (GameState.viewMaskSize / 2) * -1;
    	GameState.boardOffsetY = (GameState.viewMaskSize / 2) * -1;
		// ambientMusic is static and shared, so it is created only when it is not marked ready; an
		// earlier screen's player is released first.
		if (GameState.musicReady == null || !GameState.musicReady) {
			if (GameState.ambientMusic != null) {
				GameState.ambientMusic.release();
			}
			GameState.ambientMusic = MediaPlayer.create(this, R.raw.ambient);
			GameState.ambientMusic.setLooping(true);
			GameState.musicReady = true;
		}
		// Turns a tap into a walk target: the tapped cell is mapped to its piece's centre, and if
		// that centre is within targetRadius and on a straight open line from the player,
		// direction and movingToTarget are set for gameLoop to act on.
		View.OnTouchListener touchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Pixels to cells by integer division, e.g. x 135 with tileSize 20 is column
					// 6.
					GameState.touchX = (int) (event.getX() / GameState.tileSize);
					GameState.touchY = (int) (event.getY() / GameState.tileSize);
					// Every tap first stops the current walk, even one that selects nothing.
					GameState.movingToTarget = false;
					// Taps beyond the last column or row are ignored; tapping a wall or the
					// player's own cell only stops movement.
					if (GameState.touchX <= GameState.columnCount - 1 && GameState.touchY <= GameState.rowCount - 1) {
						if (GameState.grid[GameState.touchX][GameState.touchY] != 9) {
							boolean endpointReached = false;
							if (!(GameState.touchX.equals(GameState.playerX) && GameState.touchY.equals(GameState.playerY))) {
								// When the cell is in no piece, selectPieceAt leaves
								// selectedX/selectedY unchanged, so the previous target is
								// measured.
								selectPieceAt(GameState.touchX, GameState.touchY);
								GameState.targetDistance = Math.sqrt(Math.pow(
										Math.abs(GameState.playerX - GameState.selectedX), 2)
										+ Math.pow(
												Math.abs(GameState.playerY - GameState.selectedY), 2));
								// targetRadius is 20 cells from initGame; a farther target gets no
								// heading.
								if (GameState.targetDistance <= GameState.targetRadius) {
									// Headings are tried up, right, down, left, and the first
									// whose centre ray meets the target wins; only probe 2 is
									// walked here.
									for (int dir_check = 0; dir_check <= 3; dir_check++) {
										switch (dir_check) {
										case 0:
											probeX1 = GameState.playerX - 1;
											probeY1 = GameState.playerY;
											probeX2 = GameState.playerX;
											probeY2 = GameState.playerY;
											probeX3 = GameState.playerX	+ 1;
											probeY3 = GameState.playerY;
											stepX = 0;
											stepY = -1;														
										break;
										case 1:
											probeX1 = GameState.playerX;
											probeY1 = GameState.playerY	- 1;
											probeX2 = GameState.playerX;
											probeY2 = GameState.playerY;
											probeX3 = GameState.playerX;
											probeY3 = GameState.playerY + 1;
											stepX = 1;
											stepY = 0;
										break;
										case 2:
											probeX1 = GameState.playerX - 1;
											probeY1 = GameState.playerY;
											probeX2 = GameState.playerX;
											probeY2 = GameState.playerY;
											probeX3 = GameState.playerX	+ 1;
											probeY3 = GameState.playerY;
											stepX = 0;
											stepY = 1;
										break;
										case 3:
											probeX1 = GameState.playerX;
											probeY1 = GameState.playerY	- 1;
											probeX2 = GameState.playerX;
											probeY2 = GameState.playerY;
											probeX3 = GameState.playerX;
											probeY3 = GameState.playerY + 1;
											stepX = -1;
											stepY = 0;														
											break;
										}
										while (true) {
											// The ray steps from the player's cell until a wall;
											// in level 1 every border cell is 9, which ends each
											// ray inside the grid.
											if (GameState.grid[probeX2][probeY2] != 9) {
												if (!(probeX2.equals(GameState.selectedX) && probeY2.equals(GameState.selectedY))) {
													probeX2 += stepX;
													probeY2 += stepY;
												} else {
													GameState.direction = dir_check;
													GameState.movingToTarget = true;
													endpointReached = true;
													break;
												}
											} else {
												break;
											}
										}
										// Leaves the direction loop once a heading has reached the
										// target.
										if (endpointReached) {
											break;
										}
									}
								}
							}
						}
					}
				}
				// Returning true consumes the event, which keeps the later events of the same
				// gesture coming to this listener.
				return true;
			}
		};
		findViewById(R.id.act_play_drawboard)
		.setOnTouchListener(touchListener);			
		loadLevel();
	}

	/**
	 * Finds which piece holds cell (x, y) and writes that piece's centre to selectedX/selectedY.
	 * Blocks are searched before three-cell pieces, so a cell in both resolves to the block.
	 * Example: a match at group index 14 gives block (14 - 1) / 9 + 1 = 2, centre at index 10; a
	 * match at part index 5 gives piece 2, centre at index 4. With no match the selection stays
	 * and threeIndex is 0.
	 */
	public static void selectPieceAt(Integer x, Integer y) {
		for (Integer h = 1; h <= GameState.nineCount * 9; h++) {
			if (x.equals(GameState.groupX[h])
					&& y.equals(GameState.groupY[h])) {
				GameState.nineIndex = ((h - 1) / 9) + 1;
				GameState.selectedX = GameState.groupX[GameState.nineIndex * 9 - 8];
				GameState.selectedY = GameState.groupY[GameState.nineIndex * 9 - 8];
				return;
			}
		}
		GameState.threeIndex = 0;
		for (Integer h = 1; h <= GameState.threeCount * 3; h++) {
			if (x.equals(GameState.partX[h]) && y.equals(GameState.partY[h])) {
				GameState.threeIndex = ((h - 1) / 3) + 1;
				GameState.selectedX = GameState.partX[GameState.threeIndex * 3 - 2];
				GameState.selectedY = GameState.partY[GameState.threeIndex * 3 - 2];
				return;
			}
		}
	}

	
	/**
	 * screenTag carries the game-over screen's choice: back to menu releases sounds, saves the
	 * sound setting and finishes; play again reruns initGame and loadLevel. Each path leaves a
	 * different tag, so a later onStart does not repeat the action.
	 */
	@Override
	public void onStart() {
		super.onStart();
		(ActivityHub.getInstance(this)).activityStart(this);
		if (GameState.screenTag.equals("GameOver-BackToMenu")) {
			GameState.screenTag = "PlayReturn";
			releaseSounds();
			saveSoundSetting();
			finish();
		} else {
			if (GameState.screenTag.equals("GameOver-PlayAgain")) {
				initGame();
				loadLevel();
				GameState.screenTag = "Play";
			} else {
				GameState.screenTag = "Play";
			}
		}
	}

		
	/**
	 * Parses the level text from initGame into grid plus the wall, block and piece lists, then
	 * reads the player, alien, exit, time and fuel lines. It decodes bitmaps when bitmapsLoaded is
	 * true, resets lastTick, starts the music and posts the first frame, relying on initGame for a
	 * zero wallCount and for allocated groupX and partX.
	 */
	private void loadLevel() {

		
		GameState.nineCount = 0;
		GameState.threeCount = 0;
		GameState.markerCount = 0;
		// Marker lists are 1-based, so 50 slots hold at most 49 blocks.
		GameState.pointX = new Integer[50];
		GameState.pointY = new Integer[50];
		for (int rowIndex = 0; rowIndex <= GameState.rowCount - 1; rowIndex++) {
			for (int colIndex = 0; colIndex <= GameState.columnCount - 1; colIndex++) {
				// One character per column; rows are scanned top to bottom, left to right, which
				// fixes the numbering of walls, blocks and pieces.
				String cellVal = GameState.levels[rowIndex].substring(colIndex,	colIndex + 1);
				// Only these digits are copied into grid; the checks below then read that cell.
				if (cellVal.equals("0") || cellVal.equals("2") || cellVal.equals("3") || cellVal.equals("4") || cellVal.equals("9")) {
					GameState.grid[colIndex][rowIndex] = Integer.valueOf(GameState.levels[rowIndex].substring(colIndex, colIndex + 1));
				}
				// wallCount is incremented before use, so walls start at index 1.
				if (GameState.grid[colIndex][rowIndex] == 9) {
					GameState.wallCount = GameState.wallCount + 1;
					GameState.wallX[GameState.wallCount] = colIndex;
					GameState.wallY[GameState.wallCount] = rowIndex;
				}
				if (GameState.grid[colIndex][rowIndex] == 4) {
					// Block n fills 9n-8 to 9n: centre first, then the row above left to right,
					// the left and right neighbours, and the row below. A first block centred at
					// (5,2) puts (5,2) at index 1, (4,1) at 2 and (5,1) at 3.
					GameState.nineCount = GameState.nineCount + 1;
					GameState.nineIndex = GameState.nineCount * 9 - 8;
					GameState.markerCount = GameState.markerCount + 1;
					GameState.pointX[GameState.markerCount] = colIndex;
					GameState.pointY[GameState.markerCount] = rowIndex;
					GameState.groupX[GameState.nineIndex] = colIndex;
					GameState.groupY[GameState.nineIndex] = rowIndex;
					GameState.groupX[GameState.nineIndex + 1] = colIndex - 1;
					GameState.groupY[GameState.nineIndex + 1] = rowIndex - 1;
					GameState.groupX[GameState.nineIndex + 2] = colIndex;
					GameState.groupY[GameState.nineIndex + 2] = rowIndex - 1;
					GameState.groupX[GameState.nineIndex + 3] = colIndex + 1;
					GameState.groupY[GameState.nineIndex + 3] = rowIndex - 1;
					GameState.groupX[GameState.nineIndex + 4] = colIndex - 1;
					GameState.groupY[GameState.nineIndex + 4] = rowIndex;
					GameState.groupX[GameState.nineIndex + 5] = colIndex + 1;
					GameState.groupY[GameState.nineIndex + 5] = rowIndex;
					GameState.groupX[GameState.nineIndex + 6] = colIndex - 1;
					GameState.groupY[GameState.nineIndex + 6] = rowIndex + 1;
					GameState.groupX[GameState.nineIndex + 7] = colIndex;
					GameState.groupY[GameState.nineIndex + 7] = rowIndex + 1;
					GameState.groupX[GameState.nineIndex + 8] = colIndex + 1;
					GameState.groupY[GameState.nineIndex + 8] = rowIndex + 1;
				}
				// Code 2 is a horizontal piece stored as centre, left, right. Codes 2 and 3 share
				// threeCount, so both kinds are numbered together in scan order.
				if (GameState.grid[colIndex][rowIndex] == 2) {
					GameState.threeCount = GameState.threeCount + 1;
					GameState.threeIndex = GameState.threeCount * 3 - 2;
					GameState.partX[GameState.threeIndex] = colIndex;
					GameState.partY[GameState.threeIndex] = rowIndex;
					GameState.partX[GameState.threeIndex + 1] = colIndex - 1;
					GameState.partY[GameState.threeIndex + 1] = rowIndex;
					GameState.partX[GameState.threeIndex + 2] = colIndex + 1;
					GameState.partY[GameState.threeIndex + 2] = rowIndex;
				}
				// Code 3 is a vertical piece stored as centre, above, below.
				if (GameState.grid[colIndex][rowIndex] == 3) {
					GameState.threeCount = GameState.threeCount + 1;
					GameState.threeIndex = GameState.threeCount * 3 - 2;
					GameState.partX[GameState.threeIndex] = colIndex;
					GameState.partY[GameState.threeIndex] = rowIndex;
					GameState.partX[GameState.threeIndex + 1] = colIndex;
					GameState.partY[GameState.threeIndex + 1] = rowIndex - 1;
					GameState.partX[GameState.threeIndex + 2] = colIndex;
					GameState.partY[GameState.threeIndex + 2] = rowIndex + 1;
				}
			}
		}
		// The data lines follow the map at rowCount, rowCount + 1 and so on, in fixed order.
		String[] playerData = GameState.levels[GameState.rowCount].split(";");
		GameState.playerX = Integer.valueOf(playerData[0]);
		GameState.playerY = Integer.valueOf(playerData[1]);
		GameState.direction = Integer.valueOf(playerData[2]);
		String[] alienData = GameState.levels[GameState.rowCount + 1].split(";");
		Integer alienX = 0;		
		Integer alienY = 0;
		Integer alienDir = 0;
		// The alien starts at a random one of the listed (x; y; direction) triples
		Integer groupCount = alienData.length / 3;
		Random rng = new Random();
		// randomGroup is the offset of a triple's first field: with four triples, nextInt(4) = 1
		// gives offset 3, the start (15,37) facing right.
		Integer randomGroup = rng.nextInt(groupCount) * 3;
		alienX = Integer.valueOf(alienData[randomGroup]);
		alienY = Integer.valueOf(alienData[randomGroup + 1]);
		alienDir = Integer.valueOf(alienData[randomGroup + 2]);
		GameState.alienX = alienX;
		GameState.alienY = alienY;
		GameState.alienDirection = alienDir;				
		String[] exitData = GameState.levels[GameState.rowCount + 2].split(";");
		GameState.exitX = Integer.valueOf(exitData[0]);
		GameState.exitY = Integer.valueOf(exitData[1]);
		GameState.exitRotation = Integer.valueOf(exitData[2]);
		String[] timeData = GameState.levels[GameState.rowCount + 3].split(";");
		GameState.totalTime = Long.valueOf(timeData[0]);
		// remainingMs starts at the full time until the first frame recomputes it.
		GameState.remainingMs = GameState.totalTime;
		GameState.remainingMinutes = 0L;
		GameState.remainingSeconds = 0L;
		String[] fuelData = GameState.levels[GameState.rowCount + 4].split(";");
		// Twenty numbers give 10 fuel cells; the arrays are sized count + 1 and filled from index
		// 1, matching the 1-based loop in movePlayer.
		GameState.fuelCount = fuelData.length / 2;
		GameState.fuelX = new Integer[GameState.fuelCount + 1];
		GameState.fuelY = new Integer[GameState.fuelCount + 1];
		GameState.fuelActive = new Boolean[GameState.fuelCount + 1];
		for (int fuelPoint = 0; fuelPoint <= GameState.fuelCount - 1; fuelPoint++) {
			GameState.fuelX[fuelPoint + 1] = Integer.valueOf(fuelData[fuelPoint * 2]);
			GameState.fuelY[fuelPoint + 1] = Integer.valueOf(fuelData[fuelPoint * 2 + 1]);
			GameState.fuelActive[fuelPoint + 1] = true;
		}
		DrawBoard activeBoard = boardView;
		// Bitmaps are decoded only while bitmapsLoaded is true, and the flag is cleared here, so
		// later loads reuse the static DrawBoard images and matrices; doorX/doorY are also set
		// only in this block.
		if (GameState.bitmapsLoaded == true) {
			GameState.bitmapsLoaded = false;
			Resources res = activeBoard.getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			options.inSampleSize = 8;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[16384];
			Integer iSize = GameState.tileSize;			
			// Tiles are one cell wide, icons iconSize and the exit spriteSize, all from the sizes
			// set in onCreate.
			DrawBoard.wallTile = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_brick), iSize, iSize, true);
			DrawBoard.fuelTile = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_fuel), iSize, iSize, true);
			DrawBoard.viewMask = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.ripley_view), GameState.viewMaskSize, GameState.viewMaskSize, true);
			DrawBoard.soundOffIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_sound_off), GameState.iconSize, GameState.iconSize, true);	
			DrawBoard.alienWarningIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_alien_warning), GameState.iconSize, GameState.iconSize, true);
			DrawBoard.fuelIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_fuel_screen), GameState.iconSize, GameState.iconSize, true);			
			DrawBoard.nodeTile = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_uzel), iSize, iSize, true);
			DrawBoard.clickTile = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_klik), iSize, iSize, true);
			DrawBoard.targetMarker = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_klik_stred), iSize * 3, iSize * 3, true);
			DrawBoard.crossingTile = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_krizovatka), iSize * 3, iSize * 3, true);
			DrawBoard.exitIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_exit), GameState.spriteSize, GameState.spriteSize, true);
			DrawBoard.exitDoorIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(res, R.drawable.icon_exit_door), GameState.spriteSize, GameState.tileSize, true);
			// Resetting first keeps repeated loads from stacking transforms.
			DrawBoard.exitMatrix.reset();
			DrawBoard.exitDoorMatrix.reset();
			// Moving each image's centre to the origin makes the rotation below turn it about its
			// own centre.
			DrawBoard.exitMatrix.postTranslate(-DrawBoard.exitIcon.getWidth() / 2, -DrawBoard.exitIcon.getHeight() / 2);
			DrawBoard.exitDoorMatrix.postTranslate(-DrawBoard.exitDoorIcon.getWidth() / 2, -DrawBoard.exitDoorIcon.getHeight() / 2);
			// exitRotation sets both the quarter turns and a door cell two cells from the exit in
			// that direction, e.g. rotation 1 puts the door at (exitX + 2, exitY).
			switch (GameState.exitRotation) {
			case 0:
				DrawBoard.exitMatrix.postRotate(0f);
				DrawBoard.exitDoorMatrix.postRotate(0f);
				GameState.doorX = GameState.exitX;
				GameState.doorY = GameState.exitY - 2;
				break;
			case 1:
				DrawBoard.exitMatrix.postRotate(90f);
				DrawBoard.exitDoorMatrix.postRotate(90f);
				GameState.doorX = GameState.exitX + 2;
				GameState.doorY = GameState.exitY;
				break;
			case 2:
				DrawBoard.exitMatrix.postRotate(180f);
				DrawBoard.exitDoorMatrix.postRotate(180f);
				GameState.doorX = GameState.exitX;
				GameState.doorY = GameState.exitY + 2;
				break;
			case 3:
				DrawBoard.exitMatrix.postRotate(270f);
				DrawBoard.exitDoorMatrix.postRotate(270f);
				GameState.doorX = GameState.exitX - 2;
				GameState.doorY = GameState.exitY;
				break;
			}
			// Puts the rotated centres on their cell centres: with tileSize 20 the exit at (12,25)
			// lands at (250, 510).
			DrawBoard.exitMatrix.postTranslate(GameState.exitX * GameState.tileSize + GameState.tileSize / 2, GameState.exitY * GameState.tileSize + GameState.tileSize / 2);
			DrawBoard.exitDoorMatrix.postTranslate(GameState.doorX * GameState.tileSize + GameState.tileSize / 2, GameState.doorY * GameState.tileSize + GameState.tileSize / 2);
			DrawBoard.playerFrames = activeBoard.loadFrames("icon_ripley", GameState.playerFrameCount);
			DrawBoard.alienFrames = activeBoard.loadFrames("icon_alien", GameState.alienFrameCount);
			activeBoard.postInvalidate();
		}
		// Set just before the first frame, so the clock starts with no elapsed time.
		GameState.lastTick = System.currentTimeMillis();		
		if (GameState.soundOn) {
			// The shared music restarts from the beginning on every load.
			GameState.ambientMusic.seekTo(0);
			GameState.ambientMusic.start();
		}
		handler.postDelayed(gameLoop, GameState.frameDelayMs);
	}

	
	/**
	 * Callers set gameState to 1, 2 or 3 first. Stops the frame loop, silences music and the
	 * ticker, redraws the final board and opens the game-over screen; this activity stays below it
	 * and learns the choice through screenTag in onStart.
	 */
	private void endGame() {
		handler.removeCallbacks(gameLoop);
		GameState.ambientMusic.pause();
		bombTickerSound.pause();
		boardView.postInvalidate();
		startActivity(new Intent(PlayActivity.this, GameOverActivity.class));
	}

	
	/**
	 * Stops the loop and stores elapsed time under "TimeGame", as onPause has just done; music is
	 * paused only while it plays.
	 */
	@Override
	public void onStop() {
		(ActivityHub.getInstance(this)).activityStop();
		if (GameState.ambientMusic.isPlaying()) {
			GameState.ambientMusic.pause();
		}
		handler.removeCallbacks(gameLoop);
		prefsEditor = prefs.edit();
		prefsEditor.putLong("TimeGame", GameState.timeGame);
		prefsEditor.commit();
		super.onStop();
	}

	
	/**
	 * Stopping the loop keeps the clock still while the screen is hidden; the saved timeGame is
	 * what the resume and back dialogs read back.
	 */
	@Override
	protected void onPause() {
		handler.removeCallbacks(gameLoop);
		prefsEditor = prefs.edit();
		prefsEditor.putLong("TimeGame", GameState.timeGame);
		prefsEditor.commit();
		super.onPause();
	}

	
	/**
	 * The first resume after initGame only starts music, since loadLevel already posted the loop.
	 * Later resumes during play show a pause dialog that restarts the loop only on Continue; once
	 * the round has ended neither branch posts it.
	 */
	@Override
	protected void onResume() {
		if (GameState.firstResume == null) {
			GameState.firstResume = true;
		}
		if (GameState.firstResume == false	&& GameState.gameState == 0) {
			dialogBuilder = new AlertDialog.Builder(this,	AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			dialogBuilder
					.setTitle(getResources().getString(R.string.scrplay_txt_gamepaused))
					.setCancelable(false)
					.setNegativeButton("", null)
					.setPositiveButton("", null)
					.setNeutralButton(
						getResources().getString(R.string.scrplay_but_continue),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int id) {
								// Restores the saved time and resets lastTick so the pause is not
								// counted: without it a 30 s pause would take 30000 ms off the
								// clock on the next frame.
								GameState.timeGame = prefs.getLong("TimeGame", 0);
								GameState.lastTick = System.currentTimeMillis();								
								if (GameState.soundOn) {
									GameState.ambientMusic.start();
								}
								handler.postDelayed(gameLoop,	GameState.frameDelayMs);
							}
						}).create().show();
		} else {
			GameState.firstResume = false;
			if (GameState.soundOn) {
				GameState.ambientMusic.start();
			}
		}
		super.onResume();
	}

	
	/**
	 * Back does not close the screen directly: the loop stops and the time is saved, then the
	 * dialog decides.
	 */
	@Override
	public void onBackPressed() {
		handler.removeCallbacks(gameLoop);
		prefsEditor = prefs.edit();
		prefsEditor.putLong("TimeGame", GameState.timeGame);
		prefsEditor.commit();
		dialogBuilder = new AlertDialog.Builder(this,	AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialogBuilder
				.setTitle(getResources().getString(R.string.scrplay_txt_backtomenu))
				.setCancelable(false)
				.setIcon(R.drawable.question_icon)
				.setPositiveButton(
					getResources().getString(R.string.global_txt_quitgame_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int id) {
							// Yes leaves with tag "PlayReturn", releasing the effect players
							// because this activity is finishing.
							GameState.ambientMusic.pause();
							GameState.screenTag = "PlayReturn";
							releaseSounds();
							saveSoundSetting();
							finish();
						}
					}).setNegativeButton(
					getResources().getString(R.string.global_txt_quitgame_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int id) {
							// No restores the time as the pause dialog does, but leaves the music
							// alone because back did not pause it.
							GameState.timeGame = prefs.getLong("TimeGame", 0);
							GameState.lastTick = System.currentTimeMillis();
							handler.postDelayed(gameLoop,	GameState.frameDelayMs);
						}
					}).setNeutralButton("", null).show();
	}

	
	/**
	 * Writes the sound toggle under "SoundON"; commit writes synchronously.
	 */
	private void saveSoundSetting() {
		prefsEditor = prefs.edit();
		prefsEditor.putBoolean("SoundON", GameState.soundOn);
		prefsEditor.commit();
	}

	
	/**
	 * One player step along direction. At the selected centre the walk ends without moving.
	 * Otherwise the three cells two steps ahead are probed: a 9 in any of them, or a 7 in the
	 * middle one, blocks the step. After a step, active fuel on the new cell is taken, the exit is
	 * checked, and the adjacency test can end the round.
	 */
	private void movePlayer() {
		if (GameState.playerX.equals(GameState.selectedX) && GameState.playerY.equals(GameState.selectedY)) {
			GameState.movingToTarget = false;
		} else {
			switch (GameState.direction) {
			case 0:
				// For direction 0 at (10,10) these are (9,8), (10,8) and (11,8).
				GameState.probe1 = GameState.grid[GameState.playerX - 1][GameState.playerY - 2];
				GameState.probe2 = GameState.grid[GameState.playerX][GameState.playerY - 2];
				GameState.probe3 = GameState.grid[GameState.playerX + 1][GameState.playerY - 2];
				break;
			case 1:
				GameState.probe1 = GameState.grid[GameState.playerX + 2][GameState.playerY - 1];
				GameState.probe2 = GameState.grid[GameState.playerX + 2][GameState.playerY];
				GameState.probe3 = GameState.grid[GameState.playerX + 2][GameState.playerY + 1];
				break;
			case 2:
				GameState.probe1 = GameState.grid[GameState.playerX - 1][GameState.playerY + 2];
				GameState.probe2 = GameState.grid[GameState.playerX][GameState.playerY + 2];
				GameState.probe3 = GameState.grid[GameState.playerX + 1][GameState.playerY + 2];
				break;
			case 3:
				GameState.probe1 = GameState.grid[GameState.playerX - 2][GameState.playerY - 1];
				GameState.probe2 = GameState.grid[GameState.playerX - 2][GameState.playerY];
				GameState.probe3 = GameState.grid[GameState.playerX - 2][GameState.playerY + 1];
				break;
			}
			if (GameState.probe2 != 7) {
				if (GameState.probe1 != 9 && GameState.probe2 != 9 && GameState.probe3 != 9) {
					switch (GameState.direction) {
					case 0:
						GameState.playerY -= 1;
						break;
					case 1:
						GameState.playerX += 1;
						break;
					case 2:
						GameState.playerY += 1;
						break;
					case 3:
						GameState.playerX -= 1;
						break;
					}
					// Fuel slots run from 1 to fuelCount; clearing fuelActive makes each cell
					// count once.
					for (int probe = 1; probe <= GameState.fuelCount; probe++) {
						if (GameState.playerX.equals(GameState.fuelX[probe])
								&& GameState.playerY.equals(GameState.fuelY[probe])
								&& GameState.fuelActive[probe]) {
							if (GameState.soundOn) {
								fuelSound.start();
							}
							GameState.fuelCollected += 1;
							GameState.fuelActive[probe] = false;
							boardView.postInvalidate();
						}
					}
					// checkWinCondition can end the round, so the capture test below needs
					// gameState still 0, which avoids a second endGame.
					checkWinCondition();

					if (GameState.gameState == 0 && ((GameState.alienX.equals(GameState.playerX - 1) && GameState.alienY.equals(GameState.playerY)) ||
					(GameState.alienX.equals(GameState.playerX + 1) && GameState.alienY.equals(GameState.playerY)) ||
					(GameState.alienX.equals(GameState.playerX) && GameState.alienY.equals(GameState.playerY - 1)) ||
					(GameState.alienX.equals(GameState.playerX) && GameState.alienY.equals(GameState.playerY + 1)))) {
						if (GameState.soundOn) {
							ripleyScreamSound.start();
						}
						GameState.gameState = 2;
						endGame();
					}
				}
			}
		}
	}

	/**
	 * Needs the player on the exit cell, movingToTarget true and at least fuelCount fuel
	 * collected; then success plays, gameState becomes 1 and the round ends.
	 */
	private void checkWinCondition() {
		if (GameState.exitX.equals(GameState.playerX)
				&& GameState.exitY.equals(GameState.playerY)
				&& GameState.movingToTarget
				&& GameState.fuelCollected >= GameState.fuelCount) {
			if (GameState.soundOn) {
				successSound.start();
			}
			GameState.gameState = 1;
			endGame();
		}
	}

	/**
	 * Same probe pattern as movePlayer, for the alien: the three cells across the heading, two
	 * steps ahead, written to alienProbe1-3. moveAlien passes each candidate heading and gameLoop
	 * passes null for the current one; nothing is moved.
	 */
	private static void loadCellsAhead(Integer checkDir) {
		if (checkDir == null) {
			checkDir = GameState.alienDirection;
		}
		switch (checkDir) {
		case 0:
			GameState.alienProbe1 = GameState.grid[GameState.alienX - 1][GameState.alienY - 2];
			GameState.alienProbe2 = GameState.grid[GameState.alienX][GameState.alienY - 2];
			GameState.alienProbe3 = GameState.grid[GameState.alienX + 1][GameState.alienY - 2];
			break;
		case 1:
			GameState.alienProbe1 = GameState.grid[GameState.alienX + 2][GameState.alienY - 1];
			GameState.alienProbe2 = GameState.grid[GameState.alienX + 2][GameState.alienY];
			GameState.alienProbe3 = GameState.grid[GameState.alienX + 2][GameState.alienY + 1];
			break;
		case 2:
			GameState.alienProbe1 = GameState.grid[GameState.alienX - 1][GameState.alienY + 2];
			GameState.alienProbe2 = GameState.grid[GameState.alienX][GameState.alienY + 2];
			GameState.alienProbe3 = GameState.grid[GameState.alienX + 1][GameState.alienY + 2];
			break;
		case 3:
			GameState.alienProbe1 = GameState.grid[GameState.alienX - 2][GameState.alienY - 1];
			GameState.alienProbe2 = GameState.grid[GameState.alienX - 2][GameState.alienY];
			GameState.alienProbe3 = GameState.grid[GameState.alienX - 2][GameState.alienY + 1];
			break;
		}
	}	

	/**
	 * Chooses a new alienDirection without moving. Left turn, right turn and straight on are
	 * tested in that order; each open one (no 9 in its probe row) becomes a candidate, and one
	 * that sees the player overrides earlier ones, so straight beats right beats left. With no
	 * sighting a random candidate is taken; with none open the alien reverses.
	 */
	private void moveAlien() {
		Integer dirCount = 0, chosenDir = 99;
		Integer[] validDirs = new Integer[4];
		Integer acPos_ccw = GameState.alienDirection - 1;
		Integer acPos_cw = GameState.alienDirection + 1;
		Integer acPos_forward = GameState.alienDirection;
		Random randomGenerator;				
		if (acPos_ccw < 0) {
			acPos_ccw = 3;
		}		
		loadCellsAhead(acPos_ccw);
		if (GameState.alienProbe1 != 9 && GameState.alienProbe2 != 9 && GameState.alienProbe3 != 9) {
			validDirs[dirCount] = acPos_ccw;
			dirCount++;
			if (hasLineOfSight(acPos_ccw) == true) {
				chosenDir = acPos_ccw;
			}			
		}		
		if (acPos_cw > 3) {
			acPos_cw = 0;
		}
		loadCellsAhead(acPos_cw);
		if (GameState.alienProbe1 != 9 && GameState.alienProbe2 != 9 && GameState.alienProbe3 != 9) {
			validDirs[dirCount] = acPos_cw;
			dirCount++;
			if (hasLineOfSight(acPos_cw) == true) {
				chosenDir = acPos_cw;
			}			
		}		
		loadCellsAhead(acPos_forward);
		if (GameState.alienProbe1 != 9 && GameState.alienProbe2 != 9 && GameState.alienProbe3 != 9) {
			validDirs[dirCount] = acPos_forward;
			dirCount++;
			if (hasLineOfSight(acPos_forward) == true) {
				chosenDir = acPos_forward;
			}			
		}		
		if (chosenDir != 99) {
			GameState.alienDirection = chosenDir;
		} else {
			// No open heading: adding 1 twice with wrap reverses, e.g. 3 becomes 0 then 1.
			if (dirCount == 0) {
				acPos_forward = GameState.alienDirection + 1;
				if (acPos_forward > 3) {
					acPos_forward = 0;
				}
				acPos_forward = acPos_forward + 1;
				if (acPos_forward > 3) {
					acPos_forward = 0;
				}
				GameState.alienDirection = acPos_forward;
			} else {
				randomGenerator = new Random();
				GameState.alienDirection = validDirs[randomGenerator.nextInt(dirCount)];
			}
		}
	}	

	/**
	 * Casts three parallel rays along sightDir from the alien's cell and the two cells beside it
	 * across the heading, each stopping at a cell coded 9 or 7. The player is seen if any ray
	 * passes the player's cell, which also plays the scream when sound is on. The probe and step
	 * fields are shared with the touch handler, both on the main thread.
	 */
	private Boolean hasLineOfSight(Integer sightDir) {
		Boolean isVisible = false;
		switch (sightDir) {
		case 0:
			probeX1 = GameState.alienX - 1;
			probeY1 = GameState.alienY;
			probeX2 = GameState.alienX;
			probeY2 = GameState.alienY;
			probeX3 = GameState.alienX + 1;
			probeY3 = GameState.alienY;
			stepX = 0;
			stepY = -1;
			break;
		case 1:
			probeX1 = GameState.alienX;
			probeY1 = GameState.alienY - 1;
			probeX2 = GameState.alienX;
			probeY2 = GameState.alienY;
			probeX3 = GameState.alienX;
			probeY3 = GameState.alienY + 1;
			stepX = 1;
			stepY = 0;
			break;
		case 2:
			probeX1 = GameState.alienX - 1;
			probeY1 = GameState.alienY;
			probeX2 = GameState.alienX;
			probeY2 = GameState.alienY;
			probeX3 = GameState.alienX + 1;
			probeY3 = GameState.alienY;
			stepX = 0;
			stepY = 1;
			break;
		case 3:
			probeX1 = GameState.alienX;
			probeY1 = GameState.alienY - 1;
			probeX2 = GameState.alienX;
			probeY2 = GameState.alienY;
			probeX3 = GameState.alienX;
			probeY3 = GameState.alienY + 1;
			stepX = -1;
			stepY = 0;
			break;
		}
		// The start cell is tested too, and each ray runs on past the player to its blocking cell.
		while (GameState.grid[probeX1][probeY1] != 9
				&& GameState.grid[probeX1][probeY1] != 7) {
			if (probeX1.equals(GameState.playerX)
					&& probeY1.equals(GameState.playerY)) {
				isVisible = true;
			}
			probeX1 += stepX;
			probeY1 += stepY;

		}
		while (GameState.grid[probeX2][probeY2] != 9
				&& GameState.grid[probeX2][probeY2] != 7) {
			if (probeX2.equals(GameState.playerX)
					&& probeY2.equals(GameState.playerY)) {
				isVisible = true;
			}
			probeX2 += stepX;
			probeY2 += stepY;
		}
		while (GameState.grid[probeX3][probeY3] != 9
				&& GameState.grid[probeX3][probeY3] != 7) {
			if (probeX3.equals(GameState.playerX)
					&& probeY3.equals(GameState.playerY)) {
				isVisible = true;
			}
			probeX3 += stepX;
			probeY3 += stepY;
		}
		if (GameState.soundOn && isVisible) {
			alienScreamSound.start();
		}
		return isVisible;
	}

	
	/**
	 * A public void method taking a View is the form an android:onClick layout attribute binds to.
	 * Toggles sound and the ambient music with it; the new value is saved only when the screen is
	 * left through saveSoundSetting.
	 */
	public void clickSound(View v) {
		if (GameState.soundOn) {
			GameState.soundOn = false;
			GameState.ambientMusic.pause();
		} else {
			GameState.soundOn = true;
			GameState.ambientMusic.start();
		}
		boardView.postInvalidate();
	}
	
	/**
	 * Stop clears both flags. Go takes one step at once and lets gameLoop continue; movePlayer's
	 * own win check ran while movingToTarget was still false, so the check is repeated after
	 * setting it.
	 */
	public void clickStopGo(View v) {
		if (GameState.movingToTarget) {
			GameState.movingToTarget = false;
			GameState.playerStepReady = false;
		} else {
			movePlayer();
			GameState.movingToTarget = true;
			GameState.playerStepReady = true;
			checkWinCondition();
		}
		boardView.postInvalidate();
	}
	
	/**
	 * Direction buttons only turn the player; the win check lets a player standing on the exit
	 * with all fuel and movingToTarget set finish the round.
	 */
	public void clickUp(View v) {
		GameState.direction = 0;
		boardView.postInvalidate();
		checkWinCondition();
	}
	
	public void clickRight(View v) {
		GameState.direction = 1;
		boardView.postInvalidate();
		checkWinCondition();
	}
	
	public void clickDown(View v) {
		GameState.direction = 2;
		boardView.postInvalidate();
		checkWinCondition();
	}
	
	public void clickLeft(View v) {
		GameState.direction = 3;
		boardView.postInvalidate();
		checkWinCondition();
	}
	
	/**
	 * A MediaPlayer must not be used after release, so this runs only on the paths that finish the
	 * activity and in initGame, before the round's players are made anew.
	 */
	private void releaseSounds() {
		// On the first call, from initGame in onCreate, all seven fields are still null and
		// nothing is released.
		if (fuelSound != null) {
			fuelSound.stop();
			fuelSound.release();
		}
		if (bleepSound != null) {
			bleepSound.stop();
			bleepSound.release();
		}
		if (alienScreamSound != null) {
			alienScreamSound.stop();
			alienScreamSound.release();
		}
		if (bombTickerSound != null) {
			bombTickerSound.stop();
			bombTickerSound.release();
		}
		if (ripleyScreamSound != null) {
			ripleyScreamSound.stop();
			ripleyScreamSound.release();
		}
		if (explodeSound != null) {
			explodeSound.stop();
			explodeSound.release();
		}
		if (successSound != null) {
			successSound.stop();
			successSound.release();
		}
	}

}
