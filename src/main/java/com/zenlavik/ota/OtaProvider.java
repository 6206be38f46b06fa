/*
 * Returns the settings object (getSoftwareInfo) and the account object (getFirmwareInfo) of one
 * shared engine. Every method is synchronized on the class, so concurrent first calls cannot build
 * two engines.
 */
package com.zenlavik.ota;

import android.content.Context;

/**
 * Static access point that lazily creates one shared FusionApp for the process.
 */
public class OtaProvider {
    static FusionApp engine = null;

    public OtaProvider() {
    }

    public synchronized static SettingsDatabase getSoftwareInfo(Context context) {
        return getEngine(context).getSettings(context);
    }

    public synchronized static AuthManager getFirmwareInfo(Context context) {
        return getEngine(context).getAccount(context);
    }

    private synchronized static FusionApp getEngine(Context context) {
        if (engine == null)
            engine = new FusionApp();
        return engine;
    }
}
