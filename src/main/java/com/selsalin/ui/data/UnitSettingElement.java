/*
 * Holds the settings for one unit as public, mutable fields with defaults, alongside string
 * constants for a table name, an id key and one key per setting. The class has no methods, so
 * callers read and write the fields directly and use the constants wherever they need those key
 * strings. There are three constructors. The no-argument one keeps every default. The two long
 * ones copy each argument into its field and differ only in how the sixteen camera port values
 * arrive: as ints, or as Strings that are parsed one by one, with 0 used when parsing fails.
 * Instances are Serializable with a fixed version id.
 */
package com.selsalin.ui.data;

import java.io.Serializable;

public class UnitSettingElement implements Serializable {

    /**
     * Java serialization compares this id when reading an instance back. Keeping it at 1L lets
     * older serialized forms load after compatible field changes, while changing it makes earlier
     * serialized instances fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The class only declares these key strings and never reads them itself, so renaming one
     * changes only what callers pass around, not how any field here behaves.
     */
    public static final String TABLE_UNIT_NAME = "UnitSettings";
    public static final String KEY_ID = "UNIT_ID";

    /**
     * Keys for the unit's identity and its two server address and port pairs, matching the name,
     * deviceId, devicePwd, serverIp, serverPort, remserverIp and remserverPort fields by name.
     */
    public static final String NAME = "NAME";
    public static final String DEVID = "DEVID";
    public static final String DEVPWD = "DEVPWD";
    public static final String SERVIP = "SERVIP";
    public static final String SERVPORT = "SERVPORT";
    public static final String REMSERVIP = "REMSERVIP";
    public static final String REMSERVPORT = "REMSERVPORT";

    /**
     * Keys for the group of fields whose names begin with bridge, including the password, both
     * address and port pairs, and the SSL flag.
     */
    public static final String BGPWD = "BGPWD";
    public static final String BGSERVIP = "BGSERVIP";
    public static final String BGSERVPORT = "BGSERVPORT";
    public static final String BGREMSERVIP = "BGREMSERVIP";
    public static final String BGREMSERVPORT = "BGREMSERVPORT";
    public static final String BGSERVSSL = "BGSERVSSL";

    /**
     * String-address and port keys indexed 0 to 3, laid out in the same numbering as the remPalip
     * and remCsp port fields declared further down.
     */
    public static final String PALIP0STR = "PALIP0STR";
    public static final String PALIP1STR = "PALIP1STR";

    public static final String PALIP0PORT = "PALIP0PORT";
    public static final String PALIP1PORT = "PALIP1PORT";
    public static final String CSP0PORT = "CSP0PORT";
    public static final String CSP1PORT = "CSP1PORT";

    public static final String PALIP2PORT = "PALIP2PORT";
    public static final String PALIP3PORT = "PALIP3PORT";
    public static final String PALIP2STR = "PALIP2STR";
    public static final String PALIP3STR = "PALIP3STR";
    public static final String CSP2PORT = "CSP2PORT";
    public static final String CSP3PORT = "CSP3PORT";

    /**
     * Keys for the bitrate, the web server port and SSL flag, and the stored dbVersion value.
     */
    public static final String REMBITRATE = "REMBITRATE";
    public static final String WEBSERVPORT = "WEBSERVPORT";
    public static final String WEBSERVSSL = "WEBSERVSSL";
    public static final String DB_VERSION = "DB_VERSION";

    /**
     * Check keys follow the pattern P<n>C<m>_CHECK, with n from 0 to 3 and m from 1 to 4, giving a
     * 4 by 4 grid of sixteen keys that lines up with the pal<n>_cam<m>_check fields.
     */
    public static final String P0C1_CHECK = "P0C1_CHECK";
    public static final String P0C2_CHECK = "P0C2_CHECK";
    public static final String P0C3_CHECK = "P0C3_CHECK";
    public static final String P0C4_CHECK = "P0C4_CHECK";

    public static final String P1C1_CHECK = "P1C1_CHECK";
    public static final String P1C2_CHECK = "P1C2_CHECK";
    public static final String P1C3_CHECK = "P1C3_CHECK";
    public static final String P1C4_CHECK = "P1C4_CHECK";   

