/*
 * Shows a panel of up to sixteen area buttons, each labelled and coloured from the shared area
 * state in RemoteComDataBase. onCreateView inflates the layout into the container, binds the
 * buttons, fills them once through updateAree and wires the close button. updateAree rebuilds
 * every label and colour from STATO_AREE and AREE_DESC, so it can be called again whenever that
 * state changes. The static is_shown flag is set when the panel is built and cleared when it is
 * closed.
 */
package com.selsalin.ui.gui.component;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRTParams;
import com.quanenix.sec.support.AppSecGlobals;

public class StatoAreeFragment {

	/**
	 * Slot i holds the button for area i+1 (ids area1..area16), matching the index updateAree uses
	 * into STATO_AREE.
	 */
	private Button[] area_btn = new Button[16];
	private Button close_btn = null;
	public static boolean is_shown = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(AppSecGlobals.TAG, "Inside StatoAreeFragment onCreateView");
		View v;
		if (AppSecEngine.getInstance().getIsTabletDevice())
			v = inflater.inflate(R.layout.aree_overview, container, true);
		else
			v = inflater.inflate(R.layout.aree_overview, container, true);

		// Static, so it is shared by every instance; it stays true until the close button clears
		// it.
		is_shown = true;
		
		area_btn[0] = (Button) v.findViewById(R.id.area1);
		area_btn[1] = (Button) v.findViewById(R.id.area2);
		area_btn[2] = (Button) v.findViewById(R.id.area3);
		area_btn[3] = (Button) v.findViewById(R.id.area4);
		area_btn[4] = (Button) v.findViewById(R.id.area5);
		area_btn[5] = (Button) v.findViewById(R.id.area6);
		area_btn[6] = (Button) v.findViewById(R.id.area7);
		area_btn[7] = (Button) v.findViewById(R.id.area8);
		area_btn[8] = (Button) v.findViewById(R.id.area9);
		area_btn[9] = (Button) v.findViewById(R.id.area10);
		area_btn[10] = (Button) v.findViewById(R.id.area11);
		area_btn[11] = (Button) v.findViewById(R.id.area12);
		area_btn[12] = (Button) v.findViewById(R.id.area13);
		area_btn[13] = (Button) v.findViewById(R.id.area14);
		area_btn[14] = (Button) v.findViewById(R.id.area15);
		area_btn[15] = (Button) v.findViewById(R.id.area16);

		// Must run after every slot is bound, since updateAree dereferences each button up to
		// index 15.
		updateAree();
		
		close_btn = (Button) v.findViewById(R.id.area_chiudi);
		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((AppSecUIMain)AppSecUIMain.mContext).getHomeFragment().hideStatoAreeDetails();
				is_shown = false;
			}
		});

		return v;
	}
	
	public void updateAree() {
		int i;
		// Requires NUM_AREE to be at most 16, the size of area_btn.
		for (i=0; i<RemoteComDataBase.NUM_AREE; i++) {
			// hide area if disabled (config)
			if (RemoteComDataBase.STATO_AREE[i] == 0) {
				area_btn[i].setVisibility(View.INVISIBLE);
			}
			else {
				// shown again if an earlier update hid it
				area_btn[i].setVisibility(View.VISIBLE);
				// The cast assumes the button background is a GradientDrawable; resetting it to
				// white on each pass keeps an earlier state's colour from lingering.
				GradientDrawable bg = (GradientDrawable)area_btn[i].getBackground();
				bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.white));
				// default area name
				String txt = "Area " + (i+1) + "\n";
				// AREE_DESC[i] must be non-null; an empty name keeps the "Area n" default, so
				// index 2 shows "Area 3".
				if (RemoteComDataBase.AREE_DESC[i].length()!=0) {
					// use area name if available
					txt = RemoteComDataBase.AREE_DESC[i] + "\n";
				}
				// Bits are checked in priority order and the first match wins: a state with both
				// AREA_ALLARME_IN_CORSO and AREA_INS_TOT set shows the alarm text on red, not the
				// total text on green.
				if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_ALLARME_IN_CORSO) != 0) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_allarme);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.red));
				}
				else if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_MEM_ALLARME) != 0) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_mem_allarme);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.red));
				}
				else if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_SBT) != 0) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_sabotaggio);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.red));
				}
				else if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_TEMPO_USCITA) != 0) {
					// The exit-time state keeps the white background.
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_inserimento);
				}
				else if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_TOT) != 0) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_totale);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.green));
				}
				else if ((((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_P1) != 0)) && (((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_P2) != 0))) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_p1_p2);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.blue));
				}
				else if (((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_P1) != 0) && (((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_P2) == 0))) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_p1);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.blue));
				}
				else if (((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_P1) == 0) && (((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_INS_P2) != 0))) {
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_p2);
					bg.setColor(AppSecGlobals.appContext.getResources().getColor(R.color.blue));
				}
				else if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_NON_PRONTA) != 0) {
					// Not-ready also keeps the white background.
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_non_pronta);
				}
				else {
					// unknown state: leave the button text untouched
					if ((RemoteComDataBase.STATO_AREE[i] & RemoteComRTParams.AREA_DISINSERITA) == 0)
						continue;
					// Reached only when no earlier bit matched and the disarmed bit is set.
					txt = txt + AppSecGlobals.appContext.getString(R.string.area_disinserita);
				}
				area_btn[i].setText(txt);
			}
		}
		// Buttons past the configured count are always hidden; with NUM_AREE of 8, indices 8 to 15
		// are hidden.
		for (i=RemoteComDataBase.NUM_AREE; i<16; i++)
			area_btn[i].setVisibility(View.INVISIBLE);
	}

}
