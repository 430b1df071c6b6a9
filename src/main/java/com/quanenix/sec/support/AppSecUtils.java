package com.quanenix.sec.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRT;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("DefaultLocale")
public class AppSecUtils {
	
	private static final int DEVICE_TABLET = 0;
	private static final int DEVICE_SMARTPHONE = 1;
	
	private static final String PREF_DEVICE_TYPE = "device_type";
	
	public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static String cleanString(String in) {
		return in.replaceAll("\\u0000", "").trim();
	}
	
	public static String convertAndCleanString(byte bytes[]){
		String res = "";
		try{
			res = new String(bytes, "ISO-8859-1").replaceAll("\\u0000", "").trim();
		}
		catch(UnsupportedEncodingException uee){
			Log.w(AppSecGlobals.TAG, "Error found decoding string: " + uee.getLocalizedMessage());
		}
		return res;
	}
	
	public static byte[] getTrimmedServerId(long server_id) {
		byte[] tmpVal = new byte[4];
		tmpVal[0] = (byte) ((server_id >> 8) & 0xFF);
		tmpVal[1] = (byte) ((server_id >> 16) & 0xFF);
		tmpVal[2] = (byte) ((server_id >> 24) & 0xFF);
		tmpVal[3] = (byte) ((server_id >> 32) & 0xFF);
		return tmpVal;
	}
	
	public static byte[] intToBytes(int i) {
		byte[] result = new byte[4];

		result[3] = (byte) (i >> 24);
		result[2] = (byte) (i >> 16);
		result[1] = (byte) (i >> 8);
		result[0] = (byte) (i);

		return result;
	}
	
	public static String getContentName(ContentResolver resolver, Uri uri){
	    Cursor cursor = resolver.query(uri, null, null, null, null);
	    try {
	        cursor.moveToFirst();
	        int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
	        if (nameIndex >= 0){
	            return cursor.getString(nameIndex);
	        }else{
	            return null;
	        }
	    } finally {
	        cursor.close();
	    }
	}
	
