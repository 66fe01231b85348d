/*
 * Robolectric tests of the SDK details helper's static methods, imported wholesale, run against a
 * real application context. The app's label, version name, telephony, location, permissions and
 * package manager are set through shadows. setUp gives every test the same app name and version.
 * The telephony manager kept in a field lets each test feed SIM, carrier and network values before
 * calling the helper. Most assertions read the JSON object under SDK_DATA from
 * createSdkDetailsJSON, which the sdkData shortcut wraps. Others check the helper's walk up the
 * view tree, device naming and SIM country handling.
 */
package com.cyratra.android.utils;

import static com.cyratra.android.utils.TBLSdkDetailsHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.view.ScrollingView;

import com.cyratra.android.Taboola;
import com.cyratra.android.global_components.monitor.TBLSimCodeChange;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TBLSdkDetailsHelperTest {

    private Application app;
    /**
     * Shared so tests can set SIM country, carrier and data network type through its shadow before
     * the helper reads them.
     */
    private TelephonyManager tm;

    /** A pager-like container of an app that uses the library's scrolling interface. */
    static class Pager extends FrameLayout implements ScrollingView {
        Pager(Context context) {
            super(context);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // What an app's manifest would carry.
        app.getApplicationInfo().nonLocalizedLabel = "Maps & More";
        // The version name goes into the package manager's own record for this package, which the
        // helper is expected to return as APP_VERSION and from getAppVersion.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.0";
    }

    /**
     * Builds the payload with no mediation name and a null last argument, and returns only its
     * SDK_DATA object; disableLocation decides whether a LOCATION entry may appear.
     */
    private JSONObject sdkData(boolean disableLocation) throws Exception {
        return createSdkDetailsJSON(app, null, SDK_TYPE_API, disableLocation, null).getJSONObject(SDK_DATA);
    }

    @Test
    public void detailsPayload() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.08512);
        fix.setLongitude(-34.775);
        // The provider must be enabled and hold a last known fix for the payload to carry a
        // location; the shadow hands back the fix set here.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The final true is expected to add the OMSDK flag at the root, outside SDK_DATA.
        JSONObject root = createSdkDetailsJSON(app, "mediator", SDK_TYPE_API, false, true);
        assertTrue(root.getBoolean(OMSDK));
        JSONObject data = root.getJSONObject(SDK_DATA);
        assertEquals(app.getPackageName(), data.getString(APP_ID));
        assertEquals("2.1.0", data.getString(APP_VERSION));
        // The label's ampersand comes back HTML-escaped in the payload, while getApplicationName
        // later returns it unescaped.
        assertEquals("Maps &amp; More", data.getString(APP_NAME));
        assertEquals("mediator", data.getString(MEDIATED_VIA));
        assertEquals(ANDROID, data.getString(OS));
        assertEquals(android.os.Build.VERSION.RELEASE, data.getString(OS_VERSION));
        // The main language is expected as a three-letter code.
        assertEquals("eng", data.getJSONObject(LANGUAGES_ROOT).getString(MAIN_LANGUAGE));
        assertEquals(getDisplayWidth(app), data.getJSONObject(SCREEN_SIZE).getInt(WIDTH));
        assertTrue(data.getJSONObject(SCREEN_SIZE).getInt(HEIGHT) > 0);
        JSONObject loc = data.getJSONObject(LOCATION);
        // Coordinates are rounded to two decimal places and compared with zero tolerance, so
        // 32.08512 must give exactly 32.09 and -34.775 exactly -34.78.
        assertEquals(32.09, loc.getDouble(LAT), 0);
        assertEquals(-34.78, loc.getDouble(LON), 0);

        assertFalse(sdkData(true).has(LOCATION));
        // The three-argument overload leaves the OMSDK key out entirely rather than writing false.
        assertFalse(createSdkDetailsJSON(app, null, SDK_TYPE_JS).has(OMSDK));
        JSONObject fromString = new JSONObject(createSdkJsonString(app, null, SDK_TYPE_JS, true)).getJSONObject(SDK_DATA);
        assertEquals(SDK_TYPE_JS, fromString.getString(SDK_TYPE));
        assertFalse(fromString.has(LOCATION));
        // The map form holds the whole payload as a JSON string under ROOT_KEY.
        HashMap<String, String> map = createSdkDetailsMap(app, null, SDK_TYPE_WIDGET);
        assertEquals(SDK_TYPE_WIDGET, new JSONObject(map.get(ROOT_KEY)).getJSONObject(SDK_DATA).getString(SDK_TYPE));

        TBLSDKDetailsAdditionalData withPlugin = new TBLSDKDetailsAdditionalData(null, SDK_TYPE_API, null, false, null);
        // Plugin data is merged into SDK_DATA over the helper's own values, so its OS entry
        // replaces ANDROID and its extra key is added.
        withPlugin.getPluginAdditionalData().put(OS, "plugin-os").put("plg", 7);
        JSONObject audience = new JSONObject().put("seg", "a");
        JSONObject plugged = createSdkDetailsJSON(app, withPlugin, audience).getJSONObject(SDK_DATA);
        assertEquals("plugin-os", plugged.getString(OS));
        assertEquals(7, plugged.getInt("plg"));
        assertEquals("a", plugged.getJSONObject(AUDIENCE_NETWORK_DATA).getString("seg"));
        // No location is expected in this payload, even though the device fix set above is still
        // there.
        assertFalse(plugged.has(LOCATION));
    }

    @Test
    public void bridgeInfo() throws Exception {
        // Initialization must come first so that an advertising id is held; the bridge's deviceId
        // is expected to be that same id.
        Taboola.init(app);
        JSONObject bridge = getBridgeInfo(app, null, SDK_TYPE_WIDGET);
        String held = Taboola.getTaboolaImpl().getAdvertisingIdInfo().getAdvertisingId();
        assertFalse(held.isEmpty());
        assertEquals(held, bridge.getString("deviceId"));
        assertEquals(app.getPackageName(), bridge.getString("BundleName"));
        assertEquals("Maps &amp; More", bridge.getString("AppName"));
        assertEquals(SDK_TYPE_WIDGET, bridge.getString("SDKType"));
        assertEquals(getDeviceName(), bridge.getString("model"));
    }

    @Test
    public void scrollingParentAndFocus() {
        ScrollView scroll = new ScrollView(app);
        LinearLayout column = new LinearLayout(app);
        View ad = new View(app);
        scroll.addView(column);
        column.addView(ad);
        // The search passes over the plain LinearLayout to the ScrollView above it, and a plain
        // ScrollView parent does not call for removing focus.
        assertSame(scroll, getParentScrollView(ad));
        assertFalse(shouldRemoveFocus(ad));
    }

    @Test
    public void simCountry() {
        // With no SIM country set, the helper returns null.
        assertNull(getSimCountryIso(app));
        shadowOf(tm).setSimCountryIso("fr");
        assertEquals("fr", getSimCountryIso(app));
        // An empty country leaves the last non-empty code in place, while a new non-empty code
        // replaces it.
        shadowOf(tm).setSimCountryIso("");
        assertEquals("fr", getSimCountryIso(app));
        shadowOf(tm).setSimCountryIso("it");
        assertEquals("it", getSimCountryIso(app));
        // Cleared again, so the final "it" can only come from the code kept earlier.
        shadowOf(tm).setSimCountryIso("");

        // A key that doesn't match, or no key, leaves the code unforced and returns false; passing
        // such a change, or null, to verifyIfNeededToChangeSimCode must leave the stored code as
        // it was.
        assertFalse(forceSimCountryCode("de", "wrong"));
        assertFalse(forceSimCountryCode("de", null));
        verifyIfNeededToChangeSimCode(new TBLSimCodeChange("de", "wrong"));
        verifyIfNeededToChangeSimCode(null);
        assertEquals("it", getSimCountryIso(app));
    }

    @Test
    public void deviceAndAppLookups() {
        // A null context gives an empty browser name rather than throwing.
        assertEquals("", getDefaultBrowser(null));
        ResolveInfo browser = new ResolveInfo();
        browser.nonLocalizedLabel = "Web Browser";
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        // Registering an activity for a web view intent makes it the resolved browser, whose label
        // is returned.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), browser);
        assertEquals("Web Browser", getDefaultBrowser(app));

        shadowOf(tm).setNetworkOperatorName("Carrier One");
        assertEquals("Carrier One", getCarrier(app));
        assertEquals("2.1.0", getAppVersion(app));
        assertEquals(app.getPackageName(), getPackageInfo(app).packageName);
        assertEquals("Maps & More", getApplicationName(app));

        // The manufacturer is capitalized and put before the model; when the model already begins
        // with the manufacturer, only the model is returned, capitalized.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        assertEquals("Samsung SM-G991B", getDeviceName());
        ShadowBuild.setManufacturer("motorola");
        ShadowBuild.setModel("motorola edge");
        assertEquals("Motorola edge", getDeviceName());

        assertEquals(app.getResources().getDisplayMetrics().widthPixels, getDisplayWidth(app));
        assertEquals(app.getResources().getDisplayMetrics().heightPixels, getDisplayHeight(app));
    }

    @Test
    public void networkClassFromDataNetworkTypeAndPermission() throws Exception {
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Without READ_PHONE_STATE the data network type isn't used, and the network type is
        // expected as NT_WIFI even though LTE is set.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(NT_WIFI, sdkData(true).getString(NETWORK_TYPE));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Each data network type is paired with its expected class by index: LTE gives 4G, EDGE
        // 2G, HSPAP and IWLAN 3G, and NR gives NT_WIFI.
        int[] types = {TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_IWLAN, TelephonyManager.NETWORK_TYPE_NR};
        String[] classes = {NT_4G, NT_2G, NT_3G, NT_3G, NT_WIFI};
        for (int i = 0; i < types.length; i++) {
            shadowOf(tm).setDataNetworkType(types[i]);
            assertEquals(classes[i], sdkData(true).getString(NETWORK_TYPE));
        }
    }

    @Test
    public void firstScrollingAncestorFoundByClassName() {
        ScrollView scroll = new ScrollView(app);
        // An anonymous subclass, so its own class declares no interface; ScrollingView has to be
        // found through the Pager superclass.
        Pager pager = new Pager(app) {
        };
        FrameLayout frame = new FrameLayout(app);
        View ad = new View(app);
        scroll.addView(pager);
        pager.addView(frame);
        frame.addView(ad);
        // The nearest scrolling ancestor wins over the ScrollView further up, and one that
        // implements ScrollingView calls for removing focus.
        assertSame(pager, getParentScrollView(ad));
        assertTrue(shouldRemoveFocus(ad));

        View detached = new View(app);
        // A view with no parent has no scrolling ancestor and keeps its focus.
        assertNull(getParentScrollView(detached));
        assertFalse(shouldRemoveFocus(detached));
    }
}
