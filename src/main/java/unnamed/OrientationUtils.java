/*
 * Decides the display orientation from the default display's width and height. It falls back on
 * the configuration orientation only for a square display, and on PORT when that is undefined too.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

public final class OrientationUtils
{
    public static DisplayType getOrientation()
    {
        Context context = AdManager.getContext();
        DisplayType orientation;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int configOrientation = context.getResources().getConfiguration().orientation;

        // For example, 1080x1920 gives PORT and 1920x1080 gives LAND. Only equal sides reach the
        // configuration checks.
        if (display.getWidth() < display.getHeight())
        {
            orientation = DisplayType.PORT;
        }
        else if (display.getWidth() > display.getHeight())
        {
            orientation = DisplayType.LAND;
        }
        else if (configOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            orientation = DisplayType.PORT;
        }
        else if (configOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            orientation = DisplayType.LAND;
        }
        else
            orientation = DisplayType.PORT;

        return orientation;
    }
}
