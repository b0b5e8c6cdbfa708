// Stand-in for the Cast Companion Library configuration: keeps the options the app sets.
package com.google.android.libraries.cast.companionlibrary.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CastConfiguration {
    private final String applicationId;
    private boolean autoReconnect, captionManagement, debug, lockScreen, notification, wifiReconnection;
    private boolean castControllerImmersive;
    private boolean relaunchIfRunning;
    private Locale locale;
    private int nextPrevVisibilityPolicy;
    private int forwardStep;
    private final List<Integer> notificationActions = new ArrayList<>();
    private final List<Integer> compactNotificationActions = new ArrayList<>();

    private CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static class Builder {
        private final CastConfiguration config;

        public Builder(String applicationId) {
            config = new CastConfiguration(applicationId);
        }

        public Builder enableAutoReconnect() {
            config.autoReconnect = true;
            return this;
        }

        public Builder enableCaptionManagement() {
            config.captionManagement = true;
            return this;
        }

        public Builder enableDebug() {
            config.debug = true;
            return this;
        }

        public Builder enableLockScreen() {
            config.lockScreen = true;
            return this;
        }

        public Builder enableNotification() {
            config.notification = true;
            return this;
        }

        public Builder enableWifiReconnection() {
            config.wifiReconnection = true;
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            config.castControllerImmersive = immersive;
            return this;
        }

        public Builder setLaunchOptions(boolean relaunchIfRunning, Locale locale) {
            config.relaunchIfRunning = relaunchIfRunning;
            config.locale = locale;
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            config.nextPrevVisibilityPolicy = policy;
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompactView) {
            config.notificationActions.add(actionType);
            if (showInCompactView) config.compactNotificationActions.add(actionType);
            return this;
        }

        public Builder setForwardStep(int lengthInSeconds) {
            config.forwardStep = lengthInSeconds;
            return this;
        }

        /**
         * Returns without checks; the library's build throws IllegalArgumentException when
         * notification actions were added without enableNotification.
         */
        public CastConfiguration build() {
            return config;
        }
    }
}
