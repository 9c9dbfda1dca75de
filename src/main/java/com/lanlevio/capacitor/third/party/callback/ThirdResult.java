package com.lanlevio.capacitor.third.party.callback;

import java.util.HashMap;
import java.util.Map;

/**
 * How an SDK helper answers one call.
 */
public interface ThirdResult {

    /**
     * @param result a Map of the answer's fields, another value, or null for none
     */
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();

    /** The answer {"result": value} that most calls give. */
    static Map<String, Object> resultMap(boolean value) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", value);
        return map;
    }
}