	public static String importData(Context ctx, Uri uri){
		String res = "";
		String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_FILE.equals(scheme)){
        	InputStream is = null;
    		ContentResolver cr;
            try{
            	// A file is read only from the shared storage, where unit files are exported and
            	// received, never from the app's own files.
            	if (ContentResolver.SCHEME_FILE.equals(scheme) && !new File(uri.getPath()).getCanonicalPath()
            			.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator))
            		return "";
            	cr = ctx.getContentResolver();
                is = cr.openInputStream(uri);            	
                // Did we get anything?
                if (is == null) {
                    return "";
                }
                StringBuffer data;
                // Load string stream
                data = new StringBuffer();
        		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        		if (is != null) {
        			String str;
    				while ((str = reader.readLine()) != null) {
    					data.append(str + "\n");
    				}
        		}
                // Return what we got
                res = data.toString();
            }
            catch(Exception ex){

            }
            finally{
            	if (is != null) try {
            		is.close();
            	} catch (IOException ex) {
            	}
            }
        }
        
        
        return res;
	}
	
	public static String formatTime(long time){
		String outStr = "";
		long secondi = time/1000;
        long minuti = secondi/60;	        
        long ore = minuti/60;
        long giorni = ore/24;
        secondi = secondi % 60;
        minuti = minuti % 60;
        ore = ore % 24;
        
        String secondi_d = String.valueOf(secondi);
        String minuti_d = String.valueOf(minuti);
        String ore_d = String.valueOf(ore);
        
        if (secondi < 10)
        	secondi_d = "0" + secondi;
        if (minuti < 10)
        	minuti_d = "0" + minuti;
        if (ore < 10)
        	ore_d = "0" + ore;
        
        if (giorni > 0)
        	outStr = giorni + "d ";
		
        if (ore > 0)
        	outStr += ore_d + ":";
        
        outStr += minuti_d + ":" + secondi_d;
		
		
		return outStr;
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public static String getDateCurrentTimeForFile(long seconds) {
		String coded = "";
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(seconds * 1000);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date date = calendar.getTime();
			coded = sdf.format(date);
		} catch (Exception e) {
			// Do nothing
		}

		return coded;
	}


    private static final String PATTERN = 
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."+
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    
    public static boolean validate(String ip){
        Pattern pattern = null;
        Matcher matcher = null;
        pattern = Pattern.compile(PATTERN);
        matcher = pattern.matcher(ip);
        boolean res = matcher.matches();
        return res;
    }

    public static String intToIp(int i) {
    	return (i & 0xFF) + "." +
    	        ((i >>>= 8) & 0xFF) + "." +
    	        ((i >>>= 8) & 0xFF) + "." +
    	        ((i >>>= 8) & 0xFF);
    }
    
    public static Boolean checkVipAddress(String vipaddr){
    	Boolean ret = false;
    	if(vipaddr.length() > 8)
    		return false;

    	try{
    		Integer myaddr = Integer.valueOf(vipaddr);
    		ret = true;
    	}
    	catch(Exception ex){
    		ret = false;
    	}
    	
    	return ret;
    }
    
    public static Boolean checkVipSubAddress(int subaddr){
    	Boolean ret = false;
    	if((subaddr < 0) || (subaddr > 15))
    		return false;
    	
   		ret = true;
    	return ret;
    }
    
    public static Boolean checkVipSubAddress(String subaddr){
    	Boolean ret = false;

    	try{
    		Integer myaddr = Integer.valueOf(subaddr);
    		if((myaddr < 0) || (myaddr > 15))
    			return false;
    		
    		ret = true;
    	}
    	catch(Exception ex){
    		ret = false;
    	}
    	
    	return ret;
    }
    
    public static int parseSubAddress(String subAddress){
    	int retValue = 0;
    	if (subAddress.length() == 1){
    		retValue = subAddress.charAt(0);
    	}
    	else if (subAddress.length() == 2){
    		int start = 0x3a;
    		retValue = start + Integer.parseInt("" + subAddress.charAt(1),10);
    	}
    	else if (subAddress.equals("HOU")){
    		retValue = 0;
    	}
    	return retValue;
    }
    
    public static String formatVipAddress(String vipaddr){
    	String ret = null;
    	if(vipaddr == null){
    		ret = null;
    	}
    	else if(vipaddr.length() == 0){
    		ret = "";
    	}
    	else if(vipaddr.length() >= 8){    		
    		ret = vipaddr.substring(0,8);
    	}
    	else{
    		ret = vipaddr;
    		while(ret.length() < 8){
    			ret = "0" + ret;
    		}
    	}
    	
    	return ret;
    }
    
    public static String formatVipAddress(byte[] val){
    	int length=0;
    	String ret = null;
    	//Calc len
    	for (byte element : val) {
    		if(element == 0)
    			break;
    		
    		length++;
    	}
    	
    	if(length == 0){
    		ret = "";
    	}else{
    		ret = new String(val, 0, length);
    		if(ret.length() >= 8){    		
    			ret = ret.substring(0,8);
    		}
    		else{
    			while(ret.length() < 8){
    				ret = "0" + ret;
    			}
    		}
    	}
    	
    	
    	return ret;
    }
    
    public static MediaPlayer confRingtonePlayer(Context ctx, boolean loop){
		String ringtone_str;
		Uri ringtoneUri;
		MediaPlayer player;
		
		ringtone_str = PreferenceManager.getDefaultSharedPreferences(ctx).
				getString("audiosettings", "");
		if(!(ringtone_str.equals(""))){
			ringtoneUri = Uri.parse(ringtone_str);
		}
		else
		{
			// just use default
			ringtoneUri = RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION);
		}

		int volume = UiSettings.getRingtoneVolume(AppSecEngine.getCurrentCtx());
		float chiamate_vol_in=(float)volume / 10;
		
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		
		int phone_vol = audio.getStreamVolume(AudioManager.STREAM_RING);
		
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			break;
		case AudioManager.RINGER_MODE_SILENT:
			Log.i(AppSecGlobals.TAG, "[SOUND] AUDIO SERVICE is SILENT");
			chiamate_vol_in = 0;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
		}
		
		if(phone_vol == 0)
			chiamate_vol_in = 0;


		player = MediaPlayer.create(ctx, ringtoneUri);
		
        if(player != null){
			player.setLooping(loop);
			player.setVolume(chiamate_vol_in, chiamate_vol_in);
		}
        
        return player;
    }
    
    public static Vibrator confVibrator(Context ctx){
    	Vibrator vib = null;
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			break;
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
			break;
		}
		
        return vib;
    }
    
	public static boolean isTabletDevice(Context activityContext) {
		boolean device_large = false;
		SharedPreferences settings = activityContext.getSharedPreferences(PREF_DEVICE_TYPE, 0);
        int type = settings.getInt(PREF_DEVICE_TYPE,-1);
        
        Log.i(AppSecGlobals.TAG, "Check PREF_DEVICE_TYPE:"  + type);
        
        if(type == -1){
        	SharedPreferences.Editor editor = settings.edit();
	        boolean device_xlarge = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	        boolean device_large_t = ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_LARGE); 
	        if (device_xlarge) {
	
	            DisplayMetrics metrics = new DisplayMetrics();
	 
	            ((Activity) activityContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	
	            device_large = true;
	            
	            editor.putInt(PREF_DEVICE_TYPE, DEVICE_TABLET);
	            editor.commit();
	
	        }else if(device_large_t){
	        	DisplayMetrics metrics = new DisplayMetrics();
	        	
	        	((Activity) activityContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        	device_large = isTablet(activityContext);
	        			
	        	
	        	if(device_large){
		            editor.putInt(PREF_DEVICE_TYPE, DEVICE_TABLET);
		            editor.commit();
	        	}
	        	else{
		            editor.putInt(PREF_DEVICE_TYPE, DEVICE_SMARTPHONE);
		            editor.commit();
	        	}
	        }else{
	        	device_large = false;
	            editor.putInt(PREF_DEVICE_TYPE, DEVICE_SMARTPHONE);
	            editor.commit();
	        }
        }
        else{
        	switch(type){
        	case DEVICE_TABLET:
        		device_large = true;
        		break;
        	case DEVICE_SMARTPHONE:
        		device_large = false;
        		break;
        	}
        }
        
        return device_large;
    }
    
	public static boolean isTablet(Context ctx)  
	{ 
	    double inches = 0;
	    
	    try
	    {
	        WindowManager wnd = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	        Display disp = wnd.getDefaultDisplay();
	        DisplayMetrics dm =ctx.getResources().getDisplayMetrics();
	        disp.getMetrics(dm);
	        
	        float screenWidth = disp.getWidth() / dm.xdpi;
	        float screenHeight = disp.getHeight() / dm.ydpi;
	        Log.d(AppSecGlobals.TAG, "[SCREEN] width:"  + disp.getWidth() + " density:" + dm.xdpi );
	        Log.d(AppSecGlobals.TAG, "[SCREEN] height:"  + disp.getHeight() + " density:" + dm.ydpi );
	        inches = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
	        Log.d(AppSecGlobals.TAG, "[SCREEN] diagonal:"  + inches);
	    }
	    catch( Throwable t )
	    {

	    }
	    
	    //Tablette di 6.5 pollici consideriamo Tablet
	    if (inches >= 6.5){
	    	return true;
	    }
	    else{
	    	return false;
	    }
	}
	
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}	    
	
    public static void doVibrate(Context ctx){
    	boolean _vibrate = UiSettings.getVibrateSetting();
    	if(_vibrate){
            Vibrator vib = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(2000);
    	}
    }
    
    public static boolean isScreenOn(Context ctx){
    	PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
    	return pm.isScreenOn();
    }
    
    public static void showEndCallTerminated(Context ctx){
    	Log.i(AppSecGlobals.TAG,AppSecGlobals.APP_NAME + " Show END CALL message");

		if(AppSecEngine.getInstance().getSignalingHandler() == null){
			Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();	
		}else if(AppSecEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_USER_BUSY)){
			Toast.makeText(ctx, R.string.ToastCallUserBusy, Toast.LENGTH_SHORT).show();		
		}
		else if(AppSecEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_REJECTED)){
    		Toast.makeText(ctx, R.string.ToastCallRejected, Toast.LENGTH_SHORT).show();
    	}
		else if(AppSecEngine.getInstance().getSignalingHandler().isCallEndCausedBy(SelsalinSignaling.CAUSE_CALL_CLOSED)){
    		Toast.makeText(ctx, R.string.ToastCallUserEnded, Toast.LENGTH_SHORT).show();    		
    	}else 
    		Toast.makeText(ctx, R.string.ToastCallTerminated, Toast.LENGTH_SHORT).show();
    }
    
    public static String getElementNameByVIP(Context mCtx, String vip, String sub_addr){
    	Log.i(AppSecGlobals.TAG, "getElementNameByVIP");
    	String element_str = null;
    	
		final String port_str = "/" + sub_addr;
	    
	    if(vip != null && !vip.equals("")){
	    	Integer int_sub_addr;
	    	
	    	try
	    	{
	    		int_sub_addr = Integer.valueOf(sub_addr);
	    		
				if(vip.equalsIgnoreCase(RemoteComDataBase.PALIP[0].vipAddress)){
					element_str = RemoteComDataBase.PALIP[0].cam_desc[int_sub_addr -1 ];
				}
				else if(vip.equalsIgnoreCase(RemoteComDataBase.PALIP[1].vipAddress)){
	    			element_str = RemoteComDataBase.PALIP[1].cam_desc[int_sub_addr -1 ];
				}
				else if(vip.equalsIgnoreCase(RemoteComDataBase.PALIP[2].vipAddress)){
					element_str = RemoteComDataBase.PALIP[2].cam_desc[int_sub_addr -1 ];
				}
				else if(vip.equalsIgnoreCase(RemoteComDataBase.PALIP[3].vipAddress)){
					element_str = RemoteComDataBase.PALIP[3].cam_desc[int_sub_addr -1 ];
				}
				else{
					element_str = vip + port_str;
				}
	    	}
	    	catch(Exception ex){
	    		element_str = vip + port_str;
	    	}
	    }
	    else{
    		Log.i(AppSecGlobals.TAG_VIDEO,"Problem while reading vip address");
	    }
    	    
        return element_str;
    
    }
    
    
	/**
	 * Converte uno short in un array di byte
	 * 
	 * @param s
	 * @return s in little Endian
	 */
	public static byte[] toBytes(short s) {
		return new byte[] { (byte) (s & 0x00FF), (byte) ((s & 0xFF00) >> 8), };
	}

	/**
	 * Converte un int in un array di byte
	 * 
	 * @param s
	 * @return s in little Endian
	 */
	public static byte[] toBytes(int s) {
		return new byte[] { (byte) (s & 0x000000FF),
				(byte) ((s & 0x0000FF00) >> 8),
				(byte) ((s & 0x00FF0000) >> 16), (byte) ((s & 0xFF000000) >> 24), };
	}
	
	/**
	 * Converte un int in un array di byte ma solo sui primi 2 byte
	 * 
	 * @param s
	 * @return s in little Endian
	 */
	public static byte[] toBytesAsShort(int s) {
		return new byte[] { (byte) (s & 0x000000FF),
				(byte) ((s & 0x0000FF00) >> 8) };
	}
	
	public static byte[] toByteArray(Vector<Byte> in){
		
	  final int n = in.size();
	  byte ret[] = new byte[n];
	  for (int i = 0; i < n; i++) {
	    ret[i] = in.get(i);
	  }
	  return ret;
	}
	
	public static String toHex(byte arg) {
		return String.format("%02X", arg);
	}

	public static String toHex(short arg) {
		return String.format("%04X", arg);
	}

	public static String toHex(int arg) {
		return String.format("%08X", arg);
	}

	public static String toHex(byte[] arg) {
		String data = "";
		for (int index = 0; index < arg.length; index += 1) {
			data += String.format("%02X  ", arg[index]);
		}
		return data;
	}
	
	public static String toHex(byte[] arg, int len) {
		String data = "";
		int max = 0;
		if (len > arg.length)
			max = arg.length;
		else
			max = len;

		for (int index = 0; index < max; index += 1) {
			data += String.format("%02X  ", arg[index]);
		}
		return data;
	}

	public static short toShort(byte[] arg) {
		// little endian: arg[0] is the low byte
		return (short) (((arg[1] & 0xFF) << 8) | (arg[0] & 0xFF));
	}
	
	public static int toInt(byte[] arg) {
		// little endian: arg[0] is the low byte
		int data = ((arg[3] & 0xFF) << 8) & 0x0000FF00;
		data = ((data | (arg[2] & 0xFF)) << 8) & 0x00FFFF00;
		data = ((data | (arg[1] & 0xFF)) << 8) & 0xFFFFFF00;
		return data | (arg[0] & 0xFF);
	}
	
	public static long toUint(byte[] arg) {
		// little endian: arg[0] is the low byte
		long data = (((long) (arg[3] & 0xFF)) << 8) & 0x0000FF00L;
		data = ((data | (arg[2] & 0xFF)) << 8) & 0x00FFFF00L;
		data = ((data | (arg[1] & 0xFF)) << 8) & ~0xFFL;
		return data | (arg[0] & 0xFF);
	}
	
	public static Drawable getDrawableTabs(Resources res,String icontxt,boolean selected){
		
		return  
   			 ( icontxt.equalsIgnoreCase("1") &&  selected )	? res.getDrawable(R.drawable.aree_selected) :  	
	   		 ( icontxt.equalsIgnoreCase("1") && !selected )	? res.getDrawable(R.drawable.aree) :
	   			
			 ( icontxt.equalsIgnoreCase("2") &&  selected )	? res.getDrawable(R.drawable.zona_selected) :  	
		     ( icontxt.equalsIgnoreCase("2") && !selected )	? res.getDrawable(R.drawable.zona) :
		    	 
			 ( icontxt.equalsIgnoreCase("3") &&  selected )	? res.getDrawable(R.drawable.zona_aperta_selected) :  	
		     ( icontxt.equalsIgnoreCase("3") && !selected )	? res.getDrawable(R.drawable.zona_aperta) :
		    	 
			 ( icontxt.equalsIgnoreCase("66") &&  selected )	? res.getDrawable(R.drawable.home_selected) :  	
		     ( icontxt.equalsIgnoreCase("66") && !selected )	? res.getDrawable(R.drawable.home) :
		    	 
			 ( icontxt.equalsIgnoreCase("67") &&  selected )	? res.getDrawable(R.drawable.clima_selected) :  	
		     ( icontxt.equalsIgnoreCase("67") && !selected )	? res.getDrawable(R.drawable.clima) :
		    	 
			 ( icontxt.equalsIgnoreCase("68") &&  selected )	? res.getDrawable(R.drawable.altro_selected) :  	
		     ( icontxt.equalsIgnoreCase("68") && !selected )	? res.getDrawable(R.drawable.altro) :
		    	 
			 ( icontxt.equalsIgnoreCase("69") &&  selected )	? res.getDrawable(R.drawable.tapparelle_selected) :  	
		     ( icontxt.equalsIgnoreCase("69") && !selected )	? res.getDrawable(R.drawable.tapparelle) :
		    	 
			 ( icontxt.equalsIgnoreCase("70") &&  selected )	? res.getDrawable(R.drawable.luce_selected) :  	
		     ( icontxt.equalsIgnoreCase("70") && !selected )	? res.getDrawable(R.drawable.luce) :
		    	 
			 ( icontxt.equalsIgnoreCase("71") &&  selected )	? res.getDrawable(R.drawable.irrigazione_selected) :  	
		     ( icontxt.equalsIgnoreCase("71") && !selected )	? res.getDrawable(R.drawable.irrigazione) :
		    	 
			 ( icontxt.equalsIgnoreCase("72") &&  selected )	? res.getDrawable(R.drawable.automazioni_selected) :  	
		     ( icontxt.equalsIgnoreCase("72") && !selected )	? res.getDrawable(R.drawable.automazioni) :
		    	 
			 ( icontxt.equalsIgnoreCase("73") &&  selected )	? res.getDrawable(R.drawable.consumi_selected) :  	
		     ( icontxt.equalsIgnoreCase("73") && !selected )	? res.getDrawable(R.drawable.consumi) :
		    	 
			 ( icontxt.equalsIgnoreCase("74") &&  selected )	? res.getDrawable(R.drawable.scenari_selected) :  	
		     ( icontxt.equalsIgnoreCase("74") && !selected )	? res.getDrawable(R.drawable.scenari) :
		     
			 ( icontxt.equalsIgnoreCase("101") &&  selected )	? res.getDrawable(R.drawable.scenari_allarme_selected) :  	
		     ( icontxt.equalsIgnoreCase("101") && !selected )	? res.getDrawable(R.drawable.scenari_allarme) :
		    	 
			 ( icontxt.equalsIgnoreCase("102") &&  selected )	? res.getDrawable(R.drawable.uscite_selected) :  	
		     ( icontxt.equalsIgnoreCase("102") && !selected )	? res.getDrawable(R.drawable.uscite) :
		     
			 ( icontxt.equalsIgnoreCase("103") &&  selected )	? res.getDrawable(R.drawable.chiavi_selected) :  	
		     ( icontxt.equalsIgnoreCase("103") && !selected )	? res.getDrawable(R.drawable.chiavi) :
		     
			 ( icontxt.equalsIgnoreCase("104") &&  selected )	? res.getDrawable(R.drawable.log_eventi_selected) :  	
		     ( icontxt.equalsIgnoreCase("104") && !selected )	? res.getDrawable(R.drawable.log_eventi) :
	
			 selected	? res.getDrawable(R.drawable.vedo) : res.getDrawable(R.drawable.live);
	}
	
	
	
	
	public static int getDrawableActions(short func,boolean b){
		
		int el = R.drawable.attuatori;
		
		byte cmd_type =  (byte) (func & 0x000F);
		short cmd_opt =  (short) (func >> 4);
		
		if(cmd_type == RemoteComRT.CMD_AZIONE_INS){ 

			if(b){


				if	    (cmd_opt == 1) el = R.drawable.scenario1;
				else if	(cmd_opt == 2) el = R.drawable.scenario2;
				else if	(cmd_opt == 3) el = R.drawable.scenario3;
				else if	(cmd_opt == 4) el = R.drawable.scenario4;
				else if	(cmd_opt == 5) el = R.drawable.scenario5;
				else if	(cmd_opt == 6) el = R.drawable.scenario6;
				else if	(cmd_opt == 7) el = R.drawable.scenario7;
				else if	(cmd_opt == 8) el = R.drawable.scenario8;
				else if	(cmd_opt == 9) el = R.drawable.scenario9;
				else if	(cmd_opt == 10) el = R.drawable.scenario10;
				else if	(cmd_opt == 11) el = R.drawable.scenario11;
				else if	(cmd_opt == 12) el = R.drawable.scenario12;
				else if	(cmd_opt == 13) el = R.drawable.scenario13;
				else if	(cmd_opt == 14) el = R.drawable.scenario14;
				else if	(cmd_opt == 15) el = R.drawable.scenario15;
				else if	(cmd_opt == 16) el = R.drawable.scenario16;

				else if	(cmd_opt == RemoteComRT.CMD_INS_TOT) el = R.drawable.inserimento_totale;
				else if	(cmd_opt == RemoteComRT.CMD_DISINS_TOT) el = R.drawable.disinserimento;


			}else{

				if	    (cmd_opt == 1) el = R.drawable.scenario1;
				else if	(cmd_opt == 2) el = R.drawable.scenario2;
				else if	(cmd_opt == 3) el = R.drawable.scenario3;
				else if	(cmd_opt == 4) el = R.drawable.scenario4;
				else if	(cmd_opt == 5) el = R.drawable.scenario5;
				else if	(cmd_opt == 6) el = R.drawable.scenario6;
				else if	(cmd_opt == 7) el = R.drawable.scenario7;
				else if	(cmd_opt == 8) el = R.drawable.scenario8;
				else if	(cmd_opt == 9) el = R.drawable.scenario9;
				else if	(cmd_opt == 10) el = R.drawable.scenario10;
				else if	(cmd_opt == 11) el = R.drawable.scenario11;
				else if	(cmd_opt == 12) el = R.drawable.scenario12;
				else if	(cmd_opt == 13) el = R.drawable.scenario13;
				else if	(cmd_opt == 14) el = R.drawable.scenario14;
				else if	(cmd_opt == 15) el = R.drawable.scenario15;
				else if	(cmd_opt == 16) el = R.drawable.scenario16;
				
				else if	(cmd_opt == RemoteComRT.CMD_INS_TOT) el = R.drawable.inserimento_totale;
				else if	(cmd_opt == RemoteComRT.CMD_DISINS_TOT) el = R.drawable.disinserimento;

			}
		
		}else if(cmd_type == RemoteComRT.CMD_AZIONE_COMANDO){
			if(b){
				
				if	    (cmd_opt == 0) el = R.drawable.b_1;
				else if	(cmd_opt == 1) el = R.drawable.b_2;			
				else if	(cmd_opt == 2) el = R.drawable.straordinario;
				else if	(cmd_opt == 3) el = R.drawable.stop_allarmi;
				else if	(cmd_opt == 4) el = R.drawable.reset_allarmi;
				else if	(cmd_opt == 5) el = R.drawable.stop_telefonate;
				else if	(cmd_opt == 7) el = R.drawable.assistenza;
				else if	(cmd_opt == 8) el = R.drawable.abilita_installatore;
				
			}else{
				if	    (cmd_opt == 0) el = R.drawable.b_1;
				else if	(cmd_opt == 1) el = R.drawable.b_2;			
				else if	(cmd_opt == 2) el = R.drawable.straordinario;
				else if	(cmd_opt == 3) el = R.drawable.stop_allarmi;
				else if	(cmd_opt == 4) el = R.drawable.reset_allarmi;
				else if	(cmd_opt == 5) el = R.drawable.stop_telefonate;
				else if	(cmd_opt == 7) el = R.drawable.assistenza;
				else if	(cmd_opt == 8) el = R.drawable.abilita_installatore;				
			}
		
		}else if(cmd_type == RemoteComRT.CMD_AZIONE_ALLARME){

			if(b){
					
				if	    (cmd_opt == 0) el = R.drawable.furto;
				else if	(cmd_opt == 1) el = R.drawable.sab24h;
				else if	(cmd_opt == 2) el = R.drawable.incendio;
				else if	(cmd_opt == 3) el = R.drawable.panico;
				else if	(cmd_opt == 4) el = R.drawable.rapina;
				else if	(cmd_opt == 5) el = R.drawable.allagamento;
				else if	(cmd_opt == 6) el = R.drawable.gas;
				else if	(cmd_opt == 7) el = R.drawable.medico;
				
			}else{
				if	    (cmd_opt == 0) el = R.drawable.furto;
				else if	(cmd_opt == 1) el = R.drawable.sab24h;
				else if	(cmd_opt == 2) el = R.drawable.incendio;
				else if	(cmd_opt == 3) el = R.drawable.panico;
				else if	(cmd_opt == 4) el = R.drawable.rapina;
				else if	(cmd_opt == 5) el = R.drawable.allagamento;
				else if	(cmd_opt == 6) el = R.drawable.gas;
				else if	(cmd_opt == 7) el = R.drawable.medico;
			}
		
		}else if (cmd_type == RemoteComRT.CMD_AZIONE_ATTIVA_USCITA)
		{
			el = b ? R.drawable.attiva_uscita : R.drawable.attiva_uscita;
		}
		else if (cmd_type == RemoteComRT.CMD_AZIONE_DISATTIVA_USCITA)
		{
			el = b ? R.drawable.dis_uscita : R.drawable.dis_uscita;
		}else if (cmd_type == RemoteComRT.CMD_AZIONE_BASCULA_USCITA)
		{
			el = b ? R.drawable.sequenza_uscita_on : R.drawable.sequenza_uscita_on;
		}
		else el = R.drawable.attuatori;

	    return el;
	}
	
