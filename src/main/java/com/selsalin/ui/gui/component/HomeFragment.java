/*
 * Hosts the main tabbed screen and its row of function, camera and intercom buttons, and sends
 * address-book actions to the signaling engine. onCreateView inflates the layout, binds a
 * LocalActivityManager to the TabHost so each tab runs an embedded Activity, builds the fixed tabs
 * and wires the buttons; additionalTabs and addWebTabs then append tabs, and removeTabs rolls back
 * to the fixed set. The arrays tabIndicator and tabActivity share slot indexes, and the counters
 * numTabs and MIN_TABS track them; refreshTabs and resetTab use all four to mark the selected tab.
 * Most video, grab and status methods forward to the activity in the home slot of tabActivity, so
 * that slot must be filled before they run. The instance and the button views are static, so the
 * fragment created last is the one getInstance returns.
 */
package com.selsalin.ui.gui.component;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.selsalin.avapi.support.SelsalinSignaling;
import com.selsalin.avapi.support.ConnectivityInfo;
import com.selsalin.avapi.support.UdpPacketSender;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.vedo.R;
import com.quanenix.sec.AppSecEngine;
import com.quanenix.sec.AppSecService;
import com.quanenix.sec.AppSecUIMain;
import com.quanenix.sec.MainApplication;
import com.quanenix.sec.remotecom.RemoteComDataBase;
import com.quanenix.sec.remotecom.packets.RemoteComRT;
import com.quanenix.sec.support.AppSecGlobals;
import com.quanenix.sec.support.AppSecUtils;
import com.quanenix.sec.support.StatusNotification;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;

/**
 * The home fragment, owner of the tab host, of the Linear Layout containing the Action Buttons
 * and of the "Stato Centrale" button.
 * The HomeFragment acts as GUI Controller: with the actions buttons, with the start video, start audio,
 * stop video operations.
 */
public class HomeFragment extends Fragment {

    /**
     * Capacity of tabIndicator and tabActivity; every tab slot index, fixed or web, must stay
     * below it or the array writes throw.
     */
    private static final int MAX_WEB_TABS 	= 30;
    /**
     * Number of fixed leading tabs that removeTabs keeps. createTab sets it to 2 when the scene
     * tab exists and to 1 otherwise, and removeTabs with destroy forces it back to 1. Static, so
     * it is shared by every instance.
     */
    private static int MIN_TABS 			= 1;
    /**
     * Instance recorded by onCreate and returned by getInstance; null until the first onCreate,
     * and replaced by each later one.
     */
    private static HomeFragment _me 		= null;
    private TabHost tabs;
    /**
     * Tab saved by setTab when rememberPrev is true; -1 means nothing is saved, and revertTab sets
     * it back to -1 after restoring.
     */
    private int previousTab				    = -1;
    /**
     * Count of tabs added to the TabHost so far; additionalTabs and addWebTabs use it as the next
     * free position, and setTab treats any position at or above it as out of range.
     */
    public int numTabs 						= 1;
    /**
     * Embedded tab activities indexed by the same slot as tabIndicator; entries can be null, which
     * refreshTabs checks before calling into them.
     */
    public Activity[] tabActivity 			= new Activity[MAX_WEB_TABS];
    /**
     * Inflated indicator views by slot; a null entry marks an unused slot, and refreshTabs counts
     * only non-null entries to map a TabHost position back to a slot.
     */
    private View tabIndicator[] 			= new View[MAX_WEB_TABS];

    // Sections summary grid & controls
    private Button custom_menu;
    /**
     * Shows the server name from UiUnitSettings; set in onCreateView and again on every resume.
     */
    private TextView text_device_name;
    /**
     * Toggles the expanded layout; its drawable follows the state that toggleExpandFragment
     * returns.
     */
    private Button showMoreButton;
    /**
     * Runs the tab activities; created in onCreateView and driven through pause, resume and
     * destroy by this fragment's lifecycle callbacks.
     */
    LocalActivityManager mLocalActivityManager = null;

    // Progress bar icon grabs
    private byte grab_counter 				= 0;

    // Phone button (Intercom)
    public static LinearLayout phoneLayout;
    /**
     * Intercom answer and hang-up buttons, looked up in buttonCreation; static, so they point at
     * the views of the latest inflated layout, and every use checks them for null.
     */
    public static Button phoneButton;
    public static Button phoneEndButton;

    /**
     * Function and toggle buttons held statically; buttonCreation rebinds them each time the
     * layout is inflated, and showVedoButtons, showCallButtons and setVedoButtonBehaviour switch
     * their visibility.
     */
    public static Button basculaButton;
    public static Button f1Button;
    public static Button f2Button;
    public static Button f3Button;
    public static Button f4Button;
    public static Button f5Button;
    public static Button f6Button;
    public static Button f7Button;
    public static Button f8Button;
    /**
     * Fixed stream address that the "R" branch of executeAction plays as a test source in place of
     * a configured camera.
     */
    public static final String RTSP_URL_MOCK = "rtsp://184.72.239.149/vod/mp4:BigBuckBunny_115k.mov";
    /**
     * RTSP address of the camera stream last started by executeAction; a non-empty value tells the
     * camera branch that an RTSP loop is running and must be stopped before it places a signaling
     * call.
     */
    public static String RTSP_URL = "";

    /**
     * Hidden by showCallButtons, showVedoButtons, hideGrab and buttonCreation; no shown code makes
     * it visible.
     */
    public static Button videoAlarmButton;
    /**
     * Container of the function buttons; refreshTabs shows it on the fixed tabs and hides it on
     * web tabs unless the toggle button is on screen.
     */
    public LinearLayout buttonLayer;

    // Stato Aree
    public Button statoCentraleButton;
    /**
     * Container of the panel-status button; shown on the home tab only when its grid is visible,
     * and set INVISIBLE while a grab, stream, media browser or area details cover the home tab.
     */
    public LinearLayout statoCentraleLayer;

    // Pushed function button
    private static int fxbutton_pushed      = 0;

    // General constants
    public static final char ROLE_UNKNOWN 	= '?';
    /**
     * Role letters; P, S, I, C and G are the same letters executeAction compares, as strings,
     * against the element's VIP type.
     */
    public static final char ROLE_PORTER 	= 'P';
    public static final char ROLE_CPS 		= 'S';
    public static final char ROLE_CFP 		= 'F';
    public static final char ROLE_INTUNIT 	= 'I';
    public static final char ROLE_CAMERA 	= 'C';
    public static final char ROLE_IO 		= 'G';
    public static final char ROLE_VIDOUT 	= 'V';

    /**
     * Empty public constructor, which the framework needs in order to recreate the fragment.
     */
    public HomeFragment() {
    }

    /**
     * Returns the instance recorded by onCreate, or null if none has been created yet.
     */
    public static HomeFragment getInstance() {
        return _me;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded here, before any view exists, so callers of getInstance can reach a fragment
        // whose views are not yet inflated.
        _me = this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.home_fragment, container,false);
        // Stores the view's context in the engine; the function-button click handlers later pass
        // AppSecEngine.getCurrentCtx() to requestCmdConfirm.
        AppSecEngine.setCurrentCtx(view.getContext());
        custom_menu 				= (Button) view.findViewById(R.id.cust_menu);
        text_device_name 		= (TextView) view.findViewById(R.id.deviceName);
        tabs 					= (TabHost) view.findViewById(android.R.id.tabhost);
        showMoreButton = (Button) view.findViewById(R.id.btnShowMore);

        // If possible, embed other Activities in the tab host
        try {
            // The true flag keeps at most one embedded activity resumed; dispatchCreate hands it
            // the saved state, and setup binds the TabHost so tab content can be an
            // Intent-launched Activity. If any step throws, the exception is swallowed and the
            // fragment carries on.
            mLocalActivityManager = new LocalActivityManager(getActivity(), true);
            mLocalActivityManager.dispatchCreate(savedInstanceState);
            tabs.setup(mLocalActivityManager);
        } catch (Exception ex) {
            // Do nothing
        }

        // Set the device name in text fields
        text_device_name.setText(UiUnitSettings.getServerName());

        // Create tab content
        createTab(false);

