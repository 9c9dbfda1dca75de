package com.lanlevio.capacitor.third.party.callback;

import com.getcapacitor.JSObject;

import org.json.JSONObject;

import java.util.Map;

/**
 * The channel through which an SDK helper sends events to JS. The channel's name is the event that
 * JS listens for; each event carries its method and its arguments.
 */
public abstract class DefaultMethodChannel {

    private final String name;

    public DefaultMethodChannel(String name) {
        this.name = name;
    }

    public void invokeMethod(String method, Map<String, Object> arguments) {
        JSObject data = new JSObject();
        data.put("method", method);
        data.put("arguments", arguments == null ? new JSONObject() : new JSONObject(arguments));
        callback(name, data);
    }

    /**
     * @param method the event's name, the channel's name
     */
    public abstract void callback(String method, JSObject data);
}