public static String getTxtActions(Context c,short func){
		
		
		byte cmd_type =  (byte) (func & 0x000F);
		short cmd_opt =  (short) (func >> 4);
		
		String out = "";
		
		if(cmd_type == RemoteComRT.CMD_AZIONE_INS){
			if	(cmd_opt == RemoteComRT.CMD_INS_TOT){
				out+=c.getString(R.string.effettua)+" "+c.getString(R.string.inserimento_totale);
			}
			else if	(cmd_opt == RemoteComRT.CMD_DISINS_TOT){
				out+=c.getString(R.string.effettua)+" "+c.getString(R.string.disinserimento);	
			}
			else {
				out+=c.getString(R.string.attiva_scenario)+" \""+(cmd_opt > 0 ? RemoteComDataBase.SCENA_DESC[cmd_opt-1] : "")+"\""; 
			}
		
		}else if(cmd_type == RemoteComRT.CMD_AZIONE_COMANDO){
			out+=c.getString(R.string.genera_comando) +" \"";

			if	    (cmd_opt == 0) out+=c.getString(R.string.b_1);
			if	(cmd_opt == 1) out+=c.getString(R.string.b_2);			
			if	(cmd_opt == 2) out+=c.getString(R.string.straordinario);
			if	(cmd_opt == 3) out+=c.getString(R.string.stop_allarmi);
			if	(cmd_opt == 4) out+=c.getString(R.string.reset_allarmi);
			if	(cmd_opt == 5) out+=c.getString(R.string.stop_telefonate);
			if	(cmd_opt == 7) out+=c.getString(R.string.assistenza);
			if	(cmd_opt == 8) out+=c.getString(R.string.abilita_installatore);
			
			out+="\"";
		}else if(cmd_type == RemoteComRT.CMD_AZIONE_ALLARME){
			out+=c.getString(R.string.attiva_allarme) +" \"";
						
			if	    (cmd_opt == 0) out+=c.getString(R.string.furto);
			if	(cmd_opt == 1) out+=c.getString(R.string.sab24h);
			if	(cmd_opt == 2) out+=c.getString(R.string.incendio);
			if	(cmd_opt == 3) out+=c.getString(R.string.panico);
			if	(cmd_opt == 4) out+=c.getString(R.string.rapina);
			if	(cmd_opt == 5) out+=c.getString(R.string.allagamento);
			if	(cmd_opt == 6) out+=c.getString(R.string.gas);
			if	(cmd_opt == 7) out+=c.getString(R.string.medico);
			
			out+="\"";
		}else if(cmd_type == RemoteComRT.CMD_AZIONE_ATTIVA_USCITA){ 
			out+=c.getString(R.string.attiva_uscita) +" \""+RemoteComDataBase.USCITE_DESC.get(cmd_opt)+"\"";
		}
		
		else if(cmd_type == RemoteComRT.CMD_AZIONE_DISATTIVA_USCITA)
		{
			out+=c.getString(R.string.dis_uscita) +" \""+RemoteComDataBase.USCITE_DESC.get(cmd_opt) +"\"";
		}
		else if(cmd_type == RemoteComRT.CMD_AZIONE_BASCULA_USCITA)
		{
			out+=c.getString(R.string.sequenza_uscita_on) +" \""+RemoteComDataBase.USCITE_DESC.get(cmd_opt) +"\"";
		}
		
		out+="?";
		
		return out;
	}


