// Stand-in for the device: the phone service that call control and the radio reach.
package device;

import android.util.Log;

public class Telephony {
    public int ringerSilenced;
    public int missedCallsCancelled;
    public int callsAnswered;
    public boolean radio = true;

    /**
     * Each method here only counts or stores a flag and logs it.
     */
    public void silenceRinger() {
        ringerSilenced++;
        Log.i("Device", "ringer silenced");
    }

    public void cancelMissedCallsNotification() {
        missedCallsCancelled++;
        Log.i("Device", "missed calls notification cancelled");
    }

    public void answerRingingCall() {
        callsAnswered++;
        Log.i("Device", "ringing call answered");
    }

    public void setRadio(boolean enable) {
        radio = enable;
        Log.i("Device", "radio " + (enable ? "on" : "off"));
    }
}
