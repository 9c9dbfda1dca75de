package com.lanlevio.tfun.box;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerController;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app in Robolectric as Android's launcher would and talks to its plugins as the web
 * page does through Capacitor's bridge. Tests that use it name {@link NoServiceWorkers} in their
 * {@code @Config(shadows = ...)}.
 */
public final class AppHost {

    /** The device's WebView provider: Robolectric has no service worker controller. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return mock(ServiceWorkerController.class);
        }
    }

    /** One answer to a call: the resolved data, or the rejection's message and code. */
    public static final class Answer {
        public JSObject data;
        public String error;
        public String code;

        @Override
        public String toString() {
            return error == null ? String.valueOf(data) : "error " + code + ": " + error;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler handler = mock(MessageHandler.class);
    private final Map<String, List<Answer>> answers = new HashMap<>();
    private int callbackIds;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        doAnswer(invocation -> {
            PluginCall call = invocation.getArgument(0);
            PluginResult success = invocation.getArgument(1);
            PluginResult error = invocation.getArgument(2);
            Answer answer = new Answer();
            if (error == null) {
                answer.data = success == null ? new JSObject() : new JSObject(success.toString());
            } else {
                JSObject json = new JSObject(error.toString());
                answer.error = json.getString("message");
                answer.code = json.getString("code");
            }
            answers.computeIfAbsent(call.getCallbackId(), id -> new ArrayList<>()).add(answer);
            return null;
        }).when(handler).sendResponseMessage(any(), any(), any());
    }

    public static AppHost start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        idle();
        return host;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T> T plugin(String name) {
        @SuppressWarnings("unchecked")
        T plugin = (T) activity.getBridge().getPlugin(name).getInstance();
        return plugin;
    }

    /** Calls a plugin method as JS does; the answer, or null while the call is open. */
    public Answer call(String plugin, String method, JSObject data) {
        List<Answer> list = send(plugin, method, data);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Like call, for a call still open: its answers arrive in the list. */
    public List<Answer> send(String plugin, String method, JSObject data) {
        String id = "cb-" + (++callbackIds);
        List<Answer> list = answers.computeIfAbsent(id, key -> new ArrayList<>());
        try {
            activity.getBridge().getPlugin(plugin).invoke(method,
                    new PluginCall(handler, plugin, id, method, data == null ? new JSObject() : data));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
        return list;
    }

    /** Listens to a plugin's event as JS does: its data arrive in the list. */
    public List<Answer> listen(String plugin, String event) {
        return send(plugin, "addListener", new JSObject().put("eventName", event));
    }

    public static JSObject json(String text) {
        try {
            return new JSObject(text);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
