package qualeren.sharep.whitelist;

import net.qualeren.sdk.CryptoUtil;

import org.json.JSONObject;

/**
 * Reads a cached JSON object file; null when it is missing, empty or not a JSON object.
 */
final class JsonFileReader {

    private JsonFileReader() {
    }

    static JSONObject read(String path) {
        return CryptoUtil.loadJsonFile(path);
    }
}
