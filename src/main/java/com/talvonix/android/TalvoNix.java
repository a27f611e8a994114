/*
 * Static entry point of an analytics agent: it sets up the agent, records events and screen
 * visits, and triggers uploads. init takes the app key from its argument or from the manifest
 * meta-data, loads the stored configuration into the shared Config singleton, starts AgentService
 * and registers its lifecycle and user actions. The event methods build Event records with name,
 * timestamps, a running count, a type code and JSON attributes, save Config, then hand the event
 * to DBUtils; several then call flush, which allows at most one upload per USER_FLUSH_TIME seconds
 * using Config.storedTimeStamp. The profile setters for age, gender, phone and email send
 * "_"-prefixed events tagged with the stored campaign and partner, or "-1" when no campaign is
 * stored. State is shared through Config, _AppKey and agentService, so init must run before flush
 * can upload and before setCurrentScreen can reach a lifecycle object.
 */
package com.talvonix.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Apart from readPref, every member is static, and the methods share state only through
 * Config.getInstance() and the static fields below.
 */
public class TalvoNix {

    /**
     * Log Tag
     */
    private static String TAG = "TalvoNix";
    /**
     * Set by both init overloads and by TalvonixGetKey. The event methods compare it with
     * Config.fkey to decide on lowercasing, and init compares it with akey and zkey to decide
     * whether to flush.
     */
    public static String _AppKey = "";

    /**
     * These codes are the same strings the switch in setGender accepts and the same codes held by
     * the Gender enum.
     */
    public static String M = "M"; //Defining Gender Male as a constant
    public static String F = "F";//Defining Gender Female as a constant
    public static String O = "O";//Defining Gender Other as a constant
    /**
     * Assigned only in init, after the shutdown check. While it is null, setCurrentScreen and
     * removeCurrentScreen only log an error.
     */
    private static AgentService agentService = null;
    /**
     * Compared with a difference in epoch seconds, so at least 60 seconds must pass between two
     * uploads started by flush.
     */
    private static int USER_FLUSH_TIME = 60;// Frequency of sending launch logs in seconds
    ReadPref readPref;

    /**
     * Unboxes both Longs, so a null argument throws NullPointerException instead of returning a
     * value.
     */
    public static Long diffTime(Long t1, Long t2) {
        return t1 - t2;
    }

    // Returns true (and stores the new time stamp) once the interval since the last flush has passed
    public static boolean checkIfToFlush(Long stopTimeStamp, int timeInterval) {

        // Both stamps are in seconds, because flush passes currentTimeMillis() / 1000. For
        // example, a stored 1000 and a now of 1059 give 59, which is below 60, so the result is
        // false; a now of 1060 gives true and stores 1060. A stored 0 always passes, because the
        // current epoch seconds are far above the interval.
        Long startTimeStamp = Config.getInstance().storedTimeStamp;
        Long diffTime = diffTime(stopTimeStamp, startTimeStamp);
        if (diffTime >= timeInterval) {
            // The time is recorded before the upload is even attempted; flush clears it again
            // when shutdown or a null context stops the upload.
            Config.getInstance().storedTimeStamp = stopTimeStamp;
            return true;
        } else
            return false;
    }

    /**
     * Get TalvoNix Version
     *
     * @return String
     */
    public static String getVersion() {
        // Returns agentVersion, which is a different field from the agentVersionName that init
        // writes to the log.
        return Config.getInstance().agentVersion;
    }

    /**
     * Enable/Disable TalvoNix debugging mode.
     *
     * @param enabled true to enable debugging
     */
    public static void setDebugEnabled(boolean enabled) {
        Config.getInstance().debugEnabled = enabled;
    }

    /**
     * Set option if will get geo location from the mobile.
     *
     * @param reportLocationEnabled true to report geolocation
     */
    public static void setReportLocationEnabled(boolean reportLocationEnabled) {
        Config.getInstance().reportLocationEnabled = reportLocationEnabled;
    }

    /**
     * Set location
     *
     * @param longitude longitude
     * @param latitude  latitude
     */
    public static void setLocation(double longitude, double latitude) {
        // The arguments come longitude first, but each one is stored in its matching Config field,
        // so their order here does not matter.
        Config.getInstance().latitude = latitude;
        Config.getInstance().longitude = longitude;
    }

    /**
     * Set the timeout for session.
     *
     * @param second session timeout
     */
    public static void setSessionTimeout(int second) {
        // The value is stored as given, with no check. Only its unit is documented, as seconds.
        Config.getInstance().sessionTimeout = second;
    }

