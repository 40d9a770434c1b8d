// Stand-in for the device: the power service behind PowerManager, which shuts the device down.
package device;

import android.os.IPowerManager;
import android.util.Log;

public class PowerService extends IPowerManager.Default {
    public int shutdowns;

    /**
     * Only counts and logs; nothing shuts down.
     */
    public void shutdown(boolean confirm, boolean wait) {
        shutdowns++;
        Log.i("Device", "shutdown, confirm " + confirm + ", wait " + wait);
    }
}
