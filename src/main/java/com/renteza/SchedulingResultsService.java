/*
 * Polls a results endpoint in the background and records the reply for the rest of the app.
 * onHandleIntent calls loadFromNetwork, which posts the stored USN and writes an update time into
 * the "Result_jsonDATA" preferences. onHandleIntent then parses the reply's status code: a
 * successful reply is saved in full, other codes save only the description, and some codes also
 * raise a notification and cancel the repeating alarm through AlarmResultsReceiver. If the
 * returned semester matches the semester chosen in settings, the alarm is cancelled and a "Results
 * Out!!" notification is shown. Each run ends by completing the wakeful intent.
 */
package com.renteza;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.renteza.Handler.HttpServiceHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingResultsService extends IntentService {
	
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;
    public static final String TAG = "Scheduling Results";
    public static final String URL = "http://api.example/result";
    
    /**
     * Used only to cancel the repeating check once results arrive or the server reports a fatal
     * code.
     */
    AlarmResultsReceiver alarm = new AlarmResultsReceiver();
    
    /**
     * Set by loadFromNetwork and persisted as "update_time".
     */
    private String update_time;

    public SchedulingResultsService() {
        super("SchedulingResultsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	String url = URL;

    	String result = "";

		//getting the selected semester from shared preference
    	String semester;
    	SharedPreferences semester_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default never equals a returned semester, so with no semester chosen the match
        // at the end never fires.
        semester = semester_sharedPreferences.getString("prefSemesterList", "");

    	try{
    		Log.i(TAG, "Checking for results");
    		
    		result = loadFromNetwork(url);		
    		
    		Log.i(TAG, "Result > " + result);
    	}catch(Exception e){
    		Log.w(TAG, "Connection error");
    	}

		// loadFromNetwork returns null when the call throws, so parsing is skipped entirely in
		// that case.
		if(result!=null){
			
			// sem stays null unless the code is a success, so the semester check below can only
			// match after a "200" reply.
			String sem = null,usn = "";
			
			//Storing JSON response to shared preferences
			try {
				JSONObject jsonObj = new JSONObject(result);
				
				// Getting the separate details
				int status_code_int = jsonObj.getInt(TAG_STATUS_CODE);
				String status_code = String.valueOf(status_code_int);
				
				String desc_string = jsonObj.getString(TAG_STATUS_DESC);
				
				
				// This is the same preferences file that loadFromNetwork writes "update_time"
				// into.
				SharedPreferences json_save = getSharedPreferences("Result_jsonDATA", MODE_PRIVATE);
		        SharedPreferences.Editor editor = json_save.edit();
		        
		        // The code is matched by substring, so the order of branches matters: 200 contains
		        // both "0" and "2" and must be tested first, and a code of 20 lands in the "0"
		        // branch, not the "2" one.
		        if(status_code.contains("200")){
		        	
		        	sem = jsonObj.getJSONObject(TAG_DETAILS).getString(TAG_SEMESTER);
					usn = jsonObj.getJSONObject(TAG_DETAILS).getString(TAG_USN);
					
					editor.putString("JSON_Data", result);
			        
			        editor.putString("status_msg",desc_string );
			        editor.commit(); 
		        }
		        else if(status_code.contains("0")){
					
		        	editor.putString("status_msg",desc_string );
			        editor.commit();
				}
		        else if(status_code.contains("1")){
					
		        	editor.putString("status_msg",desc_string );
			        editor.commit();
				}
				else if(status_code.contains("2")){
					
					sendNotification(desc_string,"Invalid USN");
					
					editor.putString("status_msg",desc_string );
			        editor.commit();
			        
					alarm.cancelAlarm(SchedulingResultsService.this);
				}				
				else{
					sendNotification(desc_string,"ERROR");
					
					alarm.cancelAlarm(SchedulingResultsService.this);
				}
		        
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//Checking with selected semester
			if(semester.equalsIgnoreCase(sem)){
				
				// Stops further polling first, so the result notification is sent only once.
				alarm.cancelAlarm(SchedulingResultsService.this);
				
				sendNotification("Results out for " +sem+ " Semester for USN = " +usn,"Results Out!!");
				
			}
		}
		
        // Release the wake lock provided by the BroadcastReceiver.
        AlarmResultsReceiver.completeWakefulIntent(intent);
    }
    
	/**
	 * Reads the USN from default preferences on every call, so a changed setting takes effect on
	 * the next alarm.
	 */
	private String loadFromNetwork(String url) {
    	
    	// Creating service handler class instance
        HttpServiceHandler sh = new HttpServiceHandler();
        
        //Getting USN from shared preferences
        String USN;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        USN = pref.getString("prefUSNtxt", "");
		
		// Adding request type and USN
	    List<NameValuePair> params = new ArrayList<NameValuePair>(2);
	    params.add(new BasicNameValuePair("type", "1"));
	    params.add(new BasicNameValuePair("usn", USN));
	    
	    String jsonStr = null;
	    
    	try {
    		
    		// Making a request to url and getting response
            jsonStr = sh.makeServiceCall(url,2,params);	
            
            // The update time is written only if makeServiceCall returns without throwing; it is
            // written even when the reply later fails to parse.
            SharedPreferences json_save = getSharedPreferences("Result_jsonDATA", MODE_PRIVATE);
	        SharedPreferences.Editor editor = json_save.edit();

			//Get the current date and time
			SimpleDateFormat sdf =
					new SimpleDateFormat("yyyy/MMM/dd '|' hh:mm:ss a");
			// The pattern gives year, short month name and day, a literal bar, then 12-hour time
			// with an AM/PM marker.
			update_time = sdf.format(new Date());
			
			//Storing the update time in shared preferences
			editor.putString("update_time",update_time);
			editor.commit();
			
    	} catch (Exception e) {
    		 Log.w("Serice","Unable to make http call");
    	}
		return jsonStr;
    }
    
    
    // Shows a notification with the given message and title
    private void sendNotification(String msg, String title) {
    	
    	//getting ringtone for the alert from shared preference
    	SharedPreferences ringtone_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// When no ringtone has been chosen, the system default notification sound is used.
    	String strRingtonePreference = ringtone_sharedPreferences.getString("notifications_new_message_ringtone", "content://settings/system/notification_sound");

        // Notifications are on unless the user has switched them off.
        Boolean notif = ringtone_sharedPreferences.getBoolean("notifications_new_message", true);
		
		if(notif){

	        mNotificationManager = (NotificationManager)
	                this.getSystemService(Context.NOTIFICATION_SERVICE);

	        // Tapping the notification opens MainResult.
	        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	                new Intent(this, MainResult.class), 0);

	        NotificationCompat.Builder mBuilder =
	                new NotificationCompat.Builder(this)
	                .setSmallIcon(R.drawable.ic_launcher)
	                .setAutoCancel(true)
	                .setContentIntent(contentIntent)
	                .setContentTitle(title)
	                .setStyle(new NotificationCompat.BigTextStyle()
						.bigText(msg))
	                .setContentText(msg)
					.setTicker(title)
					.setSound(Uri.parse(strRingtonePreference))
					.setVibrate(new long[]{1000, 1000, 1000});

	        mBuilder.setContentIntent(contentIntent);
	        // Every notification uses the same ID, so a new one replaces any still showing.
	        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
    }
    
	// Json Node names
    
    private static final String TAG_SEMESTER = "sem";
    /**
     * Keys read inside the "details" object of a successful reply.
     */
    private static final String TAG_USN = "usn";
    
    // Json Node names
    private static final String TAG_STATUS_CODE = "code";
    /**
     * Top-level keys present in every reply and read before branching.
     */
    private static final String TAG_STATUS_DESC = "desc";
    
    private static final String TAG_DETAILS = "details";
}
