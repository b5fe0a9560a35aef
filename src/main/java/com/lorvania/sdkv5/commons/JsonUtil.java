package com.lorvania.sdkv5.commons;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Reads the SDK server's JSON answers.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * The body of a successful response as JSON. Reading consumes the body, so it can be read only
     * once. Null when the request failed, the body is empty or it is not a JSON object.
     */
    public static JSONObject getResponseData(Response<ResponseBody> response) {
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return null;
        }
        try {
            return new JSONObject(response.body().string());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
