/*
 * Runs ResultsExample against an in-process HTTP server whose answer each test picks. It then
 * checks notification 1, the Result_jsonDATA store and whether an alarm remains. The static posted
 * and reply are shared between the server thread and the tests. startServer sets the port, usn and
 * sem properties ResultsExample reads.
 */
package com.renteza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SchedulingResultsServiceTest {

    /**
     * Results-out answer whose sem 5 equals the sem property; replacing 5 with 3 names another
     * semester.
     */
    static final String OUT = "{code:200,desc:Out,details:{usn:U1,sem:5}}";
    static String posted, reply;
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences stored = app.getSharedPreferences("Result_jsonDATA", 0);

    // The results server: it answers reply, or nothing when that is null
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posted = new String(exchange.getRequestBody().readAllBytes());
            // A null reply closes without a status line, so the client gets no usable response.
            if (reply != null) {
                exchange.sendResponseHeaders(200, reply.length());
                exchange.getResponseBody().write(reply.getBytes());
            }
            exchange.close();
        });
        server.start();
        System.setProperty("port", "" + server.getAddress().getPort());
        System.setProperty("usn", "U1");
        System.setProperty("sem", "5");
    }

    /**
     * Each run relaunches MainResult with ACTION_MAIN, so the alarm is scheduled afresh before
     * firing.
     */
    void check(String json, boolean notify) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notifications_new_message", notify).commit();
        reply = json;
        new ResultsExample().run();
    }

    String title() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    Object alarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void resultsOutAreStoredAndNotifiedAndStopTheChecks() throws Exception {
        // With notifications off, results out post nothing; the second run, with them on, must.
        check(OUT, false);
        assertNull(title());
        check(OUT, true);
        assertEquals("type=1&usn=U1", posted);
        assertEquals("Results Out!!", title());
        assertEquals(OUT, stored.getString("JSON_Data", null));
        assertEquals("Out", stored.getString("status_msg", null));
        assertNotNull(stored.getString("update_time", null));
        // Results out stop the hourly checks.
        assertNull(alarm());
    }

    @Test
    public void otherAnswers() throws Exception {
        check(null, true);
        assertTrue(stored.getAll().isEmpty());
        // Reset right after, since system properties outlive the test.
        System.setProperty("sem", "");
        check("{code:0,desc:Later}", true);
        System.setProperty("sem", "5");
        assertNull(title());
        assertNotNull(alarm());
        assertEquals("Later", stored.getString("status_msg", null));
        assertNull(stored.getString("JSON_Data", null));
        // Sem 3 against the stored 5: no notification, and checks go on.
        check(OUT.replace("5", "3"), true);
        assertNull(title());
        assertNotNull(alarm());
        check("{code:3,desc:x}", true);
        assertEquals("ERROR", title());
        // An invalid USN notifies and stops the checks.
        check("{code:2,desc:x}", true);
        assertEquals("Invalid USN", title());
        assertNull(alarm());
    }

    @Test
    public void mainResultShowsStoredResultAndSetsNoAlarmFromTheNotification() {
        stored.edit().putString("status_msg", "Out").putString("update_time", "Dec/16").commit();
        // No ACTION_MAIN, as from a notification tap, so no alarm is set.
        MainResult opened = Robolectric.buildActivity(MainResult.class, new Intent(app, MainResult.class)).setup().get();
        assertEquals("Out\nDec/16\n", ((TextView) shadowOf(opened).getContentView()).getText().toString());
        assertNull(alarm());
    }
}
