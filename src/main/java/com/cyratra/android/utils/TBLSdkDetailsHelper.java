/*
 * Gathers app, device, locale, network, memory, screen and optional location details into a JSON
 * payload, and offers static helpers for view-hierarchy checks and SIM country lookup. The shorter
 * createSdkDetailsJSON overloads all lead to the one taking TBLSDKDetailsAdditionalData, which
 * calls the private getters in turn. Each getter runs in its own try block, so a failure only
 * omits that key. getBridgeInfo reuses the payload and flattens part of it under different key
 * names. Two static fields hold shared state: an application name cached on first use, and a SIM
 * country override set by forceSimCountryCode and read by getSimCountryIso, which the language
 * section also calls.
 */
package com.cyratra.android.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.cyratra.android.Taboola;
import com.cyratra.android.global_components.advertisingid.TBLAdvertisingIdInfo;
import com.cyratra.android.global_components.monitor.TBLSimCodeChange;
import com.cyratra.lightnetwork.utils.PermissionUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only helper; nothing here keeps per-instance state, and the two static fields below are
 * shared by every caller in the process.
 */
@Keep
public class TBLSdkDetailsHelper {

    private static final String TAG = TBLSdkDetailsHelper.class.getSimpleName();

    /**
     * Short JSON keys placed inside the "sdkd" object built by createSdkDetailsJSON; ROOT_KEY is
     * the only one used outside it, as the map key in createSdkDetailsMap.
     */
    static final String APP_NAME = "app";
    static final String APP_VERSION = "appv";
    static final String SDK_TYPE = "sdkt";
    static final String ROOT_KEY = "additional_data";

    static final String SCREEN_SIZE = "scr";
    static final String WIDTH = "wd";
    static final String HEIGHT = "ht";

    static final String OS = "os";
    static final String OS_VERSION = "osv";

    static final String DEVICE_MODEL = "model";

    /**
     * Value of the "net" key; NT_WIFI doubles as the fallback for any case getNetworkClass cannot
     * classify.
     */
    static final String NETWORK_TYPE = "net";
    static final String NT_WIFI = "wifi";
    static final String NT_2G = "2g";
    static final String NT_3G = "3g";
    static final String NT_4G = "4g";

    /**
     * Keys of the nested languages object produced by getLanguagesJson.
     */
    static final String LANGUAGES_ROOT = "lng";
    static final String MAIN_LANGUAGE = "main";
    static final String LOCALE_LANGUAGE = "locale";
    static final String DISPLAY_LANGUAGE = "dsplng";
    static final String SIM_LANGUAGE = "sim";
    static final String NETWORK_LANGUAGE = "netw";
    static final String KEYBOARD_LANGUAGES = "kbd";

    static final String MEDIATED_VIA = "mdtd";

    public static final String APP_ID = "appid";
    public static final String SDK_VERSION = "sdkv";
    public static final String SDK_TYPE_WIDGET = "Taboola Android SDK";
    public static final String SDK_TYPE_JS = "Taboola Android SDK - JS";
    public static final String SDK_TYPE_API = "Taboola Android SDK - API";
    static final String OMSDK = "omsdk";

    static final String AUDIENCE_NETWORK_DATA = "ear";

    /**
     * Returned by getSimCountryIso for a null context, and also treated there, case-insensitively,
     * as meaning no SIM override is set.
     */
    public static final String UNDEFINED = "undefined";

    static final String LOCATION = "loc";
    static final String LAT = "lat";
    /**
     * Same string as LANGUAGES_ROOT, but no clash arises: this key lives inside the "loc" object,
     * while "lng" for languages sits directly in "sdkd".
     */
    static final String LON = "lng";

    static final String ANDROID = "Android";

    static final String SDK_DATA = "sdkd";

    static final String TOTAL_MEMORY = "mem";
    static final String IS_ANDROIDX = "androidx";

    /**
     * Filled by the first getApplicationName call and reused afterwards, so later calls ignore the
     * context they pass in.
     */
    private static String sApplicationName = null;
    /**
     * Override read by getSimCountryIso; stays null until forceSimCountryCode accepts a password.
     */
    private static String sForcedSimCountryCode = null;


    /**
     * Private constructor so the class is only used through its static members.
     */
    private TBLSdkDetailsHelper() {
    }

