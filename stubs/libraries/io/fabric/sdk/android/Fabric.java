// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, not served here): "starting" the kits only
// writes a line to the Android log, since there is no reporting service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "Kits iniciados (solo registro local): " + kits.length);
    }
}
