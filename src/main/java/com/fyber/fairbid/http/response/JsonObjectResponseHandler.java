package com.fyber.fairbid.http.response;

import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.io.StreamReader;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler to consume the api responses and pre parse it into a {@link JSONObject}
 * If it can't be parsed an exception is thrown
 */
public abstract class JsonObjectResponseHandler implements ResponseHandler<JSONObject> {

    private static final String TAG = "JsonObjectResponseHandler";

    @Override
    public JSONObject process(InputStream inputStream) throws JSONException, IOException {
        try {

            // The whole body is read into memory as one string before it is parsed.
            String stringResponse = StreamReader.readToString(inputStream);
            return new JSONObject(stringResponse);

        } catch (JSONException | IOException e) {

            // Logs the failure, then rethrows the same exception so callers still see its original
            // type.
            Logger.error(TAG + " - Cannot convert input to Json - " + e.getMessage());
            throw e;
        }
    }

}
