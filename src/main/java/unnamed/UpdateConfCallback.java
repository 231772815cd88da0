/*
 * Receives UpdateConfTask's status codes, -1 on network failure, and non-empty config bodies.
 */
package unnamed;

import org.json.JSONException;

public interface UpdateConfCallback {
    void onConfigReceived(String config) throws JSONException;

    void onResponseCode(int responseCode);
}