    public static final String P2C1_CHECK = "P2C1_CHECK";
    public static final String P2C2_CHECK = "P2C2_CHECK";
    public static final String P2C3_CHECK = "P2C3_CHECK";
    public static final String P2C4_CHECK = "P2C4_CHECK";  

    public static final String P3C1_CHECK = "P3C1_CHECK";
    public static final String P3C2_CHECK = "P3C2_CHECK";
    public static final String P3C3_CHECK = "P3C3_CHECK";
    public static final String P3C4_CHECK = "P3C4_CHECK";  

    /**
     * Port keys laid out in the same 4 by 4 grid as the check keys above, lining up with the
     * pal<n>_cam<m>_port fields.
     */
    public static final String P0C1_PORT = "P0C1_PORT";
    public static final String P0C2_PORT = "P0C2_PORT";
    public static final String P0C3_PORT = "P0C3_PORT";
    public static final String P0C4_PORT = "P0C4_PORT";

    public static final String P1C1_PORT = "P1C1_PORT";
    public static final String P1C2_PORT = "P1C2_PORT";
    public static final String P1C3_PORT = "P1C3_PORT";
    public static final String P1C4_PORT = "P1C4_PORT";   

    public static final String P2C1_PORT = "P2C1_PORT";
    public static final String P2C2_PORT = "P212_PORT";
    public static final String P2C3_PORT = "P2C3_PORT";
    public static final String P2C4_PORT = "P2C4_PORT";  

    public static final String P3C1_PORT = "P3C1_PORT";
    public static final String P3C2_PORT = "P3C2_PORT";
    public static final String P3C3_PORT = "P3C3_PORT";
    public static final String P3C4_PORT = "P3C4_PORT";  

    /**
     * Key for the showNotifs flag.
     */
    public static final String SHOW_NOTIF = "SHOW_NOTIF";

    /**
     * -9999 stays here only until a caller assigns an id. Both long constructors overwrite it with
     * their id argument, so the value survives only on instances built with the no-argument
     * constructor.
     */
    public long _ID = -9999;
    /**
     * These defaults are what the no-argument constructor produces. The long constructors replace
     * every one of them, including the ones that are not null.
     */
    public String name = "VEDO";
    public Integer deviceId = 0;
    public Integer devicePwd = 0;
    /**
     * Both server addresses start as null and not as an empty string, so code reading an instance
     * built with the no-argument constructor has to handle null.
     */
    public String serverIp = null;
    public Integer serverPort = 10012;
    public String remserverIp = null;
    public Integer remserverPort = 10022;
    /**
     * The bridge password is held as a String starting at "0", while devicePwd is an Integer
     * starting at 0, so the two are not interchangeable without conversion.
     */
    public String bridgePwd = "0";
    public String bridgeServerIp = null;
    public Integer bridgeServerPort = 0;
    public String bridgeRemServerIp = null;
    public Integer bridgeRemServerPort =0;
    /**
     * This flag starts as null, unlike webServerSSL, which starts as false. Unboxing it to a
     * boolean on a default-built instance throws NullPointerException. The long constructors
     * always set it from a primitive boolean, so it is non-null after either of them.
     */
    public Boolean bridgeServerSSL = null;
    /**
     * All remote port values default to 0 and are plain Integers with no range check anywhere in
     * this class, so any int a caller supplies is kept as given.
     */
    public Integer remPalip0Port = 0;
    public Integer remPalip1Port = 0;
    public Integer remStream0Port = 0;
    public Integer remStream1Port = 0;
    public Integer remCsp0Port = 0;
    public Integer remCsp1Port = 0;
    public Integer remPalip2Port = 0;
    public Integer remPalip3Port = 0;
    public Integer remStream2Port = 0;
    public Integer remStream3Port = 0;
    public Integer remCsp2Port = 0;
    public Integer remCsp3Port = 0;
    /**
     * remBitrate and webServerPort share the 0 default used by the port fields above.
     */
    public Integer remBitrate = 0;
    public Integer webServerPort = 0;
    public Boolean webServerSSL = false;
    public Integer dbVersion = 0;

