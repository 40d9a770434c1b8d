/*
 * Delivers one command to CommandExecuter as an ordered broadcast and returns the result extras
 * left after all receivers ran. parseExtras turns the comma-separated text into a Bundle of typed
 * extras. CommandExecuterTest calls these two static helpers directly, while the send test reads
 * them from system properties.
 */
package ch.talnofen.ppam.androidautomagicroot;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what the other app does. Sends one ordered broadcast to CommandExecuter with the command and
 * extras given as -Dcommand and -Dextras="name=value,name:int=1,...", and prints the result extras and the device's state.
 */
@RunWith(RobolectricTestRunner.class)
public class SendCommand {

    @Test
    public void send() throws ReflectiveOperationException {
        Application application = RuntimeEnvironment.getApplication();
        Device device = Device.install(application);
        // With no extras property the empty string is used, and parseExtras skips its single empty
        // entry, so the Bundle is empty.
        Bundle result = send(System.getProperty("command"), parseExtras(System.getProperty("extras", "")));
        System.out.println("processed=" + result.getBoolean("processed") + " exception=" + result.getString("exception"));
        System.out.println("device: " + device.state(application));
    }

    static Bundle send(String command, Bundle extras) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClass(application, CommandExecuter.class).putExtra("command", command).putExtras(extras);
        // A one-element array lets the anonymous receiver hand back its result, because it can
        // only capture effectively final locals.
        Bundle[] result = new Bundle[1];
        // This final receiver runs after CommandExecuter. getResultExtras(true) creates an empty
        // Bundle when no receiver set one, so once it has run, the result is never null.
        application.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, null);
        // Robolectric queues the broadcast on the main looper; without idling it, no receiver
        // would have run and null would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Example: "provider=gps,enable:bool=false" gives a String provider "gps" and a boolean enable
     * false. Each entry is split only at its first "=" and first ":". An unknown or missing type
     * is stored as a String, and bool is true only for "true" in any case. Empty entries are
     * skipped, values cannot contain commas, and an entry without "=" throws
     * ArrayIndexOutOfBoundsException.
     */
    static Bundle parseExtras(String extras) {
        Bundle bundle = new Bundle();
        for (String extra : extras.split(",")) {
            if (extra.isEmpty()) {
                continue;
            }
            String[] nameAndValue = extra.split("=", 2);
            String[] nameAndType = nameAndValue[0].split(":", 2);
            String name = nameAndType[0];
            String value = nameAndValue[1];
            switch (nameAndType.length > 1 ? nameAndType[1] : "string") {
                case "int" -> bundle.putInt(name, Integer.parseInt(value));
                case "long" -> bundle.putLong(name, Long.parseLong(value));
                case "float" -> bundle.putFloat(name, Float.parseFloat(value));
                case "bool" -> bundle.putBoolean(name, Boolean.parseBoolean(value));
                default -> bundle.putString(name, value);
            }
        }
        return bundle;
    }
}
