/*
 * Restarts the application twice through TestApp.restart to check what start keeps and loads. The
 * device id in meta_data survives restarts. On a first start TerminalID and UserID are "display".
 * After ipaddress, terminalid and userid are saved, the next start takes them, with the address's
 * leading '/' gone and userid also used as DisplayID.
 */
package com.obrito.actifqiblat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.DatabaseHandler;
import com.obrito.signagelib.SignageApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application's start, as Android starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class SignageAppTest {

    @Test
    public void startKeepsDeviceIdAndLoadsClientSettings() throws Exception {
        SignageApp app = TestApp.restart();
        DatabaseHandler db = BravivexApplication.getHelper(app);
        String id = db.get_meta_data("device", "id");
        assertTrue(id.length() > 0);
        assertEquals(id, BravivexApplication.getDeviceId(app));
        assertEquals("display", SignageApplication.TerminalID);
        assertEquals("display", SignageApplication.UserID);

        db.save_meta_data("client", "ipaddress", "/127.0.0.1");
        db.save_meta_data("client", "terminalid", "T7");
        db.save_meta_data("client", "userid", "U7");
        app = TestApp.restart();

        // The id from the first start is kept, not made anew.
        assertEquals(id, BravivexApplication.getDeviceId(app));
        assertEquals("127.0.0.1", BravivexApplication.serverIpAddress);
        assertEquals("T7", SignageApplication.TerminalID);
        assertEquals("U7", SignageApplication.UserID);
        assertEquals("U7", SignageApplication.DisplayID);
    }
}
