/*
 * Turns activity lifecycle callbacks into session, window and screen-flow records in the database.
 * process registers callbacks on the Application that forward each event to the custom* methods. A
 * started/stopped counter detects when the app goes to the background. A Handler then posts a
 * session-timeout message, and while in the foreground it runs a 10-second heartbeat that updates
 * the session. Three parallel lists hold a stack of screens, and every push or pop rebuilds a
 * "$"-joined path saved as a Flow. Current session, window and flow are also shared through the
 * Config singleton.
 */
package com.talvonix.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

class LifeCycleTransaction extends Transaction {

    private String TAG = this.getClass().getName();

    /**
     * Heartbeat period in milliseconds: 10000 ms means updateSession runs about every 10 seconds
     * while the app is in the foreground.
     */
    private static final int UPDATE_SESSION_INTERVAL = 10000;
    /**
     * Values of Message.what handled by the handler below; the two codes must differ so that
     * removeMessages for one never cancels the other.
     */
    private static final int EVENT_HANDLE_SESSION_TIMEOUT = 1;
    private static final int EVENT_HANDLE_UPDATE_SESSION = 2;
    /**
     * Activities started but not yet stopped. Example: A starts (1), B starts (2), A stops (1), so
     * the app is still in the foreground; only a drop to 0 counts as backgrounding.
     */
    private int lifeCycleCount;
    /**
     * Wall-clock milliseconds at which the counter last reached zero, compared with the current
     * time in isSessionTimeout.
     */
    private long backgroundTime;
    /**
     * True from the last stop until the next resume, or until customOnDestroy treats the app as
     * quit; it gates both the timeout message and the new session created on resume.
     */
    private boolean isBackgroundState;
    /**
     * Stops the heartbeat from re-posting itself; set on backgrounding, cleared by customOnResume
     * (which restarts the heartbeat) and by the first customOnCreate.
     */
    private boolean isQuit = false;

    /**
     * Parallel screen stack: index i of activityArray, nameArray and automaticArray describes the
     * same entry, so every push and pop touches all three lists.
     */
    private ArrayList<Activity> activityArray = new ArrayList<>();
    private ArrayList<String> nameArray = new ArrayList<>();
    /**
     * True for entries pushed automatically by customOnCreate, false for those pushed by
     * AddScreen; only automatic entries are popped on destroy.
     */
    private ArrayList<Boolean> automaticArray = new ArrayList<>();


    public LifeCycleTransaction(Context context) {
        super(context);
    }