    /**
     * Resolves the activity that would handle a plain https view intent and returns its label. It
     * returns "" for a null context, a missing PackageManager, no match, or any exception.
     */
    public static String getDefaultBrowser(@Nullable Context appContext) {
        if (appContext == null) {
            return "";
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"));

            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager == null) {
                return "";
            }

            ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo == null) {
                return "";
            }
            CharSequence browserLabelCS = resolveInfo.loadLabel(packageManager);
            return browserLabelCS.toString();

        } catch (Exception ex) {
            TBLLogger.e(TAG, ex.getMessage(), ex);
            return "";
        }
    }

    /**
     * Wraps the serialized payload under ROOT_KEY. Uses the three-argument overload, so location
     * collection stays on and no "omsdk" flag is written.
     */
    public static HashMap<String, String> createSdkDetailsMap(Context context, @Nullable String mediatedVia, String sdkType) {
        HashMap<String, String> map = new HashMap<>();
        map.put(ROOT_KEY, createSdkDetailsJSON(context, mediatedVia, sdkType).toString());
        return map;
    }

    /**
     * Passes null for the OM SDK flag, so the returned string never contains the "omsdk" key.
     */
    public static String createSdkJsonString(Context context,
                                             @Nullable String mediatedVia,
                                             String sdkType,
                                             boolean disableLocationCollection) {
        return createSdkDetailsJSON(context, mediatedVia, sdkType, disableLocationCollection, null).toString();
    }

    /**
     * Needs a non-null context, since it reads the application context's LocationManager before
     * building; location collection is enabled and the OM SDK flag is null.
     */
    public static JSONObject createSdkDetailsJSON(Context context, @Nullable String mediatedVia, String sdkType) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return createSdkDetailsJSON(context,
                new TBLSDKDetailsAdditionalData(mediatedVia, sdkType, locationManager, false, null), null);
    }

    public static JSONObject createSdkDetailsJSON(Context context, @Nullable String mediatedVia,
                                                  String sdkType, boolean disableLocationCollection, Boolean isOmSdkEnabled) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        return createSdkDetailsJSON(context,
                new TBLSDKDetailsAdditionalData(mediatedVia, sdkType, locationManager, disableLocationCollection, isOmSdkEnabled), null);
    }

    /**
     * Builds {"sdkd": {...}, "omsdk": bool}. Each field is fetched in its own try/catch, so one
     * failing source drops only its key and is logged; the method itself never throws for these. A
     * null audienceNetworkParams or an empty one leaves out "ear". A null OM SDK flag leaves out
     * "omsdk".
     */
    public static JSONObject createSdkDetailsJSON(Context context, TBLSDKDetailsAdditionalData additionalData, JSONObject audienceNetworkParams) {
        JSONObject rootObject = new JSONObject();
        JSONObject additionalDataObject = new JSONObject();
        final String sdkType = additionalData.getSdkType();
        final String mediatedVia = additionalData.getMediatedVia();
        try {
            // A null PackageInfo omits both "appv" and "appid". getBridgeInfo later reads "appid"
            // with get, so this gap stops it before its remaining fields.
            final PackageInfo packageInfo = getPackageInfo(context);
            if (packageInfo != null) {
                additionalDataObject.put(APP_VERSION, packageInfo.versionName);
                additionalDataObject.put(APP_ID, packageInfo.packageName);
            } else {
                TBLLogger.e(TAG, String.format("failed to get [packageInfo], sdkType = [%s]", sdkType));
            }
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("packageInfo", sdkType, e);
        }
        try {
            additionalDataObject.put(SDK_TYPE, sdkType);
            additionalDataObject.put(OS, ANDROID);
            additionalDataObject.put(OS_VERSION, Build.VERSION.RELEASE);
            additionalDataObject.put(SDK_VERSION, "4.0.5");

            if (mediatedVia != null) {
                additionalDataObject.put(MEDIATED_VIA, mediatedVia);
            }
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("static data", sdkType, e);
        }

        try {
            // HTML-encodes the label, so an app named "A&B" is sent as "A&amp;B"; the device model
            // below is encoded the same way.
            additionalDataObject.put(APP_NAME, TextUtils.htmlEncode(getApplicationName(context)));
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("application name", sdkType, e);
        }
        try {
            additionalDataObject.put(DEVICE_MODEL, TextUtils.htmlEncode(getDeviceName()));
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("device name", sdkType, e);
        }

        try {
            additionalDataObject.put(LANGUAGES_ROOT, getLanguagesJson(context));
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("language root", sdkType, e);
        }

        try {
            additionalDataObject.put(IS_ANDROIDX, isPublisherAppUsesAndroidx());
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("is androidx", sdkType, e);
        }

        try {
            additionalDataObject.put(NETWORK_TYPE, getNetworkClass(context));
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("network type", sdkType, e);
        }
        try {
            additionalDataObject.put(TOTAL_MEMORY, getMemory(context));
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("memory", sdkType, e);
        }

        try {
            JSONObject screenSizeObj = new JSONObject();
            final int width = getDisplayWidth(context);
            final int height = getDisplayHeight(context);

            screenSizeObj.put(WIDTH, width);
            screenSizeObj.put(HEIGHT, height);

            additionalDataObject.put(SCREEN_SIZE, screenSizeObj);
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("screen size", sdkType, e);
        }

        // Location is only looked up when the caller has not disabled it; a null LocationManager
        // is handled inside addLocation.
        if (!additionalData.getDisableLocationCollection()) {
            addLocation(additionalDataObject, additionalData.getLocationManager());
        }

        // Plugin entries are copied last among the sdkd fields, and JSONObject.put replaces
        // existing values, so a plugin key equal to a built-in key such as "os" overwrites it.
        JSONObject additionalDataPlugins = additionalData.getPluginAdditionalData();

        if (additionalDataPlugins.length() > 0) {
            Iterator<String> keys = additionalDataPlugins.keys();
            while (keys.hasNext()) {
                final String key = keys.next();
                try {
                    additionalDataObject.put(key, additionalDataPlugins.get(key));
                } catch (Exception e) {
                    TBLLogger.e(TAG, String.format("Failed to insert plugin additional data key: %s with the following error: %s", key, e.getMessage()), e);
                }
            }
        }

        try{
            if(audienceNetworkParams != null && audienceNetworkParams.length() > 0) {
                additionalDataObject.put(AUDIENCE_NETWORK_DATA, audienceNetworkParams);
            }

            // sdkd is attached only after all its fields, so the logged root below shows the
            // finished object.
            rootObject.put(SDK_DATA, additionalDataObject);
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("setting sdk data", sdkType, e);
        }



        try{
            // The boxed Boolean separates "not set" (null, key omitted) from an explicit false.
            if(additionalData.getIsOmSdkShouldBeEnabled() != null) {
                rootObject.put(OMSDK, additionalData.getIsOmSdkShouldBeEnabled().booleanValue());
            }
        } catch (Exception e) {
            printFailedToGetAdditionalDataLog("setting enable omsdk", sdkType, e);
        }
        try {
            // toString(2) can throw JSONException, which is why the debug log has its own try
            // block.
            TBLLogger.d(TAG, "createSdkDetailsJSON() finished with " + rootObject.toString(2));
        } catch (Exception e) {
            TBLLogger.e(TAG, e.toString());
        }

        return rootObject;
    }

    private static void printFailedToGetAdditionalDataLog(String fieldName, String sdkType, Exception e) {
        TBLLogger.e(TAG, String.format("failed to get [%s], sdkType = [%s], %s, %s", fieldName, sdkType, e.toString(), e));
    }

    /**
     * Among the last known fixes of all enabled providers, keeps the one with the smallest
     * accuracy radius. For example, a network fix at 40 m is replaced by a GPS fix at 8 m. Lat/lon
     * go through TBLNumberUtils.formatDouble with 2 as the precision argument. Any exception, such
     * as a provider refusing access, is logged and the "loc" key is simply left out.
     */
    @SuppressLint("MissingPermission")
    private static void addLocation(JSONObject addtlDataObj, LocationManager locationManager) {
        try {
            if (locationManager != null) {
                Location bestLocation = null;
                List<String> providers = locationManager.getProviders(true);
                if (providers != null) {
                    for (String provider : providers) {
                        Location location = locationManager.getLastKnownLocation(provider);
                        if (location != null) {
                            if (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy()) {
                                bestLocation = location;
                            }
                        }
                    }
                }

                if (bestLocation != null) {
                    double latitude = bestLocation.getLatitude();
                    double longitude = bestLocation.getLongitude();
                    JSONObject locationObj = new JSONObject();
                    locationObj.put(LAT, TBLNumberUtils.formatDouble(latitude, 2));
                    locationObj.put(LON, TBLNumberUtils.formatDouble(longitude, 2));
                    addtlDataObj.put(LOCATION, locationObj);
                    TBLLogger.d(TAG, "location is available");
                } else {
                    TBLLogger.d(TAG, "location is not available");
                }
            } else {
                // A null LocationManager is logged as missing permission, although this branch
                // only tests for null.
                TBLLogger.d(TAG, "location permission is not granted");
            }
        } catch (Exception e) {
            TBLLogger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Builds the full payload and copies selected sdkd fields into a flat object with the bridge's
     * own key names, plus the advertising id ("" when no id info exists). JSONObject.get throws
     * for an absent key. Any such failure is caught, and the object is returned holding only the
     * keys put before it.
     */
    public static JSONObject getBridgeInfo(Context context, @Nullable String mediatedVia, String sdkType) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject root = createSdkDetailsJSON(context, mediatedVia, sdkType);
            JSONObject sdkData = (JSONObject) root.get(SDK_DATA);


            TBLAdvertisingIdInfo advertisingIdModel = Taboola.getTaboolaImpl().getAdvertisingIdInfo();
            String deviceId = "";
            if (advertisingIdModel != null) {
                deviceId = advertisingIdModel.getAdvertisingId();
            }
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("AppName", sdkData.get(APP_NAME));
            jsonObject.put("BundleName", sdkData.get(APP_ID));
            jsonObject.put("SDKVersion", sdkData.get(SDK_VERSION));
            jsonObject.put("OSVersion", sdkData.get(OS_VERSION));
            jsonObject.put("model", sdkData.get(DEVICE_MODEL));
            jsonObject.put("SDKType", sdkData.get(SDK_TYPE));
        } catch (Exception e) {
            TBLLogger.e(TAG, "getBridgeInfo" + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Collects the system locale's ISO-3 language, the default locale and its display name, SIM
     * and network country codes, and the locales of enabled keyboard subtypes. A JSONException
     * from put propagates to createSdkDetailsJSON, which then omits "lng" entirely.
     */
    private static JSONObject getLanguagesJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();

        root.put(MAIN_LANGUAGE, Resources.getSystem().getConfiguration().locale.getISO3Language());
        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale != null) {
            root.put(LOCALE_LANGUAGE, defaultLocale);
            root.put(DISPLAY_LANGUAGE, defaultLocale.getDisplayLanguage());
        }
        root.put(SIM_LANGUAGE, getSimCountryIso(context));
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            root.put(NETWORK_LANGUAGE, tm.getNetworkCountryIso());
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            JSONArray keyboardLanguages = new JSONArray();
            List<InputMethodInfo> inputMethodInfoList = imm.getEnabledInputMethodList();
            // Only subtypes whose mode is "keyboard" contribute. A locale shared by two input
            // methods appears twice, since the array is not de-duplicated.
            for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
                List<InputMethodSubtype> inputMethodSubtypeList = imm.getEnabledInputMethodSubtypeList(inputMethodInfo, true);
                for (InputMethodSubtype inputMethodSubtype : inputMethodSubtypeList) {
                    if (inputMethodSubtype.getMode().equals("keyboard")) {
                        String locale = inputMethodSubtype.getLocale();
                        keyboardLanguages.put(locale);
                    }
                }
            }
            root.put(KEYBOARD_LANGUAGES, keyboardLanguages);
        }

        return root;
    }

    /**
     * Avoids repeating the brand when the model already starts with it. For example, manufacturer
     * "samsung" with model "SM-G991B" gives "Samsung SM-G991B", while model "samsung X" gives
     * "Samsung X". The startsWith check is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the registered network operator name, or "" when no TelephonyManager is available.
     */
    public static String getCarrier(final Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }

        return "";
    }

    /**
     * Returns "" when the package lookup fails in any way; getPackageInfo below returns null
     * instead.
     */
    public static String getAppVersion(final Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception ex) {
            TBLLogger.e(TAG, ex.getLocalizedMessage(), ex);
        }
        return "";
    }

    /**
     * Uppercases only the first character and leaves the rest untouched, for example "motorola"
     * becomes "Motorola". A null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reports total device memory in kilobytes as a string, for example totalMem 4294967296 bytes
     * / 1024 = "4194304". It returns null when no ActivityManager is available.
     */
    @Nullable
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private static String getMemory(Context context) {

        String memory = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            memory = Long.toString(memoryInfo.totalMem / 1024L);
        } else {
            TBLLogger.e(TAG, "Activity manager is null");
        }

        return memory;
    }

    /**
     * Before Android R the display comes from WindowManager. From R on, Context.getDisplay is
     * used, which throws for a context not tied to a display; that case returns null.
     */
    @Nullable
    @SuppressWarnings("deprecation")
    private static Display getDisplay(Context context) {
        if(context == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return null;
            } else {
                return wm.getDefaultDisplay();
            }
        } else {
            try {
                return context.getDisplay();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Walks up the parent chain and returns the first ScrollView, ListView or ancestor matching
     * one of the named classes, or null if none is found. A NoClassDefFoundError from the name
     * check is logged per parent and the walk continues upward.
     */
    public static View getParentScrollView(View view) {
        ViewParent parent;
        for (parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if((parent instanceof ScrollView || parent instanceof ListView)) {
                TBLLogger.d(TAG, parent.getClass().getSimpleName() + " is recognized as scrolling.");
                break;
            }
            try {
                if (TBLInstanceOfUtils.instanceOf(parent, "androidx.core.view.ScrollingView", "android.support.v4.view.ScrollingView", "androidx.compose.ui.platform.AndroidComposeView")) {
                    TBLLogger.i(TAG, "getParentScrollView | View is recognized as ScrollingView.");
                    break;
                }

            } catch (NoClassDefFoundError e) {
                TBLLogger.i(TAG, "getParentScrollView | Info: view parent is not recognized as ScrollingView type. | e = " + e.getLocalizedMessage());
            }
        }
        return (View) parent;
    }

    /**
     * True as soon as any ancestor matches a scrolling-view or view-pager class name. A missing
     * support library only skips that check for the current parent.
     */
    public static boolean shouldRemoveFocus(View view) {
        ViewParent parent;
        for (parent = view.getParent(); parent != null; parent = parent.getParent()) {
            try {
                if (TBLInstanceOfUtils.instanceOf(parent,
                        "androidx.core.view.ScrollingView",
                        "androidx.viewpager.widget.ViewPager",
                        "androidx.viewpager2.widget.ViewPager2",
                        "android.support.v4.view.ScrollingView",
                        "android.support.v4.view.ViewPager")) {
                    TBLLogger.i(TAG, "shouldRemoveFocus | View is recognized as ScrollingView or ViewPager view.");
                    return true;
                }
            } catch (NoClassDefFoundError e) {
                TBLLogger.i(TAG, "shouldRemoveFocus | Info: " + e.getLocalizedMessage());
            }
        }
        return false;
    }

    /**
     * Both getters call getDisplaySize separately, so a screen size entry reads the display twice.
     */
    public static int getDisplayHeight(Context context) {
        Integer height = getDisplaySize(context).second;
        return height == null ? 0 : height;
    }

    public static int getDisplayWidth(Context context) {
        Integer width = getDisplaySize(context).first;
        return width == null ? 0 : width;
    }

    /**
     * Without a Display, it falls back to system display metrics, then to (0,0). On R and later it
     * takes the current window bounds minus navigation-bar and cutout insets. For example,
     * 1080x2400 bounds with top 80 and bottom 130 give height 2190. Older versions use
     * Display.getSize, and any failure on the R path gives (0,0).
     */
    private static Pair<Integer, Integer> getDisplaySize(Context context) {
        Display d = getDisplay(context);
        if (d == null) {
            try {
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                return new Pair<>(dm.widthPixels, dm.heightPixels);
            } catch (Exception ignored) {
            }
            return new Pair<>(0, 0);
        }
        Point realSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowMetrics windowMetrics = wm.getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
                int insetsWidth = insets.right + insets.left;
                int insetsHeight = insets.top + insets.bottom;

                Rect realBound = windowMetrics.getBounds();
                realSize = new Point(realBound.width() - insetsWidth,
                        realBound.height() - insetsHeight);
            } catch (Exception e) {
                realSize = new Point(0, 0);
            }
        } else {
            realSize = new Point();
            d.getSize(realSize);
        }
        return new Pair<>(realSize.x, realSize.y);
    }

    /**
     * A labelRes of 0 means the label is a plain string, so nonLocalizedLabel is used; otherwise
     * the string resource is resolved in the current locale. The first result is cached for the
     * life of the process.
     */
    public static String getApplicationName(Context context) {
        if (sApplicationName == null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int stringId = applicationInfo.labelRes;
            sApplicationName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }
        return sApplicationName;
    }

    /**
     * Catches Throwable, so any failure, including a null context, yields null rather than an
     * exception.
     */
    @Nullable
    public static PackageInfo getPackageInfo(Context context) {
        try {
            String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Throwable e) {
            TBLLogger.d(TAG, "Unable to get package name" + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Maps the data network type to "2g", "3g" or "4g". Without READ_PHONE_STATE the type stays
     * UNKNOWN. Unknown types, any type not listed in the switch, and a missing TelephonyManager
     * all report "wifi".
     */
    @SuppressLint("MissingPermission")
    private static String getNetworkClass(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return NT_WIFI;
        }
        int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (PermissionUtils.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
            networkType = telephonyManager.getDataNetworkType();
        }
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM: {
                return NT_2G;
            }

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_IWLAN: {
                return NT_3G;
            }

            case TelephonyManager.NETWORK_TYPE_LTE: {
                return NT_4G;
            }
        }
        return NT_WIFI;
    }

    /**
     * Stores the given code as the SIM override only when the lowercase SHA-256 hex of the
     * password equals the fixed digest; otherwise it logs and returns false and leaves any earlier
     * override in place.
     */
    public static boolean forceSimCountryCode(String simCountryCode, String password) {
        final String calculatedHexDigest = TBLSecurityUtils.getSHA256(password).toLowerCase();
        final String predefinedHexDigest = "376c21021b2800b444ae9214a5b251460c04490611dadf1585987e12ce0b6c21";
        if (!calculatedHexDigest.equalsIgnoreCase(predefinedHexDigest)) {
            TBLLogger.e(TAG, "forceSimCountryCode wrong password.");
            return false;
        }

        sForcedSimCountryCode = simCountryCode;
        return true;
    }

    /**
     * Always forwards to forceSimCountryCode, passing nulls when no change object is given.
     */
    public static void verifyIfNeededToChangeSimCode(@Nullable TBLSimCodeChange simCodeChange) {
        String simCode = null;
        String password = null;
        if (simCodeChange != null) {
            simCode = simCodeChange.getSimCode();
            password = simCodeChange.getPassword();
        }

        forceSimCountryCode(simCode, password);
    }

    /**
     * A set override wins unless it is empty or equals "undefined" in any case, in which case the
     * device's own SIM code is looked up.
     */
    @NonNull
    public static String getSimCountryIso(@NonNull Context context) {
        if (context == null) {
            TBLLogger.e(TAG, "getSimCountryIso | Context == null");
            return UNDEFINED;
        }
        String simCountryCode;
        simCountryCode = TextUtils.isEmpty(sForcedSimCountryCode) || UNDEFINED.equalsIgnoreCase(sForcedSimCountryCode) ?
                getSimCodeFromTelephonyManager(context) : sForcedSimCountryCode;

        return simCountryCode;
    }

    /**
     * A non-empty SIM code from the TelephonyManager is saved to shared preferences. When it is
     * empty or unavailable, the last saved value is returned instead, so the result is whatever
     * that cache holds.
     */
    @NonNull
    private static String getSimCodeFromTelephonyManager(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simCode = null;
        if (telephonyManager != null) {
            simCode = telephonyManager.getSimCountryIso();
        } else {
            TBLLogger.e(TAG, "can't get access to TelephonyManager");
        }
        if (TextUtils.isEmpty(simCode)) {
            simCode = TBLSharedPrefUtil.getCachedSimCode(context);
            TBLLogger.e(TAG, "getSimCodeFromTelephonyManager failed, fallback to " + simCode);
        } else {
            TBLSharedPrefUtil.saveSimCodeToSharedPreferences(context, simCode);
        }
        return simCode;
    }

    /**
     * Reports true when either the AndroidX AppCompatActivity class or the androidx.core R class
     * can be loaded.
     */
    private static boolean isPublisherAppUsesAndroidx() {
        return isClassExist("androidx.appcompat.app.AppCompatActivity", "androidx.core.R");
    }

    /**
     * Returns true on the first name that Class.forName loads. Catching Throwable means both a
     * missing class and a linkage error count as absent, and an empty argument list gives false.
     */
    private static boolean isClassExist(@NonNull String... classes) {
        for (String clz : classes) {
            try {
                Class.forName(clz);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
