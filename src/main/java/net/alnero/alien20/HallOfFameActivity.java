/*
 * Shows the online hall of fame for one map in a WebView beside the locally stored best score for
 * that map, and lets the player step through the maps. Whenever the selected map has a best above
 * zero and a connection exists, ScoreTask sends that score and its tag to the check endpoint. The
 * reply shows the save button only if the rank is within the top 10 and the reply's last field is
 * IDTAGNOEXIST. Saving sends an encoded nick, map, score and tag record, and a successful reply
 * reloads the page. GameState.hallOfFameMap is the shared map selection that the methods here
 * read.
 */
package net.alnero.alien20;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import unnamed.ActivityHub;
import unnamed.GameState;
import unnamed.ScoreCodec;

public class HallOfFameActivity extends Activity {


	WebView webView;
	Button mapButton;
	String mapLabel;
	
	TextView labelView;
	TextView bestScoreView;
	Button saveScoreButton;

	AlertDialog.Builder nickDialogBuilder;
	AlertDialog.Builder resultDialogBuilder;
	LayoutInflater inflater;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_hall_of_fame);

		
		// The map number is padded to two digits: map 3 is shown as "03", and 12 stays "12".
		mapLabel = GameState.hallOfFameMap.toString();
		if (GameState.hallOfFameMap<10) mapLabel = "0" + mapLabel;
		mapButton = (Button)findViewById(R.id.act_hof_but_map_change);
		mapButton.setText(getResources().getString(R.string.scrmenu_button_map) + " " + mapLabel);

		// With only one map, the change button is disabled and dimmed.
		if (GameState.mapCount==1) {
			mapButton.setEnabled(false);
			mapButton.setAlpha(0.5f);
		}
		
		
		labelView = (TextView)findViewById(R.id.act_hof_txt_label);
		// The label is half the screen wide plus six tiles; a 1080-pixel screen with tileSize 40
		// gives 540 + 240 = 780.
		labelView.getLayoutParams().width = GameState.screenWidth / 2 + GameState.tileSize * 6;
		bestScoreView = (TextView)findViewById(R.id.act_hof_txt_bestscore);
		showBestScore();
		
		
		// LOAD HALL OF FAME OF THIS MAP
	    loadHallOfFame();

        // SHOW SAVE SCORE BUTTON IF AVAILABLE
        saveScoreButton = (Button)findViewById(R.id.act_hof_but_savescorenej);
        saveScoreButton.setVisibility(View.INVISIBLE);

        // Only maps with a best above zero are checked; this check sends the score's tag (&t=),
        // where the game-over check sends the level (&m=).
        if (GameState.bestScores[GameState.hallOfFameMap] > 0) {
            // check score (prepare to save)
            if (GameState.isOnline(getApplicationContext())) {
                new ScoreTask().execute(new String[]{"http://" + GameState.serverHost + "/" + GameState.serverPath + "/checkscore.php?s=" + GameState.bestScores[GameState.hallOfFameMap].toString() + "&t=" + GameState.scoreIdTags[GameState.hallOfFameMap]});
            }
        }


	}

	
	private void loadHallOfFame() {
		
		if (GameState.isOnline(getApplicationContext())) {

			// webView is assigned only here and only when online; offline, a toast is shown
			// instead.
			webView = (WebView)findViewById(R.id.act_hof_web_halloffame);
			
			webView.loadUrl("http://" + GameState.serverHost + "/" + GameState.serverPath + "/halloffame.php?m=" + GameState.hallOfFameMap.toString());
			
		}
		else {
			Toast.makeText(this, this.getResources().getString(R.string.scrgo_txt_noinet),Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		
        GameState.screenTag = "HallOfFameReturn";
        finish();
		
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		ActivityHub.getInstance(this).activityStart(this);
	}

	
	@Override
	public void onStop() {
		super.onStop();
		ActivityHub.getInstance(this).activityStop();
	}
	
	
	public void clickMapChange(View view) {
		// Maps are numbered 1 to mapCount, and stepping past the last map wraps to 1: with
		// mapCount 5, map 5 goes to 1.
		if (GameState.hallOfFameMap + 1 > GameState.mapCount) {
			GameState.hallOfFameMap = 1;
		} else {
			GameState.hallOfFameMap++;
		}

		mapLabel = GameState.hallOfFameMap.toString();
		if (GameState.hallOfFameMap<10) mapLabel = "0" + mapLabel;
		mapButton.setText(getResources().getString(R.string.scrmenu_button_map) + " " + mapLabel);

		loadHallOfFame();
		showBestScore();

		// The save offer belongs to the map it was checked for.
		saveScoreButton.setVisibility(View.INVISIBLE);
		// The newly selected map goes through the same check as in onCreate.
		if (GameState.bestScores[GameState.hallOfFameMap] > 0 && GameState.isOnline(getApplicationContext())) {
			new ScoreTask().execute(new String[]{"http://" + GameState.serverHost + "/" + GameState.serverPath + "/checkscore.php?s=" + GameState.bestScores[GameState.hallOfFameMap].toString() + "&t=" + GameState.scoreIdTags[GameState.hallOfFameMap]});
		}
	}
	

	private void showBestScore() {
		// "%,d" groups the thousands, and the commas are then replaced by spaces, so 1234567 is
		// shown as "1 234 567".
		bestScoreView.setText(getResources().getString(R.string.scrmenu_txt_bestscore) + ":\n" + String.format("%,d", GameState.bestScores[GameState.hallOfFameMap]).replace(',', ' '));
	}


	/**
	 * This method makes no online or rank checks itself; its button becomes visible only after a
	 * check reply that meets them.
	 */
	public void clickSaveScoreNej(View view) {

		// DISPLAY ALERT TO INPUT YOUR NICK
		final TextView nickField;
		nickDialogBuilder = new AlertDialog.Builder(this);
		inflater = getLayoutInflater();

		ViewGroup nullParent = null;
		ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.alert_input, nullParent);

		nickField = (TextView) dialogView.findViewById(R.id.alert_input_txt_nick);

		nickDialogBuilder.setView(dialogView);

		nickDialogBuilder.setCancelable(false);
		nickDialogBuilder.setNegativeButton(getResources().getString(R.string.scrgo_but_cancel), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setNeutralButton("", null).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int id) {

				GameState.nickname = nickField.getText().toString();

				if ((GameState.isValidNick(GameState.nickname)) && (!GameState.nickname.equals("")) && (GameState.nickname.length() <= 20)) {
					// The record has the same shape as on the game-over screen, built from the
					// selected map and its stored best.
					String data = GameState.nickname + ";" + GameState.hallOfFameMap + ";" + GameState.bestScores[GameState.hallOfFameMap] + ";" + GameState.scoreIdTags[GameState.hallOfFameMap] + ";";
					ScoreCodec codec = new ScoreCodec();
					String secureData = null;
					try {
						secureData = ScoreCodec.toText(codec.encode(data));
					} catch (Exception e) {
						e.printStackTrace();
					}

					new ScoreTask().execute(new String[]{"http://" + GameState.serverHost + "/" + GameState.serverPath + "/savescore.php?i=" + secureData});
				} else {
					// not a valid nick format
					Toast.makeText(HallOfFameActivity.this, HallOfFameActivity.this.getResources().getString(R.string.scrgo_txt_novalidnick), Toast.LENGTH_SHORT).show();
				}

				dialog.cancel();
			}
		}).create().show();

	}


	public final class ScoreTask extends AsyncTask<String, Void, String> {

		@Override
        protected final String doInBackground(String... args) {
            return fetchResponse(args);
        }
		
		@Override
        protected final void onPostExecute(String response) {

			if (response.contains("CONNECTION ERROR")) {
				GameState.hostAvailable = false;
			}
			
			// CHECK SCORE
			if (response.contains("ALIEN_CHECKSCORE")) {
				
				// As on the game-over screen, a reply containing ERROR leaves the rank at 0 and
				// the host marked as reachable.
				GameState.rank = 0;
				GameState.hostAvailable = true;
				
				if (!response.contains("ERROR")) {

					String[] tmParts = response.substring(20).split(";");
					
					GameState.rank = Integer.valueOf(tmParts[0]);

					// The reply's last field is kept as idTagState. A rank of 4 with IDTAGNOEXIST
					// as the last field shows the button; any other last field keeps it hidden
					// even within the top 10.
					GameState.idTagState = tmParts[tmParts.length-1];
					if (GameState.rank <= 10) {
						if (GameState.idTagState.equals("IDTAGNOEXIST")) {
							saveScoreButton.setVisibility(View.VISIBLE);
						}
					}

				}
			}

			// SAVE SCORE
			if (response.contains("ALIEN_SAVESCORE")) {

				if (!response.contains("ERROR")) {

					resultDialogBuilder = new AlertDialog.Builder(HallOfFameActivity.this);
					resultDialogBuilder.setMessage(GameState.nickname + ", " + getResources().getString(R.string.scrgo_txt_yourscore) + " " + GameState.bestScores[GameState.hallOfFameMap].toString() + " " + getResources().getString(R.string.scrgo_txt_yourscore2) + " " + GameState.rank + ".")
					.setTitle(getResources().getString(R.string.scrgo_txt_scoresubmited))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton("", null)
					.setPositiveButton("", null)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							// After a successful save, OK hides the button and reloads the page so
							// the new entry appears.
							saveScoreButton.setVisibility(View.INVISIBLE);
							dialog.cancel();

							webView.reload();

						}
					}).create().show();

				}

			}

		}

        private String fetchResponse(String... args) {
            // This default is kept when fetchUrl throws an IOException, and onPostExecute reads it
            // as an unavailable host.
            String response = "CONNECTION ERROR";
            try {
                response = GameState.fetchUrl(args[0]);
            } catch(IOException e) { }
            return response;
        }

	}


}
