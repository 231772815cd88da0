/*
 * Holds an optional publisher key set at runtime; while none is set, getPublisherKey returns the
 * manifest value read by ManifestReader.
 */
package unnamed;

import android.content.Context;

public final class PublisherKeyHolder
{
    private static String key;
    
    public static String getPublisherKey(final Context context) {
        String publisherKey;
        if (PublisherKeyHolder.key != null) {
            publisherKey = PublisherKeyHolder.key;
        }
        else {
            publisherKey = ManifestReader.getPublisherKey(context);
        }
        return publisherKey;
    }
    
    public static void setPublisherKey(final String key) {
        PublisherKeyHolder.key = key;
    }
}
