/*
 * Creates the full-screen menu and fills the shared GameState with the screen size, tile size,
 * sound flag and saved scores, all before either button can open another screen. Its start and
 * stop callbacks register it with ActivityHub.
 */
package net.alnero.alien20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import unnamed.ActivityHub;
import unnamed.GameState;

/**
 * Launcher: sets up GameState from the screen and the preferences, then opens the game or the hall
 * of fame.
 */
public class MenuActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_menu);

		// The largest tile for which the columnCount x rowCount grid fits the screen
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		GameState.screenWidth = metrics.widthPixels;
		GameState.screenHeight = metrics.heightPixels;
		// Integer division picks the smaller fit. For example, on 1920x1080, 1920/66 = 29 and
		// 1080/40 = 27, so tiles are 27 px and the grid takes 1782x1080.
		GameState.tileSize = Math.min(GameState.screenWidth / GameState.columnCount, GameState.screenHeight / GameState.rowCount);

		// On first launch the empty-string defaults make the unpack methods give score 0 and an
		// empty tag for every map.
		SharedPreferences preferences = getSharedPreferences("ALIEN20", Context.MODE_PRIVATE);
		GameState.soundOn = preferences.getBoolean("SoundON", true);
		GameState.unpackBestScores(preferences.getString("ScoreVsechMap", ""));
		GameState.unpackScoreIdTags(preferences.getString("ScoreIDtagVsechMap", ""));
	}


	@Override
	public void onStart() {
		super.onStart();
		// Each onStart raises ActivityHub's started count and each onStop lowers it, so these two
		// calls must stay paired.
		ActivityHub.getInstance((Context) this).activityStart(this);
	}


	@Override
	public void onStop() {
		super.onStop();
		ActivityHub.getInstance((Context) this).activityStop();
	}


	public void clickPlay(View view) {
		startActivity(new Intent(this, PlayActivity.class));
	}


	public void clickHallOfFame(View view) {
		startActivity(new Intent(this, HallOfFameActivity.class));
	}

}
