package com.pritenix.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.pritenix.core.data.model.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * PRITENIX main application class. Initializes the job manager and the analytics tracker.
 */
public class PritenixCoreApplication extends Application {

    public static int newIssueNotificationId = -1;

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker created from the configured tracking id.
        GLOBAL_TRACKER, // Tracker created from the global tracker configuration.
    }

    private static PritenixCoreApplication instance;
    private JobManager jobManager;

    private boolean firstSessionPending = true;
    private boolean firstResumePending = true;

    /**
     * Session data lives in memory only and is lost with the process.
     */
    private Map<String, SessionInfo> dataStore = new HashMap<>(0);

    /**
     * Empty until onCreate reads ga_trackingId. Trackers are cached, so an APP_TRACKER made
     * earlier keeps the empty id.
     */
    private static String trackingId ="";

    public PritenixCoreApplication() {
        // Set in the constructor, so getInstance works before onCreate. The job manager is still
        // null at that point.
        instance = this;
    }

    /**
     * Returns the application instance.
     *
     * @return            The reference to the application class , null if not yet created.
     */
    public static PritenixCoreApplication getInstance() {
        return instance;
    }

    private void initJobManager() {
        // Runs one to three consumer threads. A load factor of 3 adds a consumer per three queued
        // jobs, and idle consumers are kept for 120 seconds.
        Configuration config = new Configuration.Builder(this)
                .minConsumerCount(1)
                .maxConsumerCount(3)
                .loadFactor(3)
                .consumerKeepAlive(120)
                .build();
        jobManager = new JobManager(this, config);
    }

    HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    /**
     * Gets the {@link Tracker} for the given name, creating it on first use.
     * @return tracker
     */
    synchronized Tracker getTracker(TrackerName trackerId) {
        // Synchronized so concurrent callers share one tracker per name. Each tracker is built on
        // first request and cached from then on.
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if(trackerId==TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PritenixCoreApplication.trackingId);
            }else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            trackers.put(trackerId, t);

        }
        return trackers.get(trackerId);
    }


    /**
     * Returns the session data for given sessionID, creating it if missing.
     *
     * @param sessionId            SessionId identifies the session info for the requested data.
     * @return                    A session info object holding all the tokens and login flag.
     */
    public SessionInfo getOrCreateData(String sessionId) {
        SessionInfo returnedData;
        // The new object is stored, so later setters update the same instance the caller holds.
        if (dataStore.containsKey(sessionId)) {
            returnedData = dataStore.get(sessionId);
        } else {
            returnedData = new SessionInfo();
            dataStore.put(sessionId, returnedData);
        }
        return returnedData;
    }

    /**
     * Sets the token value for the given sessionID.
     *
     * @param sessionId            SessionId identifies the session info for the requested data.
     * @param value                User token value.
     */
    public void setDataValue(String sessionId, String value) {
        // An existing session is changed in place, so objects already returned see the new token.
        // A new session gets only this value.
        if (dataStore.containsKey(sessionId)) {
            dataStore.get(sessionId).setToken(value);
        } else {
            dataStore.put(sessionId, new SessionInfo(value));
        }
    }

    /**
     * Sets the user id and user login status for the given sessionID.
     *
     * @param sessionId            SessionId identifies the session info for the requested data.
     * @param value                User id value.
     * @param flag                User login flag.
     */
    public void setDataValueAndFlag(String sessionId, String value, boolean flag) {
        if (dataStore.containsKey(sessionId)) {
            SessionInfo sessionDate = dataStore.get(sessionId);
            sessionDate.setUserId(value);
            sessionDate.setLoggedIn(flag);
        } else {
            dataStore.put(sessionId, new SessionInfo(value, flag));
        }
    }

    /**
     * Sets the user id, login status, email and refresh token for the given sessionID.
     *
     * @param sessionId            SessionId identifies the session info for the requested data.
     * @param value                User id value.
     * @param flag                User login flag.
     * @param eMail                Users email adress.
     * @param refreshToken         Token to refresh
     */
    public void setDataFull(String sessionId, String value, boolean flag, String eMail, String refreshToken) {
        if (dataStore.containsKey(sessionId)) {
            SessionInfo sessionDate = dataStore.get(sessionId);
            sessionDate.setUserId(value);
            sessionDate.setLoggedIn(flag);
            sessionDate.setEmail(eMail);
            sessionDate.setRefreshToken(refreshToken);
        } else {
            dataStore.put(sessionId, new SessionInfo(value, flag,eMail,refreshToken));
        }
    }

    /**
     * Returns true only on the first call.
     *
     * @return           Whether this is the first call.
     */
    public boolean consumeFirstSession() {
        // Never reset, so this returns true once per process.
        if (firstSessionPending) {
            firstSessionPending = false;
            return true;
        }
        return false;
    }

    /**
     * Gets the user id for a given session
     *
     * @param sessionId            SessionId identifies the session info for the requested data.
     * @return                     User id for given session id, null if there is no session.
     */
    public String getDataValue(String sessionId) {
        // Null when the session is unknown. isDataFlagSet returns false in that case.
        return dataStore.containsKey(sessionId) ? dataStore.get(sessionId).getUserId() : null;
    }

    /**
     * Returns true on the first call after creation or after {@link #resetFirstResume()}.
     *
     * @return           Whether the resume flag was pending.
     */
    public boolean consumeFirstResume() {
        // Unlike the session flag, this can be re-armed with resetFirstResume.
        if (firstResumePending) {
            firstResumePending = false;
            return true;
        }
        return false;
    }

    /**
     * Sets the resume flag pending again.
     */
    public void resetFirstResume() {
        firstResumePending = true;
    }

    /**
     * Checks if the user is signed in for a given session id.
     *
     * @param sessionId            SessionId identifies the session info for the requested data.
     * @return                     User login status for given session id.
     */
    public boolean isDataFlagSet(String sessionId) {
        return dataStore.containsKey(sessionId) ? dataStore.get(sessionId).isLoggedIn() : false;
    }

    public JobManager getJobManager() {
        return jobManager;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // A connection still being set up counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before the trackers. getJobManager returns null until this has run.
        initJobManager();
        //init tracker
        trackingId = getString(R.string.ga_trackingId);
        Boolean globalTrackerActive = getResources().getBoolean(R.bool.ga_global_tracker_active);
        // The global tracker is only created when the resource flag is on. Advertising-id
        // collection follows a separate flag.
        if (globalTrackerActive) {
            getTracker(TrackerName.GLOBAL_TRACKER).enableAdvertisingIdCollection(getResources().getBoolean(R.bool.ga_global_tracker_advertising_collection_active));
        }
    }

}
