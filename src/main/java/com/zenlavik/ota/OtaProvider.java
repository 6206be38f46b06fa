package com.zenlavik.ota;

import android.content.Context;

/**
 * Static access point that lazily creates one shared OtaEngine for the process.
 */
public class OtaProvider {
    static OtaEngine engine = null;

    public OtaProvider() {
    }

    public synchronized static SoftwareConfig getSoftwareInfo(Context context) {
        return getEngine(context).getSoftwareConfig(context);
    }

    public synchronized static FirmwareConfig getFirmwareInfo(Context context) {
        return getEngine(context).getFirmwareConfig(context);
    }

    /**
     * Synchronized so concurrent first calls cannot create two engines; the context argument is
     * not used to build it.
     */
    private synchronized static OtaEngine getEngine(Context context) {
        if (engine == null)
            engine = new OtaEngine();
        return engine;
    }
}
