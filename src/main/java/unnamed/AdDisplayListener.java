/*
 * Empty listener type; AdManager.getDisplayListener always returns null as one.
 */
package unnamed;

public interface AdDisplayListener {
}