public static String getTxtStatoUscite(short func){
	
	byte cmd_type =  (byte) (func & 0x000F);
	short cmd_opt =  (short) (func >> 4);
	
	String out = "";
	
	out += "\"";
	
	if(cmd_type == RemoteComRT.CMD_AZIONE_ATTIVA_USCITA){ 
		out+=RemoteComDataBase.USCITE_DESC.get(cmd_opt).trim();
	}
	
	else if(cmd_type == RemoteComRT.CMD_AZIONE_DISATTIVA_USCITA)
	{
		out+=RemoteComDataBase.USCITE_DESC.get(cmd_opt).trim();
	}
	else if(cmd_type == RemoteComRT.CMD_AZIONE_BASCULA_USCITA)
	{
		out+=RemoteComDataBase.USCITE_DESC.get(cmd_opt).trim();
	}
	
	out+="\":";
	
	return out;
}

public static String getTxtStatoUsciteTab(Context c,byte stato){
	
	String out = "";
	
	if((stato & RemoteComRTParams.USCITA_TAMPER) != 0){ //Sabotaggio uscita
		out+=c.getString(R.string.stato_uscita_sab);
	}
	else if((stato & RemoteComRTParams.USCITA_BATTERIA) != 0){ // Batteria bassa
		out+=c.getString(R.string.stato_uscita_batt_bassa_tab);
	}
	else if((stato & RemoteComRTParams.USCITA_SUPERVISIONE) != 0){ // Supervisione
		out+=c.getString(R.string.stato_uscita_superv_tab);
	}
	else if((stato & RemoteComRTParams.USCITA_GUASTO) != 0){ //Guasto
		out+=c.getString(R.string.stato_uscita_guasto);
	}	
	else if((stato & RemoteComRTParams.USCITA_ISOLATO) != 0){ //Isolata
		out+=c.getString(R.string.stato_uscita_isolata_tab);
	}
	else if((stato & RemoteComRTParams.USCITA_STATO) != 0){ //Attiva
		out+=c.getString(R.string.stato_uscita_attiva_tab);
	}
	else if((stato & RemoteComRTParams.USCITA_STATO) == 0){ //Disattiva
		out+=c.getString(R.string.stato_uscita_disattiva_tab);
	}
	
	return out;
}

