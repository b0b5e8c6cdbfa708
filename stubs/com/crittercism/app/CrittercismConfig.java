// Stand-in for the Crittercism crash-report SDK configuration.
package com.crittercism.app;

public class CrittercismConfig {
    private String customVersionName;
    private boolean versionCodeInVersionString;
    private boolean logcatReportingEnabled;

    public void setCustomVersionName(String name) {
        customVersionName = name;
    }

    public String getCustomVersionName() {
        return customVersionName;
    }

    public void setVersionCodeToBeIncludedInVersionString(boolean include) {
        versionCodeInVersionString = include;
    }

    public void setLogcatReportingEnabled(boolean enabled) {
        logcatReportingEnabled = enabled;
    }
}
