package com.brilalio.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.brilalio.noddingfrogapp.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Activity that hosts the Unity player and exposes static helpers called from C#; the statics are
 * shared by every caller in the process.
 */
public class NFUnityPlayerActivity extends UnityPlayerActivity
{
	/**
	 * Request code for the message sent to the main activity; onActivityResult finishes only on
	 * this code with RESULT_OK.
	 */
	private final static int launcherActivityRequestCode = 0x1337;
	private static String launchURL;
	private static String googleAID;
	private static boolean isLAT;
	/**
	 * Set first thing in onCreate; the static helpers read it and need onCreate to have run.
	 */
	public static NFUnityPlayerActivity m_activity;
	// Asset path of the LeanplumID file; the part after "bin/Data/" is shifted character by character in onCreate.
	private String leanplumidpath = "bin/Data/Leanplum/Android/LeanplumID";

	private void fixFuckups()
	{
		// Only opens the preferences file; nothing is read or written.
		getSharedPreferences("__ng_fuckup_fixes__", MODE_PRIVATE);
	}
	
	
	/**
	 * Returns null until onCreate has run.
	 */
	public static Activity getActivity() {
		return m_activity;
	}

	public static void enableFullFacebookLogging() {
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
	}

	public static String getLaunchURL() {
		return launchURL;
	}

	/**
	 * Works only after onCreate, both for m_activity and because the asset path is rewritten
	 * there.
	 */
	public static int getLeanplumId()
	{
		return m_activity.getLeanplumIdImp();
	}

	// 32-bit FNV-1a hash over the bytes of the LeanplumID asset
	private int getLeanplumIdImp()
	{
		AssetManager assetManager = this.getAssets();
		// FNV offset basis and prime; an int multiply wraps, which gives the modulo 2^32 the hash
		// relies on.
		int FNV_32_PRIME = 0x01000193;
		int probably_unique_number = 0x811C9DC5;
		try (InputStream is = assetManager.open(leanplumidpath)) {
			byte[] buff = new byte[16384];
			while (true)
			{
				// A read may return fewer than 16384 bytes, so only bytesRead bytes are hashed.
				int bytesRead = is.read(buff,0,16384);
				if(bytesRead == -1)
					break;
				for(int i=0;i<bytesRead;i++)
				{
					probably_unique_number ^= buff[i];
					probably_unique_number *= FNV_32_PRIME;
				}
			}
		} catch (Exception e) {
		}
		// If the asset cannot be opened, this is the unchanged offset basis, so a missing file and
		// an empty file give the same value.
		return probably_unique_number;
	}

	/**
	 * Overwrites the value from the last intent; passing null clears it.
	 */
	public static void resetLaunchURL(String launchURL) {
		NFUnityPlayerActivity.launchURL = launchURL;
	}
	
	private static void doLog(String src, String msg)
	{
	}

	/**
	 * Null until the background lookup started in onStart has finished.
	 */
	public static String getGoogleAID() {
		return googleAID;
	}

	/**
	 * False until the background lookup has finished or if it failed.
	 */
	public static boolean getIsLimitedAdTrackingEnabled() {
		return isLAT;
	}

	//read a small file from the assets folder of the project and return
	//its content as a string, or null if it could not be read.
	public static String readSmallFileFromAssetsFolder(String srcName) {
		try (InputStream is = m_activity.getAssets().open(srcName)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buff = new byte[64*1024];
			while (true)
			{
				int bytesRead = is.read(buff,0,64*1024);
				// A zero or -1 read writes nothing.
				if(bytesRead > 0)
					baos.write(buff,0,bytesRead);
				// A read may return fewer bytes than the buffer holds; only -1 ends the stream.
				if(bytesRead == -1)
					break;
			}
			// Bytes are decoded with the platform default charset.
			return baos.toString();
		} catch (Exception e) {
			doLog("NFUnityPlayerActivity","readSmallFileFromAssetsFolder for asset '" + srcName + "', exception: " +  e);
		}
		return null;
	}

	//copy a file from the assets folder of the project to the given
	//destination path, returning whether the copy succeeded.
	public static boolean copyFileFromAssetsFolderTo(String srcName, String destName) {
		try (InputStream is = m_activity.getAssets().open(srcName);
				FileOutputStream fos = new FileOutputStream(destName)) {
			byte[] buff = new byte[64*1024];
			while (true)
			{
				int bytesRead = is.read(buff,0,64*1024);
				if(bytesRead > 0)
					fos.write(buff,0,bytesRead);
				if(bytesRead == -1)
					break;
			}
			// Returns false if the asset cannot be opened or the destination cannot be written.
			return true;
		} catch (Exception e) {
			doLog("NFUnityPlayerActivity","copyFileFromAssetsFolderTo for asset '" + srcName + "', destination '" + destName + "', exception: " +  e);
		}
		return false;
	}

