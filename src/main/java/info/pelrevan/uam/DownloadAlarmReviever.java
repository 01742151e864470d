/*
 * Runs each scheduled download on the IntentService worker thread when an alarm fires. A run is
 * dropped unless Wi-Fi is connected. Otherwise it fetches a JSON index from JsonUrl and trims the
 * save folder to the size limit. It then either fetches a data set's .dat and .xml pair or walks a
 * JSON array of file paths, optionally only after the user confirms a dialog. Every file goes
 * through downloadFile, which writes into a temp subfolder and renames into place, and skips any
 * file already present at its final name.
 */
package info.pelrevan.uam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadAlarmReviever extends IntentService {

	/**
	 * The string names the worker thread; IntentService handles queued intents one at a time on
	 * it.
	 */
	public DownloadAlarmReviever() {
		super("ScheduledService");
	}
	public void onHandleIntent(Intent intent) {
		// Extras are filled by UnityBridge.setDownloadAlarm; type is 1 for a data set and 2 for
		// content.
		final String server_url = intent.getExtras().getString("serverUrl");			
		final String save_folder = intent.getExtras().getString("SaveFolder");		
		String jsonUrl = intent.getExtras().getString("JsonUrl");
		int type = intent.getExtras().getInt("type");		
		boolean firstAlarm = intent.getExtras().getBoolean("first_alarm");
		final boolean prompt = intent.getExtras().getBoolean("prompt");		
		UnityBridge.DownloadType downloadType= type==1?UnityBridge.DownloadType.DATA_SET:UnityBridge.DownloadType.CONTENT;	
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		android.net.NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Without a connected Wi-Fi network this run ends here, and the repeating alarm tries
		// again on its next daily trigger.
		if (! wifi.isConnected()){
			Log.d("uam","wifi not available");
			return;
		}
		
		// Only a first_alarm run empties temp, clearing leftovers that would otherwise make
		// downloadFile skip those files.
		if(firstAlarm){
			clearTemp(save_folder);
		}
		
		
		// Relaxes StrictMode for this thread so the blocking network and disk calls below are not
		// flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try{
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpGet httpGet  = new HttpGet(jsonUrl);
		     
		    HttpResponse response = httpClient.execute(httpGet);
			 
            // The whole response body is read into one string, with a newline appended after each
            // line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            reader.close();
            httpClient.getConnectionManager().shutdown();
            final String json= builder.toString();
            Log.d("uam",json);				
			// Old files are deleted until the folder is under the limit, before any new file is
			// written.
			AdjustFolderSize(save_folder);			
			if(downloadType==UnityBridge.DownloadType.DATA_SET){
				// The data set index has the form {"layer_1": {"id": ..., "version": ...}}. For
				// example, id "maps" with version "3" is fetched from maps.dat and maps.xml and
				// saved as maps_3.dat and maps_3.xml, so a new version gets a new local name and
				// is not skipped as existing.
				JSONObject jObj= new JSONObject(json);
				JSONObject dataObj= jObj.getJSONObject("layer_1");
				String dataName= dataObj.getString("id");
				String dataVersion=dataObj.getString("version");
				String savedDATName= dataName + "_" + dataVersion +".dat";
				String savedXMLName= dataName + "_" + dataVersion +".xml";
				String serverDATName= dataName +".dat";
				String serverXMLName= dataName +".xml";
				// Each target path must stay inside save_folder after canonicalisation before it
				// is written.
				if(isInFolder(save_folder, save_folder+"/"+savedDATName)){
					downloadFile(server_url+"/"+serverDATName, save_folder+"/"+savedDATName);
				}
				if(isInFolder(save_folder, save_folder+"/"+savedXMLName)){
					downloadFile(server_url+"/"+serverXMLName, save_folder+"/"+savedXMLName);
				}
				return;
			}
			// In prompt mode the downloads wait for the user: the dialog is posted to the UI
			// thread and this service call returns at once.
			if(prompt){
				final String prompt_text= UnityBridge.getDownloadPromptText();
				((Activity) UnityBridge.mContext).runOnUiThread(new Runnable(){					
					 
					@Override
					public void run() {
						   // The cast above requires mContext to be an Activity; the dialog shows
						   // the stored prompt text with a confirm and a cancel button.
						   AlertDialog alertDialog = new AlertDialog.Builder(UnityBridge.mContext).create();
		 
						   // Setting Dialog Title
						   alertDialog.setTitle("");
		 
						   // Setting Dialog Message
						   alertDialog.setMessage(prompt_text);
		 						   
						   alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"تایید", new DialogInterface.OnClickListener() {
		 		                public void onClick(DialogInterface dialog, int which) {
		 		                	// The click handler runs on the UI thread, so the downloads
		 		                	// move to a new thread, reusing the index string captured as
		 		                	// json.
		 		                	new Thread(new Runnable(){
		 								@Override
		 								public void run() {
		 									try{

		 										JSONArray jArray = new JSONArray(json);
		 										for(int i=0;i<jArray.length();i++){
		 											String fileName= jArray.getString(i);
		 											String saveName=FileNameUtils.getRemoveDirName(fileName);
		 											String extension=FileNameUtils.getExtension(fileName);
		 											Log.d("uam",extension);
		 											if(extension.equals("php")){
		 												saveName= md5(FileNameUtils.getRemovedExtensionName(saveName)) +".541";
		 												Log.d("uam",saveName);
		 											}
		 											else{
		 												saveName = FileNameUtils.getRemovedExtensionName(saveName)+"."+extension;
		 											}
		 											if(!isInFolder(save_folder, save_folder+"/"+saveName)){
		 												continue;
		 											}
		 											Log.d("uam","downloading form " +server_url+"/"+fileName + " to " +  save_folder+"/"+saveName);
		 											downloadFile(server_url+"/"+fileName, save_folder+"/"+saveName);
		 										}

		 									}catch(Exception e){
		 										e.printStackTrace();
		 										Log.d("uam","download failed");
		 									}
		 								}		 			
		 		                	}).start();		            	
		 		                }
		 		            });
						   
						   // Cancel does nothing; the files are not fetched until a later alarm.
						   alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"انصراف", new DialogInterface.OnClickListener() {
			 		                public void onClick(DialogInterface dialog, int which) {			 		                	            	
			 		            }
			 		        });
		 		        
						   alertDialog.show();
					   }
				});		
				return;
			}
			// The content index is a JSON array of paths relative to server_url. An entry with
			// extension "php" is saved as the MD5 hex of its name without extension plus ".541".
			// Any other entry is saved as its name plus its own extension.
			JSONArray jArray= new JSONArray(json);						
			for(int i=0;i<jArray.length();i++){
				String fileName= jArray.getString(i);
				String saveName=FileNameUtils.getRemoveDirName(fileName);
				String extension=FileNameUtils.getExtension(fileName);
				Log.d("uam",extension);
				if(extension.equals("php")){
					saveName= md5(FileNameUtils.getRemovedExtensionName(saveName)) +".541";
					Log.d("uam",saveName);
				}
				else{
					saveName = FileNameUtils.getRemovedExtensionName(saveName)+"."+extension;
				}
				// Entries whose save name resolves outside save_folder are skipped rather than
				// written.
				if(!isInFolder(save_folder, save_folder+"/"+saveName)){
					continue;
				}
				Log.d("uam","downloading form " +server_url+"/"+fileName + " to " +  save_folder+"/"+saveName);
				downloadFile(server_url+"/"+fileName, save_folder+"/"+saveName);
			}
			return;	         
			
		}catch(Exception ex){
			ex.printStackTrace();
			Log.d("uam","download failed");
		}		
	}
	
	/**
	 * Hex-encodes the MD5 of the string's bytes in the platform default charset, one toHexString
	 * per byte; returns "" if MD5 is unavailable.
	 */
	private String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.update(in.getBytes());
	        byte[] a = digest.digest();
	        int len = a.length;
	        StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < a.length; i++) {
	        	sb.append(Integer.toHexString(a[i] & 0xFF));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	/**
	 * Both paths are resolved canonically, so ".." segments are collapsed. The base gets a
	 * trailing separator so that "/a/app2/x" does not count as inside "/a/app". An IOException
	 * counts as outside.
	 */
	private boolean isInFolder(String folder, String path) {
		try {
			String base = new File(folder + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * mkdirs runs first so listFiles returns an array instead of null when temp does not exist
	 * yet; delete removes only files and empty subfolders.
	 */
	private void clearTemp(String save_folder){
		File f = new File(save_folder+"/temp/");
		f.mkdirs();
		File[] files = f.listFiles();
		for(File dirFile : files){
			dirFile.delete();
		}
	}
	/**
	 * Returns at once when saveAs already exists, so a file is fetched once until it is deleted.
	 * I/O and URL errors are logged, and no file appears at saveAs.
	 */
	private void downloadFile(String url,String saveAs ){
		OutputStream output = null;

	    try {
	    	
    	    File file = new File(saveAs);
    	    Log.d("uam",saveAs);
    	    if(file.exists()){
    	    	Log.d("uam","file "+ saveAs +"exists");
    	    	return;
    	    }
	              
            int count;
            URL downloadUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
            connection.setRequestMethod("GET");           
            connection.setDoOutput(false);
           	connection.connect();
            
            File outFile= new File(saveAs);           
            outFile.getParentFile().mkdirs();

            // download into a temp folder first, then move into place
        	File tempFile= new File(outFile.getParentFile().getAbsolutePath()+"/temp/"+FileNameUtils.getRemoveDirName(saveAs));
            
            // A leftover temp file, for example from an interrupted run, blocks this download
            // until clearTemp removes it on a first_alarm run.
            if(tempFile.exists()){
            	Log.d("uam","file already exists in temp");
				return;
            }	        	
    	    tempFile.getParentFile().mkdirs();
            output = new FileOutputStream(tempFile);

            InputStream input = connection.getInputStream();
            byte data[] = new byte[1024];

            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);                
            }
            
            output.close();

            // The file takes its final name only after the whole body is written, so the exists
            // check above never sees a partly written file at saveAs.
            tempFile.renameTo(new File(saveAs));         

            

        } catch (MalformedURLException e) {
        	Log.d("uam", e.getMessage());
        	e.printStackTrace();
        } catch (IOException e) {
        	Log.d("uam", e.getMessage());
            e.printStackTrace();
        }
		
	}
	
	/**
	 * Sums file lengths recursively through subfolders; listFiles returns null for a path that is
	 * not a readable directory, which throws here.
	 */
	public static long folderSize(File directory) {
	    long length = 0;
	    for (File file : directory.listFiles()) {
	        if (file.isFile())
	            length += file.length();
	        else
	            length += folderSize(file);
	    }
	    return length;
	}
	
	private boolean checkDirSize(String savePath){
		File d= new File(savePath);
		long currentSize= folderSize(d);
		int downloadLimit =UnityBridge.getDownloadLimit();
		// download_limit is scaled by 1E07 bytes; the default 300 gives 3,000,000,000 bytes, and
		// the folder passes only while strictly below it.
		if(currentSize<(long) (downloadLimit * 1E07))
			return true;
		return false;		
	}
	/**
	 * Sorts entries by last-modified time, oldest first. If the oldest is a non-empty folder it
	 * recurses into it; otherwise it deletes that entry. Each call therefore removes one file or
	 * empty folder.
	 */
	private void deleteOldestFile(String path) {
		File file= new File(path);
		File[] files= file.listFiles();
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File f1, File f2) {
				long diff= f1.lastModified()- f2.lastModified();
				if(diff >0)
					return 1;
				if(diff<0)
					return -1;
				return 0;
			}			
		});
		if(files[0].isDirectory() && files[0].list().length>0)
			deleteOldestFile(files[0].getPath());
		else
			files[0].delete();
		
	}

	/**
	 * Any exception, such as from a missing save folder, silently ends the trimming, and the
	 * download goes on.
	 */
	private void AdjustFolderSize(String savePath) {
		try {
			while(!checkDirSize(savePath)){
				deleteOldestFile(savePath);
			}						
		} catch (Exception e) {

		}		
		
		
	}
}
