/*
 * Receives broadcasts carrying a "command" string extra and carries out the matching device
 * action. The actions are writing secure or global settings, toggling location providers, mobile
 * data, NFC, radio and USB tethering, sending process signals, rebooting and shutting down.
 * onReceive picks a branch by exact string comparison and reads further arguments from named
 * extras. Many branches reach non-public framework methods through reflection, using the static
 * helpers findMethodInSuperclasses and findPublicMethod. Every outcome goes back through the
 * broadcast's result extras: "processed" is always set, and any caught exception's stack trace is
 * added under "exception".
 */
package ch.talnofen.ppam.androidautomagicroot;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stateless receiver: each call of onReceive reads all its input from the intent and writes all
 * its output to the result extras, so broadcasts never affect one another.
 */
public class CommandExecuter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("CommandExecuter", "received intent: " + intent.toString());

        // A missing command extra yields null, which matches no branch below, so such a broadcast
        // only gets "processed" set.
        String command = intent.getStringExtra("command");
        Log.i("CommandExecuter", "received command: " + command);

        // Passing true makes getResultExtras create an empty bundle when none exists, so the
        // writes at the end never hit null; the results only travel back to the sender when the
        // broadcast was sent ordered.
        Bundle resultExtras = getResultExtras(true);

        try {
            // Each branch compares with the literal on the left, so a null command is never
            // dereferenced.
            if ("Settings.Secure.setLocationProviderEnabled".equals(command)) {
                String provider = intent.getStringExtra("provider");

                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean wasEnabled = locationManager.isProviderEnabled(provider);
                // The current state is the default, so omitting "enable" leaves the provider as it
                // is; e.g. a provider that is on and no extra gives enabled == wasEnabled, and
                // nothing is written.
                boolean enabled = intent.getBooleanExtra("enable", wasEnabled);

                Log.i("CommandExecuter", "LocationProvider " + provider + " is currently " + (wasEnabled ? "enabled" : "disabled"));

                ContentResolver contentResolver = context.getContentResolver();
                // Writing only on a change leaves the setting untouched when it already has the
                // requested value.
                if (enabled != wasEnabled) {
                    Log.i("CommandExecuter", "Switching LocationProvider " + provider + ' ' + (enabled ? "ON" : "OFF"));
                    Settings.Secure.setLocationProviderEnabled(contentResolver, provider, enabled);
                }
            } else if ("ConnectivityManager.setMobileDataEnabled".equals(command)) {
                // Unlike the location branch, a missing "enable" defaults to turning mobile data
                // on.
                boolean enabled = intent.getBooleanExtra("enable", true);

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // The lookup starts at the runtime class and climbs its superclasses, because a
                // declared-method lookup alone only sees the exact class of the service object.
                Method setMobileDataEnabledMethod = findMethodInSuperclasses(connectivityManager.getClass(), "setMobileDataEnabled", Boolean.TYPE);
                // Needed because the lookup may return a non-public method; without it invoke
                // would throw IllegalAccessException.
                setMobileDataEnabledMethod.setAccessible(true);

                setMobileDataEnabledMethod.invoke(connectivityManager, enabled);
            } else if ("Settings.Secure.putString".equals(command)) {
                ContentResolver contentResolver = context.getContentResolver();
                // Only "value" is checked for presence; a missing "key" is passed on as null.
                if (intent.hasExtra("value")) {
                    String name = intent.getStringExtra("key");
                    String value = intent.getStringExtra("value");

                    Settings.Secure.putString(contentResolver, name, value);

                    Log.i("CommandExecuter", "set " + name + " to string " + value);
                } else {
                    Log.i("CommandExecuter", "value is missing");
                }
            } else if ("Settings.Secure.putInt".equals(command)) {
                ContentResolver contentResolver = context.getContentResolver();
                if (intent.hasExtra("value")) {
                    String name = intent.getStringExtra("key");

                    // The previous value is read only for the log line, with -1 shown when the
                    // setting is absent.
                    int oldValue = Settings.Secure.getInt(contentResolver, name, -1);
                    Log.i("CommandExecuter", "get " + name + " int " + oldValue);

                    // hasExtra passed above, so the 0 default is reached only when "value" is
                    // stored as some other type.
                    int value = intent.getIntExtra("value", 0);

                    Settings.Secure.putInt(contentResolver, name, value);

                    Log.i("CommandExecuter", "set " + name + " to int " + value);
                } else {
                    Log.i("CommandExecuter", "value is missing");
                }
            } else if ("Settings.Secure.putLong".equals(command)) {
                ContentResolver contentResolver = context.getContentResolver();
                if (intent.hasExtra("value")) {
                    String name = intent.getStringExtra("key");
                    long value = intent.getLongExtra("value", 0L);

                    Settings.Secure.putLong(contentResolver, name, value);

                    Log.i("CommandExecuter", "set " + name + " to long " + value);
                } else {
                    Log.i("CommandExecuter", "value is missing");
                }
            } else if ("Settings.Secure.putFloat".equals(command)) {
                ContentResolver contentResolver = context.getContentResolver();
                if (intent.hasExtra("value")) {
                    String name = intent.getStringExtra("key");
                    float value = intent.getFloatExtra("value", 0F);

                    Settings.Secure.putFloat(contentResolver, name, value);

                    Log.i("CommandExecuter", "set " + name + " to float " + value);
                } else {
                    Log.i("CommandExecuter", "value is missing");
                }
            } else if ("Settings.Global.putString".equals(command)) {
                // Each Settings.Global writer is a separate method annotated for JELLY_BEAN_MR1,
                // the level where Settings.Global exists. Their handling of a missing "value"
                // matches the Secure branches above.
                putGlobalString(context, intent);
            } else if ("Settings.Global.putInt".equals(command)) {
                putGlobalInt(context, intent);
            } else if ("Settings.Global.putLong".equals(command)) {
                putGlobalLong(context, intent);
            } else if ("Settings.Global.putFloat".equals(command)) {
                putGlobalFloat(context, intent);
            } else if ("Process.sendSignal".equals(command)) {
                // Both extras must be present. Checking them in turn logs the first missing one,
                // and in that case no signal is sent.
                if (!intent.hasExtra("pid")) {
                    Log.i("CommandExecuter", "pid is missing");
                } else if (!intent.hasExtra("signal")) {
                    Log.i("CommandExecuter", "signal is missing");
                } else {
                    android.os.Process.sendSignal(intent.getIntExtra("pid", 0), intent.getIntExtra("signal", 0));
                }
            } else if ("NfcAdapter.enable".equals(command)) {
                enableNfcAdapter(context);
            } else if ("NfcAdapter.disable".equals(command)) {
                disableNfcAdapter(context);
            } else if ("PowerManager.reboot".equals(command)) {
                // "value" carries the reboot reason and may be absent, in which case null is
                // passed.
                rebootDevice(context, intent.getStringExtra("value"));
            } else if ("PowerManager.shutdown".equals(command)) {
                shutdownPower(context);
            } else if ("ITelephony.silenceRinger".equals(command)
                    || "ITelephony.cancelMissedCallsNotification".equals(command)
                    || "ITelephony.answerRingingCall".equals(command)) {
                // The three ITelephony commands share one lookup of the internal telephony object
                // and differ only in the no-argument public method they then call on it.
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // getITelephony is searched on TelephonyManager's runtime class and its
                // superclasses and then made accessible, since it need not be public.
                Method getITelephonyDeclaredMethod = findMethodInSuperclasses(telephonyManager.getClass(), "getITelephony");

                getITelephonyDeclaredMethod.setAccessible(true);
                Object telephonyInstance = getITelephonyDeclaredMethod.invoke(telephonyManager);

                if ("ITelephony.silenceRinger".equals(command)) {
                    // findPublicMethod searches the public methods of the returned object's
                    // runtime class, inherited ones included, so no setAccessible is needed for
                    // the call.
                    findPublicMethod(telephonyInstance.getClass(), "silenceRinger").invoke(telephonyInstance);
                } else if ("ITelephony.cancelMissedCallsNotification".equals(command)) {
                    findPublicMethod(telephonyInstance.getClass(), "cancelMissedCallsNotification").invoke(telephonyInstance);
                } else if ("ITelephony.answerRingingCall".equals(command)) {
                    findPublicMethod(telephonyInstance.getClass(), "answerRingingCall").invoke(telephonyInstance);
                }
            } else if ("ITelephony.setRadio".equals(command)) {
                // A missing "enable" turns the radio on.
                boolean enable = intent.getBooleanExtra("enable", true);

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                Method getITelephonyDeclaredMethod = findMethodInSuperclasses(telephonyManager.getClass(), "getITelephony");

                getITelephonyDeclaredMethod.setAccessible(true);
                Object telephonyInstance = getITelephonyDeclaredMethod.invoke(telephonyManager);

                Method setRadioMethod = findPublicMethod(telephonyInstance.getClass(), "setRadio", Boolean.TYPE);
                setRadioMethod.invoke(telephonyInstance, enable);
            } else if ("ConnectivityManager.setUSBTethering".equals(command)) {
                // Here a missing "enable" means off, unlike the mobile data and radio branches.
                boolean enable = intent.getBooleanExtra("enable", false);

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // Probes once whether setUsbTethering exists. If it does, it serves both
                // directions; otherwise the code falls back to tether or untether on a single
                // interface name.
                boolean isUsbTetheringSupported = supportsUsbTethering(connectivityManager);

                if (enable) {
                    // Used only in the fallback path, which tethers the first USB interface that
                    // is currently tetherable.
                    String[] allInterfaces = getTetherableUsbInterfaces(connectivityManager);

                    // The result is unused; the call only logs the USB patterns and the tethered
                    // interfaces.
                    getTetheredUsbInterfaces(connectivityManager);

                    int code;
                    if (isUsbTetheringSupported) {
                        Method setUsbTethering = findMethodInSuperclasses(connectivityManager.getClass(), "setUsbTethering", Boolean.TYPE);
                        // The framework call returns an Integer status code, which is only logged
                        // and not copied into the result extras.
                        code = (Integer) setUsbTethering.invoke(connectivityManager, true);
                    } else {
                        Method tether = findMethodInSuperclasses(connectivityManager.getClass(), "tether", String.class);
                        // If no tetherable interface matched a USB pattern the array is empty, so
                        // indexing [0] throws and the catch below records that exception.
                        code = (Integer) tether.invoke(connectivityManager, allInterfaces[0]);
                    }
                    Log.d("CommandExecuter", "code=" + code);

                } else {
                    // The result is unused; the call only logs the USB patterns and the tetherable
                    // interfaces.
                    getTetherableUsbInterfaces(connectivityManager);

                    String[] ifaces = getTetheredUsbInterfaces(connectivityManager);

                    int code;
                    if (isUsbTetheringSupported) {
                        Method setUsbTethering = findMethodInSuperclasses(connectivityManager.getClass(), "setUsbTethering", Boolean.TYPE);
                        code = (Integer) setUsbTethering.invoke(connectivityManager, false);
                    } else {
                        Method untether = findMethodInSuperclasses(connectivityManager.getClass(), "untether", String.class);
                        // Untethers the first interface that is both tethered and matched by a USB
                        // pattern; an empty list throws here just as in the enable path.
                        code = (Integer) untether.invoke(connectivityManager, ifaces[0]);
                    }
                    Log.d("CommandExecuter", "code=" + code);
                }
            }
        } catch (Exception e) {
            // Any Exception from a branch, including an InvocationTargetException wrapping an
            // error inside a reflected call, is logged and its full stack trace is returned to the
            // caller as text.
            Log.e("CommandExecuter", "Action " + command + " failed", e);
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            resultExtras.putString("exception", stringWriter.toString());
        }
        // Set after the try, so it is true both on success and on a caught failure; a caller tells
        // them apart by whether "exception" is present.
        resultExtras.putBoolean("processed", true);
    }

    /**
     * Reaches the power service behind PowerManager by reading its private mService field, then
     * calls shutdown(boolean, boolean) on that object with both flags false.
     */
    private void shutdownPower(Context context) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // getDeclaredField looks only in PowerManager's runtime class, not in superclasses. If the
        // field is absent it throws NoSuchFieldException, which onReceive records.
        Field serviceField = powerManager.getClass().getDeclaredField("mService");
        serviceField.setAccessible(true);
        Object powerManagerInstance = serviceField.get(powerManager);

        // The method is taken from the runtime class of the service object, so it must be declared
        // there with exactly two boolean parameters.
        Method shutdownMethod = powerManagerInstance.getClass().getDeclaredMethod("shutdown", Boolean.TYPE, Boolean.TYPE);
        shutdownMethod.invoke(powerManagerInstance, false, false);
    }

    /**
     * Delegates directly to PowerManager.reboot with the optional reason read from the intent.
     */
    private void rebootDevice(@NotNull Context context, @Nullable String reason) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        powerManager.reboot(reason);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void disableNfcAdapter(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null) {
            try {
                Method disableMethod = findMethodInSuperclasses(nfcAdapter.getClass(), "disable");
                disableMethod.invoke(nfcAdapter);
            } catch (Exception e) {
                Log.e("CommandExecuter", "Could not disable the NFC adapter", e);
                // Rethrowing the caught Exception compiles because the try block can only throw
                // the checked types this method declares, or unchecked ones.
                throw e;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void enableNfcAdapter(Context context) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        if (nfcAdapter != null) {
            try {
                Method enableMethod = findMethodInSuperclasses(nfcAdapter.getClass(), "enable");
                enableMethod.invoke(nfcAdapter);
            } catch (Exception e) {
                Log.e("CommandExecuter", "Could not enable the NFC adapter", e);
                throw e;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void putGlobalFloat(Context context, Intent intent) {
        ContentResolver contentResolver = context.getContentResolver();
        if (intent.hasExtra("value")) {
            String name = intent.getStringExtra("key");
            float value = intent.getFloatExtra("value", 0F);

            Settings.Global.putFloat(contentResolver, name, value);

            Log.i("CommandExecuter", "set " + name + " to float " + value);
        } else {
            Log.i("CommandExecuter", "value is missing");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void putGlobalLong(Context context, Intent intent) {
        ContentResolver contentResolver = context.getContentResolver();
        if (intent.hasExtra("value")) {
            String name = intent.getStringExtra("key");
            long value = intent.getLongExtra("value", 0L);

            Settings.Global.putLong(contentResolver, name, value);

            Log.i("CommandExecuter", "set " + name + " to long " + value);
        } else {
            Log.i("CommandExecuter", "value is missing");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void putGlobalInt(Context context, Intent intent) {
        ContentResolver contentResolver = context.getContentResolver();
        if (intent.hasExtra("value")) {
            String name = intent.getStringExtra("key");

            // The old value is read only for the log, with -1 when the setting is absent.
            int oldValue = Settings.Global.getInt(contentResolver, name, -1);
            Log.i("CommandExecuter", "get " + name + " int " + oldValue);

            int value = intent.getIntExtra("value", 0);

            Settings.Global.putInt(contentResolver, name, value);

            Log.i("CommandExecuter", "set " + name + " to int " + value);
        } else {
            Log.i("CommandExecuter", "value is missing");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void putGlobalString(Context context, Intent intent) {
        ContentResolver contentResolver = context.getContentResolver();
        if (intent.hasExtra("value")) {
            String name = intent.getStringExtra("key");
            String value = intent.getStringExtra("value");

            Settings.Global.putString(contentResolver, name, value);

            Log.i("CommandExecuter", "set " + name + " to string " + value);
        } else {
            Log.i("CommandExecuter", "value is missing");
        }
    }

    @NotNull
    public static Method findDeclaredMethod(@NotNull Class clazz, @NotNull @NonNls String name, @NotNull Class... parameters) throws NoSuchMethodException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            for (Method m : clazz.getDeclaredMethods()) {
                if (m.getName().equals(name)) {
                    // Arrays.equals compares the Class objects one by one, so types must match
                    // exactly; Boolean.class would not match a parameter declared as Boolean.TYPE.
                    if (Arrays.equals(m.getParameterTypes(), parameters)) {
                        return m;
                    }
                }
            }
            throw new NoSuchMethodException("Could not find a declared method with name " + name + " and parameters " + Arrays.toString(parameters) + " in class " + clazz);
        } else {
            return clazz.getDeclaredMethod(name, parameters);
        }
    }

    @NotNull
    public static Method findMethodInSuperclasses(Class cls, @NotNull @NonNls String name, @NotNull Class... parameters) throws NoSuchMethodException {
        // Kept so the final error names the class the search started from rather than the last one
        // tried.
        Class startClass = cls;
        while (true) {
            try {
                return findDeclaredMethod(cls, name, parameters);
            } catch (NoSuchMethodException e) {
                cls = cls.getSuperclass();
                // getSuperclass returns null once past Object, or for an interface, which ends the
                // search with an exception.
                if (cls == null) {
                    throw new NoSuchMethodException("Could not find a declared method with name " + name
                            + " and parameters " + Arrays.toString(parameters) + " in class " + startClass + " or one of the superclasses");
                }
            }
        }
    }

    @NotNull
    public static Method findPublicMethod(@NotNull Class cls, @NotNull @NonNls String name, @NotNull Class... parameters) throws NoSuchMethodException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            for (Method publicMethod : cls.getMethods()) {
                if (publicMethod.getName().equals(name)) {
                    if (Arrays.equals(publicMethod.getParameterTypes(), parameters)) {
                        return publicMethod;
                    }
                }
            }
            throw new NoSuchMethodException("Could not find a declared method with name " + name + " and parameters " + Arrays.toString(parameters) + " in class " + cls);
        } else {
            return cls.getMethod(name, parameters);
        }
    }

    @NotNull
    private String[] getTetherableUsbInterfaces(ConnectivityManager connectivityManager) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String[] tetherableUsbRegexs = (String[]) findMethodInSuperclasses(connectivityManager.getClass(), "getTetherableUsbRegexs").invoke(connectivityManager);
        Log.d("CommandExecuter", "tetherableUsbRegexs " + (tetherableUsbRegexs == null ? "null" : Arrays.asList(tetherableUsbRegexs)));

        String[] availableIfaces = (String[]) findMethodInSuperclasses(connectivityManager.getClass(), "getTetherableIfaces").invoke(connectivityManager);
        Log.d("CommandExecuter", "availableIfaces " + (availableIfaces == null ? "null" : Arrays.asList(availableIfaces)));
        return tetherableUsbRegexs != null && availableIfaces != null ? filterByRegex(availableIfaces, tetherableUsbRegexs) : new String[]{};
    }

    @NotNull
    private String[] getTetheredUsbInterfaces(ConnectivityManager connectivityManager) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        String[] tetherableUsbRegexs = (String[]) findMethodInSuperclasses(connectivityManager.getClass(), "getTetherableUsbRegexs").invoke(connectivityManager);
        Log.d("CommandExecuter", "tetherableUsbRegexs " + (tetherableUsbRegexs == null ? "null" : Arrays.asList(tetherableUsbRegexs)));

        String[] tetheredIfaces = (String[]) findMethodInSuperclasses(connectivityManager.getClass(), "getTetheredIfaces").invoke(connectivityManager);
        Log.d("CommandExecuter", "tetheredIfaces " + (tetheredIfaces == null ? "null" : Arrays.asList(tetheredIfaces)));

        return tetherableUsbRegexs != null && tetheredIfaces != null ? filterByRegex(tetheredIfaces, tetherableUsbRegexs) : new String[]{};
    }

    /**
     * Keeps each element that fully matches at least one pattern, preserving element order.
     * String.matches needs the whole name to match: with pattern "usb[0-9]" and elements "usb0",
     * "rndis0", "usb10", only "usb0" is kept.
     */
    private String[] filterByRegex(@NotNull String[] elements, @NotNull String[] tetherableUsbRegexs) {
        ArrayList<String> filterList = new ArrayList<>();

        for (String val : elements) {
            for (String part : tetherableUsbRegexs) {
                if (val.matches(part)) {
                    filterList.add(val);
                    // Stops after the first matching pattern, so an element matched by several
                    // patterns is added only once.
                    break;
                }
            }
        }

        // The output array is allocated at the list's exact size, so toArray fills it rather than
        // allocating another.
        return filterList.toArray(new String[filterList.size()]);
    }

    /**
     * Returns true when setUsbTethering(boolean) is declared on the manager's class or a
     * superclass; the Method found is discarded.
     */
    private boolean supportsUsbTethering(ConnectivityManager connectivityManager) {
        try {
            findMethodInSuperclasses(connectivityManager.getClass(), "setUsbTethering", Boolean.TYPE);
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        }
    }
}
