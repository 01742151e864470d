/*
 * Static entry points for the Unity side. They schedule and cancel daily download alarms, store
 * the download size limit and prompt text, and offer small file helpers rooted at external
 * storage. All state lives in the "uam.alarms" SharedPreferences file: each alarm is a JSON string
 * keyed by its request code, stored next to the download_limit and download_prompt_text entries.
 * BootTrigger and DownloadAlarmReviever read the same file. mContext must be set before any method
 * that uses it is called.
 */
package info.pelrevan.uam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//unity side
public class UnityBridge {
	
	/**
	 * Encoded as 1 for DATA_SET and 2 for CONTENT, both in intent extras and in saved alarm JSON.
	 */
	public enum DownloadType{
		DATA_SET,
		CONTENT
	};
	
	/**
	 * Shared by every static method here and by DownloadAlarmReviever; the dialog code casts it to
	 * Activity.
	 */
	public static Context mContext;
	
	/**
	 * Schedules, or with isSet false cancels, a daily repeating alarm that starts
	 * DownloadAlarmReviever. startTime must parse as "HH:mm"; on a parse failure it logs and
	 * returns without touching any alarm or saved entry.
	 */
	@SuppressLint("SimpleDateFormat") public static void setDownloadAlarm(String server_url,String jsonURL ,String startTime, String saveFolder, boolean isSet, DownloadType downloadType,boolean first_alarm,boolean prompt) {
		Log.d("uam","set download alarm called");
		Log.d("uam",server_url+","+jsonURL+","+startTime+ "," +saveFolder);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date parsedStartTime;
		try {
			parsedStartTime = sdf.parse(startTime);
		} catch (ParseException e) {
			e.printStackTrace();
			Log.e("uam","incorect time format: " + startTime);
			return;
		}
						
		Calendar cal= Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Both values are seconds since midnight; the date part of either is ignored.
		long currentTime= cal.get(Calendar.HOUR_OF_DAY) * 60*60 + cal.get(Calendar.MINUTE)*60;
		long alarmTime = parsedStartTime.getHours()*60*60 + parsedStartTime.getMinutes()*60;
		double waitTime;
		// For example, with now at 10:00 (36000) and start at 09:30 (34200), the start has passed
		// today, so the wait rolls to tomorrow: 86400 - 36000 + 34200 = 84600 seconds.
		if(alarmTime>=currentTime){
			waitTime= alarmTime - currentTime;
		}
		else{
			waitTime= (60*60*24) - currentTime + alarmTime; 
		}
		// Subtracts a random 0 to 3540 seconds, so the first run falls within the 59 minutes
		// before startTime. When startTime is less than that far ahead, the wait can go negative
		// and the first trigger time lies in the past.
		double rnd= Math.random()*(60*59);
		waitTime-= rnd;		
		long waitSeconds= (long) (waitTime);
					
		Log.d("uam",String.valueOf(waitSeconds));
					
		AlarmManager alarmMgr= (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		 Intent downloadAlarmIntent = new Intent(mContext, DownloadAlarmReviever.class);
		 downloadAlarmIntent.setAction(Intent.ACTION_VIEW);
		 downloadAlarmIntent.putExtra("serverUrl", server_url);
		 downloadAlarmIntent.putExtra("JsonUrl", jsonURL);
		 downloadAlarmIntent.putExtra("SaveFolder", saveFolder);
		 downloadAlarmIntent.putExtra("type", downloadType==DownloadType.DATA_SET?1:2);
		 downloadAlarmIntent.putExtra("first_alarm", first_alarm);
		 downloadAlarmIntent.putExtra("prompt", prompt);
		 // The same start time and type always give the same code; 09:30 for a data set gives
		 // 34200 * 10 + 1 = 342001. Scheduling again replaces the earlier alarm and its saved
		 // entry, whatever its URLs.
		 int requestCode= (int)alarmTime * 10 + (downloadType==DownloadType.DATA_SET?1:2);
		 PendingIntent pi = PendingIntent.getService(mContext,requestCode, downloadAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 
		 // Cancelling first leaves at most one alarm for this code. PendingIntent matching ignores
		 // extras, so clearAll, which passes prompt false, still matches the scheduled alarm.
		 alarmMgr.cancel(pi);
		 		 		 
		 if(isSet){ 			
			 alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (waitSeconds*1000),
					AlarmManager.INTERVAL_DAY, pi);
			 
			 
			 // The saved JSON lets BootTrigger rebuild the alarm after a reboot and lets clearAll
			 // cancel it.
			 SharedPreferences.Editor alarmPref = mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE).edit();
			 JSONObject alarmData= new JSONObject();

			 try {
					alarmData.put("server_url",server_url);
					alarmData.put("json_url",jsonURL);
					alarmData.put("start_time",startTime);
					alarmData.put("save_folder",saveFolder);
					alarmData.put("type",downloadType==DownloadType.DATA_SET?1:2);
					alarmData.put("first_alarm",first_alarm);
					alarmData.put("prompt",prompt);
					
				} catch (JSONException e) {

					e.printStackTrace();
				}
			 alarmPref.putString(String.valueOf(requestCode),alarmData.toString());			
			alarmPref.commit();
		 }
		 else{		 
		  SharedPreferences.Editor alarmPref = mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE).edit();
		  alarmPref.remove(String.valueOf(requestCode));		
		  alarmPref.commit();
		 }
		 Log.d("uam","reached here");
	}
	

	
	/**
	 * Data set alarms are always scheduled without a prompt.
	 */
	public static void setDatasetDownloadAlarm(String server_url, String jsonURL ,String startTime, String saveFolder, boolean isSet,boolean first_alarm) {
		setDownloadAlarm(server_url, jsonURL , startTime, saveFolder, isSet, DownloadType.DATA_SET,first_alarm,false);
	}
	
	public static void setContentDownloadAlarm(String server_url,String jsonURL ,String startTime, String saveFolder, boolean isSet,boolean first_alarm,boolean prompt) {
		setDownloadAlarm(server_url, jsonURL, startTime, saveFolder, isSet, DownloadType.CONTENT, first_alarm,prompt);
	}

	/**
	 * Cancels each saved alarm by rebuilding its arguments from the JSON and calling
	 * setDownloadAlarm with isSet false, which also removes its entry. The download_limit and
	 * prompt text entries fail to parse as alarm JSON and are left in place.
	 */
	public static void clearAll() {
		SharedPreferences alarms = mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
        Map<String, ?> alarmsData = alarms.getAll();
        for (Map.Entry<String,?> entry : alarmsData.entrySet()) {

        	try {
        		JSONObject alarmData = new JSONObject (entry.getValue().toString());
        		String startTime = alarmData.getString("start_time");
        		String serverURL = alarmData.getString("server_url");
        		String jsonURL = alarmData.getString("json_url");
        		String saveFolder= alarmData.getString("save_folder");
        		int type= alarmData.getInt("type");
        		boolean first_alarm= alarmData.getBoolean("first_alarm");
        		setDownloadAlarm(serverURL, jsonURL, startTime, saveFolder, false, type==1?DownloadType.DATA_SET:DownloadType.CONTENT,first_alarm,false); 		        		

        		Log.d("uam","alarm "+ startTime +" cleared");
        		
        	} catch (JSONException e) {
        		Log.d("uam", e.getMessage());
        		e.printStackTrace();
        	}

        }
        
		
		
		
	}

	/**
	 * The dialog is built on the UI thread through runOnUiThread, so mContext must be an Activity;
	 * the single button only dismisses it.
	 */
	public static void showAlert(final String title, final String message) {
		
		Log.d("uam","show alert started");
		
		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {				
				 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				  builder.setTitle(title);
				  builder.setMessage(message);
	  	          builder.setNeutralButton("تایید", new DialogInterface.OnClickListener() {
		  	        
		  	          public void onClick(DialogInterface dialog, 
		  	                int whichButton) {
		  	            
		  	          }
		  	        });
		  	        AlertDialog alert = builder.create();
		  	        alert.show();
			}
		});		
	}
	
	/**
	 * The stored value is later multiplied by 1E07 bytes by DownloadAlarmReviever.
	 */
	public static void setDownloadLimit(int downloadLimit){				
		SharedPreferences.Editor alarmPref = mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE).edit();
		alarmPref.putInt("download_limit",downloadLimit);
		alarmPref.commit();
		Log.d("uam","downlaod limit set");
	}
	
	public static void setDownloadPromptText(String prompt_text){
		SharedPreferences.Editor alarmPref = mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE).edit();
		alarmPref.putString("download_prompt_text",prompt_text);
		alarmPref.commit();
		
	}
	
	/**
	 * Returns "" when the text was never set or when preferences cannot be read, for example while
	 * mContext is null.
	 */
	public static String getDownloadPromptText(){
		try{
			SharedPreferences prefs= mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
			return prefs.getString("download_prompt_text", "");
		}catch(Exception ex){
			return "";
		}
	}
	
	/**
	 * Falls back to 300 when unset or when preferences cannot be read.
	 */
	public static int getDownloadLimit(){
		try{
			SharedPreferences prefs= mContext.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
			return prefs.getInt("download_limit", 300);
		}catch(Exception ex){
			return 300;
		}
	}
	
	/**
	 * Reads a path relative to the external storage root, appending '\n' after every line, so the
	 * result ends in a newline; a missing or unreadable file gives "".
	 */
	public static String getFileContents(String saveAs) {
		File file = new File (Environment.getExternalStorageDirectory()+"/"+ saveAs);
		StringBuilder text = new StringBuilder();
		if(file.exists()){
			try {
			    BufferedReader br = new BufferedReader(new FileReader(file));
			    String line;

			    while ((line = br.readLine()) != null) {
			        text.append(line);
			        text.append('\n');
			    }
			    br.close();
			    return text.toString();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}
	/**
	 * Counts whole hours since the last modification, truncated, so 90 minutes gives 1; a missing
	 * file gives 0, the same as a fresh one.
	 */
	public static int getFileAgeInHours(String path) {
		File file = new File (Environment.getExternalStorageDirectory()+"/"+ path);
		if(file.exists()){		   						
			return (int) ((new Date().getTime()-file.lastModified()) / (1000 * 60 * 60) ) ;
		}
		else
			return 0;
	}
	/**
	 * Leaves an empty file at the path whether or not one existed; an IOException is ignored.
	 */
	public static void clearFile(String path) {
		try {
			new File (Environment.getExternalStorageDirectory()+"/"+ path).delete();
			new File (Environment.getExternalStorageDirectory()+"/"+ path).createNewFile();
			
		} catch (IOException e) {
			
		}
		
	}
	public static String getSdCardRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	/**
	 * The broadcast asks the media scanner to index the file at this absolute path.
	 */
	public static void addFileToMediaLibrary(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(path));
		intent.setData(uri);
		mContext.sendBroadcast(intent);
	}
}
