// Stand-in for the device's OAID service (not to be had here): see README. The device's OAID is
// the global setting "oaid" (a run sets it); a device without one does not support OAID.
package com.github.gzuliyujiang.oaid;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceID {

    static String deviceOaid(Context context) {
        return Settings.Global.getString(context.getContentResolver(), "oaid");
    }

    public static boolean supportedOAID(Context context) {
        return !TextUtils.isEmpty(deviceOaid(context));
    }

    public static void getOAID(Context context, IGetter getter) {
        String oaid = deviceOaid(context);
        if (TextUtils.isEmpty(oaid)) {
            getter.onOAIDGetError(new UnsupportedOperationException("OAID not supported"));
        } else {
            getter.onOAIDGetComplete(oaid);
        }
    }
}
