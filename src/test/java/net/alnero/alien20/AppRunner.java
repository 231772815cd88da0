package net.alnero.alien20;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import adid.AdvertisingIdService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start under Robolectric: opens the launcher, presses Play, lets the game's own
 * loop run for a few seconds and saves the screen as target/play-screen.png. The advertising-id
 * service's stand-in is registered for the library. Run it with mvn -q test -Dtest=AppRunner
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1320dp-h800dp-land-mdpi")
public class AppRunner {

	@Test
	public void run() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(AdvertisingIdService.intent(),
				new ComponentName("com.google.android.gms", "adid.AdvertisingIdService"), new AdvertisingIdService());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.clickPlay(null);
		Intent play = shadowOf(menu).getNextStartedActivity();
		PlayActivity game = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		View screen = game.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/play-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: target/play-screen.png (clock " + unnamed.GameState.timeText + ")");
	}
}