    /**
     * Camera check flags in a 4 by 4 grid, where the first index runs from 0 to 3 and the camera
     * number from 1 to 4. They all start false. Because they are Boolean wrappers, a caller can
     * still set one to null after construction.
     */
    public Boolean pal0_cam1_check = false;
    public Boolean pal0_cam2_check = false;
    public Boolean pal0_cam3_check = false;
    public Boolean pal0_cam4_check = false;
    public Boolean pal1_cam1_check = false;
    public Boolean pal1_cam2_check = false;
    public Boolean pal1_cam3_check = false;
    public Boolean pal1_cam4_check = false;
    public Boolean pal2_cam1_check = false;
    public Boolean pal2_cam2_check = false;
    public Boolean pal2_cam3_check = false;
    public Boolean pal2_cam4_check = false;   
    public Boolean pal3_cam1_check = false;
    public Boolean pal3_cam2_check = false;
    public Boolean pal3_cam3_check = false;
    public Boolean pal3_cam4_check = false;

    /**
     * Camera ports in the same grid as the check flags, all starting at 0. In the String-taking
     * constructor, 0 is also the value left behind when a port string cannot be parsed.
     */
    public Integer pal0_cam1_port = 0;
    public Integer pal0_cam2_port = 0;
    public Integer pal0_cam3_port = 0;
    public Integer pal0_cam4_port = 0;
    public Integer pal1_cam1_port = 0;
    public Integer pal1_cam2_port = 0;
    public Integer pal1_cam3_port = 0;
    public Integer pal1_cam4_port = 0;
    public Integer pal2_cam1_port = 0;
    public Integer pal2_cam2_port = 0;
    public Integer pal2_cam3_port = 0;
    public Integer pal2_cam4_port = 0;   
    public Integer pal3_cam1_port = 0;
    public Integer pal3_cam2_port = 0;
    public Integer pal3_cam3_port = 0;
    public Integer pal3_cam4_port = 0;

    /**
     * Notifications start enabled, unlike the camera check flags, which start disabled.
     */
    public Boolean showNotifs = true;

    /**
     * Leaves every field at its declared default, including the -9999 id and the null addresses
     * and SSL flag.
     */
    public UnitSettingElement() {
    }

