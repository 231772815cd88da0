/*
 * Test mode is on when the static forceTestMode flag is set or the manifest enables it.
 */
package unnamed;

import android.content.Context;

public final class TestModeChecker
{
    private static boolean forceTestMode;
    
    public static boolean isTestMode(final Context context) {
        return TestModeChecker.forceTestMode || ManifestReader.isTestModeEnabled(context);
    }
}
