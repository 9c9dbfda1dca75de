/*
 * Fetches the device OAID through the OAID library, but only after privacy consent has been
 * stored, and keeps the last value, a support flag and an error code on one lazily created shared
 * instance. agreePrivate writes a true flag to the "crash_config" preferences, and isAgreePrivate
 * reads it, so agreePrivate must run before initApplication or no lookup starts. The async result
 * is parsed as JSON for its "id" field and passed on to DevicesUtil. If parsing fails, the
 * library's own cached value is used and the device is marked unsupported. getDeviceOaidSync hands
 * the caller's callback straight to the library without touching this object's fields.
 */
package com.lanlevio.capacitor.third.party.plugin.oaid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.github.gzuliyujiang.oaid.DeviceID;
import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.github.gzuliyujiang.oaid.IGetter;
import com.lanlevio.capacitor.third.party.utils.DevicesUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OaidGet {

    private static final String CONFIG = "crash_config";
    private static final String PRIVACY_CONSENT_SP_KEY = "PRIVACY_CONSENT_SP_KEY";

    private static OaidGet instance = null;

    private String oaid;

    /**
     * Starts true, so isSupportOaid() reports support until a callback or setter says otherwise,
     * including before initApplication has ever run.
     */
    private boolean isSupportOaid = true;

    /**
     * Only the two-argument setter changes this; until then getErrorCode returns "0".
     */
    private int errorCode;

    private OaidGet(){}

    public static OaidGet getInstance(){
        // Created on first call; every later caller gets the same object and so shares oaid and
        // both flags.
        if (instance == null) {
            instance = new OaidGet();
        }
        return instance;
    }

    /**
     * Null until onOAIDGetComplete has stored a value.
     */
    public String getPreOaid(){
        return oaid;
    }

    public String getErrorCode(){
        return String.valueOf(errorCode);
    }

    public boolean isSupportOaid() {
        return isSupportOaid;
    }

    public void setIsSupportOaid(boolean isSupportOaid) {
        this.isSupportOaid = isSupportOaid;
    }

    public void setIsSupportOaid(boolean isSupportOaid, int errorCode) {
        this.isSupportOaid = isSupportOaid;
        this.errorCode = errorCode;
    }

    /**
     * 获取OAID（仅在已同意隐私协议时）
     * @param application Application
     */
    public void initApplication(Application application) {
        if (isAgreePrivate(application)) {
            Log.d("OAID : ", "TFun OAID初始化");
            DeviceIdentifier.register(application);
            DeviceID.getOAID(application, new IGetter() {
                @Override
                public void onOAIDGetComplete(String result) {
                    setIsSupportOaid(true);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A non-JSON result or a missing "id" key throws JSONException and takes
                        // the fallback below.
                        oaid = jsonObject.getString("id");
                        DevicesUtil.setOaid(oaid);
                    } catch (JSONException exception) {
                        // On this path the support flag ends up false even when a value is found,
                        // and DevicesUtil is not updated.
                        oaid = DeviceIdentifier.getOAID(application);
                        setIsSupportOaid(false);
                        exception.fillInStackTrace();
                    }
                }

                @Override
                public void onOAIDGetError(Exception error) {
                    // An error leaves any earlier oaid value in place.
                    setIsSupportOaid(false);
                }
            });
        } else {
            Log.d("OAID : ", "隐私协议未同意，不初始化OAID");
        }

    }

    public boolean isAgreePrivate(Context context) {
        SharedPreferences shareConfig = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        // Defaults to false when the key is absent, so on a fresh install nothing is fetched until
        // agreePrivate is called.
        return shareConfig.getBoolean(PRIVACY_CONSENT_SP_KEY, false);
    }

    public void agreePrivate(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(PRIVACY_CONSENT_SP_KEY, true);
        // apply writes to disk later, but the in-memory preferences change at once, so an
        // isAgreePrivate call right after sees true.
        edit.apply();
    }


    public void getDeviceOaidSync(Context context, IGetter callBack) {
        // Despite the name, the result arrives through callBack; on unsupported devices
        // onOAIDGetError is called at once on the calling thread.
        if (DeviceID.supportedOAID(context)) {
            DeviceID.getOAID(context, callBack);
        } else {
            callBack.onOAIDGetError(new Exception("不支持OAID"));
        }
    }

}