	@Override protected void onCreate (Bundle savedInstanceState)
	{
		// Assigned before super.onCreate so statics called during Unity start-up already see this
		// activity.
		m_activity=this;
		doLog("NFUnityPlayerActivity", "onCreate called, task ID: " + getTaskId() + " PID: " + android.os.Process.myPid());
		super.onCreate(savedInstanceState); 
		fixFuckups();
		getApplication();

		// shift every character after the "bin/Data/" prefix by its offset to get the real asset path
		int[]int_ary={1,-4,13,-13,-9,-7,-17,-62,18,50,5,1,-5,-13,3,21,-2,-9,-18,7,-13,2,4,-71,-9,35,40};
		// Keeps the first nine characters, "bin/Data/", unchanged.
		String curr_chunk=leanplumidpath.substring(0,9);
		// Needs one offset per remaining character; the array has 27 entries for the 27 characters
		// after the prefix, and a shorter array would throw.
		for(int i=9;i<leanplumidpath.length();i++){
			curr_chunk+=(char)(leanplumidpath.charAt(i)+int_ary[i-9]);
		}
		leanplumidpath=curr_chunk;
	}

	/**
	 * The intent's action must not be null, because equals is called on it.
	 */
	private void checkIntent(Intent intent){
		if(intent.getAction().equals("com.brilalio.app.MessageFromMainActivity")) {
			// Extract the data:
			Bundle b = intent.getExtras();
			// An absent extra leaves the earlier launchURL in place.
			if(b != null && b.getString("launchurl") != null)
			{
				launchURL = b.getString("launchurl");
				doLog("NFUnityPlayerActivity", "Got launchURL = " + launchURL);
			}
		}
	}

	@Override protected void onStart ()
	{
		super.onStart();

		// Reads the launching intent each time the activity starts; later intents come through
		// onNewIntent.
		checkIntent(getIntent());

		// The advertising ID call blocks and must not run on the main thread, so it runs on its
		// own thread and fills googleAID and isLAT when done.
		new Thread(new Runnable(){
			@Override public void run(){
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(NFUnityPlayerActivity.getActivity().getApplicationContext());
					googleAID = adInfo.getId();
					isLAT = adInfo.isLimitAdTrackingEnabled();
				} catch (IOException e) {
					// Unrecoverable error connecting to Google Play services (e.g.,
					// the old version of the service doesn't support getting AdvertisingId).
					Log.d("NFActivity","IOException e");
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					// Google Play services is not available entirely
					Log.d("NFActivity","GooglePlayServicesNotAvailableException e");
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					// Google Play services is not installed, up-to-date, or enabled
					Log.d("NFActivity","GooglePlayServicesRepairableException e");
					e.printStackTrace();
				} catch (NullPointerException e) {
					// Google Play services failed to provide an advertising id
					Log.d("NFActivity","NullPointerException e");
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	private void sendMessageToMainActivity(String message) {
		doLog("NFUnityPlayerActivity", "sendMessageToMainActivity called with message '" + message + "', task ID: " + getTaskId());
		
		Intent pushIntent = new Intent();
		pushIntent.setAction("com.brilalio.app.MessageFromUnityActivity");
		pushIntent.putExtra("message", message);

		// The result of this request is handled in onActivityResult.
		startActivityForResult(pushIntent, launcherActivityRequestCode);
	}
	
	//static functions redirect C# calls to android code
	public static void restartUnity () {
		// Called from the Unity thread; the intent is started on the UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_activity.sendMessageToMainActivity("restart");
			}
		});
	}
	
	public static void exitUnity () {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_activity.sendMessageToMainActivity("exit");
			}
		});
	}
	
	public static void sendMessage () {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				m_activity.sendMessageToMainActivity("message");
			}
		});
	}
	
	public static int sendLocalNotification(long seconds, String title, String body) {
		doLog("NFUnityPlayerActivity", "send localnotification after " + seconds + " seconds with title: '" + title + "', text: '" + body + "'");
		return NFLocalNotificationReceiver.Schedule(m_activity, R.drawable.notification_icon, seconds, title, body);
	}

	@Override protected void onDestroy ()
	{
		doLog("NFUnityPlayerActivity", "onDestroy called, task ID: " + getTaskId() + " PID: " + android.os.Process.myPid());
		super.onDestroy();
	}
	
	@Override protected void onPause() {
		doLog("NFUnityPlayerActivity", "onPause called, task ID: " + getTaskId() + " PID: " + android.os.Process.myPid());
		super.onPause();
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		doLog("NFUnityPlayerActivity", "onActivityResult called, task ID: " + getTaskId() + " PID: " + android.os.Process.myPid());
		super.onActivityResult(requestCode, resultCode, data);

		// Any other request code or result leaves Unity running.
		if (requestCode == launcherActivityRequestCode && resultCode == RESULT_OK) {
			// Close Activity
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					//unload unity
					mUnityPlayer.quit();
					//close the unity activity left on screen
					finish();
				}
			});
		}
	}
	
	/**
	 * Takes a launch URL from intents delivered to the running activity.
	 */
	@Override protected void onNewIntent(Intent intent) {
		doLog("NFUnityPlayerActivity", "onNewIntent called, task ID: " + getTaskId() + " PID: " + android.os.Process.myPid());
		super.onNewIntent(intent);
		checkIntent(intent);
	}
}