    /**
     * This API initializes the agent
     *
     * @param _context The context of the current Activity. Context is required when TalvoNix
     *                 framework looks up application metadata or opens a connection.
     * @param _appkey  APPKEY of the App
     * @param _channel channel name
     */
    public static void init(Context _context, String _appkey, String _channel) {
        // Every failure below is caught and only logged, so init never throws to the app.
        try {
            if (_context != null) {
                LogUtils.init(_context);
                // This is reset on each init call that has a context, before the key check, so it
                // is cleared even when the key turns out to be empty.
                Utils.isRegisterThreadAlive = false;
                // A null or empty key stops here. Nothing else is set up, and Config.context keeps
                // whatever value it had before.
                if (TextUtils.isEmpty(_appkey)) {
                    LogUtils.e(TAG, "AppKey can't be empty");
                } else {
                    // Runs before the referrer is processed and before DBUtils loads the stored
                    // configuration into Config.
                    Utils.clearAllData(_context);
                    InstallReceiverAPI.getInstance().processReferrer(_context);
                    Config.getInstance().appKey = _appkey;
                    Config.getInstance().channel = _channel;
                    _AppKey = _appkey;
                    LogUtils.v(TAG, "init, agentVersion=" + Config.getInstance().agentVersionName
                            + " appkey=" + _AppKey + ", channel=" + _channel);
                    Utils.getGoogleAdvertisingIDChk(_context);
                    // The context has to be in Config before flush runs. Without it, flush clears
                    // the time stamp and logs an error instead of uploading.
                    Config.getInstance().context = _context;
                    // The shutdown, FCM and first-launch checks below read Config only after this
                    // load.
                    DBUtils.getInstance().loadConfig(Config.getInstance());

                    Utils.getInstallInfo(_context);
                    Utils.getOpenTime(_context);
                    Utils.getGoogleAdvertisingID(_context);

                    // When the stored shutdown flag is "1", init returns before AgentService
                    // starts. agentService then stays null if this is the first init, and the
                    // screen tracking methods can only log errors.
                    if (Config.getInstance().sdk_shtdown.equals("1")) {
                        return;
                    }

                    // The token is sent only when sendFcmtrue is false and uninstallFlag is true.
                    // onTokenRefresh sets uninstallFlag together with fcmToken.
                    if (!Config.getInstance().sendFcmtrue) {
                        if (Config.getInstance().uninstallFlag) {
                            FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
                        }
                    }
                    // The instance kept in agentService is the one setCurrentScreen and
                    // removeCurrentScreen use. The lifecycle action is registered before the user
                    // action.
                    AgentService.init(_context, 10);
                    agentService = AgentService.getInstance(_context, 10);
                    agentService.onAction(AgentService.ACTION_REGISTER_LIFECYCLE);
                    AgentService.getInstance(_context, 10)
                            .onAction(AgentService.ACTION_REGISTER_USER);

                    // A key that matches neither akey nor zkey flushes straight away. A key that
                    // matches either one flushes only on a first launch with a stored userId. In
                    // both cases flush still applies its 60-second throttle.
                    if (!_AppKey.equals(Config.getInstance().akey) && !_AppKey.equals(Config.getInstance().zkey)) {
                        flush();
                    } else if (Config.getInstance().isfirstlaunch && !TextUtils.isEmpty(Config.getInstance().userId)) {
                        flush();
                    } else {
                        LogUtils.v(TAG,"Flush Not Called");
                    }
                }
            } else {
                LogUtils.e(TAG, "Context Null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception in init " + e.getMessage());
        }

    }

    /**
     * Same as the three-argument init, except that the key comes from the "appkey" meta-data
     * entry. The remaining steps run in the same order, so any change made to one overload needs
     * to be made to the other as well.
     */
    public static void init(Context _context, String _channel) {
        try {
            if (_context != null) {
                LogUtils.init(_context);
                Utils.isRegisterThreadAlive = false;
                // TalvonixGetKey also writes _AppKey and Config.appKey itself. When it returns
                // empty, _AppKey is left empty.
                _AppKey = TalvonixGetKey(_context);
                // A missing entry gives null from TalvonixGetKey, and isEmpty treats null as
                // empty, so both cases stop here.
                if (TextUtils.isEmpty(_AppKey)) {
                    LogUtils.e(TAG, "Appkey can't be empty");
                } else {
                    Utils.clearAllData(_context);
                    InstallReceiverAPI.getInstance().processReferrer(_context);
                    Config.getInstance().appKey = _AppKey;
                    Config.getInstance().channel = _channel;
                    LogUtils.v(TAG, "init, agentVersion=" + Config.getInstance().agentVersionName
                            + " appkey=" + _AppKey + ", channel=" + _channel);
                    Utils.getGoogleAdvertisingIDChk(_context);
                    Config.getInstance().context = _context;
                    DBUtils.getInstance().loadConfig(Config.getInstance());
                    Utils.getInstallInfo(_context);
                    Utils.getOpenTime(_context);
                    Utils.getGoogleAdvertisingID(_context);
                    if (Config.getInstance().sdk_shtdown.equals("1")) {
                        return;
                    }

                    if (!Config.getInstance().sendFcmtrue) {
                        if (Config.getInstance().uninstallFlag) {
                            FIIDService.sendRegistrationToServer(Config.getInstance().fcmToken);
                        }
                    }
                    // The service is started and its actions are registered exactly as in the
                    // other overload; agentService is set only on this path.
                    AgentService.init(_context, 10);
                    agentService = AgentService.getInstance(_context, 10);
                    agentService.onAction(AgentService.ACTION_REGISTER_LIFECYCLE);
                    AgentService.getInstance(_context, 10)
                            .onAction(AgentService.ACTION_REGISTER_USER);

                    if (!_AppKey.equals(Config.getInstance().akey) && !_AppKey.equals(Config.getInstance().zkey)) {
                        flush();
                    } else if (Config.getInstance().isfirstlaunch && !TextUtils.isEmpty(Config.getInstance().userId)) {
                        flush();
                    } else {
                        LogUtils.v(TAG,"Flush not called");
                    }
                }
            } else {
                LogUtils.e(TAG, "Context Null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "init exception " + e.getMessage());
        }
    }
    /**
     * Called for all Activities in Android Project
     *
     * @param context
     */
    public static void onPause(Context context) {
        // Pairs with onResume: onResume adds a Window row with a start time, and this call updates
        // the row by activity name with the pause time. Neither method checks the shutdown flag,
        // unlike the event methods.
        if (context != null) {
            String windowname = getActivityName(context);
            DBUtils.getInstance().updateWindow(windowname, System.currentTimeMillis());
            LogUtils.v(TAG, windowname + " onPause...");
        } else {
            LogUtils.e(TAG, "Agent Not initialized...");
        }
    }

    /**
     * Called for all Activities in Android Project
     *
     * @param context
     */
    public static void onResume(Context context) {
        // Builds a fresh Window each time the activity resumes. referer is left empty, and date
        // and hour are formatted strings taken at this moment.
        if (context != null) {
            String windowname = getActivityName(context);
            Window window = new Window();
            window.name = windowname;
            window.referer = "";
            window.start = System.currentTimeMillis();
            window.date = Utils.formatCurrentTimeToDate();
            window.hour = Utils.formatCurrentTimeToTime();
            DBUtils.getInstance().addWindow(window);
            LogUtils.v(TAG, windowname + " onResume...");
        } else {
            LogUtils.e(TAG, "onResume Agent not initialized");
        }
    }

    /**
     * Get simple event log.
     *
     * @param eventname Event Name
     */
    public static void onEvent(String eventname) {
        // The shutdown check and every other step sit inside the try, so a failure in any of them
        // is logged and no event is stored.
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }

            String name = "";
            // For the fkey app, event names are lowercased before they are stored, and counted so.
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }

            // start comes from the millisecond clock, while event_e is computed from separately
            // formatted date and time strings, so the two are separate clock reads.
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.end= 1;
            // The count is keyed on the stored name, so it runs on for the lowercased name.
            e.ecount = Utils.getEventCount(name);//Increment eventcount for simple events
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            e.e_typ = "se";//se=simple event
            // Each event builder in this class saves Config before it adds its event, and this one
            // follows the same order.
            DBUtils.getInstance().saveConfig(Config.getInstance());
            DBUtils.getInstance().addEvent(e);
            LogUtils.d(TAG, "onEvent=" + name);
        } catch (Exception e) {
            LogUtils.e(TAG, "onEvent Exception " + e.getMessage());
        }
    }

