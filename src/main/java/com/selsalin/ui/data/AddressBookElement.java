/*
 * Holds one address-book entry as plain mutable fields, Serializable with a fixed version ID. A
 * camera, app unit or menu entry is told apart by its type string. Its status string is mapped to
 * a camStatus value by getIsElementOperative and written back by setIsElementOperative. The ID
 * defaults to -9999, which hasId treats as no ID. Only the protected full constructor sets the ID
 * at creation; otherwise setId must be called.
 */
package com.selsalin.ui.data;

import java.io.Serializable;

/**
 * An address book entry with all its fields: a camera, another app or a
 * menu entry.
 */
public class AddressBookElement implements Serializable {

	/**
	 * A fixed version ID keeps serialized elements readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	// INT
	public static final String KEY_ID = "id";

	// TEXT
	public static final String FIRST_NAME = "first_name";
	public static final String SECOND_NAME = "second_name";	
	public static final String VIP_ADDRESS = "vip_address";
	public static final String VIP_SUBADDR = "vip_subaddr";
	public static final String VIP_EXTNUM = "vip_extnum";
	public static final String VIP_RELAY = "vip_rele";
	public static final String VIP_TYPE = "vip_type";
	public static final String DISPLAY_NAME ="dispaly_name";
	public static final String PHOTO_URI="photo_uri";
	public static final String IS_OPERATIVE="is_operative";
	public static final String DRAWABLE_ICON="drawable_icon";
	
	//CONSTANTS
	public static final String ELEMENT_SUBADDR_HOUSE = "HOU";
	public static final String TITLE="TITLE";
	public static final String OPENDOOR_PEER_TAG="PEER";
	public static final String TABLE_ADDRESS_NAME="AdddressBook";
	
	
	
	public AddressBookElement() {

	}
	
	
	/**
	 * Builds the display name as first name, a space, then last name, so "A" and "B" give "A B". A
	 * null part appears as "null". Sets a fixed drawable icon value and leaves the ID unset.
	 */
	public AddressBookElement(String firstName,
			String secondName ) {
		this._firstName = firstName;
		this._lastName = secondName;
		this._displayName=firstName+" "+this._lastName;
		this._drawableIcon = "2130837517";
	}
	
	
	public AddressBookElement(String displayName) {
		this._displayName = displayName;
	}

	/**
	 * Visible only within this package and to subclasses; AddressBookDb uses it to give cameras,
	 * app units and the explorer entry their IDs. num and subnum carry the PALIP index and camera
	 * index for cameras, and 0 for other entries.
	 */
	protected AddressBookElement(int ID, String displayName, String firstName,
			String secondName, String VIPAddress, String VIPSubaddr,
			String VIPExtnum, String VIPRelay, String VIPType, String photoUri, String isOperative ,String icon,int num, int subnum) {
		this._ID = ID;
		this._firstName = firstName;
		this._lastName = secondName;
		this._displayName = displayName;
		this._vipAddress = VIPAddress;
		this._vipSubaddr = VIPSubaddr;
		this._vipExtnum = VIPExtnum;
		this._vipRelay = VIPRelay;
		this._vipType = VIPType;
		this._photoUri=photoUri;
		this._isOperative=isOperative;
		this._drawableIcon = icon;
		this._palip_num=num;
		this._palip_subnum=subnum;

	}

	/**
	 * Same fields as the constructor above, but it leaves the ID at -9999, so hasId returns false
	 * until setId is called.
	 */
	public AddressBookElement(String displayName, String firstName,
			String secondName, String VIPAddress, String VIPSubaddr,
			String VIPExtnum, String VIPRelay, String VIPType, String photoUri, String isOperative,String icon,int num, int subnum ) {
		this._firstName = firstName;
		this._lastName = secondName;
		this._displayName = displayName;
		this._vipAddress = VIPAddress;
		this._vipSubaddr = VIPSubaddr;
		this._vipExtnum = VIPExtnum;
		this._vipRelay = VIPRelay;
		this._vipType = VIPType;
		this._photoUri=photoUri;
		this._isOperative=isOperative;
		this._drawableIcon = icon;
		this._palip_num=num;
		this._palip_subnum=subnum;

		
	}

