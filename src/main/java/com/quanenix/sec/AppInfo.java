/*
 * Shows an about screen with the app version and a licence button, and lets the user send a bug
 * report by mail. The report path runs from the bug button's dialog, which collects a description,
 * adds device, OS, screen and version details, and calls sendEmail. sendEmail has dumpLogcat write
 * the device log to a file on external storage, then hands the text and the attachment to a mail
 * chooser. onStart and onStop report visibility to MainApplication, and onPause sets a shared
 * reload flag in AppSecGlobals.
 */
package com.quanenix.sec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.vedo.R;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class AppInfo extends Activity
{
	
	private Button licButton = null;
	private Button bugButton = null;
	private TextView infoText = null;
	private ProgressDialog mProgressDialog;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);

        bugButton = (Button) findViewById(R.id.bug_notification);
        licButton = (Button) findViewById(R.id.license_button);
        infoText = (TextView) findViewById(R.id.infoTextView);

        // Starts empty so that, if the package lookup fails, the info text shows only the name
        // lines with no version line.
        String app_ver = "";
        try
		{
			app_ver = "Version: "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
        
        // The branding text here follows MainApplication.APPLICATION_TYPE, and so do the
        // recipient, subject and log file name chosen in sendEmail.
        if(MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO)
        	infoText.setText("VEDO Android app\nby Acme Security S.p.A.\n"+app_ver);
        else
        	infoText.setText("ELITE Android app\nby Beta Systems S.r.l.\n"+app_ver);
       
        
        licButton.setOnClickListener(new View.OnClickListener() 
        {		
        	  public void onClick(View arg0) 
        	  {
        		  Intent licenseActivity = new Intent(AppSecGlobals.appContext, LicenseWebActivity.class);
        		  // The intent is built with the application context held in AppSecGlobals rather
        		  // than this activity, and this flag starts the licence screen in a new task.
        		  licenseActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		  startActivity(licenseActivity);
        		
        	  }
        });
        
        bugButton.setOnClickListener(new View.OnClickListener() 
        {		
        	  public void onClick(View arg0) 
        	  {
        		  // The builder takes the activity, not the application context, because the
        		  // dialog needs an activity window to attach to.
        		  final AlertDialog.Builder alert = new AlertDialog.Builder(AppInfo.this);
        		  
        		  alert.setTitle(R.string.sign_title);
        		  alert.setMessage(R.string.sign_msg);
        		  
        		  // Set an EditText view to get user input 
        		  final EditText input = new EditText(AppInfo.this);
        		  alert.setView(input);
        		  
        		  alert.setPositiveButton(R.string.submit_button, new DialogInterface.OnClickListener() 
        		  {
        			  public void onClick(DialogInterface dialog, int whichButton) 
        			  {
        				  // The report text is built in a fixed order: user description, device
        				  // name, OS release and SDK level, screen size and densities, then app
        				  // version.
        				  String msg = "Bug notification with the following user description:\n"+input.getText();
        				  msg += "\n\nDevice Info:\n"+getDeviceName();
        				  msg += "\n\nAndroid version:\nRelease:"+Build.VERSION.RELEASE;
        				  msg += "\nSDK_INT:"+Build.VERSION.SDK_INT;

        				  
        				  WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        				  
        				  Display disp = wm.getDefaultDisplay();
        				  DisplayMetrics dm = getResources().getDisplayMetrics();
        				  // getMetrics overwrites dm, the metrics object returned by the
        				  // resources, with the default display's values before xdpi, ydpi and
        				  // densityDpi are read.
        				  disp.getMetrics(dm);
    					  msg += "\n\nScreen width  :"+disp.getWidth()+" density:"+dm.xdpi;
    					  msg += "\nScreen height :"+disp.getHeight()+" density:"+dm.ydpi;
    					  msg += "\nScreen density:"+dm.densityDpi;
    					  
    					  // Unlike the info screen, this holds the bare version name, and it stays
    					  // empty if the lookup fails.
    					  String app_ver = "";
    					  
    					  try
						{
							app_ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						}
						catch (PackageManager.NameNotFoundException e)
						{
							e.printStackTrace();
						}
    					  
    					  msg += "\n\nApp version   :"+app_ver;
    					  
    					  sendEmail(msg);
        			  }
        		  });
        		  
        		  alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() 
        		  {
        			  public void onClick(DialogInterface dialog, int whichButton) 
        			  {
        				  // Cancel only closes the dialog, so no log is dumped and no mail is
        				  // composed.
        				  return;
        			  }
        		  });
        		  
        		  alert.show();
        	  }
        });
        
       
		
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with activityPaused in onStop, so MainApplication is told when this screen
		// becomes visible and when it stops being visible.
		MainApplication.activityResumed(false);
		
	}
	@Override
	public void onResume()
	{
		super.onResume();

		
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Set on every pause, whatever the reason the screen leaves the foreground.
		AppSecGlobals.needFullReload=true;
		
		
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	@Override
    protected void onStop()
	{
    	super.onStop();
    	MainApplication.activityPaused();
	}
	
	void sendEmail(String msg)
	{		
		// The dump runs synchronously inside this call, and the dialog is dismissed on both the
		// failure and the success branch.
		mProgressDialog = ProgressDialog.show(this, "Preparing log" , "Generating attachment...", true);
		
		String dumpFileName = Environment.getExternalStorageDirectory().getPath()+((MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO)?"/vedo_log.txt":"/elite_log.txt");
		File dump = new File(dumpFileName);

		// If the dump fails, the user sees a toast and no mail intent is built.
		if(!dumpLogcat(dump))
		{
			Toast.makeText(this, "Impossible to dump logcat", Toast.LENGTH_SHORT).show();
			mProgressDialog.dismiss();
		}
		else
		{
			Intent iSend = new Intent(Intent.ACTION_SEND);
			iSend.setType("text/plain");
			
			if(MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO)
			{
				iSend.putExtra(Intent.EXTRA_EMAIL , new String[] { "app.support@acme-security.example" });
				iSend.putExtra(Intent.EXTRA_SUBJECT , "VEDO Debug Output");
			}
			else
			{
				iSend.putExtra(Intent.EXTRA_EMAIL , new String[] { "customerservice@beta-systems.example" });
				iSend.putExtra(Intent.EXTRA_SUBJECT , "ELITE Debug Output");
			}
			
			// The attachment points to the same path dumpLogcat just wrote, so the file has to
			// stay in place until the chosen mail app reads it.
			iSend.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dumpFileName));
			iSend.putExtra(Intent.EXTRA_TEXT , msg);
			startActivity(Intent.createChooser(iSend, "Email:"));
			mProgressDialog.dismiss();
		}
		
	}
	
	boolean dumpLogcat(File f)
	{
		FileWriter w = null;
		Process process = null;
		try
		{
			w = new FileWriter(f);
			// The -d option makes logcat print the current buffer and exit, so the read loop below
			// ends at end of stream, and -v time prefixes each line with a timestamp.
			process = Runtime.getRuntime().exec("/system/bin/logcat -v time -d");

			BufferedReader bufferedInReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			
			final String lineSeparator = "\n";
			
			w.write("----- LOGCAT MESSAGES -----\n");
			
			String line = "";
			
			while (true)
			{
				line = bufferedInReader.readLine();
				if (line == null)
					break;
				w.write(line + lineSeparator);
			}
			
			w.close();
			
			return true;
		}
		catch(Exception e)
		{
			// Any failure, such as creating the file, starting the process or reading its output,
			// gives false, and whatever was already written stays in the file.
			return false;
		}
		finally
		{
			// the log process and its output are released, and the file closed, on every path
			if (process != null)
				process.destroy();
			if (w != null) try
			{
				w.close();
			}
			catch(IOException e)
			{
			}
		}
	}
	
	
	/**
	 * If the model already begins with the manufacturer, the model alone is used; for example,
	 * manufacturer "samsung" and model "GT-I9300" give "Samsung - GT-I9300".
	 */
	public String getDeviceName()
	{
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if(model.startsWith(manufacturer))
	    return capitalize(model);
	  else
	    return capitalize(manufacturer) + " - " + model;
	}


	private String capitalize(String s)
	{
		// A null or empty string gives "", so callers never get null back.
		if(s == null || s.length() == 0)
			return "";
		
		char first = s.charAt(0);
		// Only the first character changes: "samsung" becomes "Samsung", while "HTC" comes back
		// unchanged.
		if (Character.isUpperCase(first))
			return s;
		else 
			return Character.toUpperCase(first) + s.substring(1);
	}
	
}
