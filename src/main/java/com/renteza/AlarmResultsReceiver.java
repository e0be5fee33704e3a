/*
 * Schedules a device-waking alarm that repeats roughly hourly, and on each firing starts
 * SchedulingResultsService under a wake lock. setAlarm and cancelAlarm build an equal
 * PendingIntent (request code 0, same explicit intent), which is how cancelAlarm finds and removes
 * the alarm setAlarm registered.
 */
package com.renteza;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmResultsReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The wake lock taken here is held until completeWakefulIntent is called with the started
        // intent.
        startWakefulService(context, new Intent(context, SchedulingResultsService.class));
    }

    // Checks for results now and every hour after
    public void setAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact repeating lets the system batch deliveries, so gaps vary around an hour;
        // elapsed-realtime timing ignores wall-clock changes.
        alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(),
                AlarmManager.INTERVAL_HOUR, PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmResultsReceiver.class), 0));
    }

    public void cancelAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmResultsReceiver.class), 0));
    }
}