public static Drawable getColorStatoUsciteTab(Context c,byte stato){
	
	Drawable out = null;
	
	if((stato & RemoteComRTParams.USCITA_TAMPER) != 0){ //Sabotaggio uscita
		out = c.getResources().getDrawable(R.drawable.btn_yellow); 
	}
	else if((stato & RemoteComRTParams.USCITA_BATTERIA) != 0){ // Batteria bassa
		out = c.getResources().getDrawable(R.drawable.btn_red);
	}
	else if((stato & RemoteComRTParams.USCITA_SUPERVISIONE) != 0){ // Supervisione
		out = c.getResources().getDrawable(R.drawable.btn_red);
	}
	else if((stato & RemoteComRTParams.USCITA_GUASTO) != 0){ //Guasto
		out = c.getResources().getDrawable(R.drawable.btn_red);
	}	
	else if((stato & RemoteComRTParams.USCITA_ISOLATO) != 0){ //Isolata
		out = c.getResources().getDrawable(R.drawable.btn_yellow);
	}
	else if((stato & RemoteComRTParams.USCITA_STATO) != 0){ //Attiva
		out = c.getResources().getDrawable(R.drawable.btn_blue);
	}
	else if((stato & RemoteComRTParams.USCITA_STATO) == 0){ //Disattiva
		out = c.getResources().getDrawable(R.drawable.btn_white);
	}

	return out;
}

