// Stand-in for the device behind the hidden APIs that CommandExecuter calls: puts its parts in place.
package device;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.PowerManager;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

public class Device {
    public final DeviceConnectivityManager connectivity;
    public final DeviceTelephonyManager telephonyManager;
    public final PowerService power = new PowerService();

    private Device(Context context) {
        connectivity = new DeviceConnectivityManager(context);
        telephonyManager = new DeviceTelephonyManager(context);
    }

    public static Device install(Application application) throws ReflectiveOperationException {
        Device device = new Device(application);
        shadowOf(application).setSystemService(Context.CONNECTIVITY_SERVICE, device.connectivity);
        shadowOf(application).setSystemService(Context.TELEPHONY_SERVICE, device.telephonyManager);
        // mService is a hidden field of PowerManager, so it is replaced by reflection; if the
        // field is absent, getDeclaredField throws NoSuchFieldException, which install passes on
        // to its caller.
        Field service = PowerManager.class.getDeclaredField("mService");
        service.setAccessible(true);
        service.set(application.getSystemService(PowerManager.class), device.power);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return device;
    }

    public String state(Context context) {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        Telephony telephony = telephonyManager.telephony;
        return "gps=" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                + " network=" + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                + " mobileData=" + connectivity.mobileData
                + " nfc=" + (nfcAdapter != null && nfcAdapter.isEnabled())
                + " tethered=" + connectivity.tethered
                + " radio=" + telephony.radio
                + " ringerSilenced=" + telephony.ringerSilenced
                + " missedCallsCancelled=" + telephony.missedCallsCancelled
                + " callsAnswered=" + telephony.callsAnswered
                + " shutdowns=" + power.shutdowns
                + " reboots=" + shadowOf(context.getSystemService(PowerManager.class)).getRebootReasons();
    }
}
