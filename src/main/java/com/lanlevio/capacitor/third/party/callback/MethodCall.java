package com.lanlevio.capacitor.third.party.callback;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * One call handed to an SDK helper: the method name and the PluginCall's arguments.
 */
public class MethodCall {

    public final String method;
    private final JSObject arguments;

    public MethodCall(String method, PluginCall call) {
        this.method = method;
        this.arguments = call.getData();
    }

    /**
     * The argument under key, or null when the call has none.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments.isNull(key) ? null : (T) arguments.opt(key);
    }
}
