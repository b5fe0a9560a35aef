/*
 * Static helpers for server answers: one turns a Retrofit response body into a JSONObject, and the
 * other pulls payment packages out of such an object.
 */
package com.lorvania.sdkv5.commons;

import com.lorvania.sdkv5.model.PackagesModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
        // The body is read only after the call succeeded and has a body. Read and parse failures
        // are logged and become null, so every caller must handle a null result.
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

    /**
     * The payment config's packages: all of them for an empty packageID, else the one with that id.
     */
    public static List<PackagesModel> parsePackages(JSONObject jsonObject, String packageID) throws JSONException {
        List<PackagesModel> packages = new ArrayList<>();
        // Throws JSONException when "packages" is missing or an entry lacks packageId, name or
        // price, while a missing image becomes "". Example: with packageID "p2" and entries p1,
        // p2, p3, only p2 is returned. Every entry sharing that id is kept, and a null packageID
        // keeps all entries.
        JSONArray array = jsonObject.getJSONArray("packages");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = item.getString("packageId");
            if (packageID == null || packageID.isEmpty() || packageID.equals(id)) {
                packages.add(new PackagesModel(id, item.getString("name"), item.getString("price"), item.optString("image")));
            }
        }
        return packages;
    }
}