public static short getCmdTypeStatoUsciteTab(Context c,byte stato){
	
	short out = 0;
	
	if((stato & RemoteComRTParams.USCITA_STATO) == 1){ //Attiva
		out = RemoteComRT.CMD_AZIONE_DISATTIVA_USCITA;
	}
	else if((stato & RemoteComRTParams.USCITA_STATO) == 0){ //Disattiva
		out = RemoteComRT.CMD_AZIONE_ATTIVA_USCITA;
	}
	
	return out;
}
public static boolean isApplicationSentToBackground(final Context context,boolean check_main) {
	
	if(context == null)
		return true;
	
	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
    if (!tasks.isEmpty()) {
        ComponentName topActivity = tasks.get(0).topActivity;
        
        String ctx_pkg = context.getPackageName();
        
        if (!topActivity.getPackageName().equals(ctx_pkg)) {
            return true;
        }
    }
    
    boolean in_background = false;
    if(!AppSecUIMain.isMainInstanceActive && check_main)
    	in_background = true;
    
    return in_background;
    
	}

	public static String getStringFromInputStream(InputStream is) {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
			// what was read so far is not the stream's content
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}
	
	public static String getFileDetails(String file){
		
		int date_index = file.indexOf("_");
		String date_file = file.substring(0, date_index);
		int time_index = file.indexOf(".", date_index);
		String time_file = file.substring(date_index + 1, time_index);
		if(time_file.length() > 6){
			int ex_index = time_file.indexOf("_");
			time_file = time_file.substring(0, ex_index);
		}
		
		String res = "";
		
		if(date_file.length() == 8){
			String yyyy = date_file.substring(0, 4);
			String mm = date_file.substring(4, 6);
			String dd = date_file.substring(6, 8);
			res += dd + "/" + mm + "/" + yyyy;	
			res += " ";
		}
		
		if(time_file.length() == 6){
			String hh = time_file.substring(0, 2);
			String mm = time_file.substring(2, 4);
			String ss = time_file.substring(4, 6);
			res += hh + ":" + mm + ":" + ss;			
		}
		return res;
	}
	
	public static void scanMediaGallery(Activity act){
		Iterator<String> iter = AppSecGlobals.media_added.iterator();
		while(iter.hasNext()){
			String name = iter.next();
			boolean isvideo = true;
			if(name.endsWith(".3gp"))
				isvideo = true;
			else
				isvideo = false;
			
			AppSecUtils.insertMediaGallery(act,name, isvideo);
		}
		AppSecGlobals.media_added.clear();
	}
	
	public static void scanMediaDir(Activity act, String rootPath, String ends, boolean isVideo){
		
		File rootDir = new File(rootPath);
		if(rootDir.exists() && rootDir.isDirectory()){
			
			File[] listFile = rootDir.listFiles();
			for(int i=0; i < listFile.length; i++){
				File tmpFile = listFile[i];
				String tmpFileName = tmpFile.getName();
				
				if (tmpFileName.endsWith(ends)){
					String filePath = tmpFile.getPath();
					
					AppSecUtils.insertMediaGallery(act,filePath, isVideo);
				}
				
			}
		}
				
	}
	
	public static void insertMediaGallery(Activity act,String rootFile, boolean isVideo){
		File tmp = new File(rootFile);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, tmp.getPath());
		values.put(MediaStore.Video.Media.DATE_TAKEN, tmp.lastModified());
		if(act != null && act.getContentResolver() != null){
			act.getContentResolver().insert(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        	act.getContentResolver().notifyChange(Uri.parse("file://" + tmp.getPath()), null);
		}
	}
