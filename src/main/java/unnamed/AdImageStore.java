/*
 * Stores ad images and the cached config text in the app's private file area. saveAdImage copies a
 * download into a per-ad, per-orientation temporary file, checks its size and image header, then
 * renames it to the final name. loadBitmap opens that final name using the device's current
 * orientation. loadConfigText reads the file that ConfigManager writes. Both loaders return null
 * when the file is missing or cannot be read.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AdImageStore
{
    /**
     * Only the file for the current orientation is tried, so an ad saved only for the other
     * orientation yields null; BitmapFactory.decodeStream also returns null for data it cannot
     * decode.
     */
    public static Bitmap loadBitmap(final Context context, final AvailableAd availableAd) {
        Bitmap bitmap;
        try {
            final FileInputStream input = context.openFileInput(adFileName(availableAd, OrientationUtils.getOrientation()));
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        }
        catch (IOException ex) {
            Logger.logError();
            bitmap = null;
        }
        return bitmap;
    }
    
    /**
     * Returns the whole file as one string, with line breaks dropped by readStreamToString; null
     * when the file is absent or opening it fails.
     */
    public static String loadConfigText(final Context context) {
        String text;
        try {
            final FileInputStream input = context.openFileInput("ABZ-cfg.abz");
            text = StreamUtil.readStreamToString(input);
            input.close();
        }
        catch (FileNotFoundException ex) {
            text = null;
        }
        catch (IOException ex) {
            text = null;
        }
        return text;
    }
    
    /**
     * Built from adId and the orientation's string form, so each ad has one file per orientation;
     * tempFileName follows the same pattern ending in .tmp.
     */
    static String adFileName(final AvailableAd availableAd, final DisplayType orientation) {
        return "ABZ-Ad_" + availableAd.adId + "_" + orientation + ".jpg";
    }
    
    public static boolean saveAdImage(final Context context, final InputStream inputStream, final AvailableAd availableAd, final DisplayType orientation) {
        try {
            // Writing under the temporary name first keeps a partial download from ever sitting
            // under the final name that loadBitmap reads.
            try (final OutputStream output = context.openFileOutput(tempFileName(availableAd, orientation), Context.MODE_PRIVATE)) {
                final byte[] buffer = new byte[1024];
                while (true) {
                    final int count = inputStream.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    output.write(buffer, 0, count);
                }
                output.flush();
            }
            final File file = context.getFileStreamPath(tempFileName(availableAd, orientation));
            // A file of 5000 bytes or less is treated as a failed download and removed.
            if (!file.isFile() || !file.canRead() || file.length() <= 5000L) {
                file.delete();
            }
            else {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds-only decoding reads the header without allocating pixels; -1 in outWidth
                // or outHeight means the data was not recognised as an image.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                if (options.outHeight == -1 || options.outWidth == -1) {
                    file.delete();
                }
                else {
                    file.renameTo(context.getFileStreamPath(adFileName(availableAd, orientation)));
                    return true;
                }
            }
        }
        catch (IOException ex) {
            Logger.logError();
        }
        // Reached for rejected files and IO errors; inputStream is never closed here, so the
        // caller still owns it.
        return false;
    }
    
    private static String tempFileName(final AvailableAd availableAd, final DisplayType orientation) {
        return "ABZ-Ad_" + availableAd.adId + "_" + orientation + ".tmp";
    }
}
