/*
 * Stand-in for the crash-reporting core (a service, not rebuilt): only the builder that
 * MainActivity calls. It reports nothing.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
