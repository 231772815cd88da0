/*
 * Phone or tablet, each carrying a one-letter code.
 */
package unnamed;

public enum DeviceType {
    PHONE("P"),
    TABLET("T");

    public String code;

    DeviceType(String code) {
        this.code = code;
    }
}
