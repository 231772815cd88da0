package unnamed;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * State shared by the game's activities and DrawBoard. PlayActivity.initGame and loadLevel set the
 * round's values; the defaults here are the ones needed before that.
 */
public final class GameState
{
    // Screen and level; MenuActivity sets the screen size and tileSize.
    public static Integer screenWidth, screenHeight, tileSize, iconSize, spriteSize, viewMaskSize, boardOffsetX, boardOffsetY;
    public static Integer rowCount = 40, columnCount = 66, levelIndex = 1, mapCount = 1, hallOfFameMap = 1;
    public static String[] levels;
    public static Integer[][] grid;
    public static Integer[] wallX, wallY, groupX, groupY, partX, partY, pointX, pointY;
    public static Integer wallCount, nineCount, nineIndex, threeCount, threeIndex, markerCount;
    public static Boolean bitmapsLoaded = true;

    // Round: gameState is 0 while playing, then 1 won, 2 caught, 3 out of time.
    public static Integer gameState, frameDelayMs, tickCount, levelScore, levelTries, moveCount, killCount, bonusPoints;
    public static Boolean firstResume, hintShown, musicReady, soundOn, timeWarned = false;
    public static String screenTag = "Menu";
    public static MediaPlayer ambientMusic;
    public static Long timeGame, lastTick, elapsedDelta, totalTime, remainingMs, remainingMinutes, remainingSeconds;
    public static String timeText;
    public static Integer clockColor, clockTextSize, fuelTextColor, distanceTextColor, fuelTextSize, distanceTextSize;

    // Player, exit and fuel.
    public static Integer playerX, playerY, playerPixelX, playerPixelY, direction, selectedX, selectedY, touchX, touchY;
    public static Integer probe1, probe2, probe3, playerStepCounter, playerStepLimit, playerFrame, playerFrameCount;
    public static Boolean movingToTarget, playerStepReady;
    public static Double targetDistance, targetRadius;
    public static Integer exitX, exitY, exitRotation, doorX, doorY;
    public static Integer[] fuelX, fuelY;
    public static Boolean[] fuelActive;
    public static Integer fuelCount, fuelCollected;

    // Alien.
    public static Integer alienX, alienY, alienPixelX, alienPixelY, alienDirection, alienProbe1, alienProbe2, alienProbe3;
    public static Integer alienStepCounter, alienStepLimit, alienFrame, alienFrameCount, alienSoundCounter;
    public static Integer alienDistanceInt, alertCounter, alertLimit;
    public static Boolean alienStepReady, alienAlerted;
    public static Double alienDistance, alertRadius;

    // Scores: arrays indexed by map 1..mapCount, packed as "value;" per map for the preferences.
    public static Long[] bestScores = new Long[mapCount + 1];
    public static String[] scoreIdTags = new String[mapCount + 1];
    public static String bestScoresData, scoreIdTagsData, nickname, idTagState;
    // The last score check's answer; 0 before any.
    public static Integer rank = 0;
    public static Boolean hostAvailable = true;
    public static String serverHost = "127.0.0.1:8088", serverPath = "alien";

    static {
        unpackBestScores("");
        unpackScoreIdTags("");
    }

    public static void packBestScores() {
        bestScoresData = pack(bestScores);
    }

    public static void packScoreIdTags() {
        scoreIdTagsData = pack(scoreIdTags);
    }

    private static String pack(final Object[] values) {
        String data = "";
        for (int map = 1; map <= mapCount; map++) {
            data += values[map] + ";";
        }
        return data;
    }

    /** A map missing from data gets 0. */
    public static void unpackBestScores(final String data) {
        final String[] parts = data.split(";");
        for (int map = 1; map <= mapCount; map++) {
            bestScores[map] = map <= parts.length && !parts[map - 1].isEmpty() ? Long.valueOf(parts[map - 1]) : 0L;
        }
    }

    /** A map missing from data gets an empty tag. */
    public static void unpackScoreIdTags(final String data) {
        final String[] parts = data.split(";");
        for (int map = 1; map <= mapCount; map++) {
            scoreIdTags[map] = map <= parts.length ? parts[map - 1] : "";
        }
    }

    /** A random tag of length upper-case letters and digits, which needs no escaping in a URL. */
    public static String createIdTag(final int length) {
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        final Random random = new Random();
        final StringBuilder tag = new StringBuilder();
        for (int i = 0; i < length; i++) {
            tag.append(chars.charAt(random.nextInt(chars.length())));
        }
        return tag.toString();
    }

    /** Letters and digits only, so the nick cannot break the ';' separated record. */
    public static boolean isValidNick(final String nick) {
        return nick.matches("[A-Za-z0-9]*");
    }

    public static boolean isOnline(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnected();
    }

    /** The body of a GET on url as text; no answer or an error status throws IOException. */
    public static String fetchUrl(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return StreamUtil.readStreamToString(connection.getInputStream());
        }
        finally {
            connection.disconnect();
        }
    }
}
