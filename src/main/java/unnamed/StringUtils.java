/*
 * Replaces every occurrence of target in text; a null replacement deletes them instead.
 */
package unnamed;

public final class StringUtils
{
    public static String replaceOrRemove(final String text, final String target, final String replacement) {
        if (replacement != null) {
            return text.replace(target, replacement);
        }
        return text.replace(target, "");
    }
}