        // The menu opens differently on tablets and phones; both calls cast the shared
        // AppSecUIMain.mContext, so that context must be the AppSecUIMain activity.
        custom_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppSecEngine.getInstance().getIsTabletDevice()){
                    ((AppSecUIMain)AppSecUIMain.mContext).showSettingsMenu();
                }else{
                    ((AppSecUIMain) AppSecUIMain.mContext).openOptionsMenu();
                }

            }
        });

        // Flips the expanded state and shows the collapse icon when expanded, the expand icon
        // otherwise.
        showMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(AppSecGlobals.TAG, "ShowMore button clicked");
                boolean exp = ((AppSecUIMain)AppSecUIMain.mContext).toggleExpandFragment();
                if (exp){
                    showMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collapse, 0);
                }else{
                    showMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expand, 0);
                }
            }
        });

        // Must run before any refreshTabs call, since refreshTabs dereferences buttonLayer,
        // statoCentraleLayer and basculaButton, all set here.
        buttonCreation(view);

        // Manage tab selection
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Every tab switch reruns refreshTabs with a reset, so the previous tab's icon returns
            // to its unselected look before the new one is highlighted. Registered after
            // createTab, so the initial selection does not trigger it.
            @Override
            public void onTabChanged(String tabId) {
                refreshTabs(true);
            }
        });

        return view;
    }

    /**
     * Returns the current tab position.
     */
    public int getCurrentTab() {
        // Position in the TabHost, which can differ from the array slot once web tabs leave gaps.
        return tabs.getCurrentTab();
    }

    /**
     * Refresh the current tab content in a semplified way (only the current tab)
     * @param need_reset If set to true a reset is performed on all the tabs icons
     */
    public void refreshTabs(boolean need_reset) {
        // Nothing is updated while the application is reported as sent to the background.
        if (!AppSecUtils.isApplicationSentToBackground(AppSecGlobals.appContext, true)) {
            int currentTab = tabs.getCurrentTab();
            // Home tab: the button row is always shown and the status button only when the home
            // grid is visible; after the optional reset the home icon is drawn with the selected
            // flag and the label takes the highlight colour.
            if (currentTab == TabHomeActivity.MY_TAB_POSITION) {
                TabHomeActivity act = (TabHomeActivity) tabActivity[currentTab];
                buttonLayer.setVisibility(View.VISIBLE);				 // video update
                if(act != null && act.gridIsVisible()) statoCentraleLayer.setVisibility(View.VISIBLE); // ref button
                if (need_reset) resetTab();
                if (act != null) {
                    try {
                        // Clears selections in the home grid before reloading its content; any
                        // exception here or in the icon update is logged and leaves the indicator
                        // unchanged.
                        act.uncheckAll();
                        act.onRefresh();
                        // icon
                        ImageView img = (ImageView) tabIndicator[TabHomeActivity.MY_TAB_POSITION].findViewById(R.id.tabsIcon);
                        // The second argument of getDrawableTabs is the icon key and the third
                        // picks the highlighted variant; resetTab calls it with false for the same
                        // keys.
                        img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "0", true));
                        TextView tv = (TextView) tabIndicator[TabHomeActivity.MY_TAB_POSITION].findViewById(R.id.tabsText);
                        tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.selsalin_color));
                    } catch (Exception ex) {
                        Log.i(AppSecGlobals.TAG, "Error reading tab content. Error:" + ex.getMessage());
                    }
                }
            } else if ((currentTab == TabSceneActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                if(!basculaButton.isShown()) buttonLayer.setVisibility(View.GONE) ;	// video update
                statoCentraleLayer.setVisibility(View.GONE);			// reference button
                TabSceneActivity act;
                // Checked with instanceof before the cast, so a slot holding another activity type
                // is handled as no activity.
                if(tabActivity[currentTab] instanceof TabSceneActivity){
                    act = (TabSceneActivity) tabActivity[currentTab];
                }
                else{
                    act = null;
                }
                buttonLayer.setVisibility(View.VISIBLE);
                if(need_reset) resetTab();
                if (act != null) {
                    try {
                        act.onRefresh();
                        // icon
                        ImageView img = (ImageView) tabIndicator[TabSceneActivity.MY_TAB_POSITION].findViewById(R.id.tabsIcon);
                        img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "101", true));
                        TextView tv = (TextView) tabIndicator[TabSceneActivity.MY_TAB_POSITION].findViewById(R.id.tabsText);
                        tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.selsalin_color));
                    } catch (Exception ex) {
                        Log.i(AppSecGlobals.TAG, "Error reading tab content. Error:" + ex.getMessage());
                    }
                }
            } else if ((currentTab == TabUsciteActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                if(!basculaButton.isShown()) buttonLayer.setVisibility(View.GONE) ;	// video update
                statoCentraleLayer.setVisibility(View.GONE);			// reference button
                // Same steps as the scene branch, for the outputs tab, whose position
                // additionalTabs assigns at run time.
                TabUsciteActivity act = (TabUsciteActivity) tabActivity[currentTab];
                buttonLayer.setVisibility(View.VISIBLE);
                if(need_reset) resetTab();
                if (act != null) {
                    try {
                        act.onRefresh();
                        // icon
                        ImageView img = (ImageView) tabIndicator[TabUsciteActivity.MY_TAB_POSITION].findViewById(R.id.tabsIcon);
                        img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "102", true));
                        TextView tv = (TextView) tabIndicator[TabUsciteActivity.MY_TAB_POSITION].findViewById(R.id.tabsText);
                        tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.selsalin_color));
                    } catch (Exception ex) {
                        Log.i(AppSecGlobals.TAG, "Error reading tab content. Error:" + ex.getMessage());
                    }
                }
            } else if ((currentTab == TabChiaviActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                if(!basculaButton.isShown()) buttonLayer.setVisibility(View.GONE) ;	// video update
                statoCentraleLayer.setVisibility(View.GONE);			// reference button
                // Same steps for the keys tab; its position is also assigned by additionalTabs,
                // after the outputs and log tabs.
                TabChiaviActivity act = (TabChiaviActivity) tabActivity[currentTab];
                buttonLayer.setVisibility(View.VISIBLE);
                if(need_reset) resetTab();
                if (act != null) {
                    try {
                        act.onRefresh();
                        // icon
                        ImageView img = (ImageView) tabIndicator[TabChiaviActivity.MY_TAB_POSITION].findViewById(R.id.tabsIcon);
                        img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "103", true));
                        TextView tv = (TextView) tabIndicator[TabChiaviActivity.MY_TAB_POSITION].findViewById(R.id.tabsText);
                        tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.selsalin_color));
                    } catch (Exception ex) {
                        Log.i(AppSecGlobals.TAG, "Error reading tab content. Error:" + ex.getMessage());
                    }
                }
            } else if ((currentTab == TabLogActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                if(!basculaButton.isShown()) buttonLayer.setVisibility(View.GONE) ;	// video update
                statoCentraleLayer.setVisibility(View.GONE);			// reference button
                // The log tab is refreshed with the false argument, where the other tabs'
                // onRefresh takes none.
                TabLogActivity act = (TabLogActivity) tabActivity[currentTab];
                buttonLayer.setVisibility(View.VISIBLE);
                if(need_reset) resetTab();
                if (act != null) {
                    try {
                        act.onRefresh(false);
                        // icon
                        ImageView img = (ImageView) tabIndicator[TabLogActivity.MY_TAB_POSITION].findViewById(R.id.tabsIcon);
                        img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "104", true));
                        TextView tv = (TextView) tabIndicator[TabLogActivity.MY_TAB_POSITION].findViewById(R.id.tabsText);
                        tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.selsalin_color));
                    } catch (Exception ex) {
                        Log.i(AppSecGlobals.TAG, "Error reading tab content. Error:" + ex.getMessage());
                    }
                }
            } else {	// case: all the others
                // Web and other tabs: the status button is hidden, and the function row too unless
                // the toggle button is visible.
                if(!basculaButton.isShown()) buttonLayer.setVisibility(View.GONE) ;
                statoCentraleLayer.setVisibility(View.GONE);
                // Find the slot of the current tab, counting only the created indicators
                int cnt = -1;
                int offset;
                // Example: web entries 0 and 2 of a list added at offset 2, with entry 1 hidden,
                // fill slots 2 and 4; TabHost position 3 is then found at offset 4 after skipping
                // the null slot 3.
                for (offset=0; offset < MAX_WEB_TABS; offset++ ) {
                    if (tabIndicator[offset] != null) {
                        cnt++;
                        if (cnt == currentTab) {
                            break;
                        }
                    }
                }
                // offset reaches MAX_WEB_TABS only when there are fewer indicators than the
                // current position; then nothing is highlighted.
                if (offset != MAX_WEB_TABS) {
                    Activity gen_act = tabActivity[offset];
                    // Only TabWebInterface activities supply their own icon key, read with
                    // getIconTxt for the highlighted drawable.
                    if (gen_act instanceof TabWebInterface) {
                        if (need_reset) resetTab();
                        try {
                            TabWebInterface act = (TabWebInterface) tabActivity[offset];
                            if (act != null) {
                                Log.i(AppSecGlobals.TAG, "TabWebInterface:" + currentTab + "/" + "offset:" + offset);
                                ImageView img = (ImageView) tabIndicator[offset].findViewById(R.id.tabsIcon);
                                img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), act.getIconTxt(), true));
                                TextView tv = (TextView) tabIndicator[offset].findViewById(R.id.tabsText);
                                tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.selsalin_color));
                            }
                        } catch (Exception ex) {
                            Log.i(AppSecGlobals.TAG, "Error reading tab content. Error:" + ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reset tab content: 1st level only (not on secondary tabs)
     */
    private void resetTab() {
        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " Reset tabs: " + numTabs + " tabs");
        // Walks every slot rather than stopping at numTabs, since web tabs can leave null gaps;
        // each non-null indicator gets its unselected icon and the unselected text colour.
        for (int index=0; index < MAX_WEB_TABS; index++) {
            if(tabIndicator[index] != null){
                ImageView img = (ImageView) tabIndicator[index].findViewById(R.id.tabsIcon);
                // Skipped when the view has no icon or there is no shared context, since both are
                // dereferenced below.
                if(img != null && AppSecUIMain.mContext != null){
                    if (index == TabHomeActivity.MY_TAB_POSITION) {
                        // Icons change only while MainApplication reports the activity visible;
                        // the text colour below is reset either way.
                        if (MainApplication.isActivityVisible()) {
                            img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(
                                    AppSecUIMain.mContext.getResources(),
                                    "0", false));
                        }
                    } else if (index == TabSceneActivity.MY_TAB_POSITION && UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) {
                        if (MainApplication.isActivityVisible()) {
                            img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(
                                    AppSecUIMain.mContext.getResources(),
                                    "101", false));
                        }
                    } else if ((index == TabUsciteActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                        if (MainApplication.isActivityVisible()) {
                            img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "102", false));
                        }
                    } else if ((index == TabChiaviActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                        if (MainApplication.isActivityVisible()) {
                            img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "103", false));
                        }
                    } else if ((index == TabLogActivity.MY_TAB_POSITION) && (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26)) {
                        if (MainApplication.isActivityVisible()) {
                            img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "104", false));
                        }
                    } else if ((index >= MIN_TABS) && (tabActivity[index] instanceof TabWebInterface)) {
                        TabWebInterface act = (TabWebInterface) tabActivity[index];
                        if (act != null && MainApplication.isActivityVisible()) {
                            img.setBackgroundDrawable(AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), act.getIconTxt(), false));
                        }
                    }
                    TextView tv = (TextView) tabIndicator[index].findViewById(R.id.tabsText);
                    if(AppSecUIMain.mContext != null) tv.setTextColor(AppSecUIMain.mContext.getResources().getColor(R.color.ItemTextUnselected));
                }
            }
        }
    }

    /**
     * Create tabs group based on the legacy settings.
     */
    private void createTab(boolean jump_first) {
        Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " CREATE all tabs");
        Intent intent;
        TabHost tabHost = tabs;
        // jump_first skips the home tab; removeTabs passes true when it keeps the existing tabs,
        // so home is not added twice.
        if (!jump_first) {
            intent = new Intent().setClass(AppSecUIMain.mContext, TabHomeActivity.class);
            // The indicator is kept at the home slot so refreshTabs and resetTab can recolour it
            // later; the tab's tag is the localized label.
            tabIndicator[TabHomeActivity.MY_TAB_POSITION] = createTabView(tabHost.getContext(),
                    AppSecUIMain.mContext.getResources().getString(R.string.tab_home),
                    AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), "0",
                            false));
            TabHost.TabSpec tabHomeView = tabHost.newTabSpec(
                    AppSecUIMain.mContext.getResources().getString(R.string.tab_home));
            tabHomeView.setIndicator(tabIndicator[TabHomeActivity.MY_TAB_POSITION]);
            tabHomeView.setContent(intent);
            tabHost.addTab(tabHomeView);
        }
        // The scene tab exists only from database version 26; MIN_TABS and numTabs then record two
        // fixed tabs instead of one, and every later tab position starts from numTabs.
        if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) {
            intent = new Intent().setClass(AppSecUIMain.mContext, TabSceneActivity.class);
            tabIndicator[TabSceneActivity.MY_TAB_POSITION] = createTabView(tabHost.getContext(),
                    AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_scenario),
                    AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(),
                            "101", false));
            TabHost.TabSpec tabSceneView = tabHost.newTabSpec(
                    AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_scenario));
            tabSceneView.setIndicator(tabIndicator[TabSceneActivity.MY_TAB_POSITION]);
            tabSceneView.setContent(intent);
            tabHost.addTab(tabSceneView);
            MIN_TABS = 2;
            numTabs = 2;
        } else {
            MIN_TABS = 1;
            numTabs = 1;
        }
        // Selects home; onCreateView registers the tab-change listener only after this call.
        tabHost.setCurrentTab(TabHomeActivity.MY_TAB_POSITION);
    }

    /**
     * Create tabs group based on the project settings (if installed on the central).
     */
    public void additionalTabs() {
        // Appends, in this order, the outputs, event log and keys tabs at the next free positions
        // and records each position in the activity class. Example: with numTabs 2 they take
        // positions 2, 3 and 4, and numTabs ends at 5.
        if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) {
            Log.i(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " CREATE additional tabs");
            // Nothing is added without the shared activity context, which supplies the intents and
            // strings.
            if (AppSecUIMain.mContext != null) {
                Intent intent;
                TabHost tabHost = tabs;
                // Uscite allarme
                if (!TabUsciteActivity.MY_TAB_ADDED) {
                    // The MY_TAB_ADDED flag stops a second call from adding this tab again;
                    // removeTabs clears the flags so the next call rebuilds the tabs.
                    TabUsciteActivity.MY_TAB_POSITION = numTabs;
                    TabUsciteActivity.MY_TAB_ADDED = true;
                    intent = new Intent().setClass(AppSecUIMain.mContext, TabUsciteActivity.class);
                    tabIndicator[TabUsciteActivity.MY_TAB_POSITION] = createTabView(tabHost.getContext(),
                            AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_output),
                            AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(),
                                    "102", false));
                    TabHost.TabSpec tabUsciteView = tabHost.newTabSpec(
                            AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_output));
                    tabUsciteView.setIndicator(tabIndicator[TabUsciteActivity.MY_TAB_POSITION]);
                    tabUsciteView.setContent(intent);
                    tabHost.addTab(tabUsciteView);
                    numTabs += 1;
                }
                // Log eventi
                if (!TabLogActivity.MY_TAB_ADDED) {
                    // The log tab comes before the keys tab, so its position is one lower whenever
                    // both are added in the same call.
                    TabLogActivity.MY_TAB_POSITION = numTabs;
                    TabLogActivity.MY_TAB_ADDED = true;
                    intent = new Intent().setClass(AppSecUIMain.mContext, TabLogActivity.class);
                    tabIndicator[TabLogActivity.MY_TAB_POSITION] = createTabView(tabHost.getContext(),
                            AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_log_event),
                            AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(),
                                    "104", false));
                    TabHost.TabSpec tabLogView = tabHost.newTabSpec(
                            AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_log_event));
                    tabLogView.setIndicator(tabIndicator[TabLogActivity.MY_TAB_POSITION]);
                    tabLogView.setContent(intent);
                    tabHost.addTab(tabLogView);
                    numTabs += 1;
                }
                // Chiavi digitali
                if (!TabChiaviActivity.MY_TAB_ADDED) {
                    TabChiaviActivity.MY_TAB_POSITION = numTabs;
                    TabChiaviActivity.MY_TAB_ADDED = true;
                    intent = new Intent().setClass(AppSecUIMain.mContext, TabChiaviActivity.class);
                    tabIndicator[TabChiaviActivity.MY_TAB_POSITION] = createTabView(tabHost.getContext(),
                            AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_proxy_key),
                            AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(),
                                    "103", false));
                    TabHost.TabSpec tabChiaviView = tabHost.newTabSpec(
                            AppSecUIMain.mContext.getResources().getString(R.string.tab_alarm_proxy_key));
                    tabChiaviView.setIndicator(tabIndicator[TabChiaviActivity.MY_TAB_POSITION]);
                    tabChiaviView.setContent(intent);
                    tabHost.addTab(tabChiaviView);
                    numTabs += 1;
                }
            }
        }
    }

    /**
     * Add web tabs, as custom plugins
     * @param data JSON object containing the links info
     * @param addtabs If true, the tabs are added even if other tabs are already present
     */
    public void addWebTabs(HashMap<String, JSONArray> data, boolean addtabs) {
        // Runs when only the fixed tabs exist, or when addtabs asks to append anyway; a null or
        // empty map does nothing. The map holds parallel arrays under desc, link and icon, plus
        // optional type and visible.
        if ((numTabs <= MIN_TABS || addtabs) && data != null && data.size() != 0){
            Log.d(AppSecGlobals.TAG, AppSecGlobals.APP_NAME + " EXECUTING: Add web tabs");
            JSONArray desc = data.get("desc");
            JSONArray link = data.get("link");
            JSONArray icon = data.get("icon");
            JSONArray type = null;
            // A missing key makes HashMap.get return null; the defaults below then apply for every
            // entry.
            try { type = data.get("type"); } catch (Exception ex) {
                Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " Error getting TYPE info from JSON");
            }
            JSONArray vis = null;
            try { vis = data.get("visible"); } catch (Exception ex) {
                Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " Error getting VISIBLE info from JSON");
            }
            try {
                // Each slot is numTabs plus the entry index, so a hidden entry leaves a null slot
                // while numTabs grows only for visible ones. A slot reaching MAX_WEB_TABS throws,
                // and the catch below ends the loop, keeping the tabs already added.
                int tab_offset = numTabs;
                // The loop length comes from the icon array; link and desc must have at least as
                // many entries or getString throws and the loop stops.
                for (int index=0; index < icon.length(); index++) {
                    String iconObject = icon.getString(index);
                    String linkObject = link.getString(index);
                    String descObject = desc.getString(index);
                    // Without a type array, entries default to type 0, or to type 2 when addtabs
                    // is set; without a visible array every entry is shown. Only the last
                    // character of each value is compared.
                    String typeObject = "0";
                    if (type != null) typeObject = type.getString(index);
                    else if (addtabs) typeObject = "2";
                    String visObject = "1";
                    if (vis != null) visObject = vis.getString(index);
                    if (visObject.endsWith("1")) {
                        if (typeObject.endsWith("0")) {

                            // A remote connection goes through the local proxy address and port;
                            // otherwise the server IP and the database HTTP port are used. The URL
                            // holds only host and port, and the entry's link travels separately as
                            // an extra.
                            boolean use_remote = ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn);
                            String urlStr = "http://" + (use_remote
                                    ? AppSecGlobals.LOCAL_PROXY_ADDR
                                    : ConnectivityInfo.getServerIp(AppSecGlobals.force_remote_conn));
                            urlStr += ":" + (use_remote ? AppSecGlobals.LOCAL_PROXY_PORT
                                    : (int) RemoteComDataBase.HTTP_PORT);

                            // The extras give the tab activity its base URL, the link value, its
                            // own slot number and its icon key.
                            Intent intent = new Intent().setClass(AppSecUIMain.mContext, TabWebViewActivity.class);
                            intent.putExtra("vedo_tab_link", urlStr);
                            intent.putExtra("vedo_tab_obj", linkObject);
                            intent.putExtra("vedo_tab_num", tab_offset + index);
                            intent.putExtra("vedo_tab_icon", iconObject);
                            tabIndicator[tab_offset + index] = createTabView(tabs.getContext(), descObject,
                                    AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), iconObject, false));
                            TabHost.TabSpec tabplus = tabs.newTabSpec(descObject);
                            tabplus.setIndicator(tabIndicator[tab_offset + index]);
                            tabplus.setContent(intent);
                            tabs.addTab(tabplus);

                        } else if (typeObject.endsWith("1")) {

                            // Types 1 and 2 both use the bridge address, through the local bridge
                            // proxy when remote or the configured bridge server and port
                            // otherwise; they differ only in the activity class launched.
                            boolean use_remote = ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn);
                            String urlStr = "http://" + (use_remote
                                    ? AppSecGlobals.LOCAL_PROXY_BRIDGE_ADDR
                                    : ConnectivityInfo.getBridgeServerIp(AppSecGlobals.force_remote_conn));
                            urlStr += ":" + (use_remote ? AppSecGlobals.LOCAL_PROXY_BRIDGE_PORT
                                    : UiUnitSettings.getBridgeServerPort());

                            Intent intent = new Intent().setClass(AppSecUIMain.mContext, TabBridgeViewActivity.class);
                            intent.putExtra("vedo_tab_link", urlStr);
                            intent.putExtra("vedo_tab_obj", linkObject);
                            intent.putExtra("vedo_tab_num", tab_offset + index);
                            intent.putExtra("vedo_tab_icon", iconObject);
                            tabIndicator[tab_offset + index] = createTabView(tabs.getContext(), descObject,
                                    AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), iconObject, false));
                            TabHost.TabSpec tabplus = tabs.newTabSpec(descObject);
                            tabplus.setIndicator(tabIndicator[tab_offset + index]);
                            tabplus.setContent(intent);
                            tabs.addTab(tabplus);

                        } else if (typeObject.endsWith("2")) {

                            boolean use_remote = ConnectivityInfo.isRemoteConnection(AppSecGlobals.force_remote_conn);
                            String urlStr = "http://" + (use_remote
                                    ? AppSecGlobals.LOCAL_PROXY_BRIDGE_ADDR
                                    : ConnectivityInfo.getBridgeServerIp(AppSecGlobals.force_remote_conn));
                            urlStr += ":" + (use_remote ? AppSecGlobals.LOCAL_PROXY_BRIDGE_PORT
                                    : UiUnitSettings.getBridgeServerPort());

                            // Type 2 is also the default when addtabs is true and no type array
                            // was sent.
                            Intent intent = new Intent().setClass(AppSecUIMain.mContext, TabBridgeEvoViewActivity.class);
                            intent.putExtra("vedo_tab_link", urlStr);
                            intent.putExtra("vedo_tab_obj", linkObject);
                            intent.putExtra("vedo_tab_num", tab_offset + index);
                            intent.putExtra("vedo_tab_icon", iconObject);
                            tabIndicator[tab_offset + index] = createTabView(tabs.getContext(), descObject,
                                    AppSecUtils.getDrawableTabs(AppSecUIMain.mContext.getResources(), iconObject, false));
                            TabHost.TabSpec tabplus = tabs.newTabSpec(descObject);
                            tabplus.setIndicator(tabIndicator[tab_offset + index]);
                            tabplus.setContent(intent);
                            tabs.addTab(tabplus);

                        }
                        // Counted for every visible entry, including one whose type ends in none
                        // of 0, 1 or 2 and so adds no tab.
                        numTabs += 1;
                    }
                }
            } catch (Exception ex) {
                // Any failure ends the loop; tabs already added stay, and numTabs already counts
                // them.
                Log.w(AppSecGlobals.TAG_NETWORK, AppSecGlobals.APP_NAME + " Error getting data from JSON");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Remove all tabs beyond the minimum ones
     * @param destroy If set to true, the current tab objects are destroyed.
     * @param finish_act If set to true, the activities are finished
     */
    public void removeTabs(boolean destroy, boolean finish_act) {
        Log.d(AppSecGlobals.TAG, "[TAB] EXECUTING: Removing all web tabs: " + numTabs + " tabs - destroy: " + destroy);
        // Home is selected first, so no tab being removed is the current one.
        setTab(TabHomeActivity.MY_TAB_POSITION, false);
        // Destroy drops MIN_TABS to 1 so the loop also removes the scene tab; createTab then
        // rebuilds both after clearAllTabs.
        if (destroy) MIN_TABS = 1;
        // Walks from numTabs down to MIN_TABS, clearing the indicator slot each time and, on
        // destroy, releasing web views, finishing activities when asked and emptying the activity
        // slot.
        for (int index=numTabs; index > MIN_TABS - 1; index--) {
            tabs.getTabWidget().removeView(tabs.getTabWidget().getChildTabViewAt(index));
            // Guards the array writes; the widget removal above runs for every index.
            if (index < tabIndicator.length) {
                tabIndicator[index] = null;
                if (tabActivity[index] != null && destroy) {
                    if (tabActivity[index] instanceof TabWebInterface) {
                        ((TabWebInterface)tabActivity[index]).onDestroyWebView();
                    }
                    if (finish_act) {
                        tabActivity[index].finish();
                    }
                    tabActivity[index] = null;
                }
            }
        }
        // Cleared so the next additionalTabs call adds these tabs again.
        TabUsciteActivity.MY_TAB_ADDED = false;
        TabLogActivity.MY_TAB_ADDED = false;
        TabChiaviActivity.MY_TAB_ADDED = false;
        // With destroy every tab goes and createTab(false) rebuilds home too; without it
        // createTab(true) leaves the existing home tab in place.
        if (destroy) tabs.clearAllTabs();
        createTab(!destroy);
        // numTabs takes the MIN_TABS value that createTab has just set.
        numTabs 						= MIN_TABS;
        // The web and bridge data flags in RemoteComDataBase are lowered at the same time as the
        // tabs are rebuilt.
        RemoteComDataBase.webdata_added       	= false;
        RemoteComDataBase.webdata_alt_added 	= false;
        RemoteComDataBase.bridgedata_added 	= false;
    }

    /**
     * Set selected tab
     * @param tab The tab id
     * @param rememberPrev If set to true save the previous tab selected.
     */
    public void setTab(int tab, boolean rememberPrev) {
        // Only the first remembering call saves a tab, so nested calls keep the earliest one until
        // revertTab clears it.
        if (rememberPrev && previousTab == -1) {
            previousTab = tabs.getCurrentTab();
        }
        // A position at or past numTabs falls back to home. Example: with numTabs 2, setTab(5,
        // false) selects the home tab.
        int target = tab >= numTabs ? TabHomeActivity.MY_TAB_POSITION : tab;
        tabs.setCurrentTab(target);
    }

    /**
     * Restores the saved tab if there is one, clears the saved value, and refreshes with a reset
     * even when nothing was saved.
     */
    public void revertTab() {
        if (previousTab > -1) {
            setTab(previousTab, false);
        }
        previousTab = -1;
        refreshTabs(true);
    }

    /**
     * Inflates one tab indicator with the given label and icon; the tabsIcon and tabsText ids are
     * the ones refreshTabs and resetTab look up to recolour it. A null parent leaves layout
     * parameters to the TabWidget.
     */
    private View createTabView(Context context, String text, Drawable icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        ImageView im = (ImageView) view.findViewById(R.id.tabsIcon);
        im.setBackgroundDrawable(icon);
        tv.setText(text);
        return view;
    }

    /**
     * Execute the 1-level button operation only.
     * @param element The Address Book element holding the configuration info
     */
    public void executeAction(AddressBookElement element) {
        // Acts only when the last status is one of the two green states; otherwise the request is
        // logged and dropped with no message to the user.
        if ((StatusNotification._prev_status != StatusNotification.Selsalin_status.GREEN_STATE)
                && (StatusNotification._prev_status != StatusNotification.Selsalin_status.USER_GREEN_STATE)){
            Log.i(AppSecGlobals.TAG, "AZIONE NON ESEGUITA");

        }
        else if (AppSecEngine.getInstance().getSignalingHandler() != null &&
                AppSecEngine.getInstance().getSignalingHandler().nativeIsRtspInStableState()==0){

            // A handler reporting RTSP as unstable blocks the action with a toast; a missing
            // handler does not block, since it is created below.
            Log.i(AppSecGlobals.TAG, "AZIONE NON ESEGUITA - RTSP NOT IN STABLE STATE");
            Toast.makeText(AppSecGlobals.appContext, R.string.ActionNotPossible, Toast.LENGTH_SHORT).show();
        }else{
            // Schedules a UdpPacketSender at once on a new Timer thread, handing the timer to the
            // task; this runs before any branch, whatever the VIP type.
            Timer nettask = new Timer();
            nettask.schedule(new UdpPacketSender(nettask), 0L);

            if(AppSecEngine.getInstance().getSignalingHandler()==null){
                AppSecEngine.getInstance().createSignalingHandler(AppSecGlobals.appContext);
            }

            // Priority flags and the stored element are cleared on every action, so only the
            // branches that set elementBascula again (R, C and P) leave one recorded.
            AppSecEngine.getInstance().getSignalingHandler().resetPriorityFlags();
            //Reset bascula element
            AppSecEngine.getInstance().getSignalingHandler().elementBascula=null;

            SelsalinSignaling signal;
            int cam_id;
            boolean is_local;
            String cam_host;
            int port;
            int charnum;
            // The VIP type string picks the action; a type matching none of R, I, S, C, P, G or O
            // ends after the resets above.
            if(element.getVIPType().equals("R")) {
                // Test stream
                signal = AppSecEngine.getInstance().getSignalingHandler();
                signal.elementBascula=element;
                signal.setAlarm(getActivity(),AppSecGlobals.ALARM_CALL_OUTGOING_PEXT);
                signal.setAlarm(getActivity(),AppSecGlobals.ALARM_ENABLE_VIDEO);
                Log.d("HomeFragment", "Calling nativeVideoLoopStartRstp(..): " + RTSP_URL_MOCK);
                // Test branch: the outgoing-call and video alarms are raised, then the loop starts
                // on the fixed test stream with the literal arguments true and 12.
                signal.nativeVideoLoopStartRtsp(RTSP_URL_MOCK, true, 12);
            }
            else if(element.getVIPType().equals("I")) {
                // Internal unit
                charnum = AppSecUtils.parseSubAddress(element.getVIPSubaddr());
                // Internal unit: the sub-address is parsed into the call's channel number;
                // address, ports and bitrate come from ConnectivityInfo for the element's Palip
                // index, honouring the forced-remote flag.
                AppSecEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(),element.getVIPSubaddr());
                AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoingWithoutCRP(element.getVIPAddress(),charnum,128,0,ConnectivityInfo.getPalIpAddress(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getCspPort(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getStreamingPort(element.getPalip_num(),AppSecGlobals.force_remote_conn),ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn),true);

            }
            else if(element.getVIPType().equals("S")){
                AppSecEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(),null);
                // Same call as the internal unit, but with channel 0 and no sub-address sent.
                AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoingWithoutCRP(element.getVIPAddress(),0,128,0,ConnectivityInfo.getPalIpAddress(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getCspPort(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getStreamingPort(element.getPalip_num(),AppSecGlobals.force_remote_conn),ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn),true);

            }
            else if(element.getVIPType().equals("C")) {
                // Video Camera
                signal = AppSecEngine.getInstance().getSignalingHandler();
                signal.elementBascula=element;
                signal.sendVipAddress(element.getVIPAddress(),element.getVIPSubaddr());

                // charnum is the character code of the first sub-address character, while cam_id
                // is the whole sub-address as a number minus 4; a non-numeric sub-address throws
                // NumberFormatException here. Example: sub-address "6" gives cam_id 2.
                charnum = element.getVIPSubaddr().charAt(0);
                cam_id = Integer.valueOf(element.getVIPSubaddr()).intValue() - 4;	// parse cam_id
                // Local means a Wi-Fi connection with no forced remote connection.
                if (ConnectivityInfo.isConnectedWifi(AppSecGlobals.appContext) && !AppSecGlobals.force_remote_conn) {
                    is_local = true;
                } else {
                    is_local = false;
                }
                // RTSP is used for a positive cam_id on a local link, or when a high-resolution
                // remote stream is configured for this camera; otherwise the camera is reached
                // through a signaling call.
                if ((is_local && cam_id > 0) || (UiUnitSettings.getHiResCamRemote(element.getPalip_num(), cam_id))) {
                    signal.nativeVideoLoopStop();
                    // cam_id becomes zero-based while the camera tables are read at cam_id + 4.
                    // Example: sub-address "6" gives cam_id 2, then 1, and reads entry 5; the
                    // remote port lookup gets cam_id + 1, which is 2 again.
                    cam_id--;
                    cam_host = (RemoteComDataBase.PALIP[element.getPalip_num()].cam_host[cam_id + 4]).trim();
                    port = RemoteComDataBase.PALIP[element.getPalip_num()].cam_rtsp[cam_id + 4];
                    if (!is_local) {
                        cam_host = UiUnitSettings.getRemoteServerIp();
                        port = UiUnitSettings.getHiResCamRemotePort(element.getPalip_num(), cam_id + 1);
                    }
                    signal.setAlarm(getActivity(),AppSecGlobals.ALARM_CALL_OUTGOING_PEXT);
                    signal.setAlarm(getActivity(),AppSecGlobals.ALARM_ENABLE_VIDEO);


                    // The URL carries user and password from the camera table, then host, port and
                    // the stream path; the log line below prints only host and port.
                    RTSP_URL = "rtsp://"+ (RemoteComDataBase.PALIP[element.getPalip_num()].cam_user[cam_id + 4]).trim()
                            + ":" + (RemoteComDataBase.PALIP[element.getPalip_num()].cam_pwd[cam_id + 4]).trim()
                            + "@" + cam_host
                            +":" + port +(RemoteComDataBase.PALIP[element.getPalip_num()].cam_stream2[cam_id + 4]).trim();
                    Log.d(AppSecGlobals.TAG,"[HomeFragment] Calling nativeVideoLoopStartRstp(..): rtsp://" + cam_host + ":" + port);
                    // The frame rate comes from the Palip entry, and is_local is passed on to the
                    // native loop.
                    signal.nativeVideoLoopStartRtsp(RTSP_URL,is_local,RemoteComDataBase.PALIP[element.getPalip_num()].cam_fps);

                } else {
                    Log.d(AppSecGlobals.TAG,"[HomeFragment] Calling nativeCmSignalingCallOutgoingWithoutCRP(..): " + charnum);
                    // An RTSP loop started earlier is stopped before the signaling call, and
                    // RTSP_URL is emptied so later calls skip this step.
                    if(RTSP_URL.length() > 0) {
                        RTSP_URL = "";
                        signal.nativeVideoLoopStop();
                    }

                    // The channel is the character code minus one, with 64 as the third argument
                    // where the unit branches pass 128.
                    charnum--;
                    signal.nativeSelsalinSignalingCallOutgoingWithoutCRP(element.getVIPAddress(),charnum,64,0,ConnectivityInfo.getPalIpAddress(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getCspPort(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getStreamingPort(element.getPalip_num(),AppSecGlobals.force_remote_conn),ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn),true);
                }

            }
            else if(element.getVIPType().equals("P")){
                // Porter
                AppSecEngine.getInstance().getSignalingHandler().elementBascula=element;
                AppSecEngine.getInstance().getSignalingHandler().sendVipAddress(element.getVIPAddress(),null);
                // Porter: the element is recorded, the address is sent without a sub-address and
                // the call uses channel 0 with 64.
                AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingCallOutgoingWithoutCRP(element.getVIPAddress(),0,64,0,ConnectivityInfo.getPalIpAddress(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getCspPort(element.getPalip_num(),AppSecGlobals.force_remote_conn), ConnectivityInfo.getStreamingPort(element.getPalip_num(),AppSecGlobals.force_remote_conn),ConnectivityInfo.getBitrate(AppSecGlobals.force_remote_conn),true);
            }

            else if(element.getVIPType().equals("G")){
                //Digital IO
                AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingSetOutput(element.getVIPAddress(),Integer.valueOf(element.getVIPExtnum()), Integer.valueOf(element.getVIPRelay())+1);
            }else if(element.getVIPType().equals("O")){
                //Remote open
                if(((AppSecUIMain)AppSecUIMain.mContext).isSecondaryShown() && element.getVIPAddress().equals((AppSecEngine.getInstance().getPeerVipAddress())))
                    AppSecEngine.getInstance().getSignalingHandler().onCallSelsalinAction(Integer.valueOf(element.getVIPRelay())+1, element.getVIPAddress(), -1,null);
                else AppSecEngine.getInstance().getSignalingHandler().nativeSelsalinSignalingSetOpendoor(element.getVIPAddress(),Integer.valueOf(element.getVIPRelay())+1);
            }
        }

    }

    /**
     * Shows the expand and toggle buttons only when show is true and, after checkOrientation, the
     * activity is not in landscape; otherwise hides both. The expand icon is reset each time they
     * are shown.
     */
    public void showContextMenu(boolean show){
        if(AppSecUIMain.mContext != null){
            ((AppSecUIMain)AppSecUIMain.mContext).checkOrientation();
            if(show && !((AppSecUIMain)AppSecUIMain.mContext).isLandscape()){
                showMoreButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expand, 0);
                showMoreButton.setVisibility(View.VISIBLE);
                basculaButton.setVisibility(View.VISIBLE);
            }else {
                showMoreButton.setVisibility(View.GONE);
                basculaButton.setVisibility(View.GONE);
            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Pauses the embedded tab activities; isFinishing tells the manager whether they end along
        // with the host.
        mLocalActivityManager.dispatchPause(getActivity().isFinishing());
    }


    @Override
    public void onResume() {
        super.onResume();
        // The server name is read again on every resume, not only when the view is created.
        text_device_name.setText(UiUnitSettings.getServerName());
        // update home fragment
        TabHomeActivity home = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        // The refresh runs even when the home slot is empty; the null check below only logs.
        refreshTabs(true);
        if (home == null) {
            Log.i(AppSecGlobals.TAG, "Impossible refesh home grid");
        }
        // Embedded activities resume after the tab content has been refreshed.
        mLocalActivityManager.dispatchResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The embedded tab activities end with the host, as they were paused and resumed with it.
        mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
    }

    //	Custom tab
    public View getTabView(int tabPos){
        // Selecting the tab is a side effect: the returned view belongs to the now current tab,
        // and an out-of-range position returns the home one.
        setTab(tabPos, false);
        return tabs.getCurrentTabView();
    }

    public TabWidget getTabWidget(){
        return tabs.getTabWidget();
    }

    public void showGrab() {
        // Counts grabs for the engine's current Palip entry; once the count equals that entry's
        // num_grabs the grab is shown and the counter restarts. Example: with num_grabs 3 the
        // third call displays it.
        grab_counter++;
        if(grab_counter == RemoteComDataBase.PALIP[AppSecEngine.getInstance().getGrabPalIp()].num_grabs) {
            TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
            act.showGrab(AppSecEngine.getInstance().getGrabPalIp(),AppSecEngine.getInstance().getGrabImgId());
            grab_counter =0;
            // After display the progress dialog closes and the Palip communication handler stops;
            // phones hide the status button, and home is selected.
            AppSecEngine.getInstance().dismissProgressDialog(false);
            AppSecEngine.getInstance().stopPalIpComHandler();
            if(!AppSecUtils.isTabletDevice(AppSecGlobals.appContext)) statoCentraleLayer.setVisibility(View.INVISIBLE);
            setTab(TabHomeActivity.MY_TAB_POSITION, false);
        }
    }

    public void showMediaBrowser(){

        // The path is external storage, then base_media_url, then the server name, with a trailing
        // separator.
        String rootPath = Environment.getExternalStorageDirectory()+File.separator + AppSecGlobals.base_media_url + File.separator+UiUnitSettings.getServerName()+File.separator;
        TabHomeActivity tab = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        tab.showMediaBrowser(rootPath);
        // The status button is hidden on every device here, while the stream and grab paths hide
        // it only on phones.
        statoCentraleLayer.setVisibility(View.INVISIBLE);
    }

    public void showCamStream(){
        // Phones hide the status button while the stream covers the home tab; tablets keep it.
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.showCamStream();
        if(!AppSecUtils.isTabletDevice(AppSecGlobals.appContext)) statoCentraleLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * answer decides whether the answer button shows and whether the start-sound message is sent;
     * the hang-up button shows in both cases.
     */
    public void showInterCallStream(boolean answer, String title){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.showInterCallStream(title);
        showCallButtons(answer);
        if (answer) AppSecService.soundMessageToHandler("START_SOUND_EVENT", true, false);
        if(!AppSecUtils.isTabletDevice(AppSecGlobals.appContext)) statoCentraleLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Both video-recording methods forward to the home activity, so its slot must be filled.
     */
    public void showVideoRecOnAlarm(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.showVideoRecOnAlarm();
    }

    public void stopVideoRecOnAlarm(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.stopVideoRecOnAlarm();
    }

    /**
     * Hides every function and toggle button before showing the intercom controls; the null checks
     * cover phone views missing from the layout.
     */
    public void showCallButtons(boolean show_answer){
        Log.d(AppSecGlobals.TAG_VIDEO,"[VIDEO] Inside HomeFragment: show BUTTONS");
        f1Button.setVisibility(View.GONE);
        f2Button.setVisibility(View.GONE);
        f3Button.setVisibility(View.GONE);
        f4Button.setVisibility(View.GONE);
        f5Button.setVisibility(View.GONE);
        f6Button.setVisibility(View.GONE);
        f7Button.setVisibility(View.GONE);
        f8Button.setVisibility(View.GONE);
        basculaButton.setVisibility(Button.GONE);
        videoAlarmButton.setVisibility(Button.GONE);

        if(phoneLayout != null) phoneLayout.setVisibility(View.VISIBLE);
        if(phoneButton != null) phoneButton.setVisibility(show_answer ? View.VISIBLE : View.GONE);
        if(phoneEndButton != null) phoneEndButton.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the function row only when no grab is on screen: f1 to f4 always reappear, and f5
     * to f8 only from database version 26 and when the low four bits of their KEYFx entry are
     * non-zero. The phone buttons are hidden either way.
     */
    private void showVedoButtons(){
        TabHomeActivity home = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        if(!home.isVideoGrabVisible()){

            f1Button.setVisibility(View.VISIBLE);
            f2Button.setVisibility(View.VISIBLE);
            f3Button.setVisibility(View.VISIBLE);
            f4Button.setVisibility(View.VISIBLE);
            if (UiUnitSettings.getDbVersion() >= RemoteComDataBase.DB_VERSION_26) {
                // Example: a KEYFx entry of 0x30 has low nibble 0, so its button is hidden.
                byte type5 = (byte) (RemoteComDataBase.KEYFx[4]&0x0F);
                byte type6 = (byte) (RemoteComDataBase.KEYFx[5]&0x0F);
                byte type7 = (byte) (RemoteComDataBase.KEYFx[6]&0x0F);
                byte type8 = (byte) (RemoteComDataBase.KEYFx[7]&0x0F);
                if (type5 == 0) f5Button.setVisibility(View.GONE); else f5Button.setVisibility(View.VISIBLE);
                if (type6 == 0) f6Button.setVisibility(View.GONE); else f6Button.setVisibility(View.VISIBLE);
                if (type7 == 0) f7Button.setVisibility(View.GONE); else f7Button.setVisibility(View.VISIBLE);
                if (type8 == 0) f8Button.setVisibility(View.GONE); else f8Button.setVisibility(View.VISIBLE);
            }
            basculaButton.setVisibility(Button.GONE);
            videoAlarmButton.setVisibility(Button.GONE);

        }
        if(phoneButton != null) phoneButton.setVisibility(View.GONE);
        if(phoneEndButton != null) phoneEndButton.setVisibility(View.GONE);
    }

    public void prepareForStream(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.prepareForStream();
    }

    /**
     * Closes stream and grab, clears the engine's grab info, restores the function row and status
     * button, then sends the stop-sound message.
     */
    public void hideGrab(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.hideStreamAndGrab();
        AppSecEngine.getInstance().resetGrabInfo();

        basculaButton.setVisibility(Button.GONE);
        videoAlarmButton.setVisibility(Button.GONE);
        showVedoButtons();
        statoCentraleLayer.setVisibility(View.VISIBLE);

        AppSecService.soundMessageToHandler("STOP_SOUND_EVENT", false, false);
    }

    /**
     * Both hide methods give the status button back and ask the engine to show the panel status.
     */
    public void hideStatoAreeDetails(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.hideStatoAree();
        statoCentraleLayer.setVisibility(View.VISIBLE);
        AppSecEngine.getInstance().showStatoCentrale();
    }

    public void hideMediaBrowser(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.hideMediaBrowser();
        statoCentraleLayer.setVisibility(View.VISIBLE);
        AppSecEngine.getInstance().showStatoCentrale();
    }

    public boolean isVideoGrabVisible(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        return act.isVideoGrabVisible();
    }

    public void disableVideo(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.disableVideo();
    }

    public void nullVideo(){
        TabHomeActivity act = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        act.nullVideo();
    }

    /**
     * Looks up every button in the given root, hides the function and toggle buttons, wires the
     * status button and clears the function-button listeners; the static fields then point at this
     * layout's views.
     */
    public void buttonCreation(View act){
        Log.d(AppSecGlobals.TAG_VIDEO, "[VIDEO] Inside HomeFragment: Create new BUTTONS");
        buttonLayer = (LinearLayout) act.findViewById(R.id.buttonContainerVideoFrgm);

        f1Button = (Button) act.findViewById(R.id.f1Button);
        f2Button = (Button) act.findViewById(R.id.f2Button);
        f3Button = (Button) act.findViewById(R.id.f3Button);
        f4Button = (Button) act.findViewById(R.id.f4Button);
        f5Button = (Button) act.findViewById(R.id.f5Button);
        f6Button = (Button) act.findViewById(R.id.f6Button);
        f7Button = (Button) act.findViewById(R.id.f7Button);
        f8Button = (Button) act.findViewById(R.id.f8Button);
        basculaButton = (Button) act.findViewById(R.id.basculaButtonVideo);
        videoAlarmButton = (Button) act.findViewById(R.id.videoAlarmButton);
        phoneButton = (Button) act.findViewById(R.id.btnPhone);
        phoneEndButton = (Button) act.findViewById(R.id.btnPhoneEnd);

        // Every function button starts hidden; setVedoButtonBehaviour or showVedoButtons decide
        // later which ones appear.
        f1Button.setVisibility(View.GONE);
        f2Button.setVisibility(View.GONE);
        f3Button.setVisibility(View.GONE);
        f4Button.setVisibility(View.GONE);
        f5Button.setVisibility(View.GONE);
        f6Button.setVisibility(View.GONE);
        f7Button.setVisibility(View.GONE);
        f8Button.setVisibility(View.GONE);
        basculaButton.setVisibility(Button.GONE);
        videoAlarmButton.setVisibility(Button.GONE);
        //Stato Aree
        statoCentraleLayer = (LinearLayout) act.findViewById(R.id.buttonContainerStatoCentrale);
        statoCentraleButton = (Button) act.findViewById(R.id.statoCentraleButton);
        statoCentraleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the area details in the home tab and hides the status button until a hide
                // method shows it again.
                TabHomeActivity tab = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
                tab.statoAreeDetails();
                statoCentraleLayer.setVisibility(View.INVISIBLE);
            }
        });

        // Called last, so the function buttons keep inert listeners until setVedoButtonBehaviour
        // wires them.
        resetButtonsBehaviour();
    }

    /**
     * Replaces the listeners of f1 to f8 with ones that do nothing, so actions wired for an
     * earlier configuration stop firing. onTouch returns false so normal press handling goes on;
     * long presses on f2 to f8 return true and are consumed, while f1 returns false.
     */
    private void resetButtonsBehaviour(){
        Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Inside HomeFragment: Reset BUTTONS behaviour");
        f1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        f1Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        f1Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        f2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        f2Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        f2Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        f2Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        f3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        f3Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f3Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        f3Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        f4Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f4Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        f4Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        f5Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f5Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        f5Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        f6Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f6Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        f6Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        f7Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f7Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        f7Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        f8Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
        f8Button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });
        f8Button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return false;
            }
        });
    }

    public void setVedoButtonBehaviour(){
        Log.i(AppSecGlobals.TAG_VIDEO, "[VIDEO] Inside HomeFragment: Set BUTTONS behaviour");
        // Each KEYFx entry drives one button: -1 hides it; otherwise the low four bits are the
        // command type and the bits from 4 up the option. Example: 0x235 gives type 5 and option
        // 0x23.
        if(RemoteComDataBase.KEYFx[0] == -1){
            f1Button.setVisibility(View.GONE);
        }
        else{
            // With type 0, f1 to f4 show a fixed numbered drawable and get no new listeners here,
            // while f5 to f8 are hidden.
            byte type = (byte) (RemoteComDataBase.KEYFx[0]&0x0F);
            if(type != 0){
                f1Button.setVisibility(Button.VISIBLE);
                // The icon is chosen from the whole KEYFx value, with the pressed flag false.
                f1Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[0], false),0,0);
                f1Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // KEYFx is read again at click time, so a later change to the entry takes
                        // effect without rewiring; the user confirms through requestCmdConfirm
                        // with the entry's KEYFx_DESC text.
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[0]&0x0F);
                        // Shift right by 4, then keep 16 bits; the cast to short turns option
                        // values from 0x8000 up into negative numbers.
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[0]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[0],cmd_type,cmd_opt);
                    }
                });
                f1Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A long press records button number 1 and returns true, so no click
                        // follows and requestCmdConfirm is not called for that press.
                        fxbutton_pushed = 1;
                        return true;
                    }
                });
                f1Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Any event other than ACTION_UP shows the pressed icon; on release the
                        // normal icon returns, and a pending long press runs
                        // checkAndStartStatoUscite and is cleared. Returning false leaves click
                        // and long-click detection to the button.
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f1Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[0], false),0,0);
                        else f1Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[0], true),0,0);
                        if(event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }
                        return false;
                    }
                });
            }
            else{
                // Type 0 keeps the button visible with the fixed drawable for key 1 and whatever
                // listeners it already had.
                f1Button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tx_funzione_1, 0, 0);
                f1Button.setVisibility(View.VISIBLE);
            }
        }
        if(RemoteComDataBase.KEYFx[1] == -1){
            f2Button.setVisibility(View.GONE);
        }
        else{
            // Same decoding as f1, for KEYFx[1]; a long press records 2.
            byte type = (byte) (RemoteComDataBase.KEYFx[1]&0x0F);
            if(type != 0){
                f2Button.setVisibility(Button.VISIBLE);
                f2Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[1], false),0,0);
                f2Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[1]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[1]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[1],cmd_type,cmd_opt);
                    }
                });
                f2Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 2;
                        return true;
                    }
                });
                f2Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f2Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[1], false),0,0);
                        else f2Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[1], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else{
                f2Button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tx_funzione_2, 0, 0);
                f2Button.setVisibility(View.VISIBLE);
            }
        }

        if(RemoteComDataBase.KEYFx[2] == -1){
            f3Button.setVisibility(View.GONE);
        }else{
            // Same decoding for KEYFx[2]; a long press records 3.
            byte type = (byte) (RemoteComDataBase.KEYFx[2]&0x0F);
            if(type != 0){
                f3Button.setVisibility(Button.VISIBLE);
                f3Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[2], false),0,0);
                f3Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[2]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[2]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[2],cmd_type,cmd_opt);
                    }
                });
                f3Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 3;
                        return true;
                    }
                });
                f3Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f3Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[2], false),0,0);
                        else f3Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[2], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else{
                f3Button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tx_funzione_3, 0, 0);
                f3Button.setVisibility(View.VISIBLE);
            }
        }

        if(RemoteComDataBase.KEYFx[3] == -1){
            f4Button.setVisibility(View.GONE);
        }
        else{
            // Same decoding for KEYFx[3]; a long press records 4.
            byte type = (byte) (RemoteComDataBase.KEYFx[3]&0x0F);
            if(type != 0){
                f4Button.setVisibility(Button.VISIBLE);
                f4Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[3], false),0,0);
                f4Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[3]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[3]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[3],cmd_type,cmd_opt);
                    }
                });
                f4Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 4;
                        return true;
                    }
                });
                f4Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f4Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[3], false),0,0);
                        else f4Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[3], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else{
                f4Button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.tx_funzione_4, 0, 0);
                f4Button.setVisibility(View.VISIBLE);
            }
        }
        if(RemoteComDataBase.KEYFx[4] == -1){
            f5Button.setVisibility(View.GONE);
        }
        else{
            // From f5 on, the pattern is the same, but type 0 hides the button instead of showing
            // a fixed drawable.
            byte type = (byte) (RemoteComDataBase.KEYFx[4]&0x0F);
            if(type != 0){
                f5Button.setVisibility(Button.VISIBLE);
                f5Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[4], false),0,0);
                f5Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[4]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[4]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[4],cmd_type,cmd_opt);
                    }
                });
                f5Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 5;
                        return true;
                    }
                });
                f5Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f5Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[4], false),0,0);
                        else f5Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[4], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else {
                // The drawable is cleared as well, so a later showVedoButtons call that makes the
                // button visible shows no stale icon.
                f5Button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                f5Button.setVisibility(View.GONE);
            }
        }
        if(RemoteComDataBase.KEYFx[5] == -1){
            f6Button.setVisibility(View.GONE);
        }
        else{
            byte type = (byte) (RemoteComDataBase.KEYFx[5]&0x0F);
            if(type != 0){
                f6Button.setVisibility(Button.VISIBLE);
                f6Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[5], false),0,0);
                f6Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[5]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[5]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[5],cmd_type,cmd_opt);
                    }
                });
                f6Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 6;
                        return true;
                    }
                });
                f6Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f6Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[5], false),0,0);
                        else f6Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[5], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else {
                f6Button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                f6Button.setVisibility(View.GONE);
            }
        }
        if(RemoteComDataBase.KEYFx[6] == -1){
            f7Button.setVisibility(View.GONE);
        }
        else{
            byte type = (byte) (RemoteComDataBase.KEYFx[6]&0x0F);
            if(type != 0){
                f7Button.setVisibility(Button.VISIBLE);
                f7Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[6], false),0,0);
                f7Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[6]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[6]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[6],cmd_type,cmd_opt);
                    }
                });
                f7Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 7;
                        return true;
                    }
                });
                f7Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f7Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[6], false),0,0);
                        else f7Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[6], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else {
                f7Button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                f7Button.setVisibility(View.GONE);
            }
        }
        if(RemoteComDataBase.KEYFx[7] == -1){
            f8Button.setVisibility(View.GONE);
        }
        else{
            byte type = (byte) (RemoteComDataBase.KEYFx[7]&0x0F);
            if(type != 0){
                f8Button.setVisibility(Button.VISIBLE);
                f8Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[7], false),0,0);
                f8Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        byte cmd_type = (byte) (RemoteComDataBase.KEYFx[7]&0x0F);
                        short cmd_opt =(short) ((RemoteComDataBase.KEYFx[7]>>4)&0x0FFFF);
                        AppSecEngine.getInstance().requestCmdConfirm(AppSecEngine.getCurrentCtx(),RemoteComDataBase.KEYFx_DESC[7],cmd_type,cmd_opt);
                    }
                });
                f8Button.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        fxbutton_pushed = 8;
                        return true;
                    }
                });
                f8Button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            f8Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[7], false),0,0);
                        else f8Button.setCompoundDrawablesWithIntrinsicBounds(0,AppSecUtils.getDrawableActions(RemoteComDataBase.KEYFx[7], true),0,0);
                        if (event.getAction() == MotionEvent.ACTION_UP && fxbutton_pushed > 0) {
                            if (AppSecUIMain.mContext != null) checkAndStartStatoUscite(fxbutton_pushed);
                            fxbutton_pushed = 0;
                        }

                        return false;
                    }
                });
            }
            else {
                f8Button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                f8Button.setVisibility(View.GONE);
            }
        }
    }


    /**
     * pushed is the 1-based button number from a long press, and 0 means none. Only the three
     * RemoteComRT output commands tested below restart the outputs-status updater, with the
     * 0-based index. Example: a long press on f3 gives index 2 and reads KEYFx[2].
     */
    protected void checkAndStartStatoUscite(int pushed) {
        if (pushed != 0) {
            int cmd_index = pushed -1;
            byte cmd_type = (byte) (RemoteComDataBase.KEYFx[cmd_index]&0x0F);
            if ((cmd_type == RemoteComRT.CMD_AZIONE_ATTIVA_USCITA || cmd_type == RemoteComRT.CMD_AZIONE_DISATTIVA_USCITA || cmd_type == RemoteComRT.CMD_AZIONE_BASCULA_USCITA)) {
                if (AppSecUIMain.mContext != null) ((AppSecUIMain)AppSecUIMain.mContext).restartStatoUsciteUpdater(cmd_index);
            }
        }
    }

    /**
     * Forwards to the home activity; like the other forwarders it needs the home slot filled.
     */
    public void updateStatoAree(){
        TabHomeActivity tab = (TabHomeActivity) tabActivity[TabHomeActivity.MY_TAB_POSITION];
        tab.updateStatoAree();
    }

}
