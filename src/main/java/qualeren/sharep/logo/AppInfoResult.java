package qualeren.sharep.logo;

import org.json.JSONObject;

/**
 * Outcome of LogoFetchTask: status 0 with the parsed reply, or status 2 (json null) on failure.
 */
public class AppInfoResult {
    public final int status;
    /** HTTP response code, -1 when there was none. */
    public final int respCode;
    public final JSONObject json;

    public AppInfoResult(int status, int respCode, JSONObject json) {
        this.status = status;
        this.respCode = respCode;
        this.json = json;
    }
}
