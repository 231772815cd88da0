/*
 * Runs the score server in-process on a free port and points GameState at it before each test,
 * stopping it afterwards. save seeds scores the way the game sends them, sealed with ScoreCodec.
 * The tests then drive GameOverActivity and HallOfFameActivity, whose network requests run in the
 * background. await alternates real sleeps with idling the main looper until their results show up
 * in views, dialogs or GameState. GameFlowTest's helpers reset the static state and play a winning
 * round.
 */
package net.alnero.alien20;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scoreserver.ScoreServer;
import unnamed.GameState;
import unnamed.ScoreCodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Online scores and the hall of fame against the score server's stand-in, run in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class OnlineScoreTest {

	/**
	 * Used only for its helpers and for the menu and play fields that winRound leaves set.
	 */
	GameFlowTest flow = new GameFlowTest();
	HttpServer server;
	String baseUrl;

	@Before
	public void startServer() throws Exception {
		flow.freshProcess();
		// Port 0 lets the system choose a free port; the actual port is then read back into
		// serverHost.
		server = ScoreServer.start(0);
		GameState.serverHost = "127.0.0.1:" + server.getAddress().getPort();
		baseUrl = "http://" + GameState.serverHost + "/" + GameState.serverPath;
		// The host is marked available and the rank reset, so each test starts from the same
		// values.
		GameState.hostAvailable = true;
		GameState.rank = 0;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Stores a score on the server the way the game does. */
	void save(String nick, long score, String tag) throws Exception {
		// The record is nick, 1, score and tag, each ended by ';', encrypted and hex-encoded into
		// the query parameter i.
		String sealed = ScoreCodec.toText(new ScoreCodec().encode(nick + ";1;" + score + ";" + tag + ";"));
		assertEquals("ALIEN_SAVESCORE OK", GameState.fetchUrl(baseUrl + "/savescore.php?i=" + sealed));
	}

	/** Lets the AsyncTasks finish and their results reach the main thread. */
	static void await(BooleanSupplier done) {
		// At most 250 rounds of 20 ms, about five seconds of real time. Each round runs what the
		// background tasks posted to the main looper, and the final assert fails if the condition
		// never held.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			GameFlowTest.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Types the nick into the latest dialog, presses OK and runs the handlers the click posted.
	 */
	static AlertDialog enterNick(String nick) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) dialog.findViewById(R.id.alert_input_txt_nick)).setText(nick);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/**
	 * True while the latest dialog is showing with the score-submitted title.
	 */
	static boolean submitted(Context context) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && context.getString(R.string.scrgo_txt_scoresubmited).equals(shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void gameOverShowsRankAndSavesUnderValidNick() throws Exception {
		// Two higher scores seeded first put the won round at rank 3.
		save("Hicks", 999999, "TAGH0001");
		save("Bishop", 999998, "TAGB0001");
		GameOverActivity over = flow.winRound();
		TextView info = over.findViewById(R.id.act_go_txt_info);
		await(() -> info.getText().toString().endsWith(over.getString(R.string.scrgo_txt_rank) + ": 3"));
		assertEquals(View.VISIBLE, over.findViewById(R.id.act_go_but_savescore).getVisibility());

		// An empty nick, one with a space and one with ';' are each refused with the invalid-nick
		// toast.
		for (String nick : new String[] {"", "Ellen Ripley", "no;way"}) {
			over.clickSaveScore(null);
			enterNick(nick);
			assertEquals(over.getString(R.string.scrgo_txt_novalidnick), ShadowToast.getTextOfLatestToast());
		}
		ConnectivityManager manager = (ConnectivityManager) over.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = manager.getActiveNetworkInfo();
		// With no active network, saving shows the no-internet toast before any dialog; the
		// network is restored afterwards.
		shadowOf(manager).setActiveNetworkInfo(null);
		over.clickSaveScore(null);
		assertEquals(over.getString(R.string.scrgo_txt_noinet), ShadowToast.getTextOfLatestToast());
		shadowOf(manager).setActiveNetworkInfo(network);

		over.clickSaveScore(null);
		enterNick("Ripley");
		await(() -> submitted(over));
		// The hall of fame for map 1 lists the nick with the round's remaining time as its score.
		assertTrue(GameState.fetchUrl(baseUrl + "/halloffame.php?m=1").contains("<li>Ripley " + GameState.remainingMs + "</li>"));
		// Closing the submitted dialog finishes the game-over screen and records the tag
		// "GameOver-BackToMenu".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(over.isFinishing());
		assertEquals("GameOver-BackToMenu", GameState.screenTag);

		// With the server stopped, the check fails and saving gives the no-host message.
		server.stop(0);
		// A new game-over screen checks the host again; with the server down the check sets
		// hostAvailable false, and saving then shows the no-host toast.
		GameOverActivity again = Robolectric.buildActivity(GameOverActivity.class).setup().get();
		await(() -> !GameState.hostAvailable);
		again.clickSaveScore(null);
		assertEquals(again.getString(R.string.scrgo_txt_nohost), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savingTheSameBestScoreAgainReplacesItsEntry() throws Exception {
		// A stored best of 999999 with its tag beats either round's score, so both saves send that
		// best score under the same tag.
		GameFlowTest.getPrefs().edit().putString("ScoreVsechMap", "999999;").putString("ScoreIDtagVsechMap", "TAGR0001;").commit();
		for (String nick : new String[] {"Lambert", "Parker"}) {
			GameOverActivity over = flow.winRound();
			await(() -> over.findViewById(R.id.act_go_but_savescore).getVisibility() == View.VISIBLE);
			over.clickSaveScore(null);
			enterNick(nick);
			await(() -> submitted(over));
		}
		String page = GameState.fetchUrl(baseUrl + "/halloffame.php?m=1");
		// The second save replaced the first entry rather than adding one, so only the later nick
		// is listed.
		assertTrue(page.contains("<li>Parker 999999</li>") && !page.contains("Lambert"));
		assertTrue(GameState.fetchUrl(baseUrl + "/checkscore.php?m=1&s=1").startsWith("ALIEN_CHECKSCORE    2;"));
	}

	@Test
	public void rankBelowTopTenShowsPointsMissingAndNoSave() throws Exception {
		for (int i = 0; i < 10; i++) {
			// Ten scores from 700000 to 700009 fill the top ten above the round's score.
			save("Marine" + i, 700000 + i, "TAGM000" + i);
		}
		GameOverActivity over = flow.winRound();
		TextView info = over.findViewById(R.id.act_go_txt_info);
		await(() -> info.getText().toString().contains(": 11, "));
		// The missing points are measured against 700000, the tenth place; a score of 580000, for
		// example, shows "120000".
		assertTrue(info.getText().toString().endsWith(" " + (700000 - GameState.remainingMs) + " " + over.getString(R.string.scrgo_txt_misspoints2) + "."));
		assertEquals(View.INVISIBLE, over.findViewById(R.id.act_go_but_savescore).getVisibility());
		over.clickSaveScore(null);
		assertEquals(over.getString(R.string.scrgo_txt_notop10), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hallOfFameShowsBestScoreAndListAndSavesMissingTag() throws Exception {
		// A stored best of 123456 is shown grouped as "123 456".
		GameFlowTest.getPrefs().edit().putString("ScoreVsechMap", "123456;").putString("ScoreIDtagVsechMap", "TAGR0001;").commit();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.clickHallOfFame(null);
		HallOfFameActivity hall = Robolectric.buildActivity(HallOfFameActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals(hall.getString(R.string.scrmenu_txt_bestscore) + ":\n123 456", ((TextView) hall.findViewById(R.id.act_hof_txt_bestscore)).getText().toString());
		// The map-change button is disabled because there is only one map.
		assertFalse("one map only", hall.findViewById(R.id.act_hof_but_map_change).isEnabled());
		WebView web = hall.findViewById(R.id.act_hof_web_halloffame);
		assertEquals(baseUrl + "/halloffame.php?m=1", shadowOf(web).getLastLoadedUrl());
		View saveButton = hall.findViewById(R.id.act_hof_but_savescorenej);
		// The server has no entry for the stored tag yet, so the save button appears.
		await(() -> saveButton.getVisibility() == View.VISIBLE);

		hall.clickSaveScoreNej(null);
		enterNick("Ripley");
		await(() -> submitted(hall));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, saveButton.getVisibility());
		assertTrue(GameState.fetchUrl(baseUrl + "/halloffame.php?m=1").contains("<li>Ripley 123456</li>"));

		// The server has the tag now: no save button.
		GameState.idTagState = null;
		HallOfFameActivity again = Robolectric.buildActivity(HallOfFameActivity.class).setup().get();
		await(() -> "IDTAGEXIST".equals(GameState.idTagState));
		assertEquals(View.INVISIBLE, again.findViewById(R.id.act_hof_but_savescorenej).getVisibility());
	}
}
