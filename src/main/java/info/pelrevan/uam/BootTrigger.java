/*
 * Re-registers every stored download alarm when this broadcast arrives, because AlarmManager
 * alarms do not survive a reboot. Each entry in the "uam.alarms" preferences is parsed as alarm
 * JSON and passed to UnityBridge.setDownloadAlarm with isSet true. That call cancels and
 * re-creates the repeating alarm and rewrites the same entry.
 */
package info.pelrevan.uam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//start boot and set all alarms
public class BootTrigger extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		// UnityBridge.setDownloadAlarm reads mContext for AlarmManager and preferences, so it must
		// be set before the loop when the process started only for this broadcast.
		if (UnityBridge.mContext == null) UnityBridge.mContext = context;
        SharedPreferences alarms = context.getSharedPreferences("uam.alarms", Context.MODE_PRIVATE);
        Map<String, ?> alarmsData = alarms.getAll();
        for (Map.Entry<String,?> entry : alarmsData.entrySet()) {

        	try {
        		// The same file also holds download_limit and download_prompt_text; such values
        		// are not JSON objects and fall through to the catch below.
        		JSONObject alarmData = new JSONObject (entry.getValue().toString());
        		String startTime = alarmData.getString("start_time");
        		String serverURL = alarmData.getString("server_url");
        		String jsonURL = alarmData.getString("json_url");
        		String saveFolder= alarmData.getString("save_folder");
        		int type= alarmData.getInt("type");
        		boolean first_alarm= alarmData.getBoolean("first_alarm");
        		boolean prompt= alarmData.getBoolean("prompt");
        		UnityBridge.setDownloadAlarm(serverURL, jsonURL, startTime, saveFolder, true, type==1?UnityBridge.DownloadType.DATA_SET:UnityBridge.DownloadType.CONTENT,first_alarm,prompt);

        	} catch (JSONException e) {
        		e.printStackTrace();
        	}

        }        
	}
}
