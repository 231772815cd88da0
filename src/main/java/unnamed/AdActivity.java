package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

/**
 * The ad's own screen: shows the ad for the placement id given in the intent extra PLACE_ID.
 */
public final class AdActivity extends Activity {
    public static final String PLACE_ID = "placeId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().post(new ActivityLaunchTask(new AdManager(), this, getIntent().getStringExtra(PLACE_ID)));
    }
}