/*
 * ALARM_CALL_INCOMING
 * ALARM_CALL_OUTGOING
 * ALARM_GET_GRABS
 * ALARM_ENABLE_VIDEO
 * ALARM_GET_VIDEO_REC
 * ALARM_STOP_VIDEO_REC
 */
	public static void sendEventToApp(Context context,String action){
		
		boolean isActivityVisible = MainApplication.isActivityVisible();
		
		if(AppSecEngine.getInstance().getIsTabletDevice()){
    		Log.d(AppSecGlobals.TAG_SERVICE,"ACME SERVICE ... OPEN FRAGMENT IN MAIN (TABLET)");
    		//Flag to init correctly
    		AppSecGlobals.main_closed = false;

    		Intent i = new Intent(context.getApplicationContext(),AppSecUIMain.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | 
					Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			i.putExtra(AppSecGlobals.INTENT_MESSAGE_FINGERPRINT, "ACME");
			i.putExtra(AppSecGlobals.INTENT_MESSAGE_APP_VISIBLE, isActivityVisible);
			if(action.equals(AppSecGlobals.ALARM_ENABLE_VIDEO)){
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... ENABLE VIDEO");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_FUNC, AppSecGlobals.ENABLE_VIDEO);
			}
			else if(action.equals(AppSecGlobals.ALARM_CALL_INCOMING)){
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... GENERIC DEVICE");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_ALERT, AppSecGlobals.FROM_GENERIC_DEVICE);
			}
			else if(action.equals(AppSecGlobals.ALARM_CALL_OUTGOING)){
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... TO PINT");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_ALERT, AppSecGlobals.TO_PINT_CALL);
			}
			else if(action.equals(AppSecGlobals.ALARM_GET_GRABS)){
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... GET GRABS");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_ALERT, AppSecGlobals.GET_GRABS);
			}
			else if(action.equals(AppSecGlobals.ALARM_GET_VIDEO_REC)){
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... START VIDEO REC");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_ALERT, AppSecGlobals.START_VIDEO_REC);
			}
			else if(action.equals(AppSecGlobals.ALARM_STOP_VIDEO_REC)){
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... STOP VIDEO REC");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_ALERT, AppSecGlobals.STOP_VIDEO_REC);
			}
			else{
				Log.i(AppSecGlobals.TAG_SERVICE, "ACME SERVICE ... TO PEXT");
				i.putExtra(AppSecGlobals.INTENT_MESSAGE_ALERT, AppSecGlobals.TO_PEXT_CALL);
			}
			context.startActivity(i);
    	}
    	else{
    		Log.d(AppSecGlobals.TAG_SERVICE,"ACME SERVICE ... OPEN VIDEO ACTIVITY (SMARTPHONE)");
    	}
	}
	
	public static int getKeyImageByColor(int col){
		
		int res = R.drawable.chiave_colore_00;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GRIGIO.getVal())
			res = R.drawable.chiave_colore_00;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.BLU.getVal())
			res = R.drawable.chiave_colore_01;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GIALLO.getVal())
			res = R.drawable.chiave_colore_02;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.ARANCIO.getVal())
			res = R.drawable.chiave_colore_03;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.ROSSO.getVal())
			res = R.drawable.chiave_colore_04;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.VERDE.getVal())
			res = R.drawable.chiave_colore_05;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GRIGIO_BLU.getVal())
			res = R.drawable.chiave_colore_06;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GRIGIO_GIALLO.getVal())
			res = R.drawable.chiave_colore_07;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GRIGIO_ARANCIO.getVal())
			res = R.drawable.chiave_colore_08;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GRIGIO_ROSSO.getVal())
			res = R.drawable.chiave_colore_09;
		
		if( col == AppSecGlobals.COLORI_CHIAVI.GRIGIO_VERDE.getVal())
			res = R.drawable.chiave_colore_10;
		
		return res;
	}
}
