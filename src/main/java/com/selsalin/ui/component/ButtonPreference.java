/*
 * A preference row whose layout and click action come from a "type" XML attribute read once at
 * construction. "add" creates a new unit record from the current unit settings under the first
 * free default name, then opens the unit settings screen. "del" asks for confirmation and then
 * deletes the current unit. "share" lets the user pick an id, writes the current unit settings as
 * JSON to a file on external storage, and offers that file through the system share chooser.
 * onCreateView picks the layout and listener from the type; any other type value yields a null
 * view. The preference keeps no value of its own.
 */
package com.selsalin.ui.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.google.gson.Gson;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.support.AppSecFileModel;
import com.quanenix.sec.support.AppSecGlobals;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ButtonPreference extends Preference {
	/**
	 * Log tag used when building the view fails.
	 */
	private final String TAG = getClass().getName();
    /**
     * Context the preference was built with. The share listener uses it for resources, its dialog
     * and starting the chooser.
     */
    private Context ctx;
    /**
     * XML attribute namespace the type attribute is read from.
     */
    private static final String COMELITATTR = "http://selsalin.com";

    /**
     * One of "add", "del" or "share"; it stays "add" when the attribute is missing.
     */
    private String type = "";


    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference(context, attrs);
        ctx = context;
    }

    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference(context, attrs);
        ctx = context;
    }

    /**
     * Runs from both constructors, so type is set before onCreateView can read it.
     */
    private void initPreference(Context context, AttributeSet attrs) {
        type = getAttributeStringValue(attrs, COMELITATTR, "type", "add");
        ctx = context;
    }

    /**
     * Falls back to defaultValue when the attribute is absent in the given namespace.
     */
    private String getAttributeStringValue(AttributeSet attrs, String namespace, String name, String defaultValue) {
        String value = attrs.getAttributeValue(namespace, name);
        if (value == null) value = defaultValue;

        return value;
    }
    
    /**
     * Builds a default name, resets the unit settings to it, and copies every UiUnitSettings value
     * into a new UnitSettingElement. It then stores that record and opens the unit settings
     * activity.
     */
    private View.OnClickListener addUnitListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
			String base;
			// The name prefix depends on the application type; the trailing space separates it
			// from the number.
			if (MainApplication.APPLICATION_TYPE == MainApplication.APP_TYPE.VEDO) {
				base = "VEDO ";
			} else {
				base = "ELITE ";
			}
			// pick the first unused default unit name
        	int how_many;
        	// Tries suffixes 1 to 99 and appends the first one for which no unit of that name
        	// exists. Example: if "prefix 1" and "prefix 2" exist, the result is "prefix 3". If
        	// all 99 names are taken, base stays as the bare prefix with its trailing space.
        	for (int i=1; i<100; i++) {
				how_many = UiSettings.getSettingDb().getUnitsByName(base + i).size();
				if (how_many == 0 ) {
					base += i;
					break;
				}
			}

			// Runs before the snapshot below, so the getters read whatever this reset leaves under
			// the new name.
			UiSettings.resetUnitSettings(base);

			// prelevo i dati correnti
			UnitSettingElement unit = new UnitSettingElement(
					UiUnitSettings.getServerId(),
					UiUnitSettings.getServerName(),
					UiUnitSettings.getUnitDeviceId(),
					UiUnitSettings.getDevicePwd(),
					UiUnitSettings.getServerIp(),
					UiUnitSettings.getServerPort(),
					UiUnitSettings.getRemoteServerIp(),
					UiUnitSettings.getRemoteServerPort(),
					UiUnitSettings.getBridgePwd(),
					UiUnitSettings.getBridgeServerIp(),
					UiUnitSettings.getBridgeServerPort(),
					UiUnitSettings.getBridgeRemServerIp(),
					UiUnitSettings.getBridgeRemServerPort(),
					UiUnitSettings.getBridgeServerSSL(),
					UiUnitSettings.getRemotePalipPort(0),
					UiUnitSettings.getRemotePalipPort(1),
					UiUnitSettings.getRemoteStreamPort(0),
					UiUnitSettings.getRemoteStreamPort(1),
					UiUnitSettings.getRemoteCspPort(0),
					UiUnitSettings.getRemoteCspPort(1),
					UiUnitSettings.getRemotePalipPort(2),
					UiUnitSettings.getRemotePalipPort(3),
					UiUnitSettings.getRemoteStreamPort(2),
					UiUnitSettings.getRemoteStreamPort(3),
					UiUnitSettings.getRemoteCspPort(2),
					UiUnitSettings.getRemoteCspPort(3),
					UiUnitSettings.getRemoteBitrate(),
					UiUnitSettings.getWebServerPort(),
					UiUnitSettings.getWebServerSSL(),
					UiUnitSettings.getDbVersion(),
					UiUnitSettings.getHiResCamRemote(0, 1),
					UiUnitSettings.getHiResCamRemotePort(0, 1),
					UiUnitSettings.getHiResCamRemote(0, 2),
					UiUnitSettings.getHiResCamRemotePort(0, 2),
					UiUnitSettings.getHiResCamRemote(0, 3),
					UiUnitSettings.getHiResCamRemotePort(0, 3),
					UiUnitSettings.getHiResCamRemote(0, 4),
					UiUnitSettings.getHiResCamRemotePort(0, 4),
					UiUnitSettings.getHiResCamRemote(1, 1),
					UiUnitSettings.getHiResCamRemotePort(1, 1),
					UiUnitSettings.getHiResCamRemote(1, 2),
					UiUnitSettings.getHiResCamRemotePort(1, 2),
					UiUnitSettings.getHiResCamRemote(1, 3),
					UiUnitSettings.getHiResCamRemotePort(1, 3),
					UiUnitSettings.getHiResCamRemote(1, 4),
					UiUnitSettings.getHiResCamRemotePort(1, 4),
					UiUnitSettings.getHiResCamRemote(2, 1),
					UiUnitSettings.getHiResCamRemotePort(2, 1),
					UiUnitSettings.getHiResCamRemote(2, 2),
					UiUnitSettings.getHiResCamRemotePort(2, 2),
					UiUnitSettings.getHiResCamRemote(2, 3),
					UiUnitSettings.getHiResCamRemotePort(2, 3),
					UiUnitSettings.getHiResCamRemote(2, 4),
					UiUnitSettings.getHiResCamRemotePort(2, 4),
					UiUnitSettings.getHiResCamRemote(3, 1),
					UiUnitSettings.getHiResCamRemotePort(3, 1),
					UiUnitSettings.getHiResCamRemote(3, 2),
					UiUnitSettings.getHiResCamRemotePort(3, 2),
					UiUnitSettings.getHiResCamRemote(3, 3),
					UiUnitSettings.getHiResCamRemotePort(3, 3),
					UiUnitSettings.getHiResCamRemote(3, 4),
					UiUnitSettings.getHiResCamRemotePort(3, 4),
					UiUnitSettings.getShowNotifications());

			// The new unit is stored before the settings screen opens.
			UiSettings.getSettingDb().insertUnit(unit);

			// Started from the application context rather than an activity, so
			// FLAG_ACTIVITY_NEW_TASK is required for startActivity to work.
			Intent unitSettingsActivity = new Intent(AppSecGlobals.appContext, UiUnitSettings.class);
			unitSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppSecGlobals.appContext.startActivity(unitSettingsActivity);
        }
    };

    /**
     * Deletion only happens on the positive button; the negative button just closes the dialog.
     */
    private View.OnClickListener delUnitListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
        	AlertDialog.Builder dialog_builder = new AlertDialog.Builder(AppSecEngine.getCurrentCtx());
        	dialog_builder.setTitle(R.string.warning_title);
        	dialog_builder.setMessage(R.string.ask_delete_unit);
        	dialog_builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) {
        			UiUnitSettings.deleteUnit();
        		}
        	});
        	dialog_builder.setNegativeButton(R.string.nok_button, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int whichButton) { /* Do nothing. */ }
        	});
        	dialog_builder.create().show();
        }
    };

    private View.OnClickListener shareunitListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
        	// Two parallel arrays: items holds the labels shown in the list, and items_orig holds
        	// the value for the same index. Both arrays must therefore have the same length and
        	// order.
        	final String[] items_orig = ctx.getResources().getStringArray(R.array.id_own_array);
            final String[] items = ctx.getResources().getStringArray(R.array.id_str_own_array);

            AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ctx);
            dialog_builder.setTitle(R.string.user_id_title);
            dialog_builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                	final String value = items_orig[item];

                    AppSecFileModel data = UiUnitSettings.getCurrentUnitSettings();
                    // The chosen value must parse as an integer, or Integer.valueOf throws. It
                    // overwrites agent_id on the settings object before serialisation.
                    data.impianto.agent_id = Integer.valueOf(value);
                    Gson gson = new Gson();
                    String msg = gson.toJson(data);
                    // Fixed file name in the root of external storage, so each share replaces the
                    // previous file.
                    String vedoFilename = Environment.getExternalStorageDirectory() + "/vedo_conf.vedo";
                    File tmp = new File(vedoFilename);
                    if (tmp.exists() && tmp.isFile())
                        tmp.delete();
                    BufferedWriter writer = null;
                    try {
                        // FileWriter would truncate anyway; the writer is closed in finally so the
                        // content is flushed before the file is checked and shared.
                        writer = new BufferedWriter(new FileWriter(vedoFilename));
                        writer.write(msg);
                    } catch ( IOException ex ) {
                    } finally {
                        if (writer != null) try {
                            writer.close();
                        } catch ( IOException ex ) {
                        }
                    }

                    File sel = new File(vedoFilename);
                    Log.d(AppSecGlobals.TAG, "Sharing:" + vedoFilename);
                    // The chooser opens only if the file exists after writing.
                    if (sel.isFile()) {
            		    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

            		    // The file is attached as a file Uri in EXTRA_STREAM, typed text/plain,
            		    // and the intent is wrapped in a chooser titled with share_title.
            		    Uri itemUri = Uri.fromFile(sel);

            			sharingIntent.setType("text/plain");
	      	            sharingIntent.putExtra(Intent.EXTRA_STREAM, itemUri);
	      	            ctx.startActivity(Intent.createChooser(sharingIntent, AppSecGlobals.appContext.getText(R.string.share_title)));
                }
                }
            });
            dialog_builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            // The dialog closes only through a list item or the cancel button, not by back or an
            // outside tap.
            dialog_builder.setCancelable(false);

            Dialog userMessage = dialog_builder.create();
            userMessage.show();
        }
    };

    /**
     * Inflates the layout for the configured type and attaches the matching listener. Any
     * exception is logged and null is returned, which is also the result for an unknown type.
     */
    @Override
    protected View onCreateView(ViewGroup parent) {
        RelativeLayout layout = null;

        try {
            if (type.equals("add")) {
                LayoutInflater mInflater = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (RelativeLayout)mInflater.inflate(R.layout.button_preference, parent, false);

                Button button = (Button) layout.findViewById(R.id.buttonPref);
                button.setOnClickListener(addUnitListener);
            } else if (type.equals("del")) {
                LayoutInflater mInflater = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (RelativeLayout)mInflater.inflate(R.layout.button_preference_del, parent, false);

                Button button = (Button) layout.findViewById(R.id.buttonDelPref);
                button.setOnClickListener(delUnitListener);
            } else if (type.equals("share")) {
                LayoutInflater mInflater = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (RelativeLayout)mInflater.inflate(R.layout.button_preference_share, parent, false);

                Button button = (Button) layout.findViewById(R.id.buttonSharePref);
                button.setOnClickListener(shareunitListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating seek bar preference", e);
        }

        return layout;
    }

    /**
     * Always reports 0 as the default, whatever the XML declares.
     */
    @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
        return 0;
    }

    /**
     * Nothing is restored or persisted for this preference.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

    }
}
