/*
 * Display orientations. opposite maps LAND to PORT and everything else, including BOTH and null,
 * to LAND.
 */
package unnamed;

public enum DisplayType {
    PORT,
    LAND,
    BOTH;

    public static DisplayType opposite(DisplayType orientation)
    {
        return (LAND.equals(orientation)) ? PORT : LAND;
    }
}
