// Stand-in for the device's OAID service (not to be had here): see README.
package com.github.gzuliyujiang.oaid;

import android.app.Application;
import android.content.Context;

public class DeviceIdentifier {

    private static String oaid;

    /** Reads the device's OAID once, for getOAID. */
    public static void register(Application application) {
        oaid = DeviceID.deviceOaid(application);
    }

    /** The OAID read at register, "" where there is none. */
    public static String getOAID(Context context) {
        return oaid == null ? "" : oaid;
    }
}
