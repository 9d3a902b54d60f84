package com.garvitia.android.manager.net;

import com.garvitia.android.common.ILog;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

/**
 * Turns a server response body (JSON) into its response object
 */
public class ResponseParser {

    private static final String TAG = "Indo.RP";

    /**
     * One Gson instance serves every parse, since Gson keeps no state between calls.
     */
    private static final Gson mGson = new Gson();

    /**
     * @return the parsed response, or null when the body is not JSON of that shape
     */
    public static <T> T ToResponse(byte[] aResponse, Class<T> aClass) {
        try {
            // The body is always read as UTF-8, whatever charset the server declares.
            return mGson.fromJson(new String(aResponse, StandardCharsets.UTF_8), aClass);
        } catch (JsonParseException e) {
            ILog.e(TAG, "Failed to parse response: " + e.getMessage());
            return null;
        }
    }
}
