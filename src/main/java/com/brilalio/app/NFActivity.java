/*
 * Launch activity that routes each incoming intent. Launcher, restart and action-less intents go
 * through a storage-permission check before starting the Unity activity, VIEW links are forwarded
 * as a "launchurl" message, and restart or exit messages from the Unity activity are acknowledged
 * and acted on. onCreate loads localized permission texts from a bundled CSV into three maps that
 * the permission dialog reads later, so it must run before onStart. The permission flow cycles
 * between doAskPermissions, PermissionFragment and doPermissionFragment until the permission is
 * granted. Then doStartUnity cleans cached bundles, starts the Unity activity in a new task and
 * finishes this one. A restart request polls until the Unity process is gone and then relaunches
 * through the RESTART action, which onStart treats like a normal launch.
 */
package com.brilalio.app;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.brilalio.nativeHelper.NativeHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NFActivity extends Activity
{
    /**
     * Copies the shared compile-time flag; while it is false, every doLog call does nothing.
     */
    private static final boolean logging = NFApplication.logging;
    /**
     * Set from the application context in onCreate and read when building the "package:" URI for
     * the app settings screen; static, so all instances share it.
     */
    private static String m_packageName = "";

    private static void doLog(String tag, String message)
    {
        if( logging )
        {
            Log.d(tag, message);
        }
    }

    /**
     * Bundle age limit passed to NativeHelper.CleanBundles: 60 * 60 * 24 * 14 = 1,209,600 seconds,
     * which is fourteen days.
     */
    private final long ASSET_BUNDLE_EXPIRY_TIME_IN_SECONDS = 60 * 60 * 24 * 14;
    
    /* This first Runnable and the triggerUnityTerminationWait are used
     * as a work around in order to restart the app in the event of Unity cleanly exiting. We
     * basically wait for the unity process to exit and then re-start the start activity.
     */

    private boolean isUnityStillRunning() 
    {
        boolean foundUnity = false;
        ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        String unityName = "";
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        // The Unity player process carries the package name plus the ":unityplayer" suffix, e.g.
        // "com.brilalio.app:unityplayer" for that package; only an exact name match counts as
        // running.
        unityName = getApplicationContext().getPackageName() + ":unityplayer";
        for (int i = 0; i < processes.size(); i++)  
        {     
           if (unityName.equals(processes.get(i).processName))
           {
               foundUnity = true;
               break;
           }
        }
        return foundUnity;
    }


    // message from UnityPlayerActivity
    private void triggerUnityTerminationWait()
    {
        // A Handler created here binds to the calling thread's looper (the main thread when
        // reached from onStart), so polling continues after this activity has finished.
        final Handler handler = new Handler();
        final Context ctx = getApplicationContext();
        final int DELAY_IN_MS = 250;
        final Runnable runnable = new Runnable() 
        {
            @Override
            public void run() 
            {
                // Now check the process name till it's ended
                doLog("NFActivity", "Polling for Unity death");
                boolean amDead = !isUnityStillRunning();
                if( amDead )
                {
                    doLog("NFActivity", "Unity is dead. Restarting");
                    handler.removeCallbacks(this);
                    Intent intent = new Intent();
                    intent.setAction("com.brilalio.app.RESTART");
                    // NEW_TASK is required because the launch comes from the application context,
                    // not an activity; onStart treats the RESTART action as a fresh launch and
                    // re-runs the permission check.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                    ctx.startActivity(intent,null);
                }
                else
                {
                    // Still alive: check again in 250 ms; the number of polls has no limit.
                    handler.postDelayed(this, DELAY_IN_MS);
                }
            }
        };
        handler.postDelayed(runnable, DELAY_IN_MS);
    }
    
    /**
     * Headless fragment whose only job is to issue the storage-permission request and turn the
     * result into the next step of the flow; it removes itself once a result with its request code
     * arrives.
     */
    public static class PermissionFragment extends Fragment 
    {
       public void SetActivity( NFActivity activity )
       {
          m_activity = activity;
       }

       public PermissionFragment()
       {
       }
       
       @Override
       public void onStart() 
       {
          super.onStart();
          // A fragment that the system recreates (after a rotation) reports to its new host.
          m_activity = (NFActivity) getActivity();
          // Request code 4919 must match the check in onRequestPermissionsResult; results carrying
          // any other code are ignored.
          requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},4919);
       }

       @Override
       public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
       {
          if( requestCode != 4919 )
          {
             return;
          }
          // Removing itself first means the next round of the flow starts from a new fragment
          // added by doPermissionFragment.
          FragmentManager fm = m_activity.getFragmentManager();
          FragmentTransaction ft = fm.beginTransaction();
          ft.remove( this );
          ft.commit();
          // Only the first result is read, because exactly one permission was requested; empty
          // arrays (a cancelled request) ask again.
          if( grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED )
          {
             // Check if user selected "never ask again"
             boolean cont = grantResults.length == 0 || shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
             // If the system will still show a rationale, or the request was cancelled, cont is
             // true and the explanation dialog is shown again. If it is false, the user chose not
             // to be asked again, so the dialog points to the app settings screen instead.
             m_activity.doAskPermissions( !cont );
          }
          else
          {
             // Granted: go straight to the Unity launch, which finishes this activity.
             m_activity.doStartUnity();
          }
       }
       
       private NFActivity m_activity = null;
    }
    
    private void doPermissionFragment()
    {
       // The check is repeated so that a permission granted meanwhile, for example on the settings
       // screen, skips the request. Otherwise the fragment is attached to the content view, and
       // its onStart issues the request.
       if( havePermission() )
       {
          doStartUnity();
       }
       else
       {
          FragmentManager fm = this.getFragmentManager();
          PermissionFragment permissionFrag = new PermissionFragment();
          permissionFrag.SetActivity( this );
          FragmentTransaction ft = fm.beginTransaction();
          ft.add( android.R.id.content, permissionFrag );
          ft.commit();
       }
    }
    
    private boolean havePermission()
    {
       return ( ( ContextCompat.checkSelfPermission(this,
             Manifest.permission.WRITE_EXTERNAL_STORAGE)
         == PackageManager.PERMISSION_GRANTED ) );
    }
    
    private void doAskPermissions( boolean isSettingsMenu )
    {       
       // The device language is upper-cased to match the CSV header columns, e.g. "fr" becomes
       // "FR"; a language with no title entry falls back to "EN".
       String code = Locale.getDefault().getLanguage().toUpperCase();
       if( !permissionTitle.containsKey(code))
       {
           code = "EN";
       }
       String errorDesc = permissionDesc.get(code);
       String errorTitle = permissionTitle.get(code);
       String body = permissionSettingsDesc.get(code);

       // isSettingsMenu selects the text that tells the user to grant the permission in settings
       // instead of the normal request explanation.
       String message = isSettingsMenu ? body : errorDesc;
       
       // Every path continues from the dismiss listener, which runs when the dialog closes through
       // Ok (whose click handler does nothing) or any other dismissal.
       new AlertDialog.Builder(this).setTitle(errorTitle)
       .setMessage( message ).setOnDismissListener(new DialogInterface.OnDismissListener() 
       {
          @Override
          public void onDismiss(DialogInterface dialog) 
          {
             if( isSettingsMenu )
             {
                // Back from settings with the permission granted: launch without asking again.
                if(havePermission())
                {
                   doStartUnity();
                   return;
                }
                else
                {
                   try 
                   {
                       // This first tries the named settings component; any failure falls back to
                       // the generic app-details action for this package.
                       ComponentName cn = new ComponentName("com.android.settings",
                           "com.android.settings.applications.InstalledAppDetails");
                
                       Intent intent = new Intent();
                       intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                       intent.setData(Uri.parse("package:" + m_packageName));
                       intent.setComponent(cn);
                       startActivityForResult(intent, 0);
                   } catch (Exception e) 
                   {
                       Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                       intent.setData(Uri.parse("package:" + m_packageName));
                       startActivityForResult(intent, 0 );
                   }
                }
             }
             // Reached in both modes except the granted case above, including right after the
             // settings screen is launched; it re-checks the permission and either starts Unity or
             // adds a new PermissionFragment.
             doPermissionFragment();
          }
       })
       .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
       {
           @Override
           public void onClick(DialogInterface dialog, int which) 
           {   
           }
       })
       .setIcon(android.R.drawable.ic_dialog_alert)
       .show();    
    }
    
    private void doPermissions()
    {
        // Before API 23 the permission is granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            doStartUnity();
        }
        else
        {
            if( havePermission() )
            {
               doStartUnity();
            }
            else
            {
               // The explanation is shown first; the system request only happens after this dialog
               // is dismissed.
               doAskPermissions( false );
            }
        }
    }
    
    private void doStartUnity()
    {
    	// Both paths lie under the app's external data directory; the cache directory is the
    	// shared Unity cache beneath it.
    	String rspDir = "/sdcard/Android/data/" + getPackageName() + "/files";
    	String cacheDir = rspDir + "/UnityCache/Shared";
    	NativeHelper.CleanBundles(cacheDir, rspDir, ASSET_BUNDLE_EXPIRY_TIME_IN_SECONDS);
    	
        Intent intent = new Intent();
        // Starts the Unity activity through its custom action in a new task, then finishes this
        // launcher so it leaves the back stack.
        intent.setAction("com.brilalio.app.StartUnity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        startActivity(intent);
        finish(); 
    }
    
    
    ////////////////////////////////////
    // Localization Handling
    ////////////////////////////////////
    
    private List<String> splitLocLine( String line )
    {
        // Splits one CSV line into fields. A field that starts with a double quote is read up to
        // the closing quote, so commas inside it are kept, and any characters after the closing
        // quote are appended up to the next comma. A newline or the end of the line ends parsing.
        // Example: the line KEY,"a, b",c gives the three fields KEY, then "a, b" as one field,
        // then c.
        List<String> ret = new ArrayList<String>();
        String token = "";
        final int len = line.length();
        boolean stop = false;
        int i = 0;
        while( i != len )
        {
            if(line.charAt(i) == '\"' )
            {
                i++;
                char c;
                while(((c=line.charAt(i++)) !='"') )
                {
                    token += c;
                }
            }
            while(true)
            {
                if( i == len )
                {
                    stop = true;
                    break;
                }
                char t = line.charAt(i);
                if(t == '\n')
                {
                    stop = true;
                    break;
                }
                i++;
                if( t == ',' )
                {
                    break;
                }
                token += t;
            }
            ret.add(token);
            token = "";
            if( stop )
            {
                return ret;
            }
        }
        // Reached only when a comma was the last character, so a line such as "a," gives the
        // fields "a" and an empty final one.
        ret.add(token);
        return ret;
    }
    
    private void readLocLine( String[] header, List<String> values, Map<String,String> map )
    {
        for( int i = 1; i < header.length; i++ ) 
        {
            // Values line up with header columns by index; column 0 holds the key, so language
            // columns start at 1.
            String value = values.get(i);
            String valueNoSpaces = value.replaceAll("\\s+","");

            // Strips literal backslash-n sequences (the two characters, not real newlines) from
            // the stored text.
            String noR = value.replaceAll("\\\\n", "");
            // Empty or whitespace-only cells are skipped, which leaves that language absent from
            // the map.
            if( !valueNoSpaces.equals("") )  
            {
                map.put(header[i], noR );
            }
        }       
    }
    
    private void readMiniLoc()
    {
        AssetManager am = getAssets();
        // Expects the asset's first line to be a header of language codes such as "KEY,EN,FR", and
        // every later line to start with a text key.
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( am.open("minilocalization.csv") ) ) )
        {   
            String locLine = reader.readLine();
            // The -1 limit keeps trailing empty columns, so header indexes stay aligned with the
            // values.
            String[] locHeader = locLine.split(",", -1);
            int numFound = 0;
            // Read until all three permission strings have been found
            while( numFound < 3 )
            {
                // Rows are read in order, and rows with other keys are skipped; each matching row
                // adds one to numFound.
                locLine = reader.readLine();
                List<String> values = splitLocLine(locLine);
                String event = values.get(0);
                if(event.equals("BLACKCOMB_PERMISSION_REQUEST_TITLE"))
                {
                    readLocLine( locHeader, values, permissionTitle );
                    ++numFound;
                }
                if(event.equals("BLACKCOMB_PERMISSION_REQUEST_DESC"))
                {
                    readLocLine( locHeader, values, permissionDesc );
                    ++numFound;
                } 
                if(event.equals("RHIPERMISSION_MUST_USE_SETTINGS_BODY"))
                {
                    readLocLine( locHeader, values, permissionSettingsDesc );
                    ++numFound;
                } 
            }
        }
        catch( Exception e )
        {
            // Any read or parse failure is only printed; the maps keep whatever was loaded before
            // it.
            e.printStackTrace();
        }        
    }
    
    /**
     * Each map is keyed by the upper-case language code from the CSV header; doAskPermissions uses
     * the title map to decide whether a language is supported.
     */
    private Map<String,String> permissionTitle = new HashMap<String,String>();
    private Map<String,String> permissionDesc = new HashMap<String,String>();

    private Map<String,String> permissionSettingsDesc = new HashMap<String,String>();
    
    ////////////////////////////////////
    // End Localization Handling
    ////////////////////////////////////
    

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        doLog("NFActivity", "onCreate called, task ID: " + getTaskId() + " PID: " + Process.myPid());
        super.onCreate(savedInstanceState);
        // The package name and the CSV texts are set up here, before onStart can reach the
        // permission dialog that reads them.
        m_packageName = getApplicationContext().getPackageName();
        readMiniLoc();
    }
    
    @Override
    public void onStart() 
    {
        doLog("NFActivity", "onStart called, task ID: " + getTaskId() + " PID: " + Process.myPid());
        super.onStart();
        
        Intent intent = getIntent();
        String message = intent.getStringExtra("message");
        String action = intent.getAction();
        doLog("NFActivity", "message: " + message + ", action: " + action);

        // A deep link forwards the URI query, or the "data" extra when there is no URI, to the
        // Unity activity; this activity then falls through to the final finish().
        if (action != null && action.equals("android.intent.action.VIEW"))
        {
            if (intent.getData() != null)
           {
               sendMessageToUnityPlayerActivity("launchurl", intent.getData().getQuery());
            }
            else if (intent.getStringExtra("data") != null)
            {
                sendMessageToUnityPlayerActivity("launchurl", intent.getStringExtra("data"));
            }
        }
        else if (action != null && action.equals("com.brilalio.app.MessageFromUnityActivity")) 
        {
            if (message != null)
            {
                // this came from UnityPlayerActivity 
                if (message.equals("restart"))
                {
                    // Restart the app
                    doLog("NFActivity", "Restart!");
                    // Polling starts before finish() and keeps running on the Handler after this
                    // activity is gone.
                    triggerUnityTerminationWait();

                    Intent intent2 = new Intent();
                    intent2.putExtra("ack", "ack");
                    // "ack" tells the caller its message was handled.
                    setResult(RESULT_OK, intent2);
                    finish();  // kill ourselves
                    return;
                }
                else if (message.equals("exit"))
                {
                    // Exit to Home
                    doLog("NFActivity", "Exit!");
                    Intent intent2 = new Intent();
                    intent2.putExtra("ack", "ack");
                    setResult(RESULT_OK, intent2);
                    finish();  // kill ourselves
                    // Brings the launcher to the front after this activity has been asked to
                    // finish; the result set above carries the same ack as in the restart case.
                    exitToHomeScreen();
                    return;
                }
            }
        } 
        else if (action == null || action.equals("android.intent.action.MAIN") || action.equals("com.brilalio.app.RESTART"))
        {
            doPermissions();
            return;
        }

        finish(); // only getting here if something wasn't handled.

    }

    private void exitToHomeScreen()
    {
        doLog("NFActivity", "exiting to home screen");
        // The standard Home intent; NEW_TASK lets the launcher come up in its own task.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_HOME);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mainIntent);
    }

    private void sendMessageToUnityPlayerActivity(String key, String value)
    {
        doLog("NFActivity", "sending message to UNITYPLAYER: '" + key + "' : '" + value + "'");
        Intent intent = new Intent();
        // Delivered by action, so the activity that declares
        // "com.brilalio.app.MessageFromMainActivity" receives the key and value as a string extra.
        intent.setAction("com.brilalio.app.MessageFromMainActivity");
        intent.putExtra(key, value);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() 
    {
        doLog("NFActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() 
    {
        doLog("NFActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() 
    {
        doLog("NFActivity", "onResume");
        super.onResume();
    }    
}
