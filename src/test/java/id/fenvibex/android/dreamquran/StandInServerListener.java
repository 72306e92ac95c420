package id.fenvibex.android.dreamquran;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubs.server.StandInServer;

/**
 * Brings up the stand-in server on a free port of this machine before any test, and points the app at it
 * through the "dreamquran.server" setting that ApplicationConstants and the Firebase Storage stand-in read.
 */
public class StandInServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StandInServer server = StandInServer.start(0);
        System.setProperty("dreamquran.server", "http://127.0.0.1:" + server.port() + "/");
        System.getProperties().put("dreamquran.stand-in", server);
    }
}
