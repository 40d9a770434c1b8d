// Stand-in for the device: switches a location provider as an older device's Settings.Secure does.
package device;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

@Implements(Settings.Secure.class)
public class ShadowLocationSettings extends ShadowSettings.ShadowSecure {

    /**
     * The contentResolver argument is ignored and no secure setting is written: the provider is
     * switched on the application's shadow LocationManager instead of stored through that resolver
     * as the platform method does.
     */
    @Implementation
    protected static void setLocationProviderEnabled(ContentResolver contentResolver, String provider, boolean enabled) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocationManager = shadowOf(locationManager);
        shadowLocationManager.setProviderEnabled(provider, enabled);
        Log.i("Device", "location provider " + provider + (enabled ? " enabled" : " disabled"));
    }
}