	public boolean hasId() {
		return _ID != -9999;
	}

	public int getId() {
		return _ID;
	}
	
	public void setId(int id) {
		_ID = id;
	}

	public String getFirstName() {
		return (_firstName);
	}

	public String getLastName() {
		return (_lastName);
	}

	public String getDisplayName() {
		return _displayName;
	}

	//Never return null as uri
	public String getPhotoUri() {
		return _photoUri != null?_photoUri:"";
	
	}
	
	public String getVIPAddress() {
		return (_vipAddress);
	}

	
	public String getVIPSubaddr() {
		return (_vipSubaddr);
	}

	public String getVIPExtnum() {
		return (_vipExtnum);
	}

	public String getVIPRelay() {
		return (_vipRelay);
	}

	public String getVIPType() {
		return (_vipType);
	}
	
	protected String getIsOperative() {
		return (_isOperative);
	}

	public int getPalip_num() {
		return _palip_num;
	}
	
	public int getPalip_subnum() {
		return _palip_subnum;
	}

	public enum camStatus{
		UNKNOWN,
		FAULTY,
		ISOLATED,
		OPERATIVE
	}
	
	/**
	 * Maps the status string: null gives UNKNOWN, "I" gives ISOLATED, "0" gives OPERATIVE, and
	 * anything else gives FAULTY. So a camera status of "4" counts as FAULTY.
	 */
	public camStatus getIsElementOperative() {
		
		 return _isOperative == null
			? camStatus.UNKNOWN
			: _isOperative.compareTo ("I") == 0
				? camStatus.ISOLATED
				 : _isOperative.compareTo("0") == 0 
				 	?camStatus.OPERATIVE
				 	:camStatus.FAULTY; 
	}
	
	public String getDrawableIcon(){	
			return _drawableIcon;	
	}
	

	
	public void setVIPAddress(String address) {
		this._vipAddress = address;
	}

	/**
	 * null becomes "0" and an empty string becomes "HOU", the same value as ELEMENT_SUBADDR_HOUSE.
	 * Any other value is stored as given.
	 */
	public void setVIPSubaddr(String address) {
		if (address == null)
			this._vipSubaddr = "0";
		else if (address.length() == 0)
			this._vipSubaddr = "HOU"; // Default Value for VIP SUB Address
		else
			this._vipSubaddr = address;
	}

	public void setVIPExtnum(String ext) {
		this._vipExtnum = ext;

	}

	public void setVIPRelay(String relay) {
		this._vipRelay = relay;
	}

	
	public void setVIPType(String type) {
		this._vipType = type;
	}
	
	protected void setIsOperative(String isOperative) {
		this._isOperative=isOperative;
	}
	
	public void setIsElementOperative(boolean isOperative) {
		// stored as getIsElementOperative reads it: "0" operative, any other value faulty
		this._isOperative=isOperative ? "0" : "1";
	}
	
	public void setFirstName(String firstName) {
		this._firstName=firstName;
	}
	
	public void setLastName(String lastName) {
		this._lastName=lastName;
	}
	
	public void setDisplayName(String displayName) {
		this._displayName=displayName;
	}
	
	public void setDrawableIcon(String drawableIcon) {
		this._drawableIcon=drawableIcon;
	}
	
	/**
	 * -9999 marks an element with no ID, as hasId checks.
	 */
	private int _ID=-9999;
	private String _firstName;
	private String _lastName;
	private String _displayName;
	private String _vipAddress;
	private String _vipSubaddr;
	private String _vipExtnum;
	private String _vipRelay;
	private String _vipType;
	/**
	 * May be null, in which case getIsElementOperative reports UNKNOWN.
	 */
	private String _isOperative;
	private String _photoUri;
	private String _drawableIcon;
	/**
	 * PALIP index and camera index for camera entries; AddressBookDb sets both to 0 for other
	 * entries.
	 */
	private int _palip_num;
	private int _palip_subnum;
}
