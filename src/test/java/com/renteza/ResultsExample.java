/*
 * Drives the result-check path in a Robolectric test. It sends plain HTTP through a local proxy,
 * stores the usn and sem system properties as the user's preferences, and launches MainResult. It
 * then fires the scheduled alarm and runs the service the receiver started, printing each
 * notification and the MainResult screen its tap opens. The port, usn and sem properties must be
 * set before run.
 */
package com.renteza;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// The README's start: the app against stubs/ResultServer
@RunWith(RobolectricTestRunner.class)
public class ResultsExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A proxy receives every plain-HTTP request whatever its host, so a local server on this
        // port answers the service's calls.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // An unset port property makes setProperty throw NullPointerException.
        System.setProperty("http.proxyPort", System.getProperty("port"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefUSNtxt", System.getProperty("usn"))
                .putString("prefSemesterList", System.getProperty("sem")).commit();

        // The host's part: MainResult launched, its alarm fired, the service that the receiver started run
        Robolectric.buildActivity(MainResult.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Throws NullPointerException if MainResult scheduled no alarm.
        shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation.send();
        // Running the main looper delivers the broadcast, so onReceive records the started
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services, so the service is built and onHandleIntent is
        // called directly.
        Robolectric.buildIntentService(SchedulingResultsService.class, started).get().onHandleIntent(started);

        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println(n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
            // Opens MainResult with the notification's own intent, as a tap would.
            MainResult opened = Robolectric.buildActivity(MainResult.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
            System.out.println(((TextView) shadowOf(opened).getContentView()).getText());
        }
    }
}