    /**
     * Takes every value as a primitive or a String and assigns it unchanged. Many int parameters
     * sit next to each other, so swapping two arguments still compiles and silently stores values
     * in the wrong fields.
     */
    public UnitSettingElement(long id, String _name, int _deviceId, int _devicePwd, String _serverIp,
                              int _serverPort, String _remserverIp, int _remserverPort, String _bridgePwd, String _bridgeServerIp,
                              int _bridgeServerPort, String _bridgeRemServerIp, int _bridgeRemServerPort, boolean _bridgeServerSSL,
                              int _remPalip0Port, int _remPalip1Port, int _remStream0Port, int _remStream1Port, int _remCsp0Port,
                              int _remCsp1Port, int _remPalip2Port, int _remPalip3Port, int _remStream2Port, int _remStream3Port,
                              int _remCsp2Port, int _remCsp3Port, int _remBitrate, int _webServerPort, boolean _webServerSSL,
                              int _dbVersion
            ,boolean _pal0_cam1_check, int _pal0_cam1_port, boolean _pal0_cam2_check, int  _pal0_cam2_port,
                              boolean _pal0_cam3_check, int _pal0_cam3_port, boolean _pal0_cam4_check, int  _pal0_cam4_port,
                              boolean _pal1_cam1_check, int _pal1_cam1_port, boolean _pal1_cam2_check, int  _pal1_cam2_port,
                              boolean _pal1_cam3_check, int _pal1_cam3_port, boolean _pal1_cam4_check, int  _pal1_cam4_port,
                              boolean _pal2_cam1_check, int _pal2_cam1_port, boolean _pal2_cam2_check, int  _pal2_cam2_port,
                              boolean _pal2_cam3_check, int _pal2_cam3_port, boolean _pal2_cam4_check, int  _pal2_cam4_port,
                              boolean _pal3_cam1_check, int _pal3_cam1_port, boolean _pal3_cam2_check, int  _pal3_cam2_port,
                              boolean _pal3_cam3_check, int _pal3_cam3_port, boolean _pal3_cam4_check, int  _pal3_cam4_port,
                              boolean _show_notif) {

        // Each primitive argument is autoboxed into its wrapper field, so after this constructor
        // only the String fields can be null, and only if null is passed in.
        this._ID = id;
        this.name = _name;
        this.deviceId = _deviceId;
        this.devicePwd = _devicePwd;
        this.serverIp = _serverIp;
        this.serverPort = _serverPort;
        this.remserverIp = _remserverIp;
        this.remserverPort = _remserverPort;
        this.bridgePwd = _bridgePwd;
        this.bridgeServerIp = _bridgeServerIp;
        this.bridgeServerPort = _bridgeServerPort;
        this.bridgeRemServerIp = _bridgeRemServerIp;
        this.bridgeRemServerPort = _bridgeRemServerPort;
        this.bridgeServerSSL = _bridgeServerSSL;
        this.remPalip0Port = _remPalip0Port;
        this.remPalip1Port = _remPalip1Port;
        this.remStream0Port = _remStream0Port;
        this.remStream1Port = _remStream1Port;
        this.remCsp0Port = _remCsp0Port;
        this.remCsp1Port = _remCsp1Port;
        this.remPalip2Port = _remPalip2Port;
        this.remPalip3Port = _remPalip3Port;
        this.remStream2Port = _remStream2Port;
        this.remStream3Port = _remStream3Port;
        this.remCsp2Port = _remCsp2Port;
        this.remCsp3Port = _remCsp3Port;
        this.remBitrate = _remBitrate;
        this.webServerPort = _webServerPort;
        this.webServerSSL = _webServerSSL;
        this.dbVersion = _dbVersion;
        // The camera arguments come as check and port pairs, one camera at a time through the grid
        // from pal0_cam1 to pal3_cam4, not as all sixteen checks followed by all sixteen ports.
        this.pal0_cam1_check = _pal0_cam1_check;
        this.pal0_cam1_port = _pal0_cam1_port;
        this.pal0_cam2_check = _pal0_cam2_check;
        this.pal0_cam2_port = _pal0_cam2_port;
        this.pal0_cam3_check = _pal0_cam3_check;
        this.pal0_cam3_port = _pal0_cam3_port;
        this.pal0_cam4_check = _pal0_cam4_check;
        this.pal0_cam4_port = _pal0_cam4_port;
        this.pal1_cam1_check = _pal1_cam1_check;
        this.pal1_cam1_port = _pal1_cam1_port;
        this.pal1_cam2_check = _pal1_cam2_check;
        this.pal1_cam2_port = _pal1_cam2_port;
        this.pal1_cam3_check = _pal1_cam3_check;
        this.pal1_cam3_port = _pal1_cam3_port;
        this.pal1_cam4_check = _pal1_cam4_check;
        this.pal1_cam4_port = _pal1_cam4_port;
        this.pal2_cam1_check = _pal2_cam1_check;
        this.pal2_cam1_port = _pal2_cam1_port;
        this.pal2_cam2_check = _pal2_cam2_check;
        this.pal2_cam2_port = _pal2_cam2_port;
        this.pal2_cam3_check = _pal2_cam3_check;
        this.pal2_cam3_port = _pal2_cam3_port;
        this.pal2_cam4_check = _pal2_cam4_check;
        this.pal2_cam4_port = _pal2_cam4_port;    
        this.pal3_cam1_check = _pal3_cam1_check;
        this.pal3_cam1_port = _pal3_cam1_port;
        this.pal3_cam2_check = _pal3_cam2_check;
        this.pal3_cam2_port = _pal3_cam2_port;
        this.pal3_cam3_check = _pal3_cam3_check;
        this.pal3_cam3_port = _pal3_cam3_port;
        this.pal3_cam4_check = _pal3_cam4_check;
        this.pal3_cam4_port = _pal3_cam4_port;      
        this.showNotifs = _show_notif;      

    }

