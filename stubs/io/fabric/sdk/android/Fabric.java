// Stand-in for Fabric (the Crashlytics SDK host), which can't be had: nothing initialises it.
package io.fabric.sdk.android;

public class Fabric {

    public static boolean isInitialized() {
        // Always false here; Fabric's own isInitialized returns true once Fabric.with has run.
        return false;
    }
}
