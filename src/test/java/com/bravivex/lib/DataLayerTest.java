/*
 * Checks three rules of the data layer. Saving the same meta_data id and key twice leaves one row
 * holding the last value. A coreAsync action queued with a view calls onPostAction and tints that
 * view green. Chattext reads records of two-letter fields, each ended by a "." line, one record
 * per FillNext call, until a ".." line.
 */
package com.bravivex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the service's data rests on: meta_data rows and the TCP records. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void metaDataKeepsOneRowPerKeyUpdatedInPlace() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        db.save_meta_data("test", "key", "one");
        db.save_meta_data("test", "key", "two");
        assertEquals("two", db.get_meta_data("test", "key"));
        // Counting rows straight from the table shows the second save replaced the first rather
        // than adding a row beside it.
        assertEquals(1, db.getReadableDB().rawQuery("select id from meta_data where meta_id=? and meta_key=?",
                new String[]{"test", "key"}).getCount());
    }

    @Test
    public void queuedActionStartedFromTheResultThreadMarksItsOriginOnTheUiThread() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View origin = new View(activity);
        activity.setContentView(origin);
        // Idling runs whatever the activity's setup posted before any action is queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> done = new CopyOnWriteArrayList<>();
        coreAsync core = new coreAsync(activity, false) {
            @Override
            protected void onPostAction(int command_id, View target, boolean no_result) {
                done.add(command_id);
            }
        };
        core.thread_safe = true;
        // Command 1 carries no view and command 2 carries origin, so only command 2 can tint a
        // view; only command 2's completion is waited for.
        core.do_svr_action(1, null, null, "");
        core.do_svr_action(2, null, origin, "");
        // Polls for up to 10 s, idling the main looper every 50 ms, because command 2 reaches
        // onPostAction only through work handled there; on timeout the assertTrue below fails
        // instead of hanging.
        for (long end = System.currentTimeMillis() + 10000; !done.contains(2) && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        // One more idle runs work posted after onPostAction, so the background is final when its
        // colour is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.contains(2));
        assertEquals(Color.GREEN, ((ColorDrawable) origin.getBackground()).getColor());
    }

    @Test
    public void chattextParsesRecordsAndPayload() {
        // The BF payload is the nine ASCII bytes Base64-encoded, matching the SZ 9 of that record.
        String payload = Base64.encodeBytes("ticket 42".getBytes(StandardCharsets.US_ASCII), 0, 9);
        Chattext cht = new Chattext("TX /server_time\r\nCD 450\r\nTO Dept\r\nRM 120\r\n.\r\n"
                + "TX /QPTICKET\r\nMD 1\r\nSZ 9\r\nBF " + payload + "\r\n.\r\n..\r\n");

        // A return of 1 means a record was read up to its "." line; fields the record lacks read
        // empty, as To does in the second record.
        assertEquals(1, cht.FillNext());
        assertEquals("/server_time", cht.Text);
        assertEquals(450, cht.command_id);
        assertEquals("Dept", cht.To);
        assertEquals("120", cht.Room);

        assertEquals(1, cht.FillNext());
        assertEquals("/QPTICKET", cht.Text);
        assertEquals(1, cht.Mode);
        assertEquals(9, cht.Size);
        assertEquals("", cht.To);
        assertEquals("ticket 42", cht.ByteArray.toString());

        // The ".." line ends the input, so a third call returns 0.
        assertEquals(0, cht.FillNext());
    }
}
