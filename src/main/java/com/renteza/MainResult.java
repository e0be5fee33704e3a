/*
 * Shows the last stored result check as plain text from the Result_jsonDATA preferences. Only a
 * launch with ACTION_MAIN starts the hourly checks, so reopening from a notification schedules
 * nothing.
 */
package com.renteza;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

public class MainResult extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened from the launcher, not the notification: checks for results
        if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            new AlarmResultsReceiver().setAlarm(this);
        }

        SharedPreferences json_save = getSharedPreferences("Result_jsonDATA", MODE_PRIVATE);
        TextView text = new TextView(this);
        // Missing keys read as empty, so a stored status "Out" and time "Dec/16" with no JSON show
        // "Out\nDec/16\n".
        text.setText(json_save.getString("status_msg", "") + "\n" + json_save.getString("update_time", "")
                + "\n" + json_save.getString("JSON_Data", ""));
        setContentView(text);
    }
}
