// Stand-in for the device: sends a signal to a process of this machine with the kill command.
package device;

import android.util.Log;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@Implements(android.os.Process.class)
public class ShadowSignalProcess extends ShadowProcess {

    @Implementation
    protected static void sendSignal(int pid, int signal) throws IOException, InterruptedException {
        int exitCode = new ProcessBuilder("kill", "-" + signal, String.valueOf(pid)).inheritIO().start().waitFor();
        Log.i("Device", "signal " + signal + " sent to " + pid + ", kill exited with " + exitCode);
    }
}
