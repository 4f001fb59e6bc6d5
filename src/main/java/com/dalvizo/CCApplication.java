/*
 * Application subclass that sets up process-wide services at startup and holds static state that
 * other code reads through static methods. onCreate initialises the local database, preferences,
 * analytics, cookies, the catalog URL, crash reporting and the favourites store, and fetches a
 * push token on a background thread for the User. The static context saved in onCreate backs
 * version() and getBaseURL(), so neither may be called before onCreate runs. A listener on the
 * shared Favorite mirrors added and removed item codes into TinyDB under the key "favorite". A
 * pending notification is held as an action/detail pair until doneNotification clears it.
 */
package com.dalvizo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.activeandroid.ActiveAndroid;
import com.dalvizo.adapter.FavoriteListener;
import com.dalvizo.components.Preference;
import com.dalvizo.components.TinyDB;
import com.dalvizo.models.Favorite;
import com.dalvizo.models.Item;
import com.dalvizo.models.User;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA crash reporting settings; in TOAST mode a crash shows the crash_toast_text string resource
 * as a toast.
 */
@ReportsCrashes(
        formKey = "",
        mailTo = "crash-reports@mail.example",
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text)
public class CCApplication extends Application {

    /**
     * Assigned the Application in onCreate and null until then, so static helpers that read it
     * fail if called earlier.
     */
    private static Context context;
    private static String baseURL;
    private static String catalogURL;
    public static Boolean isActive = false;
    /**
     * Pending notification, kept until doneNotification; getNotification treats a null action as
     * no notification.
     */
    private static String notificationAction;
    private static String notificationDetail;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate, so classes in secondary dex files
        // can load on older devices.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        ActiveAndroid.initialize(getBaseContext());
        // Called with the application before getBaseURL reads Preference.getValue.
        Preference.getInstance(this);
        // Создание расширенной конфигурации.
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        // Инициализация AppMetrica SDK.
        YandexMetrica.activate(getApplicationContext(), config);
// Отслеживание активности пользователей.
        YandexMetrica.enableActivityAutoTracking(this);

        CookieManager cookieManager = CookieManager.getInstance();
        // Before Lollipop, CookieManager needs a CookieSyncManager instance to exist; from
        // Lollipop on the platform syncs cookies itself, so the call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }
        cookieManager.setAcceptCookie(true);
        context = this;

        // Held in a final local so the token thread below can hand the token to the same User.
        final User user = User.getInstance(this);
        //Set default catalog base url
        setCatalogURL(getString(R.string.catalog_url));

        // getToken blocks on network I/O, so it runs off the main thread; onCreate returns without
        // waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InstanceID instanceID = InstanceID.getInstance(CCApplication.this);
                String token = "";
                try {
                    token = instanceID.getToken( "YOUR_GCM_SENDER_ID",
                            "GCM", null);
                } catch (IOException e) {
                }
                // On IOException the token keeps its initial value, and setToken is still called
                // with it.
                user.setToken(token);
            }
        }).start();

        ACRA.init(this);

        Favorite favorite = Favorite.shared();
        // Both listener callbacks share this TinyDB; each one rereads the list so it starts from
        // the latest stored state.
        final TinyDB tinydb = new TinyDB( getApplicationContext());
        // Hands the codes saved on earlier runs to the shared Favorite at startup.
        favorite.setWaitSave(tinydb.getListString("favorite"));
        favorite.addListener(new FavoriteListener() {
            @Override
            public void added(Item item) {
                ArrayList<String> codes = tinydb.getListString("favorite");
                // Prevents duplicates: adding a code that is already stored leaves the list
                // unchanged, though it is still written back.
                if(!codes.contains(item.getCode()))
                    codes.add(item.getCode());

                tinydb.putListString("favorite", codes);
            }

            @Override
            public void removed(Item item) {
                ArrayList<String> codes = tinydb.getListString("favorite");
                // ArrayList.remove(Object) drops only the first matching code; a code that is not
                // present changes nothing, but the list is still rewritten.
                codes.remove(item.getCode());
                tinydb.putListString("favorite", codes);
            }

            @Override
            public void clear() {

            }
        });
        super.onCreate();
        // Crashlytics starts last, after super.onCreate; crashes in the setup above this line are
        // covered only by ACRA once ACRA.init has run.
        Fabric.with(this, new Crashlytics());
    }

    public static String version() {
        PackageInfo pInfo;
        try {
            // Reads versionName from the package manager; if the package lookup fails, "1" is
            // returned instead.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1";
        }
    }

    /**
     * Use known base_url in case of no selected location
     * or return dynamic base url
     *
     * @return String url
     */
    public static String getBaseURL() {
        // The location_code preference selects a regional host. With no saved code, the base_url
        // string resource is returned. Otherwise the code is lowercased and used as the subdomain,
        // so "KG" gives a host starting with "kg.".
        String location = Preference.getValue("location_code");

        if(location == null)
            return context.getString(R.string.base_url);
        else
            return "https://" + location.toLowerCase() + ".app-host.example/";
    }

    public static void setBaseURL(String url) {
        baseURL = url;
    }

    public static String getCatalogURL() {
        return catalogURL;
    }

    public static void setCatalogURL(String url) {
        catalogURL = url;
    }

    public static void setNotification(String action, String detail) {
        notificationAction = action;
        notificationDetail = detail;
    }

    /**
     * Returns a new map with the keys action and detail, or null when no action is pending; detail
     * may be null inside the map.
     */
    public static HashMap<String, String> getNotification() {
        if(notificationAction == null)
            return null;

        final HashMap<String, String> data = new HashMap<>();
        data.put("action", notificationAction);
        data.put("detail", notificationDetail);

        return data;
    }

    /**
     * Call this once the pending notification is handled; after it, getNotification returns null.
     */
    public static void doneNotification() {
        notificationAction = null;
        notificationDetail = null;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = activity.getCurrentFocus();
        // When nothing has focus, a new detached View supplies the window token, so the hide call
        // below still runs without a null check.
        if (v == null)
            v = new View(activity);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
