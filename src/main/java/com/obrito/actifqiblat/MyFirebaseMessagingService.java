package com.obrito.actifqiblat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravivex.lib.ChkServer;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.obrito.signagelib.OnceServiceCore;

import java.util.Map;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when a new FCM token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d("token", "Refreshed token received");

        sendRegistrationToServer(token);
    }

    /**
     * Stores the token locally and sends it to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        DatabaseHandler databaseHandler=BravivexApplication.getHelper(this);
        // Before Android 6.0 the permission is granted at install. Without it, the token goes to
        // shared preferences under NEWTOKEN instead of the database.
        boolean hasWriteExternalStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (hasWriteExternalStoragePermission) {
            databaseHandler.save_meta_data("token", "venueid",token);
            databaseHandler.save_meta_data("token", "update", "");
        } else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("NEWTOKEN", token);
            editor.commit();

        }
        // Runs whichever store was used above, so the upload is attempted every time a token
        // arrives.
        ChkServer chkServer=new ChkServer(MyFirebaseMessagingService.this, "https://www.qibla-server.example/","apps");
        chkServer.save_token();
        Log.d("qiblat", "send token to server");


    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> map=remoteMessage.getData();
            // Every data value is a string, so optInt parses "id". A missing or non-numeric id
            // gives 0 and goes to OnceServiceCore.
            JSONObject jsonObject = new JSONObject(map);
            int id=jsonObject.optInt("id");
            // Ids 7500 and 7501 are broadcast as SERVICE_UPDATE instead of starting
            // OnceServiceCore.
            if (id!=7500 && id!=7501) {
                Log.e("JSON_OBJECT", jsonObject.toString());
                Intent intent = new Intent(MyFirebaseMessagingService.this, OnceServiceCore.class);
                intent.putExtra("id", jsonObject.optInt("id"));
                intent.putExtra("json", jsonObject.toString());
                intent.putExtra("meta_value", jsonObject.optString("meta_value"));
                startService(intent);
            } else {
                Intent update_intent = new Intent("SERVICE_UPDATE");
                update_intent.putExtra("update_type", id);
                update_intent.putExtra("meta_value", jsonObject.optString("meta_value"));
                sendBroadcast(update_intent);
            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are only logged here, not shown.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    private void sendNotification(String messageBody) {
    }
}
