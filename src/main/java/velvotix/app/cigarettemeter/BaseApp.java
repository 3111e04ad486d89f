/*
 * Application subclass that, on creation, sets up a Google Analytics instance and tracker in
 * static fields, so any class can reach them through the static getters once onCreate has run. The
 * user's opt-out preference is read from the default shared preferences. It is applied once at
 * start and again through a change listener that is kept in an instance field. The log level and
 * the local dispatch period are set once, before any hit is sent.
 */
package velvotix.app.cigarettemeter;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

public class BaseApp extends Application {

    protected static final String TAG = "CIGA TEST";// debug log tag    
    protected static final int API_LEVEL = Build.VERSION.SDK_INT;

    /* GA */
    private static GoogleAnalytics mGa;
    /**
     * Static and set only by initializeGa, so it stays null until the Application's onCreate has
     * run.
     */
    private static Tracker mTracker;
    private static final String GA_PROPERTY_ID = "UA-00000000-0";
    private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
    /**
     * In seconds, the unit GAServiceManager.setLocalDispatchPeriod takes.
     */
    private static final int GA_DISPATCH_PERIOD = 30;
    /** The preferences hold their listeners weakly, so this field keeps the opt-out one. */
    private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;
 
    /*
     * Initializes Google Analytics tracker and the tracking opt-out preference listener.
     */
    private void initializeGa() {
        mGa = GoogleAnalytics.getInstance(this);
        mTracker = mGa.getTracker(GA_PROPERTY_ID);
        GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
        mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);
        final SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored opt-out is applied at start, and again whenever the preference changes.
        mGa.setAppOptOut(userPrefs.getBoolean(TRACKING_PREF_KEY, false));
        mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

				// Every preference change reaches this listener, so keys other than the opt-out
				// are ignored here.
				if (key.equals(TRACKING_PREF_KEY)) {
					GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(sharedPreferences.getBoolean(key, false));
				}
			}
		};
        userPrefs.registerOnSharedPreferenceChangeListener(mTrackingListener);
    }
 
    @Override
    public void onCreate() {
        super.onCreate();
        initializeGa();
    }
 
    private static final String TRACKING_PREF_KEY = "trackingPreference";

    /**
     * Callers such as the round chart send exception hits through this tracker; it returns null
     * before onCreate.
     */
    public static Tracker getGaTracker() {
        return mTracker;
    }
    
    public static GoogleAnalytics getGaInstance() {
        return mGa;
    }
    
}
