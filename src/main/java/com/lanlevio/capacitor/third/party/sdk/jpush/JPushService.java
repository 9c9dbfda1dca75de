package com.lanlevio.capacitor.third.party.sdk.jpush;

import cn.jpush.android.service.JCommonService;

/** The JCommonService subclass that JPush asks the app to declare. */
public class JPushService extends JCommonService {
}
