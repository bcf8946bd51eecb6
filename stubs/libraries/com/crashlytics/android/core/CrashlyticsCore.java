// Stand-in for com.crashlytics.android.core.CrashlyticsCore (Fabric Crashlytics, not served here):
// only the builder the app calls; the stand-in Crashlytics logs locally whatever is set here.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
