// Stand-in for the device: mobile data and USB tethering over one USB interface.
package device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IConnectivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DeviceConnectivityManager extends ConnectivityManager {
    public static final String USB_INTERFACE = "rndis0";

    public boolean mobileData = true;
    public final List<String> tethered = new ArrayList<>();

    public DeviceConnectivityManager(Context context) {
        super(context, new IConnectivityManager.Default());
    }

    public void setMobileDataEnabled(boolean enabled) {
        mobileData = enabled;
        Log.i("Device", "mobile data " + (enabled ? "enabled" : "disabled"));
    }

    /**
     * This override only records rndis0 in tethered and always returns TETHER_ERROR_NO_ERROR,
     * while the platform method actually switches USB tethering and can return a tethering error
     * code.
     */
    @Override
    public int setUsbTethering(boolean enable) {
        tethered.remove(USB_INTERFACE);
        if (enable) {
            tethered.add(USB_INTERFACE);
        }
        Log.i("Device", "USB tethering " + (enable ? "on" : "off") + ", tethered " + tethered);
        return TETHER_ERROR_NO_ERROR;
    }

    @Override
    public String[] getTetherableUsbRegexs() {
        return new String[]{"rndis\\d"};
    }

    @Override
    public String[] getTetherableIfaces() {
        return tethered.contains(USB_INTERFACE) ? new String[]{} : new String[]{USB_INTERFACE};
    }

    @Override
    public String[] getTetheredIfaces() {
        return tethered.toArray(new String[0]);
    }
}
