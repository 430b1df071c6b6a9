/*
 * Builds address-book entries from the static tables in RemoteComDataBase. It makes one entry per
 * visible camera, one per other reachable app unit, and a closing explorer entry. Cameras come
 * from each active or isolated PALIP whose camera bit is set and whose area matches AUTH_AREAS.
 * App units come from the eight APP_IP slots, and only on a local connection. The tables are read
 * afresh on every call, so results reflect whatever state they hold at that moment.
 */
package com.selsalin.ui.data;

import android.content.Context;

import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.RemoteComPalIPData;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;

import java.util.ArrayList;
import java.util.List;

public class AddressBookDb {
	


	public List<AddressBookElement> getAllContactsByType(String vipType,String contactName){
		return getAllFavouriteContacts();
	}
	
	public AddressBookDb(Context ctx) {
		
	}
	
	/*
	 * Return the authorized cameras, the other apps and the explorer entry
	 */
	public List<AddressBookElement> getAllFavouriteContacts(){

		return getAllFavouriteContacts(false);
	}

	/**
	 * Returns entries in a fixed order: cameras, then app units, then the explorer entry. App
	 * units are skipped when onlyCamera is true or the connection is remote. The explorer entry is
	 * always added, so the list is never empty. Reading its label needs AppSecGlobals.appContext
	 * to be set.
	 */
	public List<AddressBookElement> getAllFavouriteContacts(boolean onlyCamera){
		
		
		
		AddressBookElement dummyArea=null;
		List<AddressBookElement> all=new ArrayList<AddressBookElement>();
		
		/* build a single AddressBookElement for each detected camera
		 * */	
		for (int i = 0; i < RemoteComDataBase.MAX_PALIP_NUM; i++) {
			if (
					(RemoteComDataBase.PALIP[i].state == RemoteComPalIPData.ATTIVA) ||
					(RemoteComDataBase.PALIP[i].state == RemoteComPalIPData.ISOLATA)) {
				byte cams = RemoteComDataBase.PALIP[i].cams;
				byte mask = 1;
				for (int j = 0; j < RemoteComDataBase.MAX_NUM_CAMS; j++) {
					if ((cams & mask) != 0) {						
						// A camera is listed only when AUTH_AREAS is nonzero and shares a bit with
						// that camera's area, so with AUTH_AREAS 0 every camera is dropped.
						if (RemoteComDataBase.AUTH_AREAS != 0) {
							if ((RemoteComDataBase.PALIP[i].cam_area[j] & RemoteComDataBase.AUTH_AREAS) == 0) continue;
						} else 
							continue;
						
						// Masking yields 0 or the bit value, so mask 4 gives "0" or "4".
						// getIsElementOperative reads "0" as operative and "4" as faulty. An
						// isolated PALIP or a failed alive check overrides this with "I".
						String status = ""+(RemoteComDataBase.PALIP[i].cam_status & mask);
						if (RemoteComDataBase.PALIP[i].state == RemoteComPalIPData.ISOLATA)
							status = "I";
						if (RemoteComDataBase.PALIP[i].alive == RemoteComPalIPData.ALIVE_FAILED)
							status = "I";

						AddressBookElement a=null;
						
						// The ID encodes the position: PALIP 2, camera 3 gives 203. The shown
						// camera number is j+1, here "4".
						a = new AddressBookElement(
								(i * 100 + j),
								RemoteComDataBase.PALIP[i].cam_desc[j], 
								"",
								"",
								RemoteComDataBase.PALIP[i].vipAddress,
								Integer.toString(j+1),
								"",
								"",
								"C",//Element Type
								"",//Photo uri
								status,
								"", //icon
								i,
								j										
								);								
						
						all.add(a);
					}
					// The compound shift narrows back to byte, so bit 7 becomes -128 and still
					// tests correctly against cams.
					mask <<= 1;
				}
			}
		}

		/* Remote Systems
		 * 
		 */
		if (!ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn) && !onlyCamera) {
			for (byte i = 0; i < 8; i++) {
				if (i==UiUnitSettings.getUnitDeviceId()) continue;
				if ((RemoteComDataBase.APP_IP[i][0] == 0) && 
						(RemoteComDataBase.APP_IP[i][1] == 0) && 
						(RemoteComDataBase.APP_IP[i][2] == 0) && 
						(RemoteComDataBase.APP_IP[i][3] == 0)) continue;
				if ((RemoteComDataBase.APP_IP[i][0] == 127) && 
						(RemoteComDataBase.APP_IP[i][1] == 0) && 
						(RemoteComDataBase.APP_IP[i][2] == 0) && 
						(RemoteComDataBase.APP_IP[i][3] == 1)) {
					continue;
				}
				
				// App units get ID 10000 plus the slot, so slot 3 gives 10003. They have type "I"
				// and status "0", which reads as operative.
				AddressBookElement b = new AddressBookElement(								
						(i
								+ 10000),
						RemoteComDataBase.APP_DESCR[i],
						"", //name
						"",
						AppSecUtils.intToIp(AppSecUtils.toInt(RemoteComDataBase.APP_IP[i])),//IP
						"", //subaddr
						"", //external num
						"", //relay
						"I", //Type 
						"", //Photo uri
						"0", //isOperative
						"", //icon
						0,
						0
						);
				
				all.add(b);

			}

		}
		
		//Dummy Area
		dummyArea = new AddressBookElement(
				20000,
				AppSecGlobals.appContext.getResources().getString(R.string.explorer_menu),
				"", //name
				"",
				"",//IP
				"", //subaddr
				"", //external num
				"", //relay
				"B", //Type 
				"", //Photo uri
				"0", //isOperative
				"", //icon
				0,
				0
				);		
		
		// The explorer entry, with ID 20000 and type "B", always ends the list.
		all.add(dummyArea);


		return (all);
	}	
	
	/**
	 * Counts the set camera bits of PALIP[0] when it is active or isolated, with no area check. It
	 * adds the app-unit slots that pass the same three skips as getAllFavouriteContacts, on a
	 * local connection only.
	 */
	public int getContactsCount() {
		int number = 0;
			
		for (int i = 0; i < 1; i++) {
			if (
					(RemoteComDataBase.PALIP[i].state == RemoteComPalIPData.ATTIVA) ||
					(RemoteComDataBase.PALIP[i].state == RemoteComPalIPData.ISOLATA)) {
				byte cams = RemoteComDataBase.PALIP[i].cams;
				byte mask = 1;
				for (int j = 0; j < RemoteComDataBase.MAX_NUM_CAMS; j++) {
					if ((cams & mask) != 0) {
						number++;
					}
					mask <<= 1;
				}
			}
		}
		if (!ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn)) {
			for (byte i = 0; i < 8; i++) {
				if (i==UiUnitSettings.getUnitDeviceId()) continue;
				if ((RemoteComDataBase.APP_IP[i][0] == 0) && 
						(RemoteComDataBase.APP_IP[i][1] == 0) && 
						(RemoteComDataBase.APP_IP[i][2] == 0) && 
						(RemoteComDataBase.APP_IP[i][3] == 0)) continue;
				if ((RemoteComDataBase.APP_IP[i][0] == 127) && 
						(RemoteComDataBase.APP_IP[i][1] == 0) && 
						(RemoteComDataBase.APP_IP[i][2] == 0) && 
						(RemoteComDataBase.APP_IP[i][3] == 1)) {
					continue;
				}

				number++;

			}

		}
	
		return number;
	}
}
