/*
 * Unity host activity that also schedules and clears local notifications, reports free storage and
 * drives Google Play Games sign-in. ScheduleLocalNotification sets exact RTC_WAKEUP alarms that
 * deliver a broadcast to NotificationReceiver. Each alarm uses the rising counter m_requestCode as
 * both its PendingIntent request code and its notification id; the counter is persisted in
 * preferences and reset by ClearAllLocalNotifications. The GoogleApiClient is built in onCreate,
 * connected from onStart, AuthenticateGCUser, PresentGameCenterLogin or a successful resolution,
 * and disconnected in onStop. The OPT_OUT_AUTO_LOGIN preference is set on cancel or sign-out and
 * cleared on resolution success, and it gates the connects in onStart and AuthenticateGCUser.
 */
package com.talterel.frontier;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.firebase.messaging.MessageForwardingService;
import com.savegame.SavesRestoringPortable;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class TalterelMainActivity extends UnityPlayerActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Set in onConnected and cleared on failure, suspension, a cancelled resolution or sign-out.
	 * onStop does not clear it, so a stop/start cycle reconnects, while a fresh instance starts
	 * false and does not.
	 */
	private boolean mSuccessfullyConnectedToGPS = false;
	public static final String OPT_OUT_AUTO_LOGIN = "com.talterel.officespace.OPT_OUT_AUTO_LOGIN_GPG";
	private GoogleApiClient mGoogleApiClient;
	public static final int REQUEST_ACHIEVEMENTS = 16001;
	/**
	 * Last notification id handed out: loaded in onCreate, incremented before each schedule, reset
	 * to 0 when clearing.
	 */
	private int m_requestCode = 0;
	// Preference that keeps the last notification id, so a recreated activity goes on from it.
	private static final String LAST_NOTIFICATION_ID = "com.talterel.frontier.LAST_NOTIFICATION_ID";
		
	private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
	private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";
	private static final String EXTRA_FROM = "google.message_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		SavesRestoringPortable.DoSmth(this);
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }        
    	super.onCreate(savedInstanceState);  
		Log.d("TalterelMainActivity", "onCreate");
		// Restores the counter so new alarms continue past ids issued by an earlier instance; a
		// stored 5 means the next alarm uses id 6.
		m_requestCode = getPreferences(Context.MODE_PRIVATE).getInt(LAST_NOTIFICATION_ID, 0);
		Log.d("TalterelMainActivity", "creating notification channel");
		createNotificationChannel();
		// The client is only built here and not connected, so the first connect has to come from
		// AuthenticateGCUser, PresentGameCenterLogin or a later onStart.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Games.API).addScope(Games.SCOPE_GAMES)
        .build();
		}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle data = intent.getExtras();
		if (data == null) {
		    return;
		}
		// An intent whose extras hold a message id, under EXTRA_MESSAGE_ID_KEY or else
		// EXTRA_MESSAGE_ID_KEY_SERVER, plus an EXTRA_FROM value is re-sent to
		// MessageForwardingService as a RECEIVE intent with the same extras and data.
		String messageId = data.getString(EXTRA_MESSAGE_ID_KEY);
		if (messageId == null) {
		    messageId = data.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
		}
		if (messageId != null && data.getString(EXTRA_FROM) != null) {
		    // Hand the message over to the Firebase forwarding service.
		    Intent intentService = new Intent(this, MessageForwardingService.class);
		    intentService.setAction("com.google.android.c2dm.intent.RECEIVE");
		    intentService.putExtras(intent);
		    intentService.setData(intent.getData());
		    startService(intentService);
		}
		// Runs only when extras are present; an intent without extras returns early, and getIntent
		// keeps the previous one.
		setIntent(intent);
	}

	public void ScheduleLocalNotification(String message, int delaySeconds) {	    
		    // The 1000L literal makes the multiply happen in long, so 3600 seconds gives now plus
		    // 3,600,000 ms without int overflow.
		    long when = System.currentTimeMillis() + delaySeconds * 1000L;
			Log.d("TalterelMainActivity", "Scheduling a notification with message " + message + " at time " + when);
		    Intent notificationIntent = new Intent(this, NotificationReceiver.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.setAction("android.intent.action.SEND");
		    notificationIntent.putExtra("message", message);
			// Pre-increment makes ids start at 1 after a reset. The same value serves as the
			// notification id and as the PendingIntent request code below, so each scheduled alarm
			// gets its own PendingIntent.
			notificationIntent.putExtra("messageId", ++m_requestCode);
			// commit() writes synchronously, so the new counter is stored before the alarm is set.
			getPreferences(Context.MODE_PRIVATE).edit().putInt(LAST_NOTIFICATION_ID, m_requestCode).commit();
		    PendingIntent broadcast = PendingIntent.getBroadcast(this, m_requestCode, notificationIntent, 0);
		    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		    // setExact is used from KitKat on, where set() may batch and delay alarms; older
		    // versions deliver set() alarms at the requested time.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, broadcast);
		    }
			else
				alarmManager.set(AlarmManager.RTC_WAKEUP, when, broadcast);
	}
	
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
	
	  @Override
	  protected void onStart() {
		  
	    super.onStart();
	    // Reconnects only after an earlier successful connect in this instance, and only when the
	    // user has not opted out.
	    if(mGoogleApiClient != null && mSuccessfullyConnectedToGPS){
		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		    boolean optedOutOfLogin = settings.getBoolean(OPT_OUT_AUTO_LOGIN, false);
		    if(!optedOutOfLogin)
	    		mGoogleApiClient.connect();
	    }
	  }

	   @Override
	   protected void onStop() {
	      super.onStop();
	     
	      // disconnect from login
	      
	      if (mGoogleApiClient != null) {
	    	  mGoogleApiClient.disconnect();
	      }
	   }

	public void ClearAllLocalNotifications(){
		Log.d("TalterelMainActivity", "Cancelling pending alarms and clearing notifs");
		// The counter and its preference are reset first, so the next scheduled notification
		// reuses id 1.
		m_requestCode = 0;
		getPreferences(Context.MODE_PRIVATE).edit().putInt(LAST_NOTIFICATION_ID, 0).commit();
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Covers ids 1 through 63. For each id it dismisses any shown notification and rebuilds
		// the intent exactly as ScheduleLocalNotification does: same component, action, flags and
		// request code. getBroadcast then matches the pending alarm's PendingIntent, and both the
		// alarm and the PendingIntent are cancelled.
		for(int i=1; i<64; i++){
			nMgr.cancel(i);
		    Intent notificationIntent = new Intent(this, NotificationReceiver.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.setAction("android.intent.action.SEND");
	    	PendingIntent broadcast = PendingIntent.getBroadcast(this, i, notificationIntent, 0);
		    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		    alarmManager.cancel(broadcast);
			broadcast.cancel();
		}
	}  
	
	public long GetTotalBytesAvailable(){
		long bytesAvailable = 0;
		// With write-external-storage permission the result is the external volume's free space;
		// otherwise it is the data partition's.
		boolean permissionAcquired = checkCallingOrSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	    if (permissionAcquired) {
			bytesAvailable = GetExternalBytesAvailable();
	    }
		else
		{
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
	        // getAvailableBytes exists from API 18. Older versions multiply block count by block
	        // size after storing both as long, so 1,000,000 blocks of 4096 bytes gives
	        // 4,096,000,000, beyond int range.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				bytesAvailable = stat.getAvailableBytes();
	        else
			{
		        long blockSize = stat.getBlockSize();
		        long availableBlocks = stat.getAvailableBlocks();
				bytesAvailable = availableBlocks*blockSize;
			}
		}
		return bytesAvailable;
	}
	
	/**
	 * Same computation as the fallback branch of GetTotalBytesAvailable, applied to the primary
	 * external storage directory; it checks no permission itself.
	 */
	public long GetExternalBytesAvailable(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long bytesAvailable = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			bytesAvailable = stat.getAvailableBytes();
        else
		{
	        long blockSize = stat.getBlockSize();
	        long availableBlocks = stat.getAvailableBlocks();
			bytesAvailable = availableBlocks * blockSize;
		}
		return bytesAvailable;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		   mSuccessfullyConnectedToGPS = false;
		   // A resolvable failure opens the system resolution UI with request code 2000, and its
		   // outcome arrives in onActivityResult. Unresolvable failures show a toast, with a
		   // distinct message when Play services is missing or needs an update.
		   if (result.hasResolution()) 
		     try {
		       result.startResolutionForResult(this, 2000);
		     } catch (IntentSender.SendIntentException e) {
		       e.printStackTrace();
		     }
		     else if (result.getErrorCode() == ConnectionResult.SERVICE_MISSING || 
		    		 result.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
		       Toast.makeText(getApplicationContext(), "Please update Google Play to login.", Toast.LENGTH_LONG).show();
		    else
		       Toast.makeText(getApplicationContext(), "There was a problem logging into Google Play Services.", Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mSuccessfullyConnectedToGPS = true;
		Log.d("TalterelMainActivity", "onConnected");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mSuccessfullyConnectedToGPS = false;
		// Reconnects at once after a suspension without consulting the opt-out preference.
		mGoogleApiClient.connect();
	}
	
	public boolean IsUserGCConnected(){
		// Reports the client's live state, not mSuccessfullyConnectedToGPS.
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
			return true;
		return false;
	}
	
	public void AuthenticateGCUser(){
	    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
	    boolean optedOutOfLogin = settings.getBoolean(OPT_OUT_AUTO_LOGIN, false);
	    if(mGoogleApiClient != null && !optedOutOfLogin){
			mGoogleApiClient.connect();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		   // On RESULT_OK it connects and clears the opt-out. On RESULT_CANCELED it records the
		   // opt-out, so onStart and AuthenticateGCUser stop connecting. Other result codes and
		   // REQUEST_ACHIEVEMENTS results are ignored.
		   if (requestCode == 2000) {
			     if (resultCode == RESULT_OK) {
			    	 mGoogleApiClient.connect();
			         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			         SharedPreferences.Editor editor = settings.edit();
			         editor.putBoolean(OPT_OUT_AUTO_LOGIN, false);
			         editor.commit();
			     } else if (resultCode == RESULT_CANCELED) {
			         SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			         SharedPreferences.Editor editor = settings.edit();
			         editor.putBoolean(OPT_OUT_AUTO_LOGIN, true);
			         editor.commit();
			         mSuccessfullyConnectedToGPS = false;
			     }
		   }
	}
	
	public void SignOutOfGameCenter(){	
		// Sign out
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean(OPT_OUT_AUTO_LOGIN, true);
		    editor.commit();
		    mSuccessfullyConnectedToGPS = false;
		}
	}

	public void PresentGameCenterLogin() {
	    // Connects regardless of the opt-out preference, unlike AuthenticateGCUser and onStart.
	    if(mGoogleApiClient != null){
			mGoogleApiClient.connect();
		}
	}

	public void UnlockAchievement(String id) {
        // Does nothing when not connected, and the unlock is not queued for a later connection.
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
			Games.Achievements.unlock(mGoogleApiClient, id);
        }
	}

	public void ShowAchievements() {
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()){
		    startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
		}
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel("idle_frontier", "Idle Frontier", importance);
			channel.setDescription("Idle Frontier Alerts");
			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
