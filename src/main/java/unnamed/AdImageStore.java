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
     * Loads the image for the current orientation; returns null on read error or if the file
     * cannot be decoded.
     */
    public static Bitmap loadBitmap(final Context context, final AvailableAd availableAd) {
        Bitmap decodeStream;
        try {
            final FileInputStream openFileInput = context.openFileInput(adFileName(availableAd, OrientationUtils.getOrientation()));
            decodeStream = BitmapFactory.decodeStream(openFileInput);
            openFileInput.close();
        }
        catch (IOException ex) {
            Logger.logError();
            decodeStream = null;
        }
        return decodeStream;
    }
    
    /**
     * Returns null when the config file is missing or cannot be read.
     */
    public static String loadConfigText(final Context context) {
        String readStreamToString;
        try {
            final FileInputStream openFileInput = context.openFileInput("ABZ-cfg.abz");
            readStreamToString = StreamUtil.readStreamToString(openFileInput);
            openFileInput.close();
        }
        catch (FileNotFoundException ex) {
            readStreamToString = null;
        }
        catch (IOException ex2) {
            readStreamToString = null;
        }
        return readStreamToString;
    }
    
    static String adFileName(final AvailableAd availableAd, final DisplayType orientation) {
        return "ABZ-Ad_" + availableAd.adId + "_" + orientation + ".jpg";
    }
    
    /**
     * The download goes to a .tmp file and becomes the .jpg only after checks, so readers of the
     * .jpg never see a partial file. On an IO error the temp file is left and false is returned.
     */
    public static boolean saveAdImage(final Context context, final InputStream inputStream, final AvailableAd availableAd, final DisplayType orientation) {
        try {
            try (final OutputStream openFileOutput = context.openFileOutput(tempFileName(availableAd, orientation), Context.MODE_PRIVATE)) {
                final byte[] array = new byte[1024];
                while (true) {
                    final int read = inputStream.read(array);
                    if (read == -1) {
                        break;
                    }
                    openFileOutput.write(array, 0, read);
                }
                openFileOutput.flush();
            }
            final File fileStreamPath = context.getFileStreamPath(tempFileName(availableAd, orientation));
            // Files of 5000 bytes or less are discarded as not a real image.
            if (!fileStreamPath.isFile() || !fileStreamPath.canRead() || fileStreamPath.length() <= 5000L) {
                fileStreamPath.delete();
            }
            else {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is read; a width or height of -1 means the data cannot be
                // decoded as a bitmap.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileStreamPath.getPath(), options);
                if (options.outHeight == -1 || options.outWidth == -1) {
                    fileStreamPath.delete();
                }
                else {
                    fileStreamPath.renameTo(context.getFileStreamPath(adFileName(availableAd, orientation)));
                    return true;
                }
            }
        }
        catch (IOException ex) {
            Logger.logError();
        }
        return false;
    }
    
    private static String tempFileName(final AvailableAd availableAd, final DisplayType orientation) {
        return "ABZ-Ad_" + availableAd.adId + "_" + orientation + ".tmp";
    }
}