    /**
     * Simple Event Log Sent Immediately
     *
     * @param eventname
     */
    public static void onSimpleEvent(String eventname) {
        if (Config.getInstance().sdk_shtdown.equals("1")) {
            return;
        }
        // The event is stored through onEvent, and then flush runs. If two simple events arrive
        // within 60 seconds, the second one is only stored and waits for a later flush.
        if (_AppKey.equals(Config.getInstance().fkey)) {
            onEvent(Utils.getLowerstring(eventname));
        } else {
            onEvent(eventname);
        }
        flush();
    }

    /**
     * Get customized event log.
     *
     * @param eventname     Event Name
     * @param eventAttributes Map holding extra data
     */
    public static void onEvent(String eventname, Map<String, String> eventAttributes) {
        // Stores a counting event with type "ce". Its attributes are serialised to JSON in params
        // after Config is saved.
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            String name = "";
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.ecount = Utils.getEventCount(name);
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            e.e_typ = "ce";//ce=counting event
            DBUtils.getInstance().saveConfig(Config.getInstance());
            e.params = Utils.mapToJsonString(eventAttributes);
            e.end = 1;
            DBUtils.getInstance().addEvent(e);
        } catch (Exception e) {
            LogUtils.e(TAG, "OnEvent Exception " + e.getMessage());
        }
    }

    /**
     * Get customized event log with revenue.
     *
     * @param eventname     Event Name
     * @param eventAttributes Map holding extra data
     */
    public static void onRevenueEvent(String eventname, Map<String, String> eventAttributes) {
        // Builds the same record as the two-argument onEvent, but sets no e_typ. onRevenue uses
        // this method for its "_revenue" event.
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            String name = "";
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.ecount = Utils.getEventCount(name);
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            DBUtils.getInstance().saveConfig(Config.getInstance());
            e.params = Utils.mapToJsonString(eventAttributes);
            e.end = 1;
            DBUtils.getInstance().addEvent(e);
        } catch (Exception e) {
            LogUtils.e(TAG, "onRevenueEvent Exception " + e.getMessage());
        }
    }

    /**
     * Called Counting Event Generated flushed Immediately
     *
     * @param eventname
     */
    public static void onCountingEvent(String eventname, Map<String, String> eventAttributes) {
        if (Config.getInstance().sdk_shtdown.equals("1")) {
            return;
        }
        // Delegates to the two-argument onEvent, so the event is stored with type "ce", and then
        // asks flush to upload it.
        if (_AppKey.equals(Config.getInstance().fkey)) {
            onEvent(Utils.getLowerstring(eventname), eventAttributes);
        } else {
            onEvent(eventname, eventAttributes);
        }
        flush();
    }

    /**
     * Called Computing Event
     *
     * @param eventname
     * @param eventAttributes
     */
    public static void onComputingEvent(String eventname, Map<String, String> eventAttributes) {
        // Stores the event with type "cmpe" and calls flush inside the same try, so a storage
        // failure skips the flush.
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            String name = "";
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.ecount = Utils.getEventCount(name);//Increment eventcount for computing events
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            e.e_typ = "cmpe";//e_typ is cmpe is indicating computing event
            DBUtils.getInstance().saveConfig(Config.getInstance());
            e.params = Utils.mapToJsonString(eventAttributes);
            e.end = 1;
            DBUtils.getInstance().addEvent(e);
            flush();
        } catch (Exception ex) {
            LogUtils.e(TAG, "onComputingEvent Exception " + ex.getMessage());
        }
    }

    /**
     * Get customized event log, stored as a daily unique event.
     *
     * @param eventname     Event Name
     * @param eventAttributes Map holding extra data
     */
    public static void onEvent(String eventname, Map<String, String> eventAttributes, Boolean uniq) {

        // Passing any Boolean as the third argument selects this overload. It stores with type
        // "ue" through addUniqueEvent instead of addEvent.
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            String name = "";
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.ecount = Utils.getEventCount(name);
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            e.e_typ = "ue";
            DBUtils.getInstance().saveConfig(Config.getInstance());
            e.params = Utils.mapToJsonString(eventAttributes);
            e.end = 1;
            DBUtils.getInstance().addUniqueEvent(e);
        } catch (Exception e) {
            LogUtils.e(TAG, "onEvent Exception " + e.getMessage());
        }
    }

    /**
     * Called Events are treated Once in A Day it Immediately Flushes Logs
     *
     * @param eventname
     * @param eventAttributes
     */
    public static void onDailyUnique(String eventname, Map<String, String> eventAttributes) {
        if (Config.getInstance().sdk_shtdown.equals("1")) {
            return;
        }
        // Uses the unique overload with true, and then calls flush, which may be held back by the
        // 60-second throttle.
        if (_AppKey.equals(Config.getInstance().fkey)) {
            onEvent(Utils.getLowerstring(eventname), eventAttributes, true);
        } else {
            onEvent(eventname, eventAttributes, true);
        }

        flush();
    }

    /**
     * Called Events are treated Once Always For particular Device it Immediately Flushes Logs
     *
     * @param eventname
     * @param eventAttributes
     */
    public static void onPermanentUnique(String eventname, Map<String, String> eventAttributes) {

        // Stores with type "pue" through addUniqueEventPer, and flushes only after that call
        // returns without throwing.
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            String name = "";
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.ecount = Utils.getEventCount(name);
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            e.e_typ = "pue";
            DBUtils.getInstance().saveConfig(Config.getInstance());
            e.params = Utils.mapToJsonString(eventAttributes);
            e.end = 1;
            DBUtils.getInstance().addUniqueEventPer(e);
            flush();
        } catch (Exception e) {
            LogUtils.e(TAG, "onPermanentUnique Exception " + e.getMessage());
        }
    }

    /**
     * Unique Event For Given Time
     *
     * @param eventname
     * @param eventAttributes
     * @param time hours
     */

    public static void onCustomUnique(String eventname, Map<String, String> eventAttributes, long time) {
        try {
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            // Converts the window from hours to seconds: an argument of 24 gives 24 * 60 * 60 =
            // 86400.
            long customTime = (time * 60 * 60);
            String name = "";
            if (_AppKey.equals(Config.getInstance().fkey)) {
                name = Utils.getLowerstring(eventname);
            } else {
                name = eventname;
            }
            // customTime goes into the shared Config before Config is saved and the event is added
            // through addUniqueEventCus. It keeps that value until the next onCustomUnique call.
            Config.getInstance().customTime = customTime;
            Event e = new Event();
            e.name = name;
            e.start = System.currentTimeMillis();
            e.date = Utils.formatCurrentTimeToDate();
            e.time = Utils.formatCurrentTimeToTime();
            e.ecount = Utils.getEventCount(name);
            e.event_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
            e.e_typ = "cue";
            DBUtils.getInstance().saveConfig(Config.getInstance());

            e.params = Utils.mapToJsonString(eventAttributes);
            e.end = 1;
            DBUtils.getInstance().addUniqueEventCus(e);
            flush();
        } catch (Exception e) {
            // Unlike the other event methods, failures here are logged at debug level, not error
            // level.
            LogUtils.d(TAG, "onCustomUnique Exception " + e.getMessage());
        }
    }

    /**
     * Get end event
     *
     * @param eventname Event Name
     */
    public static void onEventEnd(String eventname) {
        try {
            // No new record is created here. updateEvent receives only a name and the current time
            // in milliseconds.
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                return;
            }
            // This is matched by event name only, lowercased as it was stored for the fkey app.
            DBUtils.getInstance().updateEvent(_AppKey.equals(Config.getInstance().fkey)
                    ? Utils.getLowerstring(eventname) : eventname, System.currentTimeMillis());
            LogUtils.d(TAG, "onEventEnd=" + eventname);
        } catch (Exception e) {
            LogUtils.d(TAG, "onEventEnd Exception" + e.getMessage());
        }

    }

    /**
     * Flush pending data. To make data is sent to server immediately, call this
     * method.
     */
    public static void flush() {
        if (checkIfToFlush(System.currentTimeMillis() / 1000, USER_FLUSH_TIME)) {
            // The context is read only after checkIfToFlush has already stored the new time stamp,
            // which is why both early exits below have to reset it.
            Context _context = Config.getInstance().context;
            if (Config.getInstance().sdk_shtdown.equals("1")) {
                Config.getInstance().storedTimeStamp = 0L;
                return;
            }
            if (_context != null) {
                LogUtils.v(TAG, "flush - ACTION_UPLOAD_LOG_IMMEDIATE");
                // The upload goes through AgentService.getInstance, so it depends on the context
                // that init stored in Config.
                AgentService.getInstance(_context, 20).onAction(AgentService.ACTION_UPLOAD_LOG_IMMEDIATE);
            } else {
                Config.getInstance().storedTimeStamp = 0L;
                LogUtils.e(TAG, "Flush context Null");
            }
        } else {
            // The wording is fixed text and does not follow USER_FLUSH_TIME if that constant
            // changes.
            LogUtils.d(TAG, "Wait!! Log is sent once in 60 sec");
        }
    }

    private static String getActivityName(Context context) {
        String windowName = "";
        // For an Activity this is the default Object.toString form, "package.ClassName@hash", so
        // "com.example.MainActivity@1a2b" gives "MainActivity".
        String cxtName = context.toString();
        // If the string has no "@", or its last "." comes after the "@", substring throws. onPause
        // and onResume do not catch that exception.
        windowName = cxtName.substring(cxtName.lastIndexOf(".") + 1,
                cxtName.indexOf("@"));
        return windowName;
    }

    /**
     * Enable/Disable TalvoNix permission for collecting IMEI.
     *
     * @param allowed true to collect IMEI
     */
    public static void allowPermissionIMEI(Context _Context, Boolean allowed) {
        // The Boolean is unboxed here, so null throws NullPointerException. false does nothing and
        // does not undo an earlier true.
        if (allowed) {
            Utils.getImei(_Context);
        }
    }

    /**
     * Set Client User Id
     *
     * @param userId
     * @return
     */
    public static String setClientUserId(String userId) {
        // A null or empty id returns "" and leaves Config alone. Any other id goes into
        // custom_one, not userId, and is saved. getUserId therefore does not return it.
        if (TextUtils.isEmpty(userId)) {
            userId = "";
        } else {
            Config.getInstance().custom_one = userId;
            DBUtils.getInstance().saveConfig(Config.getInstance());
        }
        return userId;
    }

    /**
     * On Event for Revenue
     *
     * @param amount
     */
    public static void onRevenue(int amount) {
        if (Config.getInstance().sdk_shtdown.equals("1")) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        // The amount is sent as a decimal string under "amount". The "_revenue" event is stored
        // but not flushed.
        map.put("amount", String.valueOf(amount));
        onRevenueEvent("_revenue", map);
    }

    /**
     * Reads campaign ("c") and partner ("p") from the launching intent's query
     * and logs a re-engagement event.
     *
     * @param context Activity context
     */
    public static void onDeepLink(Context context) throws UnsupportedEncodingException {
        try {
            // A context that is not an Activity throws ClassCastException, which the catch below
            // logs. The same catch handles decode failures.
            Intent intent = ((Activity) context).getIntent();
            if (intent != null) {
                String data = intent.getDataString();
                LogUtils.v(TAG, "onDeepLink() = " + data);
                // Only the text after the first "?" and before any second "?" is parsed. A URI
                // without "?" makes the index 1 access throw, and a null data string throws on
                // split; both are caught below.
                String query = data.split("\\?")[1];
                Map<String, String> queryParams = new LinkedHashMap<String, String>();
                for (String param : query.split("&")) {
                    // A parameter with no "=" is skipped.
                    int index = param.indexOf("=");
                    if (index < 0) {
                        continue;
                    }
                    // Keys and values are URL-decoded. If a key repeats, the later value replaces
                    // the earlier one in the map.
                    queryParams.put(URLDecoder.decode(param.substring(0, index), "UTF-8"), URLDecoder.decode(param.substring(index + 1), "UTF-8"));
                }
                if (queryParams.containsKey("c") && queryParams.containsKey("p")) {
                    String campaignId = queryParams.get("c");
                    String partnerId = queryParams.get("p");
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaignId);
                    map.put("partnerId", partnerId);
                    TalvoNix.onEvent("_reengagement", map);
                } else {
                    LogUtils.e(TAG, "DeepLink() = C & P are null");
                }
            } else {
                LogUtils.e(TAG, "DeepLink(), Intent=" + "null" + " or actionview=" + Intent.ACTION_VIEW);
            }
        } catch (Exception e1) {
            LogUtils.e(TAG, "Exception in DeepLink", e1);
        }
    }

    /**
     * getMediaSource
     *
     * @return String
     * @category Referrer
     */
    public static String getMediaSource() {
        // The result is "" only when Referrer throws. Otherwise it is whatever Referrer.source
        // holds, which may be null.
        String mediaSource = "";
        try {
            String referrer = Config.getInstance().referrer;
            Referrer mMediaSourceRules = new Referrer(referrer);
            mediaSource = mMediaSourceRules.source;
            LogUtils.d(TAG, "getMediaSource, Source = " + mediaSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaSource;
    }

    /**
     * Set age of the user
     *
     * @param context, year, month, day
     */
    public static void setAge(Context context, int year, int month, int day) {
        try {
            ReadPref readpref = new ReadPref(context);
            Calendar userAge = Calendar.getInstance();
            Calendar today = Calendar.getInstance();
            // Calendar months count from zero, so January is month 0. The time-of-day fields keep
            // the current time.
            userAge.set(year, month, day);
            // Subtracts the years, then removes one year if today's day-of-year comes before the
            // birth day-of-year. For example, a year difference of 30 with today on day 60 and the
            // birth on day 166 gives 29.
            int age = today.get(Calendar.YEAR) - userAge.get(Calendar.YEAR);
            if (today.get(Calendar.DAY_OF_YEAR) < userAge.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            String age1 = new Integer(age).toString();
            if (!TextUtils.isEmpty(age1)) {
                LogUtils.v(TAG, "setAge = " + age1);
                String partner = readpref.getPartner();
                String campaign = readpref.getCampaign();
                // With no stored campaign, both ids are sent as "-1". Otherwise the stored
                // campaign and partner go with the "_age" event, which is stored but not flushed.
                if (TextUtils.isEmpty(campaign)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_age", age1);
                    TalvoNix.onEvent("_age", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaign);
                    map.put("partnerId", partner);
                    map.put("_age", age1);
                    TalvoNix.onEvent("_age", map);
                }
            } else {
                LogUtils.e(TAG, "setAge - Age null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "setAge Exception = " + e.getMessage());
        }
    }

    /**
     * Call this method when user age is known
     *
     * @param context,age
     */
    public static void setAge(Context context, int age) {
        // The same as the date-based setAge, but the caller supplies the age directly and no date
        // arithmetic is done.
        try {
            ReadPref readpref = new ReadPref(context);
            String age1 = new Integer(age).toString();
            if (!TextUtils.isEmpty(age1)) {
                LogUtils.v(TAG, "setAge = " + age1);
                String partner = readpref.getPartner();
                String campaign = readpref.getCampaign();
                // Uses the same campaign rule as the other profile setters: "-1" for both ids when
                // no campaign is stored.
                if (TextUtils.isEmpty(campaign)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_age", age1);
                    TalvoNix.onEvent("_age", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaign);
                    map.put("partnerId", partner);
                    map.put("_age", age1);
                    TalvoNix.onEvent("_age", map);
                }
            } else {
                LogUtils.e(TAG, "setAge - Age Null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "setAge Exception = " + e.getMessage());
        }
    }

    /**
     * Gender values with their one-letter codes
     */
    public enum Gender {

        Men("M"),
        women("F"),
        others("O");
        public final String fId;

        // Stores the gender code.
        private Gender(String fId) {
            this.fId = fId;
        }
    }

    /**
     * It is used for gender handling
     *
     * @param context string
     */
    public static Gender setGender(Context context, String sex) {
        // The codes are matched case-sensitively, so "m" matches no case: no event is sent and the
        // method returns null. A null sex throws NullPointerException from the String switch, and
        // this method does not catch it.
        ReadPref readpref = new ReadPref(context);
        String partner = readpref.getPartner();
        String campaign = readpref.getCampaign();
        // Both branches send a "_gender" event whose attribute is the full word for the code. They
        // differ only in the campaign and partner ids.
        if (TextUtils.isEmpty(campaign)) {
            switch (sex) {
                case "M":
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_gender", "Male");
                    TalvoNix.onEvent("_gender", map);
                    return Gender.Men;
                case "F":
                    Map<String, String> map1 = new HashMap<>();
                    map1.put("campaignOpenId", "-1");
                    map1.put("partnerId", "-1");
                    map1.put("_gender", "Female");
                    TalvoNix.onEvent("_gender", map1);
                    return Gender.women;
                case "O":
                    Map<String, String> map2 = new HashMap<>();
                    map2.put("campaignOpenId", "-1");
                    map2.put("partnerId", "-1");
                    map2.put("_gender", "Others");
                    TalvoNix.onEvent("_gender", map2);
                    return Gender.others;
            }
        } else {
            LogUtils.d(TAG, "getDay - Campaignid Null");
            switch (sex) {
                case "M":
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaign);
                    map.put("partnerId", partner);
                    map.put("_gender", "Male");
                    TalvoNix.onEvent("_gender", map);
                    return Gender.Men;
                case "F":
                    Map<String, String> map1 = new HashMap<>();
                    map1.put("campaignOpenId", campaign);
                    map1.put("partnerId", partner);
                    map1.put("_gender", "Female");
                    TalvoNix.onEvent("_gender", map1);
                    return Gender.women;
                case "O":
                    Map<String, String> map2 = new HashMap<>();
                    map2.put("campaignOpenId", campaign);
                    map2.put("partnerId", partner);
                    map2.put("_gender", "Others");
                    TalvoNix.onEvent("_gender", map2);
                    return Gender.others;
            }
        }
        LogUtils.v(TAG, "getDay Final = " + sex);
        return null;
    }

    /**
     * Deferred Deeplinking
     */
    public static void deferredDeepLink(Context context) {

        // The launch target comes from three stored preferences: package name, class name and data
        // URL. The launch happens only when all three are non-empty.
        String referrer = Config.getInstance().referrer;

        Referrer mMediaSourceRules = new Referrer(referrer);
        SavePref savepref = new SavePref(context);
        ReadPref readpref = new ReadPref(context);
        String pkgname = readpref.getPkgname();
        String classname = readpref.getClassname();
        String uri = readpref.getDataurl();
        String partner = readpref.getPartner();
        String campaign = readpref.getCampaign();

        if (!"".equals(pkgname) && !"".equals(classname) && !"".equals(uri)) {
            // After the finally block has set this flag, later calls skip the launch for as long
            // as Config keeps it.
            if (!Config.getInstance().deepLinkFlag) {
                Uri.parse(uri);
                try {
                    LogUtils.v(TAG, "Deferred Deeplink Start");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse(uri));
                    intent.setClassName(pkgname, classname);
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("TalvoNixDataUrl", uri);
                    context.startActivity(intent);
                    // The "_deferred" event is counted only if startActivity returned without
                    // throwing.
                    DeferredDeepLinkCount(campaign, partner);
                } catch (ActivityNotFoundException e) {
                    LogUtils.e(TAG, "ActivityNotFoundException = " + e.getMessage());
                } catch (Exception e) {
                    LogUtils.e(TAG, "DeferredDeeplink = " + e.getMessage());
                } finally {
                    // The flag is set and the three preferences are cleared even after a failed
                    // launch, so a launch is tried at most once for each stored link.
                    Config.getInstance().deepLinkFlag = true;
                    LogUtils.v(TAG, "DeferredDeeplink finally");
                    savepref.savePkgname("");
                    savepref.saveClassname("");
                    savepref.saveDataurl("");
                }
            }
        }
    }

    public static void DeferredDeepLinkCount(String campaignId, String partnerId) throws UnsupportedEncodingException {

        try {
            // "".equals(null) is false, so a null campaign id still records an event. Only the
            // empty string skips it.
            if (!"".equals(campaignId)) {

                Map<String, String> map = new HashMap<>();
                map.put("campaignOpenId", campaignId);
                map.put("partnerId", partnerId);
                TalvoNix.onEvent("_deferred", map);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "DeferredDeepLinkCount Exception = " + e.getMessage());
        }
    }


    // Reads the app key from the "appkey" meta-data entry of the application
    public static String TalvonixGetKey(Context _context) {
        String AppId = "";
        try {
            // If the application has no meta-data bundle, reading it throws NullPointerException,
            // which is caught and leaves "" as the result. If the bundle has no "appkey" entry,
            // getString gives null, and that null is returned and also written to _AppKey and
            // Config.appKey.
            ApplicationInfo app = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            AppId = bundle.getString("appkey");
            LogUtils.v(TAG, "TalvonixGetKey Fetched Value = " + AppId);
            _AppKey = AppId;
            LogUtils.d(TAG, "TalvonixGetKey Set Value = " + _AppKey);
            Config.getInstance().appKey = _AppKey;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "Failed to load meta-data, NameNotFound " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtils.e(TAG, "Failed to load meta-data, NullPointer " + e.getMessage());
        }

        return AppId;
    }

    /**
     * API for automatically call onResume of activity
     *
     * @param context
     */
    public static void setCurrentScreen(Context context, String screenName) {
        try {
            // This is a no-op until init has created agentService.
            if (agentService != null && agentService.mLifeCycleTransaction != null) {
                agentService.mLifeCycleTransaction.AddScreen(context, screenName);
            } else {
                LogUtils.e(TAG, "Issue in LifeCycleTransaction Object Blank");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "setCurrentScreen Exception", e);
        }
    }

    /**
     * API for automatically call onPause of Activity.
     *
     * @param context
     */
    public static void removeCurrentScreen(Context context, String screenName) {
        try {
            // Like setCurrentScreen, this does nothing except log until init has created
            // agentService.
            if (agentService != null && agentService.mLifeCycleTransaction != null) {
                agentService.mLifeCycleTransaction.RemoveScreen(context, screenName);
            } else {
                LogUtils.e(TAG, "Issue in LifeCycleTransaction Remove Screen ");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "removeCurrentScreen Exception", e);
        }
    }

    /**
     * Method to retrieve phoneno.
     *
     * @param phone
     */
    public static void setPhoneno(Context context, String phone) {
        try {
            ReadPref readpref = new ReadPref(context);
            // An empty or null number only logs. Otherwise the number is written to the log in
            // full, and a "_phoneno" event is stored, tagged by the same campaign rule as the
            // other setters.
            if (!TextUtils.isEmpty(phone)) {
                LogUtils.v(TAG, "setPhoneno = " + phone);
                String partner = readpref.getPartner();
                String campaign = readpref.getCampaign();
                if (TextUtils.isEmpty(campaign)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_phoneno", phone);
                    TalvoNix.onEvent("_phoneno", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaign);
                    map.put("partnerId", partner);
                    map.put("_phoneno", phone);
                    TalvoNix.onEvent("_phoneno", map);
                }
            } else {
                LogUtils.e(TAG, "setPhoneNo Phone null");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "setPhoneNo Exception = " + e.getMessage());
        }
    }


    public static void setEmail(Context context, String email) {
        try {
            ReadPref readpref = new ReadPref(context);
            // Follows the same pattern as setPhoneno, with the "_email" attribute and event name.
            // Failures are logged at debug level.
            if (!TextUtils.isEmpty(email)) {
                LogUtils.d(TAG, "setEmail = " + email);
                String partner = readpref.getPartner();
                String campaign = readpref.getCampaign();
                if (TextUtils.isEmpty(campaign)) {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", "-1");
                    map.put("partnerId", "-1");
                    map.put("_email", email);
                    TalvoNix.onEvent("_email", map);
                } else {
                    Map<String, String> map = new HashMap<>();
                    map.put("campaignOpenId", campaign);
                    map.put("partnerId", partner);
                    map.put("_email", email);
                    TalvoNix.onEvent("_email", map);
                }
            } else {
                LogUtils.d(TAG, "setEmail Email null");
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "setEmail Exception = " + e.getMessage());
        }
    }

    /**
     * Get Data uri
     */
    public static String getDeeplinkUri(Context context) {
        // Reads the "data" entry from the private "MyPref" preferences file, with null as the
        // default. The result is also copied into Config.dlpdataurl.
        SharedPreferences pref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE); // 0 - for private mode
        String getdata = pref.getString("data", null);
        Config.getInstance().dlpdataurl = getdata;
        return getdata;
    }

    /**
     * @return the stored user id, or null
     */
    public static String getUserId() {
        String userId = Config.getInstance().userId;
        // Returns the field unchanged; the branch only decides whether the id is logged.
        if (userId != null) {
            LogUtils.d(TAG, "talvonix -- userid-- " + userId);
            return userId;
        }
        return null;
    }

    public static void callFcmService() {
        try {
            // Blocks the calling thread for 20 seconds, so calling this on the Android main thread
            // would freeze the UI. An interrupt skips the token send entirely.
            Thread.sleep(20000);
            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
            LogUtils.d(TAG, "callFcmService-------" + firebaseInstanceId.getToken());

            FIIDService f = new FIIDService();
            // getToken may return null if no token has been generated yet, and that value is
            // passed on as it is.
            f.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    //************************** Custom Calls ********************************//


    public static void setCustomScreen(Context context ,String screenName){
        try
        {
            // Builds a new LifeCycleTransaction for each call instead of using agentService's, so
            // it does not depend on init having created agentService. Failures are logged at debug
            // level.
            new LifeCycleTransaction(context).AddScreen(context,screenName);
        }
       catch (Exception e)
       {
           LogUtils.d(TAG,"setScreen exception call--- " +e.getMessage());
       }
    }

    public static void removeCustomScreen(Context context ,String screenName){
        try
        {
            // Mirrors setCustomScreen, using a new LifeCycleTransaction for each call.
            new LifeCycleTransaction(context).RemoveScreen(context,screenName);
        }
        catch (Exception e)
        {
            LogUtils.d(TAG,"remove Screen exception call--- " +e.getMessage());
        }
    }


    public static void callOnStop(Activity activity){
        // Each callOn method builds a new LifeCycleTransaction and calls its matching custom hook.
        // None of them catch exceptions, so any failure reaches the caller.
        new LifeCycleTransaction(activity).customOnStop(activity);
    }

    public static void callOnStart(Activity activity){
        new LifeCycleTransaction(activity).customOnStart(activity);
    }

    public static void callOnResume(Activity activity){
        new LifeCycleTransaction(activity).customOnResume(activity);
    }

    public static void callOnPause(Activity activity){
        // The hook called here is named customOnPaused, not customOnPause.
        new LifeCycleTransaction(activity).customOnPaused(activity);
    }

    public static void callOnDestroy(Activity activity){
        new LifeCycleTransaction(activity).customOnDestroy(activity);
    }

    public static void callOnCreate(Activity activity){
         new LifeCycleTransaction(activity).customOnCreate(activity);
    }

    /**
     * Method To Store device token
     * @param fcmToken
     */
    public static void onTokenRefresh(String fcmToken){
        try
        {
                // The token and uninstallFlag are saved together. A later init then sends this
                // token if sendFcmtrue is false.
                Config.getInstance().fcmToken = fcmToken;
                Config.getInstance().uninstallFlag = true;
                DBUtils.getInstance().saveConfig(Config.getInstance());

        } catch (Exception e) {
            LogUtils.e(TAG, "Exception thrown in pagent onTokenRefresh()", e);
        }
    }

}
