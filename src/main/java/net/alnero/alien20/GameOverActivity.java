/*
 * Shows the end-of-game screen chosen by GameState.gameState, with a message and an image named
 * after that state. A finished run (state 1) that beats the stored best for its level replaces
 * that score and its tag, saves both packed lists to shared preferences, and, when online, asks
 * the server how the run ranks. ScoreTask fetches a URL off the UI thread and then, on the UI
 * thread, turns the reply into rank text, a visible save button, or a confirmation dialog.
 * clickSaveScore collects a nickname and sends an encoded record through the same task. Each way
 * out writes a screenTag into GameState before finishing.
 */
package net.alnero.alien20;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import unnamed.ActivityHub;
import unnamed.GameState;
import unnamed.ScoreCodec;

public class GameOverActivity extends Activity {


	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;
	
	TextView infoText;
	String infoMessage = "";
	Boolean newHighScore = false;
	
	Button saveScoreButton;
	
	AlertDialog.Builder nickDialogBuilder;
	AlertDialog.Builder saveResultBuilder;
	LayoutInflater inflater;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_game_over);



		infoText = (TextView)findViewById(R.id.act_go_txt_info);
		saveScoreButton = (Button)findViewById(R.id.act_go_but_savescore);
		// The save button starts hidden; it becomes visible only when a check reply ranks the run
		// in the top 10.
		saveScoreButton.setVisibility(View.INVISIBLE);
		

		
		
		// SHOW END REASON
		switch (GameState.gameState) {
		case 1:
            // Only a strictly greater remainingMs replaces the best, so equalling the record
            // changes nothing.
            if (GameState.remainingMs > GameState.bestScores[GameState.levelIndex]) {
                newHighScore = true;
                GameState.bestScores[GameState.levelIndex] = GameState.remainingMs;

                // bestScoresData and scoreIdTagsData are the strings written to preferences, so
                // each list has to be packed after it changes and before the editor stores it.
                GameState.packBestScores();

                // A new record replaces the tag along with the score, which keeps the score and
                // tag for this level in step.
                GameState.scoreIdTags[GameState.levelIndex] = GameState.createIdTag(8);

                GameState.packScoreIdTags();

                preferences = getSharedPreferences("ALIEN20", Activity.MODE_PRIVATE);
                preferencesEditor = preferences.edit();

                preferencesEditor.putString("ScoreVsechMap", GameState.bestScoresData);
                preferencesEditor.putString("ScoreIDtagVsechMap", GameState.scoreIdTagsData);
                // commit() writes synchronously, so both keys are stored before the screen
                // continues.
                preferencesEditor.commit();
			}
            // The message shows this run's time even when it is not a record; ScoreTask appends
            // the rank to the message later.
            infoMessage = getResources().getString(R.string.scrplay_txt_gameover1)  + "\n" + getResources().getString(R.string.scrgo_txt_score) + ": " + GameState.remainingMs;

			// check score (prepare to save)
			if (GameState.isOnline(getApplicationContext())) {
				// The check sends this run's remainingMs and the level index; the reply is handled
				// in onPostExecute.
				new ScoreTask().execute(new String[]{"http://" + GameState.serverHost + "/" + GameState.serverPath + "/checkscore.php?s=" + GameState.remainingMs.toString() + "&m=" + GameState.levelIndex});
			}

			break;
		case 2:
			infoMessage = getResources().getString(R.string.scrplay_txt_gameover2);
			break;
		case 3:
			infoMessage = getResources().getString(R.string.scrplay_txt_gameover3);
			break;
		}
		infoText.setText(infoMessage);
		
		
		
		// ILLUSTRATION
		ImageView imageView = (ImageView)findViewById(R.id.act_go_img_info);
		// The image is picked by name from the state, so state 2 uses the drawable gameover_2.
		int id = this.getResources().getIdentifier("gameover_" + GameState.gameState.toString(), "drawable", getApplicationContext().getPackageName());
		imageView.setImageResource(id);

	}

	

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	

	@Override
	public void onBackPressed() {

		// Closing from this screen records in screenTag which way it was left, just as the two
		// buttons do.
		GameState.screenTag = "GameOver-BackToMenu";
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


	/** Called when the user clicks the "Play Again" button */
	public void clickPlayAgain(View view) {

        GameState.screenTag = "GameOver-PlayAgain";
		finish();

	}
	

	/** Called when the user clicks the "Back" button */
	public void clickBackToMenu(View view) {

		GameState.screenTag = "GameOver-BackToMenu";
		finish();

	}


	public void clickSaveScore(View view) {


		// Saving needs a connection, a host that answered the last check, and a rank of 10 or
		// better; rank and hostAvailable both come from earlier ScoreTask replies.
		if ((GameState.isOnline(getApplicationContext())) && (GameState.hostAvailable) && (GameState.rank <= 10)) {

			// DISPLAY ALERT TO INPUT YOUR NICK
			final TextView nickField;
			nickDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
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
			}).
					setNeutralButton("", null).
					setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {
							
							GameState.nickname = nickField.getText().toString();
							
							// A nickname is accepted only if it passes isValidNick, is not empty
							// and has at most 20 characters.
							if ((GameState.isValidNick(GameState.nickname)) && (!GameState.nickname.equals("")) && (GameState.nickname.length() <= 20)) {
								// The record fields are each followed by a semicolon, as in
								// nick;level;best;tag; . The stored best is sent rather than
								// remainingMs; after a new record at this level the two are equal.
								String data = GameState.nickname + ";" + GameState.levelIndex + ";" + GameState.bestScores[GameState.levelIndex] + ";" + GameState.scoreIdTags[GameState.levelIndex] + ";";
								ScoreCodec codec = new ScoreCodec();
								String secureData = null;
								try {
									secureData = ScoreCodec.toText(codec.encode(data));
								} catch (Exception e) {
									e.printStackTrace();
								}

								new ScoreTask().execute(new String[]{"http://" + GameState.serverHost + "/" + GameState.serverPath + "/savescore.php?i=" + secureData});
							}
							else {
								// not a valid nick format
								Toast.makeText(GameOverActivity.this, GameOverActivity.this.getResources().getString(R.string.scrgo_txt_novalidnick), Toast.LENGTH_SHORT).show();
							}
							
							// The dialog is closed in both branches, whether or not the nickname
							// was accepted.
							dialog.cancel();
						}
					}).create().show();
			
			
		}
		else {
			// The failure message is chosen in order: an unreachable host first, then a rank
			// outside the top 10, otherwise no internet.
			if (!GameState.hostAvailable) Toast.makeText(this, this.getResources().getString(R.string.scrgo_txt_nohost),Toast.LENGTH_SHORT).show();
			else if (GameState.rank>10) Toast.makeText(this, this.getResources().getString(R.string.scrgo_txt_notop10),Toast.LENGTH_SHORT).show();
			else Toast.makeText(this, this.getResources().getString(R.string.scrgo_txt_noinet),Toast.LENGTH_SHORT).show();
		}
		
	}

	


	public final class ScoreTask extends AsyncTask<String, Void, String> {

		@Override
        protected final String doInBackground(String... args) {
            return fetchResponse(args);
        }
		
		@Override
        protected final void onPostExecute(String response) {

			// fetchResponse returns this text when the request throws, so a failed fetch marks the
			// host as unavailable.
			if (response.contains("CONNECTION ERROR")) {
				GameState.hostAvailable = false;
			}
			
			// CHECK SCORE
			if (response.contains("ALIEN_CHECKSCORE")) {
				
				// Rank and host status are reset before parsing, so a reply that contains ERROR
				// leaves the rank at 0 while still marking the host as reachable.
				GameState.rank = 0;
				GameState.hostAvailable = true;
				
				if (!response.contains("ERROR")) {

					// The first 20 characters are dropped and the rest is split on ';'; the first
					// field is the rank.
					String[] tmParts = response.substring(20).split(";");
					GameState.rank = Integer.valueOf(tmParts[0]);
					
					if (GameState.rank <=10) {
			
						saveScoreButton.setVisibility(View.VISIBLE);
						
						infoMessage += " " + getResources().getString(R.string.scrgo_txt_rank) + ": " + GameState.rank.toString();

					}
					else {

						// For a rank beyond 10, the field at index rank-1 is read as a score and
						// the gap to this run's time is shown; for example, rank 12 needs at least
						// 12 fields and reads tmParts[11]. With fewer fields, only the rank is
						// added.
						if (GameState.rank - 1 < tmParts.length) {
							Long diff = Long.valueOf(tmParts[GameState.rank - 1]) - GameState.remainingMs;
							infoMessage += ", " + getResources().getString(R.string.scrgo_txt_rank) + ": " + GameState.rank.toString() +
									", " + getResources().getString(R.string.scrgo_txt_misspoints1) + " " + diff + " " + getResources().getString(R.string.scrgo_txt_misspoints2) + ".";
						}
						else {
							infoMessage += ", " + getResources().getString(R.string.scrgo_txt_rank) + ": " + GameState.rank.toString();
						}

					}

					infoText.setText(infoMessage);

				}
			}

			// SAVE SCORE
			if (response.contains("ALIEN_SAVESCORE")) {

				if (!response.contains("ERROR")) {

					// The success dialog's OK sets the same screenTag as Back and finishes the
					// activity.
					saveResultBuilder = new AlertDialog.Builder(GameOverActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
					saveResultBuilder.setMessage(GameState.nickname + ", " + getResources().getString(R.string.scrgo_txt_yourscore) + " " + GameState.remainingMs + " " + getResources().getString(R.string.scrgo_txt_yourscore2) + " " + GameState.rank + ".")
					.setTitle(getResources().getString(R.string.scrgo_txt_scoresubmited))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton("", null)
					.setPositiveButton("", null)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
							GameState.screenTag = "GameOver-BackToMenu";
							finish();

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
