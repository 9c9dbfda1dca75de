// Stand-in for the Kuaishou login SDK (a sign-in service not to be had here): see README.
// It makes up no user or code: the request goes to Kuaishou's app as an intent, and the app's
// reply, which reaches KwaiHandlerActivity, becomes the listener's result; without the app it
// reports so through onFailed.
package com.kwai.auth;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

public class KwaiAuthAPI {

    public static final String KWAI_PACKAGE = "com.smile.gifmaker";
    public static final String ACTION_AUTH = "com.kwai.auth.action.AUTH";
    /** Kuaishou's reply: code and state, or an error code and message. */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MSG = "error_msg";
    public static final int ERROR_APP_NOT_INSTALLED = -1005;
    public static final int ERROR_CANCEL = -1;

    private static KwaiAuthAPI instance;

    private final Application application;
    private ILoginListener pending;

    private KwaiAuthAPI(Application application) {
        this.application = application;
    }

    public static void init(Application application) {
        instance = new KwaiAuthAPI(application);
    }

    public static KwaiAuthAPI getInstance() {
        return instance;
    }

    public boolean sendRequest(Activity activity, KwaiAuthRequest request, ILoginListener listener) {
        try {
            application.getPackageManager().getPackageInfo(KWAI_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onFailed(request.state, ERROR_APP_NOT_INSTALLED, "Kuaishou is not installed");
            return false;
        }
        pending = listener;
        activity.startActivity(new Intent(ACTION_AUTH).setPackage(KWAI_PACKAGE)
                .putExtra(EXTRA_STATE, request.state)
                .putExtra("scope", request.scope)
                .putExtra("callerPackage", application.getPackageName()));
        return true;
    }

    void handleResponse(Intent reply) {
        ILoginListener listener = pending;
        pending = null;
        if (listener == null) {
            return;
        }
        int errCode = reply.getIntExtra(EXTRA_ERROR_CODE, 0);
        String state = reply.getStringExtra(EXTRA_STATE);
        String code = reply.getStringExtra(EXTRA_CODE);
        if (errCode == ERROR_CANCEL) {
            listener.onCancel();
        } else if (errCode != 0 || code == null) {
            listener.onFailed(state, errCode, reply.getStringExtra(EXTRA_ERROR_MSG));
        } else {
            listener.onSuccess(code, state);
        }
    }
}
