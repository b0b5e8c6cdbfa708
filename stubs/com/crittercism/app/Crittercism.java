// Stand-in for the Crittercism crash-report SDK: keeps the app id and config, sends nothing.
package com.crittercism.app;

import android.content.Context;

public final class Crittercism {
    private static String appId;
    private static CrittercismConfig config;

    private Crittercism() {
    }

    public static void initialize(Context context, String appId, CrittercismConfig config) {
        Crittercism.appId = appId;
        Crittercism.config = config;
    }
}
