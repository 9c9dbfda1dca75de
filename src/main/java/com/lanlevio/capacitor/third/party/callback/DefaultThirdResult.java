/*
 * Adapts the answers that SDK helpers give into a Capacitor PluginCall, so each helper can answer
 * JS without touching the bridge. A success result goes down one of three paths: null, a Map, or
 * any other value; error and notImplemented end the call with a rejection.
 */
package com.lanlevio.capacitor.third.party.callback;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Answers a PluginCall: a Map resolves as its fields, any other value under "result"; an error
 * rejects the call with its code.
 */
public class DefaultThirdResult implements ThirdResult {

    /**
     * Used as the log tag and inside the not-implemented message.
     */
    private final String name;
    private final PluginCall call;

    public DefaultThirdResult(String name, PluginCall call) {
        this.name = name;
        this.call = call;
    }

    @Override
    public void success(Object result) {
        if (result == null) {
            call.resolve();
        } else if (result instanceof Map) {
            try {
                // The Map is passed through JSONObject and back into a JSObject, so its keys
                // become top-level fields; e.g. resultMap(true) resolves as {result: true}.
                call.resolve(JSObject.fromJSONObject(new JSONObject((Map<?, ?>) result)));
            } catch (JSONException e) {
                call.reject(e.getMessage(), "JSON_ERROR", e);
            }
        } else {
            JSObject ret = new JSObject();
            ret.put("result", result);
            call.resolve(ret);
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Log.d(name, errorCode + ": " + errorMessage);
        // errorDetails is not passed on; only the message and the code reach JS.
        call.reject(errorMessage, errorCode);
    }

    @Override
    public void notImplemented() {
        call.unimplemented(name + " not implemented");
    }
}