    @Override
    void process() {
        try {
            // A context that is not an Application fails the cast, and the catch below logs it, so
            // no callbacks are registered in that case.
            final Application mApplication = (Application) mContext.getApplicationContext();
            if (mApplication != null) {
                mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        customOnCreate(activity);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        customOnStart(activity);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        customOnResume(activity);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        customOnPaused(activity);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        customOnStop(activity);
                    }

                    // Saved instance state plays no part in the tracking, so this callback is left
                    // empty.
                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        customOnDestroy(activity);
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "Fail to Monitor Activity Lifecycle", e);
        }
    }

    /**
     * Starts a new session only when the app returns from background after the timeout. A quick
     * return keeps the current session. Either way the heartbeat that backgrounding stopped
     * starts again.
     */
    public void customOnResume(Activity activity) {
        long now = System.currentTimeMillis();
        // The gap is measured from the stored backgroundTime. With sessionTimeout 30 and a return
        // after 45 s, 45000 > 30000, so a new session starts. A first resume after launch has
        // isBackgroundState false and keeps the session made in customOnCreate.
        if (isBackgroundState && isSessionTimeout(now)) {
            LogUtils.d(TAG, "Bring Activity to Front, New Session created due to timeout");
            createSession();
        }
        isBackgroundState = false;
        if (isQuit) {
            isQuit = false;
            // Clearing pending heartbeat messages first keeps only one self-reposting chain alive.
            handler.removeMessages(EVENT_HANDLE_UPDATE_SESSION);
            handler.sendEmptyMessageDelayed(EVENT_HANDLE_UPDATE_SESSION, UPDATE_SESSION_INTERVAL);
        }
        // A return within the timeout cancels the pending timeout message, so the current session
        // is not closed.
        handler.removeMessages(EVENT_HANDLE_SESSION_TIMEOUT);
        String winname = getActivityName(activity);
        // Each resume opens a new Window row and makes it the current window in Config;
        // customOnPaused later stamps its end by name.
        createWindow(winname);
        LogUtils.d(TAG, "Activity = " + winname + " onResume...");
    }

    public void customOnStop(Activity activity) {
        // Pairs with the increment in customOnStart.
        lifeCycleCount--;
        if (lifeCycleCount == 0) {
            isBackgroundState = true;
            backgroundTime = System.currentTimeMillis();
            isQuit = true;
            LogUtils.d(TAG, "Moved to Background");
            handler.removeMessages(EVENT_HANDLE_SESSION_TIMEOUT);
            // sessionTimeout is in seconds and is converted to milliseconds. The message only
            // writes if the app is still in the background when it fires.
            handler.sendEmptyMessageDelayed(EVENT_HANDLE_SESSION_TIMEOUT, Config.getInstance().sessionTimeout * 1000);
        }
    }

    public void customOnStart(Activity activity) {
        lifeCycleCount++;
    }

    public void customOnPaused(Activity activity) {
        String winname = getActivityName(activity);
        // Records the pause time against the window named after this activity.
        DBUtils.getInstance().updateWindow(winname, System.currentTimeMillis());
        LogUtils.d(TAG, "Activity = " + winname + " onPause...");
    }

    public void customOnDestroy(Activity activity) {
        try {
            // lastIndexOf matches the newest entry for this activity. Entries that AddScreen
            // turned into manual ones have a false flag and stay on the stack after destroy.
            int index = activityArray.lastIndexOf(activity);
            if (index >= 0) {
                if (automaticArray.get(index)) {
                    activityArray.remove(index);
                    nameArray.remove(index);
                    automaticArray.remove(index);
                    createFlow();
                }
            }
            // An empty stack is treated as the app quitting. The background flag is cleared so a
            // late timeout message does nothing, and the session end is written at once.
            if (activityArray.isEmpty()) {
                LogUtils.d(TAG, "App quit, update session and end");
                isBackgroundState = false;
                handler.removeMessages(EVENT_HANDLE_SESSION_TIMEOUT);
                DBUtils.getInstance().updateSession(System.currentTimeMillis());
            }
        } catch (Exception e) {
            // Any exception is only logged at debug level, and the stack may be left as it was.
            LogUtils.d(TAG, "Destroy null");
        }
    }

    public void customOnCreate(Activity activity) {
        try {
            // An empty stack means this is the first activity of the process, or the first after
            // all were destroyed. That case schedules the services, opens a new session, records
            // the upload time and starts the heartbeat.
            if (activityArray.isEmpty()) {
                Utils.scheduleAlarmService(mContext);
                Utils.scheduleJobService(mContext);
                LogUtils.d(TAG, "Create session when app started");
                isQuit = false;
                createSession();
                Config.getInstance().uploadLogTime = System.currentTimeMillis();
                handler.sendEmptyMessageDelayed(EVENT_HANDLE_UPDATE_SESSION, UPDATE_SESSION_INTERVAL);
            }
            // Every created activity is pushed as an automatic entry named by its class, then the
            // flow is saved.
            activityArray.add(activity);
            nameArray.add(getActivityName(activity));
            automaticArray.add(true);
            createFlow();
        } catch (Exception e) {
        }
    }

    /**
     * Pushes a caller-named screen. If the top entry is the automatic entry for the same activity,
     * it is replaced: its name and flag are popped and its saved flow is deleted. A manual top
     * entry with the same activity and the same name (ignoring case) makes this return unchanged.
     * For example, [Main auto] plus AddScreen(main, "Home") gives [Home manual] and the flow
     * "Home". Exceptions are swallowed.
     */
    @Override
    public void AddScreen(Context activity, String name) {
        try {
            if (!activityArray.isEmpty()) {
                if (automaticArray.get(automaticArray.size() - 1) && activityArray.get(activityArray.size() - 1) == activity) {
                    nameArray.remove(nameArray.size() - 1);
                    automaticArray.remove(automaticArray.size() - 1);
                    // Deletes the flow row just written for the replaced automatic entry, using
                    // the flow and flowIdCount held in Config.
                    DBUtils.getInstance().deleteFlow(Config.getInstance().flow, Config.getInstance().flowIdCount);
                } else if (!automaticArray.get(automaticArray.size() - 1) && activityArray.get(activityArray.size() - 1) == activity && nameArray.get(activityArray.size() - 1).equalsIgnoreCase(name)) {
                    return;
                } else {
                    // The cast throws for a non-Activity context before anything is added, so the
                    // stack stays unchanged.
                    activityArray.add((Activity) activity);
                }
            } else {
                activityArray.add((Activity) activity);
            }
            // An empty name falls back to the activity's class name.
            if (name.isEmpty()) {
                nameArray.add(getActivityName((Activity) activity));
            } else {
                nameArray.add(name);
            }
            automaticArray.add(false);
            createFlow();
        } catch (Exception e) {
        }
    }

    @Override
    public void RemoveScreen(Context activity, String name) {
        try {
            // Finds the newest entry with exactly this name, which need not be the top. If the
            // name is absent, the index is -1, get throws, and the empty catch leaves the stack as
            // it was.
            int i = nameArray.lastIndexOf(name);
            // Only a manual entry owned by the same activity is removed; automatic entries are
            // left for customOnDestroy.
            if (!automaticArray.get(i) && activityArray.get(i) == activity && nameArray.get(i).equalsIgnoreCase(name)) {
                activityArray.remove(i);
                nameArray.remove(i);
                automaticArray.remove(i);
                createFlow();
            }
        } catch (Exception e) {
        }
    }

    private String getActivityName(Activity activity) {
        // Returns the simple class name, dropping anything up to a last dot if one is present.
        String name = activity.getClass().getSimpleName();
        int index = name.lastIndexOf(".");
        if (index != -1)
            return name.substring(index + 1);
        else
            return name;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The background check makes a stale timeout do nothing after a resume.
            if (msg.what == EVENT_HANDLE_SESSION_TIMEOUT &&
                    isBackgroundState) {
                LogUtils.d(TAG, "Session Timeout after push to background");
                DBUtils.getInstance().updateSession(System.currentTimeMillis());
            } else if (msg.what == EVENT_HANDLE_UPDATE_SESSION) {
                // The heartbeat re-posts itself every interval until isQuit is set on
                // backgrounding; customOnResume starts it again.
                if (!isQuit) {
                    DBUtils.getInstance().updateSession(System.currentTimeMillis());
                    sendEmptyMessageDelayed(EVENT_HANDLE_UPDATE_SESSION, UPDATE_SESSION_INTERVAL);
                }
            }
        }
    };

    private boolean isSessionTimeout(long now) {
        // The comparison is strict, so a gap of exactly sessionTimeout * 1000 ms is not a timeout.
        return now - backgroundTime > Config.getInstance().sessionTimeout * 1000;
    }

    private void createSession() {
        Session session = new Session();
        // The id is taken from Config's current sessionid; nothing here generates a new one.
        session.sessionId = Config.getInstance().sessionid;
        session.start = System.currentTimeMillis();
        session.date = Utils.formatCurrentTimeToDate();
        session.time = Utils.formatCurrentTimeToTime();
        // session_e is computed from the formatted date and time strings, not from the millisecond
        // start value.
        session.session_e = Utils.returnEpochtime(Utils.formatCurrentTimeToDate(), Utils.formatCurrentTimeToTime());
        // The session becomes Config's current session before it is stored.
        Config.getInstance().session = session;
        DBUtils.getInstance().addSession(session);
    }

    private void createWindow(String winname) {
        Window window = new Window();
        window.name = winname;
        window.date = Utils.formatCurrentTimeToDate();
        window.hour = Utils.formatCurrentTimeToTime();
        window.start = System.currentTimeMillis();
        Config.getInstance().window = window;
        DBUtils.getInstance().addWindow(window);
    }

    private void createFlow() {
        try {
            // An empty stack writes no flow.
            if (!nameArray.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                // Joins names from bottom to top with "$": [Main, Home, Detail] gives
                // "Main$Home$Detail".
                for (int i = 0; i < nameArray.size(); i++) {
                    stringBuilder.append(nameArray.get(i));
                    if (i != nameArray.size() - 1) {
                        stringBuilder.append("$");
                    }
                }
                Flow flow = new Flow();
                flow.content = stringBuilder.toString();
                flow.time = System.currentTimeMillis();
                // This is kept as Config's current flow, which AddScreen deletes when it replaces
                // an automatic entry.
                Config.getInstance().flow = flow;
                DBUtils.getInstance().addFlow(flow);
            }
        } catch (Exception e) {
            LogUtils.d(TAG,"CreateFlowNull");
        }
    }
}
