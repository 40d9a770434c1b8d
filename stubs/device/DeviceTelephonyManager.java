// Stand-in for the device: a TelephonyManager whose phone service is Telephony.
package device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceTelephonyManager extends TelephonyManager {
    public final Telephony telephony = new Telephony();

    public DeviceTelephonyManager(Context context) {
        super(context);
    }

    /**
     * Returns the one Telephony, unlike Android, which looks up the phone service.
     */
    Telephony getITelephony() {
        return telephony;
    }
}
