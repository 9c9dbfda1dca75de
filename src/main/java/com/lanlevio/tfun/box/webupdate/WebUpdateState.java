/*
 * Holds the web update bookkeeping as mutable fields and converts it to and from JSON under
 * schemaVersion 1. WebUpdateStateMachine never edits an input state; it calls copy and changes the
 * copy, so callers keep the previous snapshot intact. toJson writes every key, using JSON null for
 * absent values, and fromJson reads those nulls back as null fields, so a state round-trips
 * unchanged.
 */
package com.lanlevio.tfun.box.webupdate;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述稳定版本、启动中版本与本机失败黑名单的完整快照。
 */
final class WebUpdateState {

    Integer stableVersion;
    Integer previousStableVersion;
    Integer pendingVersion;
    /**
     * Native version code the state was recorded under; WebUpdateRuntime discards managed versions
     * when it differs from the running build.
     */
    Long nativeVersionCode;
    boolean pendingLaunchStarted;
    Long pendingStartedAt;
    /**
     * Insertion-ordered and free of duplicates, so adding a version that is already present
     * changes nothing.
     */
    final Set<Integer> failedVersions = new LinkedHashSet<>();

    static WebUpdateState empty() {
        return new WebUpdateState();
    }

    static WebUpdateState fromJson(JSONObject value) throws JSONException {
        // getInt throws JSONException when schemaVersion is missing, and any value other than 1 is
        // rejected the same way.
        final int schemaVersion = value.getInt("schemaVersion");
        if (schemaVersion != 1) {
            throw new JSONException("Unsupported state schema");
        }
        final WebUpdateState state = new WebUpdateState();
        state.stableVersion = nullableInt(value, "stableVersion");
        state.previousStableVersion = nullableInt(value, "previousStableVersion");
        state.pendingVersion = nullableInt(value, "pendingVersion");
        state.nativeVersionCode = value.isNull("nativeVersionCode")
            ? null
            : value.getLong("nativeVersionCode");
        state.pendingLaunchStarted = value.optBoolean("pendingLaunchStarted", false);
        state.pendingStartedAt = value.isNull("pendingStartedAt")
            ? null
            : value.getLong("pendingStartedAt");

        // A missing failedVersions array leaves the set empty instead of failing.
        final JSONArray failed = value.optJSONArray("failedVersions");
        if (failed != null) {
            for (int index = 0; index < failed.length(); index++) {
                state.failedVersions.add(failed.getInt(index));
            }
        }
        return state;
    }

    WebUpdateState copy() {
        final WebUpdateState copy = new WebUpdateState();
        copy.stableVersion = stableVersion;
        copy.previousStableVersion = previousStableVersion;
        copy.pendingVersion = pendingVersion;
        copy.nativeVersionCode = nativeVersionCode;
        copy.pendingLaunchStarted = pendingLaunchStarted;
        copy.pendingStartedAt = pendingStartedAt;
        // The copy gets its own set, so adding failed versions to it leaves the original
        // untouched.
        copy.failedVersions.addAll(failedVersions);
        return copy;
    }

    JSONObject toJson() throws JSONException {
        final JSONObject root = new JSONObject();
        root.put("schemaVersion", 1);
        root.put("stableVersion", stableVersion == null ? JSONObject.NULL : stableVersion);
        root.put(
            "previousStableVersion",
            previousStableVersion == null ? JSONObject.NULL : previousStableVersion
        );
        root.put("pendingVersion", pendingVersion == null ? JSONObject.NULL : pendingVersion);
        root.put(
            "nativeVersionCode",
            nativeVersionCode == null ? JSONObject.NULL : nativeVersionCode
        );
        root.put("pendingLaunchStarted", pendingLaunchStarted);
        root.put(
            "pendingStartedAt",
            pendingStartedAt == null ? JSONObject.NULL : pendingStartedAt
        );
        // Serialised in the set's insertion order.
        root.put("failedVersions", new JSONArray(failedVersions));
        return root;
    }

    private static Integer nullableInt(JSONObject object, String name) throws JSONException {
        // An absent key and an explicit null both map to null.
        return object.isNull(name) ? null : object.getInt(name);
    }
}
