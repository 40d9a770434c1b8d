/*
 * Robolectric tests that send each command through SendCommand's ordered broadcast to
 * CommandExecuter and then check its effect. The effect is read either through Android's own
 * readers (Settings, LocationManager, NfcAdapter, the PowerManager shadow) or through the counters
 * and flags of the device stubs. Tests that need hidden services call Device.install first, which
 * replaces system services for that test's application only. Tests without it show how a command
 * behaves on a plain Robolectric application.
 */
package ch.talnofen.ppam.androidautomagicroot;

import android.app.Application;
import android.content.ContentResolver;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import device.Device;
import device.Telephony;

import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandExecuterTest {
    /**
     * JUnit builds a new instance for every test, so these fields always belong to the application
     * Robolectric set up for the running test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();

    /**
     * Every caller of this helper expects success; the test that expects an exception calls
     * SendCommand.send directly because this helper would fail on it.
     */
    private static void send(String command, String extras) {
        Bundle result = SendCommand.send(command, SendCommand.parseExtras(extras));
        assertTrue(result.getBoolean("processed"));
        assertNull(result.getString("exception"));
    }

    /**
     * Writes four keys, one per type. 6000000000 is above the int maximum of 2147483647, so the
     * ":long" tag is needed for it to survive parsing.
     */
    private static void putAll(String scope) {
        send("Settings." + scope + ".putString", "key=s,value=text");
        send("Settings." + scope + ".putInt", "key=i,value:int=5");
        send("Settings." + scope + ".putLong", "key=l,value:long=6000000000");
        send("Settings." + scope + ".putFloat", "key=f,value:float=1.5");
    }

    @Test
    public void secureSettingsPutsWriteWhatSettingsReadsBack() {
        putAll("Secure");
        assertEquals("text", Settings.Secure.getString(resolver, "s"));
        assertEquals(5, Settings.Secure.getInt(resolver, "i", -1));
        assertEquals(6000000000L, Settings.Secure.getLong(resolver, "l", -1));
        assertEquals(1.5f, Settings.Secure.getFloat(resolver, "f", -1), 0);
    }

    @Test
    public void globalSettingsPutsWriteWhatSettingsReadsBack() {
        putAll("Global");
        assertEquals("text", Settings.Global.getString(resolver, "s"));
        assertEquals(5, Settings.Global.getInt(resolver, "i", -1));
        assertEquals(6000000000L, Settings.Global.getLong(resolver, "l", -1));
        assertEquals(1.5f, Settings.Global.getFloat(resolver, "f", -1), 0);
    }

    /**
     * Eight writes without a value must each still be processed with no exception, since send
     * asserts that. All of them use the one key "missing", and Settings keeps every type as text,
     * so one null getString per scope shows that none of the writes happened.
     */
    @Test
    public void putWithoutValueWritesNothing() {
        for (String scope : new String[]{"Secure", "Global"}) {
            for (String type : new String[]{"String", "Int", "Long", "Float"}) {
                send("Settings." + scope + ".put" + type, "key=missing");
            }
        }
        assertNull(Settings.Secure.getString(resolver, "missing"));
        assertNull(Settings.Global.getString(resolver, "missing"));
    }

    @Test
    public void rebootPassesTheReason() {
        // No Device.install is needed here: Robolectric's PowerManager shadow records each reboot
        // reason in order.
        send("PowerManager.reboot", "value=recovery");
        assertEquals(List.of("recovery"), shadowOf(application.getSystemService(PowerManager.class)).getRebootReasons());
    }

    /**
     * Without Device.install, the ConnectivityManager is Robolectric's own and has no
     * setMobileDataEnabled. The command is still marked processed, and the lookup failure comes
     * back as text in "exception".
     */
    @Test
    public void missingSystemMethodIsReportedAsException() {
        Bundle result = SendCommand.send("ConnectivityManager.setMobileDataEnabled", SendCommand.parseExtras("enable:bool=false"));
        assertTrue(result.getBoolean("processed"));
        assertTrue(result.getString("exception"), result.getString("exception").contains("NoSuchMethodException"));
    }

    @Test
    public void methodLookups() throws NoSuchMethodException {
        // Stack inherits removeRange from Vector, where it is protected, so this shows the search
        // walks up to superclasses and finds non-public methods. A failed search names the class
        // it started from, whose toString is "class java.util.Stack".
        assertEquals(Vector.class, CommandExecuter.findMethodInSuperclasses(Stack.class, "removeRange", int.class, int.class).getDeclaringClass());
        try {
            CommandExecuter.findMethodInSuperclasses(Stack.class, "noSuchMethod");
            fail();
        } catch (NoSuchMethodException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("in class " + Stack.class));
        }
        assertEquals(Vector.class, CommandExecuter.findPublicMethod(Stack.class, "size").getDeclaringClass());
    }

    @Test
    public void locationProviderIsSwitched() throws Exception {
        Device.install(application);
        LocationManager locationManager = application.getSystemService(LocationManager.class);
        // GPS is switched off and then on again, so each assertion can only pass if that call took
        // effect.
        send("Settings.Secure.setLocationProviderEnabled", "provider=gps,enable:bool=false");
        assertFalse(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        send("Settings.Secure.setLocationProviderEnabled", "provider=gps,enable:bool=true");
        assertTrue(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void mobileDataIsSwitchedOff() throws Exception {
        Device device = Device.install(application);
        // The stub starts with mobileData true, so false can only come from the command.
        send("ConnectivityManager.setMobileDataEnabled", "enable:bool=false");
        assertFalse(device.connectivity.mobileData);
    }

    @Test
    public void signalReachesTheProcess() throws Exception {
        Device.install(application);
        // Starts a real host process that would otherwise live 60 seconds.
        Process sleep = new ProcessBuilder("sleep", "60").start();
        try {
            // Sent without a pid, the signal must not hit the sleep process; it has to survive 300
            // ms.
            send("Process.sendSignal", "signal:int=15");
            assertFalse(sleep.waitFor(300, TimeUnit.MILLISECONDS));
            send("Process.sendSignal", "pid:int=" + sleep.pid() + ",signal:int=15");
            assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
            // A process killed by a signal reports 128 plus the signal number, so SIGTERM (15)
            // gives 143.
            assertEquals(128 + 15, sleep.exitValue());
        } finally {
            // Runs even when an assertion fails, so no sleep process outlives the test.
            sleep.destroyForcibly();
        }
    }

    @Test
    public void nfcIsEnabledAndDisabled() throws Exception {
        // Device.install turns on the NFC feature; without it getDefaultAdapter returns null, as
        // the next test shows.
        Device.install(application);
        send("NfcAdapter.enable", "");
        assertTrue(NfcAdapter.getDefaultAdapter(application).isEnabled());
        send("NfcAdapter.disable", "");
        assertFalse(NfcAdapter.getDefaultAdapter(application).isEnabled());
    }

    @Test
    public void nfcWithoutHardwareIsStillProcessed() {
        send("NfcAdapter.enable", "");
        assertNull(NfcAdapter.getDefaultAdapter(application));
    }

    @Test
    public void shutdownReachesThePowerService() throws Exception {
        Device device = Device.install(application);
        send("PowerManager.shutdown", "");
        assertEquals(1, device.power.shutdowns);
    }

    /**
     * The order ringer, missed calls, answered matches the expected arrays below.
     */
    private static int[] counts(Telephony telephony) {
        return new int[]{telephony.ringerSilenced, telephony.missedCallsCancelled, telephony.callsAnswered};
    }

    @Test
    public void callControlReachesItsOwnMethod() throws Exception {
        Telephony telephony = Device.install(application).telephonyManager.telephony;
        send("ITelephony.silenceRinger", "");
        // After each step exactly one more counter has risen, which shows that every command
        // reaches only its own method.
        assertArrayEquals(new int[]{1, 0, 0}, counts(telephony));
        send("ITelephony.cancelMissedCallsNotification", "");
        assertArrayEquals(new int[]{1, 1, 0}, counts(telephony));
        send("ITelephony.answerRingingCall", "");
        assertArrayEquals(new int[]{1, 1, 1}, counts(telephony));
    }

    @Test
    public void radioIsTurnedOff() throws Exception {
        Telephony telephony = Device.install(application).telephonyManager.telephony;
        send("ITelephony.setRadio", "enable:bool=false");
        assertFalse(telephony.radio);
    }

    @Test
    public void usbTetheringIsSwitched() throws Exception {
        Device device = Device.install(application);
        send("ConnectivityManager.setUSBTethering", "enable:bool=true");
        // Turning tethering on leaves exactly rndis0 in the list, and turning it off empties the
        // list again.
        assertEquals(List.of("rndis0"), device.connectivity.tethered);
        send("ConnectivityManager.setUSBTethering", "enable:bool=false");
        assertEquals(List.of(), device.connectivity.tethered);
    }
}
