/*
 * Reads a stream as UTF-8 text line by line and joins the lines with the line breaks dropped;
 * closing the reader also closes the given stream.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtil
{
    public static String readStreamToString(final InputStream inputStream) {
        final StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            while (true) {
                final String line = reader.readLine();
                if (line == null) {
                    break;
                }
                sb.append(line);
            }
            return sb.toString();
        }
        catch (IOException ex) {
            Logger.logError();
            // A read failure gives the empty string, not null.
            return "";
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ex2) {
                    Logger.logError();
                }
            }
        }
    }
}
