// Stand-in for the Parse SDK entry point: keeps the app id and log level; users live in ParseUser.
package com.parse;

import android.content.Context;

public final class Parse {
    public static final int LOG_LEVEL_DEBUG = 3;

    private static String applicationId;
    private static int logLevel;

    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        Parse.applicationId = applicationId;
    }

    public static void setLogLevel(int logLevel) {
        Parse.logLevel = logLevel;
    }
}
