/*
 * Hosts the Unity player on top of the Firebase messaging activity and exposes static helpers that
 * game scripts call by name to reach Android services. onCreate stores the activity in the static
 * mContext. Nearly every static helper reads that field, so none of them may run before onCreate.
 * Answers that arrive later, such as permission results and dialog button taps, go back to the
 * engine through UnityPlayer.UnitySendMessage to the object UnityBridge, as a callback name plus a
 * string code. Other helpers return their value directly: device capability numbers, permission
 * checks, media-store inserts and an asset copy. Picking an image runs through
 * startActivityForResult and onActivityResult, which stores the picked file's name in an instance
 * field.
 */
package ir.peltalio.gij_cb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends MessagingUnityPlayerActivity {

    String filemanagerstring;
    /**
     * Set by onActivityResult to the last path segment of the picked image. It is null when the
     * provider reports no file path.
     */
    String selectedImagePath;
    /**
     * Request code sent with the chooser in OpenImageGallery and compared in onActivityResult to
     * recognise that answer. It lies outside the permission codes 113–117, which arrive through a
     * different callback.
     */
    private final static int SELECT_PICTURE = 7030;
    /**
     * Static handle to the running activity, set in onCreate. The helpers use it for system
     * services, assets, dialogs and starting intents, and the permission requests cast it to
     * Activity. It is null until onCreate has run.
     */
    public static  Context mContext  ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both this field and the bridge class's field must be set before the engine calls any
        // helper, because the helpers dereference mContext without a null check.
        mContext = this;
        info.pelrevan.uam.UnityBridge.mContext = this;

    }

    //========================= add file to media =================================
    public static boolean addAudioToGallery(String filePath){
        // Registers an existing file in the media store's external audio table so other apps can
        // list it. When nothing exists at filePath it returns false and leaves the store alone.
        // The MIME type is fixed as audio/mp4 whatever the extension, and the resolver comes from
        // UnityPlayer.currentActivity rather than mContext. The returned boolean reflects the
        // existence check; the Uri from insert is discarded.
        Log.w("MainActivity", "000000##### Insert new media(Adio) file");
        File audio = new File(filePath);
        if (audio.exists()){
            // Describe the file in a ContentValues map.
            ContentValues values = new ContentValues();
            // Uses the raw column name datetaken, set to the current time in milliseconds since
            // the epoch, so it records when the entry was added.
            values.put("datetaken", System.currentTimeMillis());
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4");
            values.put(MediaStore.Audio.Media.DATA, audio.getAbsolutePath());

            // Add a new record with the values just set.
            ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
            contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            Log.w("MainActivity", "############# Content values written for file " + audio.getAbsolutePath());
            return true;
        } else {
            return false;
        }
    }
    /**
     * Same flow as addAudioToGallery, but against the video table with MIME type video/mp4 and the
     * DATE_TAKEN constant. It returns false when the path does not exist.
     */
    public static boolean addVideoToGallery(String filePath){
        Log.w("MainActivity", "############# Insert new media(--Video--) file");
        File video = new File(filePath);
        if (video.exists()){
            Log.w("MainActivity", " %%%% video exist");
            // Describe the file in a ContentValues map.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, video.getAbsolutePath());

            // Add a new record with the values just set.
            ContentResolver contentResolver = UnityPlayer.currentActivity.getContentResolver();
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            Log.w("MainActivity", "############# Content values written for file " + video.getAbsolutePath());
            return true;
        } else {
            return false;
        }
    }

    // ======================
    //copy content of assets to cache of app
    public static boolean copyToooCache(String path){
        // Copies the files from asset folders A and B into the directory path. A's entries go
        // straight into path, and B's go into path/CacheJasonContent/, which is created when
        // missing. Names without a dot are skipped, so subfolders and extensionless files are not
        // copied. A target that already exists is left untouched even if the asset differs, so
        // repeated calls only add missing files. An IOException stops the copy, logs and returns
        // false; files already written stay in place.
        Log.i("unity_sdma", "starttttttttttt");
        try {
            //=============== A
            String fileName = null, outputFileName = null;

            // list returns bare names under the folder, not full paths. path itself must already
            // exist, since A's files are written straight into it and no mkdirs runs for it.
            String[] s_array_A = mContext.getAssets().list("A");
            Log.i("unity_sdma", "s_array.length: "+s_array_A.length);
            byte[] buffer = null;
            for (int i = 0; i < s_array_A.length; i++) {
                if (s_array_A[i].contains(".")){
                    String fn = s_array_A[i];
                    String fp = path + "/" + fn;
                    boolean exists = (new File(fp)).exists();
                    if (!exists) {
                        //Copy the asset to the target folder
                        fileName = s_array_A[i];
                        InputStream is = mContext.getAssets().open("A/"+fileName); //imported file
                        //Create output file
                        outputFileName = path + "/" + fileName;
                        OutputStream os = new FileOutputStream(outputFileName);
                        buffer = new byte[1024];
                        int length;
                        // Copies in 1024-byte chunks until read returns -1 at end of stream. Each
                        // write uses only the bytes actually read, so a 2500-byte asset is written
                        // as 1024, 1024 and 452.
                        while((length = is.read(buffer)) > 0){
                            os.write(buffer, 0, length);
                        }
                        os.flush();
                        os.close();
                        is.close();
                    }
                }
            }

            //================ B
            String[] s_array_B = mContext.getAssets().list("B");
            Log.i("unity_sdma", "s_array BBBB .length: "+s_array_B.length);
            //===============
            File folder = new File(path+"/"+"CacheJasonContent/");
            // Create the storage directory if it does not exist
            if (!folder.exists()) {
                // mkdirs also creates missing parents. Its result is not checked, so a failure
                // here surfaces as an IOException from FileOutputStream, which the catch turns
                // into false.
                folder.mkdirs();
            }
            //===============
            byte[] buffer_B = null;
            for (int i = 0; i < s_array_B.length; i++) {
                if (s_array_B[i].contains(".")){
                    String fn = s_array_B[i];
                    String fp = path + "/"+"CacheJasonContent/" + fn;
                    boolean exists = (new File(fp)).exists();
                    if (!exists) {
                        //Copy the asset to the target folder
                        fileName = s_array_B[i];
                        InputStream is = mContext.getAssets().open("B/"+fileName); //imported file
                        //Create output file
                        outputFileName = path + "/"+"CacheJasonContent/" + fileName;
                        OutputStream os = new FileOutputStream(outputFileName);
                        buffer_B = new byte[1024];
                        int length;
                        while((length = is.read(buffer_B)) > 0){
                            os.write(buffer_B, 0, length);
                        }
                        os.flush();
                        os.close();
                        is.close();
                    }
                }
            }
            //================
        }
        catch (IOException ex) { Log.i("unity_sdma", "erorrrrrrrrrrrrrr in catch");ex.printStackTrace();return false;}
        //================
        return true;
    }
    // ======================

    //======================
    public static boolean AAA(String type){
        // Logs and returns true whatever type is passed.
        Log.i("Unity00", "#np AAA");
        return true;
    }
    //======================
    public static int GetMaxMultiTouchRang(){
        // Maps the touchscreen features the package manager reports to a touch-point count. The
        // jazzhand feature (five or more independent points) gives 5, distinct or basic multitouch
        // gives 2, and no multitouch gives 1.
        Log.i("Unity00", "#np GetMaxMultiTouchRang");
        int multiTouchRang = 1;
        // Build.VERSION.SDK is the API level as a string, so it is parsed before the comparison.
        // Levels below ECLAIR_MR1 skip the feature queries and report 1.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1) {
            // check for multitouch support
            PackageManager pm = mContext.getPackageManager();
            boolean multitouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
            boolean dualtouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
            boolean multitouch_5plus = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND);

            // Checked from the strongest feature down, so a device reporting all three features
            // yields 5.
            if (multitouch_5plus)
                multiTouchRang = 5;
            else if (dualtouch)
                multiTouchRang = 2;
            else if (multitouch)
                multiTouchRang = 2;
            else
                multiTouchRang = 1;
        }

        return multiTouchRang;
    }
    //======================
    public static int GetMaxVolumeNumber() {
        // Top index of the music stream's volume scale. GetCurrentVolumeNumber returns a value
        // between 0 and this maximum, so the engine can form a fraction; for example, 9 of 15 is
        // 0.6.
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public static int GetCurrentVolumeNumber() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    public static boolean isPlugged() {
        // Registering with a null receiver returns the last sticky battery broadcast without
        // subscribing, so there is nothing to unregister.
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // EXTRA_PLUGGED is 0 on battery power, and -1 is the default when the extra is absent.
        // Neither value matches a plug constant, so both give false.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isPlugged = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
        // Wireless charging counts as plugged only above JELLY_BEAN. On older levels a wireless
        // value leaves the result false.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            isPlugged = isPlugged || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        return isPlugged;
    }
    public static int GetRingerMode(){
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Translates the ringer mode into the engine's codes: silent is 1, vibrate is 0 and normal
        // is 2. Any other value falls through to 1, the same code as silent.
        switch(am.getRingerMode()){
            case AudioManager.RINGER_MODE_SILENT:
                return 1;
            case AudioManager.RINGER_MODE_VIBRATE:
                return 0;
            case AudioManager.RINGER_MODE_NORMAL:
                return 2;
        }
        return 1;
    }



    //======================   myket,  bazar ,iranapp
    public static void StarOnMyket(String packageName, String localMessage){
        // Opens the store app's comment page for packageName through its custom URI scheme. If no
        // activity handles the intent, startActivity throws and the catch shows localMessage as a
        // long toast instead. The other store helpers below follow the same try-then-toast
        // pattern.
        try {
            Log.i("Unity00", "StarOnMyket 1");
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("myket://comment?id=" + packageName));
            mContext.startActivity(rateIntent);
            Log.i("Unity00", "StarOnStarOnMyket 2");
        }catch(Exception e){
            System.out.println("Exception "+ e.getMessage());
            Toast.makeText(mContext, localMessage, Toast.LENGTH_LONG).show();
        }
    }
    public static void StarOnIranApps(String packageName, String localMessage){
        // setPackage limits this http link to the named store app. Without that app the intent
        // cannot resolve, so the toast appears instead of a browser. The query parameters are
        // passed through as written.
        try {
            Log.i("Unity00", "StarOnIranApps 1");
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setPackage("ir.tgbs.android.iranapp");
            rateIntent.setData(Uri.parse("http://iranapps.ir/app/"+packageName+"?a=comment&r=5"));
            mContext.startActivity(rateIntent);
            Log.i("Unity00", "StarOnIranApps 2");
        }catch(Exception e){
            System.out.println("Exception "+ e.getMessage());
            Toast.makeText(mContext,localMessage, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens a developer page in the same store app, with key placed in the URL path.
     */
    public static void OtherAppOnIranApps(String key, String localMessage){
        try {
            Log.i("Unity00", "OtherAppOnIranApps 1");
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setPackage("ir.tgbs.android.iranapp");
            rateIntent.setData(Uri.parse("http://iranapps.ir/user/"+key));
            mContext.startActivity(rateIntent);
            Log.i("Unity00", "OtherAppOnIranApps 2");
        }catch(Exception e){
            System.out.println("Exception "+ e.getMessage());
            Toast.makeText(mContext, localMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses ACTION_EDIT with the details URI, while the other store helpers use ACTION_VIEW. The
     * package restriction means a missing store app leads to the toast.
     */
    public static void StarOnBazar(String packageName, String localMessage){

        try {
            Log.i("Unity00", "StarOnBazar 1");
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setData(Uri.parse("bazaar://details?id=" + packageName));
            intent.setPackage("com.farsitel.bazaar");
            mContext.startActivity(intent);
            Log.i("Unity00", "StarOnBazar 2");

        }catch(Exception e){
            System.out.println("Exception "+ e.getMessage());
            Toast.makeText(mContext,localMessage,Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the by-author collection for the id in persianSingleKey, appended to the query string
     * as given.
     */
    public static void OtherAppOnBazar(String persianSingleKey, String localMessage){
        try {
            Log.i("Unity00", "OtherAppOnBazar 1");
            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("bazaar://collection?slug=by_author"+"&aid="+persianSingleKey));
            rateIntent.setPackage("com.farsitel.bazaar");
            mContext.startActivity(rateIntent);
            Log.i("Unity00", "OtherAppOnBazar 2");
        }catch(Exception e){
            System.out.println("Exception "+ e.getMessage());
            Toast.makeText(mContext, localMessage, Toast.LENGTH_LONG).show();
        }
    }

    //===================================================================
    public static void StarOnPlayStore(String packageName) {
        // Tries the market: scheme first. If starting it throws, the same id is opened as an https
        // Play Store page, which a browser can handle. The fallback call has no catch of its own,
        // so an exception there reaches the caller.
        try {
            Intent i = rateIntentForUrl(packageName,"market://details");
            mContext.startActivity(i);
        } catch (Exception e) {
            Intent i = rateIntentForUrl(packageName,"https://play.google.com/store/apps/details");
            mContext.startActivity(i);
        }
    }
    private static Intent rateIntentForUrl(String packageName, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, packageName)));
        // NO_HISTORY drops the store page from the back stack once it is left. MULTIPLE_TASK
        // together with NEW_DOCUMENT opens the page in its own task, so returning to the game does
        // not show it again. CLEAR_WHEN_TASK_RESET is the deprecated equivalent used before
        // LOLLIPOP.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        } else {
            //noinspection deprecation
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        }
        intent.addFlags(flags);
        return intent;
    }
    //===================================================================

    public static void ShowAlertBox(String message) {
        // Shows a two-button dialog with a fixed title and fixed labels. The positive button sends
        // video and the negative button sends wait to UnityBridge.AlertBoxCallBack. Dismissing it
        // with back or an outside tap sends nothing, since only the two buttons have listeners.
        // The builder needs an activity context, which is why mContext is used.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("راهنما");
        builder.setMessage(message);
        builder.setPositiveButton("تماشای ویدیو", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Unity00", "before UnitySendMessage 00 ++");
                UnityPlayer.UnitySendMessage("UnityBridge", "AlertBoxCallBack", "video");
                Log.i("Unity00", "after UnitySendMessage 11 ++");
            }
        });
        builder.setNegativeButton("انتظار", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Unity00", "before UnitySendMessage 00 --");
                UnityPlayer.UnitySendMessage("UnityBridge", "AlertBoxCallBack", "wait");
                Log.i("Unity00", "after UnitySendMessage 11 ++");
            }
        });
        builder.show();
    }

    //=====================
    public static void ShowCustomAlertBox (String title, String message, String negativeText, String positiveText, final String neg_call_back_id_tmp , final String pos_call_back_id_tmp){

        // Works like ShowAlertBox but takes the title, message and labels from the caller. Each
        // button sends its own id string to UnityBridge.CustomAlertBoxCallBack, so the engine can
        // tell which dialog and button fired. The ids are declared final so the anonymous
        // listeners can capture them.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Unity00", "before UnitySendMessage 00 ++");
                UnityPlayer.UnitySendMessage("UnityBridge", "CustomAlertBoxCallBack", pos_call_back_id_tmp);
                Log.i("Unity00", "after UnitySendMessage 11 ++");
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.i("Unity00", "before UnitySendMessage 00 --");
                UnityPlayer.UnitySendMessage("UnityBridge", "CustomAlertBoxCallBack", neg_call_back_id_tmp);
                Log.i("Unity00", "after UnitySendMessage 11 ++");
            }
        });
        builder.show();
    }
    //==========================
    public static String GetPhoneNumber(){
        Log.i("Unity00","get pn");
        // Returns the constant 000 without reading anything from the device.
        return "000";
    }

    public static int GetSDKVersion(){
        Log.i("Unity00","GetSDKVersion");
        return Build.VERSION.SDK_INT;
    }

    public static boolean IsPermissionNeeded(){
        // True from API 23 (M) on, where dangerous permissions are granted at run time. Earlier
        // levels grant them at install.
        Log.i("Unity00","IsPermissionNeeded");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }else{
            return false;
        }
    }

    public static boolean IsCameraPermissionGranted(){
        Log.i("Unity00", "IsCameraPermissionGranted");
        // Below M this returns true, because install-time grants apply. From M on it asks
        // ContextCompat for the current grant state. The four checks that follow work the same way
        // for their own permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    public static boolean IsRecordAudioPermissionGranted(){
        Log.i("Unity00", "IsRecordAudioPermissionGranted");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    public static boolean IsPhoneStatePermissionGranted(){
        Log.i("Unity00", "IsPhoneStatePermissionGranted");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    public static boolean IsWritePermissionGranted(){
        Log.i("Unity00", "IsWritePermissionGranted");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }
    public static boolean IsReadPermissionGranted(){
        Log.i("Unity00", "IsReadPermissionGranted");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            }else{
                return false;
            }
        }else{
            return true;
        }
    }

    // =========================================================
    public static void RequestCameraPermission () {
        // mContext is the current activity
        Log.i ("Unity00", " ** RequestCameraPermission **");
        // Starts the system request asynchronously with code 113. The answer arrives in
        // onRequestPermissionsResult, which forwards it to the engine. The cast needs mContext to
        // be an Activity, which onCreate ensures.
        ActivityCompat.requestPermissions ((Activity) mContext,
                new String[] {android.Manifest.permission.CAMERA},
                113);

    }
    public static void RequestRecordPermission () {
        // mContext is the current activity
        Log.i ("Unity00", " ** RequestRecordPermission **");
        // Code 114 routes the answer to the record_audio branch. The next three requests use 115,
        // 116 and 117 in the same way, and these codes must match the cases in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions ((Activity) mContext,
                new String[] {android.Manifest.permission.RECORD_AUDIO},
                114);

    }

    public static void RequestPhoneStatePermission () {
        // mContext is the current activity
        Log.i ("Unity00", " ** RequestPhoneStatePermission **");
        ActivityCompat.requestPermissions ((Activity) mContext,
                new String[] {android.Manifest.permission.READ_PHONE_STATE},
                115);

    }

    public static void RequestWritePermission () {
        // mContext is the current activity
        Log.i ("Unity00", " ** RequestWritePermission **");
        ActivityCompat.requestPermissions ((Activity) mContext,
                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                116);

    }

    public static void RequestReadPermission () {
        // mContext is the current activity
        Log.i ("Unity00", " ** RequestReadPermission **");
        ActivityCompat.requestPermissions ((Activity) mContext,
                new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                117);

    }

    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String permissions[], int[] grantResults) {
        // Turns the request code back into a string for UnityBridge.RequestPermissionsCallBack.
        // For example, code 114 with grantResults {PERMISSION_GRANTED} sends record_audio_granted.
        // Only grantResults[0] is read, since each request asks for a single permission. The
        // length test makes an empty array report not granted.
        Log.i ("Unity00", " ** @override onRequestPermissionsResult **, requestCode: "+requestCode);
        switch (requestCode) {
            case 113: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "camera_granted");
                } else {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "camera_not_granted");
                }
                break;
            }
            case 114: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "record_audio_granted");
                } else {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "record_audio_not_granted");
                }
                break;
            }
            case 115: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "phone_state_granted");
                } else {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "phone_state_not_granted");
                }
                break;
            }

            case 116: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "write_granted");
                } else {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "write_not_granted");
                }
                break;
            }

            case 117: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "read_granted");
                } else {
                    UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "read_not_granted");
                }
                break;
            }

            // Codes outside 113–117 still produce a message, carrying this fixed string.
            default: {
                UnityPlayer.UnitySendMessage ("UnityBridge", "RequestPermissionsCallBack", "default_is_selected_in_switch_case");
            }
        }
    }

    //=========================================================
    public boolean GetStartFromNotifeValue(String GetmStartFromNotifeValue){
        Log.i("Unity00", "#np GetStartFromNotifeValue 0");
        // Reads the startFromNotife extra from the activity's current intent and returns false
        // when the extra is absent. Unlike the static helpers, this method must be called on the
        // activity instance.
        boolean startFromNotife = getIntent().getBooleanExtra("startFromNotife", false);
        Log.i("Unity00", "#np GetStartFromNotifeValue 1, b: "+startFromNotife);
        return startFromNotife;
    }
    //=======
    public boolean GetonNewIntentValue(String GetmonNewIntentValue){
        Log.i("Unity00", "#np GetonNewIntentValue 0");
        // Reads the newIntent extra from the current intent in the same way, defaulting to false.
        boolean newIntent = getIntent().getBooleanExtra("newIntent", false);
        Log.i("Unity00", "#np GetonNewIntentValue 1, c: "+newIntent);
        return newIntent;
    }


    public void OpenImageGallery () {
        // let the user pick an image
        Log.i("unity_sdma", "#ni 0");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Log.i("unity_sdma", "#ni 1");
        startActivityForResult (
                Intent.createChooser(intent,"Select Picture"),
                SELECT_PICTURE);
        Log.i("unity_sdma", "#ni 2");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful results, so a cancelled pick leaves selectedImagePath unchanged.
        if (resultCode == RESULT_OK) {
            Log.i("unity_sdma", "#ni 3 SSSSSSSDDDDDDDDDDMMMMMMAAAAAAAA");
            if (requestCode == SELECT_PICTURE) {
                Log.i("unity_sdma", "#ni 4");
                // Get the url from data
                final Uri selectedImageUri = data.getData();
                selectedImagePath = getPath(selectedImageUri);
                if (selectedImagePath != null) {
                    // Keeps just the file name: /storage/emulated/0/DCIM/a.jpg becomes a.jpg, and
                    // a path with no slash is kept whole.
                    int index = selectedImagePath.lastIndexOf('/');
                    if (index != -1) {
                        selectedImagePath = selectedImagePath.substring(index + 1);
                    }
                }
                Log.i("unity_sdma", "#ni selectedImageUri: "+selectedImageUri);
                Log.i("unity_sdma", "#ni selectedImagePath: "+selectedImagePath);
            }
        }
    }

    /**
     * Returns the DATA column of the first row, or null when the query returns no cursor, no row,
     * no such column or a null value; the cursor is closed.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            // The && short-circuits, so moveToFirst is skipped when the provider has no DATA
            // column.
            String filePath = column_index != -1 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
            cursor.close();
            if (filePath != null) {
                return filePath;
            }
        }
        return null;
    }


}