    /**
     * Matches the int version parameter for parameter except for the sixteen camera ports, which
     * are Strings. Overload resolution therefore depends on those argument types, and a call
     * mixing int and String ports matches neither constructor.
     */
    public UnitSettingElement(long id, String _name, int _deviceId, int _devicePwd, String _serverIp,
                              int _serverPort, String _remserverIp, int _remserverPort, String _bridgePwd, String _bridgeServerIp,
                              int _bridgeServerPort, String _bridgeRemServerIp, int _bridgeRemServerPort, boolean _bridgeServerSSL,
                              int _remPalip0Port, int _remPalip1Port, int _remStream0Port, int _remStream1Port, int _remCsp0Port,
                              int _remCsp1Port, int _remPalip2Port, int _remPalip3Port, int _remStream2Port, int _remStream3Port,
                              int _remCsp2Port, int _remCsp3Port, int _remBitrate, int _webServerPort, boolean _webServerSSL,
                              int _dbVersion
            ,boolean _pal0_cam1_check, String _pal0_cam1_port, boolean _pal0_cam2_check, String _pal0_cam2_port,
                              boolean _pal0_cam3_check, String _pal0_cam3_port, boolean _pal0_cam4_check, String _pal0_cam4_port,
                              boolean _pal1_cam1_check, String _pal1_cam1_port, boolean _pal1_cam2_check, String _pal1_cam2_port,
                              boolean _pal1_cam3_check, String _pal1_cam3_port, boolean _pal1_cam4_check, String _pal1_cam4_port,
                              boolean _pal2_cam1_check, String _pal2_cam1_port, boolean _pal2_cam2_check, String _pal2_cam2_port,
                              boolean _pal2_cam3_check, String _pal2_cam3_port, boolean _pal2_cam4_check, String _pal2_cam4_port,
                              boolean _pal3_cam1_check, String _pal3_cam1_port, boolean _pal3_cam2_check, String _pal3_cam2_port,
                              boolean _pal3_cam3_check, String _pal3_cam3_port, boolean _pal3_cam4_check, String _pal3_cam4_port,          
                              boolean _show_notif) {

        this._ID = id;
        this.name = _name;
        this.deviceId = _deviceId;
        this.devicePwd = _devicePwd;
        this.serverIp = _serverIp;
        this.serverPort = _serverPort;
        this.remserverIp = _remserverIp;
        this.remserverPort = _remserverPort;
        this.bridgePwd = _bridgePwd;
        this.bridgeServerIp = _bridgeServerIp;
        this.bridgeServerPort = _bridgeServerPort;
        this.bridgeRemServerIp = _bridgeRemServerIp;
        this.bridgeRemServerPort = _bridgeRemServerPort;
        this.bridgeServerSSL = _bridgeServerSSL;
        this.remPalip0Port = _remPalip0Port;
        this.remPalip1Port = _remPalip1Port;
        this.remStream0Port = _remStream0Port;
        this.remStream1Port = _remStream1Port;
        this.remCsp0Port = _remCsp0Port;
        this.remCsp1Port = _remCsp1Port;
        this.remPalip2Port = _remPalip2Port;
        this.remPalip3Port = _remPalip3Port;
        this.remStream2Port = _remStream2Port;
        this.remStream3Port = _remStream3Port;
        this.remCsp2Port = _remCsp2Port;
        this.remCsp3Port = _remCsp3Port;
        this.remBitrate = _remBitrate;
        this.webServerPort = _webServerPort;
        this.webServerSSL = _webServerSSL;
        this.dbVersion = _dbVersion;
        // Every port is parsed in its own try block, so one unparsable value sets only that port
        // to 0 and leaves the others untouched.
        this.pal0_cam1_check = _pal0_cam1_check;
        // Integer.parseInt turns "8080" into 8080 and keeps "-5" as -5, because there is no range
        // check. It throws NumberFormatException for null, for " 8080" with a leading space, and
        // for "99999999999", which overflows int. Each of those cases is caught here, and the port
        // becomes 0.
        try{
        this.pal0_cam1_port = Integer.parseInt(_pal0_cam1_port);}
        catch(Exception e){this.pal0_cam1_port = 0; }
        // The check flag is copied directly. It does not depend on whether the port next to it
        // parsed.
        this.pal0_cam2_check = _pal0_cam2_check;
        try{
            this.pal0_cam2_port = Integer.parseInt(_pal0_cam2_port);}
        catch(Exception e){this.pal0_cam2_port = 0;}
        this.pal0_cam3_check = _pal0_cam3_check;
        try{
            this.pal0_cam3_port = Integer.parseInt(_pal0_cam3_port);}
        catch(Exception e){this.pal0_cam3_port = 0;}
        this.pal0_cam4_check = _pal0_cam4_check;
        try{
            this.pal0_cam4_port = Integer.parseInt(_pal0_cam4_port);}
        catch(Exception e){this.pal0_cam4_port = 0;}
        this.pal1_cam1_check = _pal1_cam1_check;
        try{
        this.pal1_cam1_port = Integer.parseInt(_pal1_cam1_port);}
        catch(Exception e){this.pal1_cam1_port = 0;}
        this.pal1_cam2_check = _pal1_cam2_check;
        try{
            this.pal1_cam2_port = Integer.parseInt(_pal1_cam2_port);}
        catch(Exception e){this.pal1_cam2_port = 0;}
        this.pal1_cam3_check = _pal1_cam3_check;
        try{
        this.pal1_cam3_port = Integer.parseInt(_pal1_cam3_port);}
        catch(Exception e){this.pal1_cam3_port = 0;}
        this.pal1_cam4_check = _pal1_cam4_check;
        try{
            this.pal1_cam4_port = Integer.parseInt(_pal1_cam4_port);}
        catch(Exception e){this.pal1_cam4_port = 0;}
        this.pal2_cam1_check = _pal2_cam1_check;
        try{
            this.pal2_cam1_port = Integer.parseInt(_pal2_cam1_port);}
        catch(Exception e){this.pal2_cam1_port = 0;}
        this.pal2_cam2_check = _pal2_cam2_check;
        try{
            this.pal2_cam2_port = Integer.parseInt(_pal2_cam2_port);}
        catch(Exception e){this.pal2_cam2_port = 0;}
        this.pal2_cam3_check = _pal2_cam3_check;
        try{
            this.pal2_cam3_port = Integer.parseInt(_pal2_cam3_port);}
        catch(Exception e){this.pal2_cam3_port = 0;}
        this.pal2_cam4_check = _pal2_cam4_check;
        try{
            this.pal2_cam4_port = Integer.parseInt(_pal2_cam4_port);}
        catch(Exception e){this.pal2_cam4_port = 0;}   
        // The last row of the grid follows the same pattern: assign the flag, try to parse the
        // port, and fall back to 0 on any exception.
        this.pal3_cam1_check = _pal3_cam1_check;
        try{
            this.pal3_cam1_port = Integer.parseInt(_pal3_cam1_port);}
        catch(Exception e){this.pal3_cam1_port = 0;}
        this.pal3_cam2_check = _pal3_cam2_check;
        try{
            this.pal3_cam2_port = Integer.parseInt(_pal3_cam2_port);}
        catch(Exception e){this.pal3_cam2_port = 0;}
        this.pal3_cam3_check = _pal3_cam3_check;
        try{
            this.pal3_cam3_port = Integer.parseInt(_pal3_cam3_port);}
        catch(Exception e){this.pal3_cam3_port = 0;}
        this.pal3_cam4_check = _pal3_cam4_check;
        try{
            this.pal3_cam4_port = Integer.parseInt(_pal3_cam4_port);}
        catch(Exception e){this.pal3_cam4_port = 0;}   
        // Set last, after all camera pairs. It is a primitive boolean, so it is never null here.
        this.showNotifs = _show_notif;    
    }

}
