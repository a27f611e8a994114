/*
 * Keeps an analytics agent's local records in one SQLite file: raw events and per-name counts,
 * windows, sessions, flow records, a single configuration row, and three tables that pass an event
 * on once per day, once behind a stored flag, or once per span of seconds. A lazily built
 * singleton reaches the file through getDatabase, which reuses one DatabaseObject until the
 * context in Config changes or the file disappears; DatabaseObject.getDB reopens the helper
 * whenever a probe query on AgentConfig fails. Writers mostly catch and log their own exceptions,
 * so callers see no failure. The event, window and session readers keep only rows whose end value
 * is above zero and work out a duration in whole seconds from start and end. Many methods read or
 * write fields of the shared Config singleton, such as the session id, the flow counter, the
 * unique-event map and the firing flags, so that object and these tables change together.
 */
package com.talvonix.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * All access goes through getInstance. The methods share the cached database handle and the
 * current session id held in the fields below, and the two inner classes at the end create,
 * upgrade, probe and reopen the schema.
 */
class DBUtils {

    /**
     * Read once, when the class is first loaded. Raising it between releases makes
     * SQLiteOpenHelper call DatabaseHelper.onUpgrade, which drops and recreates every table, so
     * all stored rows, the configuration row included, are lost.
     */
    public static final int DATABASE_VERSION = Config.getInstance().db_version;
    /**
     * The file lives in the app's database directory; getDatabase checks for it with
     * context.getDatabasePath and opens it anew if it has been removed.
     */
    public static final String DATABASE_NAME = "PepperAgent.db";
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static DBUtils instance = null;
    /**
     * Log tag: the fully qualified class name, passed to every LogUtils call here.
     */
    private String TAG = this.getClass().getName();
    /**
     * Id of the session row most recently inserted by addSession. updateSession writes its end
     * time to the row with this id, so before the first addSession in a process it targets the id
     * "-1". The value lives only in memory.
     */
    private String mRowId = "-1";
    /**
     * Cached handle returned by getDatabase; replaced, and the old one closed, when the context
     * changes or the database file is gone.
     */
    private DatabaseObject database = null;
    /**
     * Default constructor
     */
    private DBUtils() {
    }

    /**
     * The first call creates the instance; every later call returns that same object.
     */
    public static DBUtils getInstance() {
        if (instance == null) {
            instance = new DBUtils();
        }
        return instance;
    }

    /**
     * Inserts one raw event row into AgentEvent and then keeps the per-name count table in step
     * with it. A null params value makes the toString call throw before execSQL runs, so nothing
     * is written; the catch below only logs it.
     */
    void addEvent(Event event) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql =
                    "insert into AgentEvent(ename, edate, etime, ecount,"
                            + " eparams, eduration, estart, eend,event_e,e_typ)"
                            + " values(?,?,?,?,?,?,?,?,?,?)";
            // Values bind by position, so this array must keep the order of the column list in the
            // SQL above: name, date, time, count, params as JSON text, duration, start, end,
            // event_e, e_typ.
            db.execSQL(sql, new Object[]{event.name, event.date, event.time, event.ecount,
                    event.params.toString(), event.duration, event.start, event.end, event.event_e, event.e_typ});
            // A count of 1 marks the first occurrence and inserts a new count row; any other count
            // overwrites the count on the existing rows for that name. Example: an event sent with
            // ecount 1 and then with ecount 2 leaves one count row holding 2. If no count row
            // exists yet, the update matches nothing and no count is stored.
            if (event.ecount == 1) {
                DBUtils.getInstance().addEventMap(event);
            } else {
                DBUtils.getInstance().addEventMapupdate(event);
            }


        } catch (Exception e) {
            LogUtils.e(TAG, "addEvent - Couldn't add event", e);
        }
    }

    /**
     * Inserts a count row of name, type and count. AgentEventCountInfo has no key or unique
     * constraint, so calling this twice for the same name leaves two rows, and addEventMapupdate
     * then changes both.
     */
    void addEventMap(Event event) {
        try {


            SQLiteDatabase db = getDatabase().getDB();
            String sql = "insert into AgentEventCountInfo(ename, " + "etype" + "," + " ecount)" + " values(?,?,?)";
            db.execSQL(sql, new Object[]{event.name, event.e_typ, event.ecount});


        } catch (Exception e) {
            LogUtils.e(TAG, "addEventMap - Couldn't add event", e);
        }
    }

    /**
     * Returns every row of AgentEventCountInfo without filtering. Only name, ecount and e_typ are
     * filled; other Event fields keep the values Event's constructor gives them. If an exception
     * is thrown part way, the rows read so far are still returned.
     */
    List<Event> findAllEventCount() {
        List<Event> eventList = new ArrayList<Event>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            String sql = "select * from AgentEventCountInfo";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Event event = new Event();

                    // Columns are looked up by name rather than position, so the order of columns
                    // in the create statement does not matter here.
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.e_typ = cursor.getString(cursor.getColumnIndex("etype"));

                    eventList.add(event);

                }
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllEventCount - Exception = ", e);
        }
        return eventList;
    }

    /**
     * Sets the count on every AgentEventCountInfo row with this name, whatever its etype; the
     * stored type is left unchanged.
     */
    public void addEventMapupdate(Event event) {

        try {
            SQLiteDatabase db = getDatabase().getDB();
            db.execSQL("update AgentEventCountInfo set ecount = ?" + " where ename = ? ", new Object[]{event.ecount, event.name});
        } catch (Exception exception) {
            LogUtils.e(TAG, "addEventMapupdate Exception = ", exception);
        }

    }

    /**
     * Same count handling as addEvent, but no raw AgentEvent row is written: the event goes
     * through the once-per-day check on AgentEventUnique first.
     */
    void addUniqueEvent(Event event) {
        try {
            DBUtils.getInstance().checkUniqueEventDb(event);
            if (event.ecount == 1) {
                DBUtils.getInstance().addEventMap(event);
            } else {
                DBUtils.getInstance().addEventMapupdate(event);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "addUniqueEvent Exception = ", e);
        }
    }

    /**
     * Same count handling as addEvent, with the event routed through the flag-gated check on
     * AgentEventUniquePer instead of a raw insert.
     */
    void addUniqueEventPer(Event event) {
        try {
            DBUtils.getInstance().checkUniqueEventDbPer(event);
            if (event.ecount == 1) {
                DBUtils.getInstance().addEventMap(event);
            } else {
                DBUtils.getInstance().addEventMapupdate(event);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "addUniqueEventPer Exception = ", e);
        }
    }

    /**
     * Same count handling as addEvent, with the event routed through the time-span check on
     * AgentEventUniqueCus instead of a raw insert.
     */
    void addUniqueEventCus(Event event) {
        try {
            DBUtils.getInstance().checkUniqueEventDbCus(event);
            if (event.ecount == 1) {
                DBUtils.getInstance().addEventMap(event);
            } else {
                DBUtils.getInstance().addEventMapupdate(event);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "addUniqueEventCus Exception = ", e);
        }
    }

    /**
     * Removes one row by its autoincrement id. Events returned by findAllEvent carry that id, so
     * passing them back deletes exactly the rows that were read.
     */
    void deleteEvent(Event event) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "delete from AgentEvent where eventId = ?";
            db.execSQL(sql, new Object[]{event.eventId});
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteEvent Exception = ", e);
        }
    }

    /**
     * Each event is deleted with its own statement and no transaction. deleteEvent logs and
     * swallows its own failures, so one failed row does not stop the rest; a null or empty list
     * does nothing.
     */
    void deleteEvents(List<Event> events) {
        try {
            if (null != events && !events.isEmpty()) {
                for (Event event : events) {
                    deleteEvent(event);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteEvents Exception = ", e);
        }
    }

    void updateEvent(String name, long end) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            // Only rows not yet ended get an end time: events are stored with eend 1 (closed, no
            // duration), so ending an event twice does not move its end.
            String sql = "update AgentEvent set eend = ?" + " where ename = ? and eend <= 1";
            // Every still-open row with this name gets the same end value. findAllEvent divides
            // (end - start) by 1000, so end is expected in milliseconds on the same clock as
            // estart.
            db.execSQL(sql, new Object[]{end, name});
        } catch (Exception e) {
            LogUtils.e(TAG, "updateEvent Exception = ", e);
        }

    }

    /**
     * Sets the count on every AgentEvent row with this name, whether or not the row has an end
     * yet.
     */
    void updateEventCount(String name, int ecount) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "update AgentEvent set ecount = ?" + " where ename = ? ";
            db.execSQL(sql, new Object[]{ecount, name});

        } catch (Exception e) {
            LogUtils.e(TAG, "updateEventCount Exception = ", e);
        }

    }


    /**
     * Returns stored events that have an end marker, with durations worked out in seconds; rows
     * left at the default eend of 0 are not returned.
     */
    List<Event> findAllEvent() {
        List<Event> eventList = new ArrayList<Event>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            // eend > 0 takes in rows closed with the marker value 1 as well as rows carrying a
            // real end time from updateEvent.
            String sql = "select * from AgentEvent where eend > 0";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Event event = new Event();

                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.event_e = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.e_typ = cursor.getString(cursor.getColumnIndex("e_typ"));

                    // A parse failure is logged and the row is still returned, with params left as
                    // Event's constructor set it.
                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                        LogUtils.v(TAG, "findAllEvent = " + event.params);
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "findAllEvent - Exception - fail to get event params in JSON = ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }

            // Runs after the cursor is closed, on the collected list, so the stored eduration is
            // replaced only for rows with a real end time.
            for (Event event : eventList) {
                if (event.end > 1) {
                    // Example: start 1,000,000 and end 1,004,500 give 4,500 ms, and the long
                    // division gives 4 seconds; the remainder is dropped before the cast to int.
                    event.duration = (int) ((event.end - event.start) / 1000);
                    // An end within the same second as the start, or before it, gives 0 or less,
                    // which is raised to 1 so a finished event never reports zero seconds.
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }

            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllEvent - Exception =", e);
        }

        return eventList;
    }


    /**
     * Returns the rows of AgentEventUnique whose status is 1, that is, names first seen or seen
     * again on a new date by checkUniqueEventDb and not yet cleared by unsetUniqueEvents. Field
     * mapping and the duration step match findAllEvent.
     */
    List<Event> findAllUniqueEvent() {
        List<Event> eventList = new ArrayList<Event>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            // Rows with status 0 stay in the table and are skipped here; they keep their date, so
            // checkUniqueEventDb can still tell whether the name was already seen that day.
            String sql = "select * from AgentEventUnique where status = 1";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Event event = new Event();

                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.event_e = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.e_typ = cursor.getString(cursor.getColumnIndex("e_typ"));

                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "findAllUniqueEvent - Exception = ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }

            for (Event event : eventList) {
                // Rows whose end is 0 or the marker 1 keep the eduration stored when they were
                // inserted.
                if (event.end > 1) {
                    event.duration = (int) ((event.end - event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }

            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllUniqueEvent - Exception =", e);
        }

        return eventList;
    }

    /**
     * Returns the rows of AgentEventUniquePer whose status is 1, set by checkUniqueEventDbPer and
     * cleared by unsetUniqueEventsPer; mapping and durations follow findAllEvent.
     */
    List<Event> findAllUniqueEventPer() {
        List<Event> eventList = new ArrayList<Event>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            String sql = "select * from AgentEventUniquePer where status = 1";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Event event = new Event();

                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.event_e = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.e_typ = cursor.getString(cursor.getColumnIndex("e_typ"));


                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "findAllUniqueEventPer - Exception - JSONArray= ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }

            for (Event event : eventList) {
                // Example: end 7,000 and start 6,999 give 1 ms, integer division yields 0, and the
                // clamp below turns it into 1 second.
                if (event.end > 1) {
                    event.duration = (int) ((event.end - event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }

            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllUniqueEventPer Exception EventDuration =", e);
        }

        return eventList;
    }

    /**
     * Returns the rows of AgentEventUniqueCus whose status is 1; rows inserted by
     * checkUniqueEventDbCus carry status 1 until unsetUniqueEventsCus sets every row to 0.
     */
    List<Event> findAllUniqueEventCus() {
        List<Event> eventList = new ArrayList<Event>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            String sql = "select * from AgentEventUniqueCus where status = 1";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Event event = new Event();

                    event.eventId = cursor.getInt(cursor.getColumnIndex("eventId"));
                    event.name = cursor.getString(cursor.getColumnIndex("ename"));
                    event.date = cursor.getString(cursor.getColumnIndex("edate"));
                    event.time = cursor.getString(cursor.getColumnIndex("etime"));
                    event.ecount = cursor.getInt(cursor.getColumnIndex("ecount"));
                    event.duration = cursor.getInt(cursor.getColumnIndex("eduration"));
                    event.start = cursor.getLong(cursor.getColumnIndex("estart"));
                    event.end = cursor.getLong(cursor.getColumnIndex("eend"));
                    event.event_e = cursor.getLong(cursor.getColumnIndex("event_e"));
                    event.e_typ = cursor.getString(cursor.getColumnIndex("e_typ"));



                    try {
                        event.params = new JSONArray(cursor.getString(cursor.getColumnIndex("eparams")));
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "findAllUniqueEventCus JSON Exception = ", e);
                    }
                    eventList.add(event);
                }
                cursor.close();
            }

            for (Event event : eventList) {
                // The same rule as the other readers: only an end above 1 counts as a real end
                // time.
                if (event.end > 1) {
                    event.duration = (int) ((event.end - event.start) / 1000);
                    if (event.duration <= 0) {
                        event.duration = 1;
                    }
                }

            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllUniqueEventCus finding Exception = ", e);
        }

        return eventList;
    }

    /**
     * Inserts one window row. A window stored with wend 0 is not returned by findAllWindow until
     * updateWindow gives it an end.
     */
    void addWindow(Window window) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql =
                    "insert into AgentWindow(wname, wreferer, wdate, whour,"
                            + " wduration, wstart, wend) values(?,?,?,?,?,?,?)";
            db.execSQL(sql, new Object[]{window.name, window.referer, window.date, window.hour,
                    window.duration, window.start, window.end});
        } catch (Exception e) {
            LogUtils.e(TAG, "addWindow Exception = ", e);
        }
    }

    /**
     * Removes one window by the autoincrement id that findAllWindow put on it.
     */
    void deleteWindow(Window window) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "delete from AgentWindow where windowId = ?";
            db.execSQL(sql, new Object[]{window.windowId});
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteWindow Exception = ", e);
        }
    }

    /**
     * Deletes each window separately; failures are logged inside deleteWindow, and a null or empty
     * list does nothing.
     */
    void deleteWindows(List<Window> windows) {
        try {
            if (null != windows && !windows.isEmpty()) {

                for (Window window : windows) {
                    deleteWindow(window);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteWindows Exception = ", e);
        }
    }

    /**
     * Only rows still at wend 0 or below get the end, so a window that was already closed keeps
     * its first end time; all open rows sharing this name are closed together.
     */
    void updateWindow(String name, long end) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "update AgentWindow set wend = ? where wname = ? and wend <= 0";
            db.execSQL(sql, new Object[]{end, name});

        } catch (Exception e) {
            LogUtils.e(TAG, "updateWindow Exception = ", e);
        }
    }

    /**
     * Returns windows that have an end, with the duration in whole seconds worked out from wstart
     * and wend.
     */
    List<Window> findAllWindow() {
        List<Window> windowList = new ArrayList<Window>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            String sql = "select * from AgentWindow where wend > 0";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Window window = new Window();

                    window.windowId = cursor.getInt(cursor.getColumnIndex("windowId"));
                    window.name = cursor.getString(cursor.getColumnIndex("wname"));
                    window.referer = cursor.getString(cursor.getColumnIndex("wreferer"));
                    window.date = cursor.getString(cursor.getColumnIndex("wdate"));
                    window.hour = cursor.getString(cursor.getColumnIndex("whour"));
                    window.duration = cursor.getInt(cursor.getColumnIndex("wduration"));
                    window.start = cursor.getLong(cursor.getColumnIndex("wstart"));
                    window.end = cursor.getLong(cursor.getColumnIndex("wend"));

                    windowList.add(window);
                }
                cursor.close();
            }

            for (Window window : windowList) {
                // Example: wstart 20,000 and wend 83,900 give 63,900 ms, which becomes 63 seconds.
                if (window.end > 1) {
                    window.duration = (int) ((window.end - window.start) / 1000);
                    if (window.duration <= 0) {
                        window.duration = 1;
                    }
                }

            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllWindow Exception = ", e);
        }

        return windowList;
    }

    /**
     * Starts a new session row and makes its generated id the current one, both in mRowId and in
     * Config.sessionid.
     */
    void addSession(Session session) {
        try {
            DatabaseObject database = getDatabase();

            SQLiteDatabase db = database.getDB();
            // Runs before the insert, so it clears rows that never got a start or an end,
            // including a previous session still open with send 0, but not the row inserted just
            // below.
            db.execSQL("delete from AgentSession where sstart <= 0 or send <= 0");

            String sql =
                    "insert into AgentSession(sessionId, sdate, stime,"
                            + " sduration, sstart, send,session_e) values(?,?,?,?,?,?,?)";

            // mRowId and Config.sessionid are set before the insert runs; if the insert throws,
            // both hold an id that has no row, and updateSession then updates nothing.
            mRowId = Utils.generateId();
            Config.getInstance().sessionid = mRowId;

            db.execSQL(sql, new Object[]{mRowId, session.date, session.time, session.duration,
                    session.start, session.end, session.session_e});
            LogUtils.d(TAG, "addSession id = " + mRowId);
        } catch (Exception e) {
            LogUtils.e(TAG, "addSession Exception - Couldn't add session = ", e);
        }
    }

    /**
     * Deletes one session by its text id. Config.sessionid is set to that id first, so after
     * deleteSessions it holds the id of the last session in the list.
     */
    void deleteSession(Session session) {
        try {
            DatabaseObject database = getDatabase();
            LogUtils.d(TAG, "deleteSession id = " + session.sessionId);

            Config.getInstance().sessionid = session.sessionId;

            SQLiteDatabase db = database.getDB();
            String sql = "delete from AgentSession where sessionId = ?";
            db.execSQL(sql, new Object[]{session.sessionId});
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteSession Exception = Couldn't delete session = ", e);
        }

    }

    /**
     * Deletes each session separately through deleteSession, which logs its own failures; a null
     * or empty list does nothing.
     */
    void deleteSessions(List<Session> sessions) {
        try {

            if (null != sessions && !sessions.isEmpty()) {

                for (Session session : sessions) {
                    deleteSession(session);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteSessions Exception = Couldn't delete Sessions = ", e);
        }
    }

    /**
     * Writes the end time to the current session row and sets Config.sessionid back to mRowId.
     * Unlike updateEvent and updateWindow there is no guard on the old end value, so each call
     * moves the end forward.
     */
    void updateSession(long end) {
        try {
            DatabaseObject database = getDatabase();
            Config.getInstance().sessionid = mRowId;

            SQLiteDatabase db = database.getDB();
            String sql = "update AgentSession set send = ?" + " where sessionId = ?";
            db.execSQL(sql, new Object[]{end, mRowId});
        } catch (Exception e) {
            LogUtils.e(TAG, "updateSession Exception = Couldn't update Session = ", e);
        }
    }

    /**
     * Returns sessions that have an end time. Every returned row gets a duration worked out from
     * sstart and send, so the stored sduration is always replaced.
     */
    List<Session> findAllSession() {
        List<Session> sessionList = new ArrayList<Session>();
        try {

            SQLiteDatabase db = getDatabase().getDB();
            String sql = "select * from AgentSession where send > 0";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Session session = new Session();

                    session.sessionId = cursor.getString(cursor.getColumnIndex("sessionId"));
                    session.date = cursor.getString(cursor.getColumnIndex("sdate"));
                    session.time = cursor.getString(cursor.getColumnIndex("stime"));
                    session.duration = cursor.getInt(cursor.getColumnIndex("sduration"));
                    session.start = cursor.getLong(cursor.getColumnIndex("sstart"));
                    session.end = cursor.getLong(cursor.getColumnIndex("send"));
                    session.session_e = cursor.getLong(cursor.getColumnIndex("session_e"));

                    sessionList.add(session);
                }
                cursor.close();
            }

            for (Session session : sessionList) {
                // No end-marker check here: end is always treated as a real time. Example: sstart
                // 100,000 and send 160,999 give 60 seconds after the integer division.
                session.duration = (int) ((session.end - session.start) / 1000);
                // A zero or negative result, such as an end equal to the start, is raised to 1
                // second.
                if (session.duration <= 0) {
                    session.duration = 1;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllSession Exception =", e);
        }
        return sessionList;
    }

    /**
     * Inserts a flow record and, only after the insert succeeds, increments Config.flowIdCount; a
     * failed insert leaves the counter unchanged.
     */
    void addFlow(Flow flow) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "insert into AgentFlow(fcontent, ftime) values(?,?)";
            db.execSQL(sql, new Object[]{flow.content, flow.time});

            LogUtils.d(TAG, "addFlow Flow = " + flow);
            Config.getInstance().flowIdCount++;
        } catch (Exception e) {
            LogUtils.e(TAG, "addFlow Exception = ", e);
        }

    }

    /**
     * Performs the same insert and counter increment as the one-argument overload, logging under a
     * different label.
     */
    void addFlow(Flow flow, String eventName) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "insert into AgentFlow(fcontent, ftime) values(?,?)";
            db.execSQL(sql, new Object[]{flow.content, flow.time});

            LogUtils.d(TAG, "addFlow2 Flow=" + flow);
            Config.getInstance().flowIdCount++;
        } catch (Exception e) {
            LogUtils.e(TAG, "addFlow2 Exception = ", e);
        }

    }

    /**
     * Removes a flow by the autoincrement id set on it by findAllFlow.
     */
    void deleteFlow(Flow flow) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "delete from AgentFlow where flowId = ?";
            db.execSQL(sql, new Object[]{flow.flowId});
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteFlow Exception = ", e);
        }
    }

    /**
     * Removes the row whose id is the flowId argument, whatever id the Flow object carries.
     */
    void deleteFlow(Flow flow, int flowId) {
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "delete from AgentFlow where flowId = ?";
            db.execSQL(sql, new Object[]{flowId});
        } catch (Exception e) {
            LogUtils.e(TAG, "deleteFlow2 Exception = ", e);
        }
    }

    /**
     * Has no try block of its own because deleteFlow catches and logs each failure. A null or
     * empty list does nothing.
     */
    void deleteFlows(List<Flow> flows) {
        if (null != flows && !flows.isEmpty()) {
            for (Flow flow : flows) {
                deleteFlow(flow);
            }
        }
    }

    /**
     * Returns flow records whose ftime is strictly before Config.uploadLogTime, read when the
     * query runs. Example: with uploadLogTime 5000, a row at 4999 is returned and a row at 5000 is
     * not.
     */
    List<Flow> findAllFlow() {
        List<Flow> flowList = new ArrayList<Flow>();
        try {
            SQLiteDatabase db = getDatabase().getDB();
            String sql = "select * from AgentFlow where ftime < ?";
            // rawQuery binds only strings; because ftime is declared integer, SQLite gives the
            // bound text numeric affinity in the comparison, so the test is numeric rather than by
            // text.
            String[] args = new String[]{String.valueOf(Config.getInstance().uploadLogTime)};
            Cursor cursor = db.rawQuery(sql, args);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    Flow flow = new Flow();
                    flow.flowId = cursor.getInt(cursor.getColumnIndex("flowId"));
                    flow.content = cursor.getString(cursor.getColumnIndex("fcontent"));
                    flow.time = cursor.getLong(cursor.getColumnIndex("ftime"));

                    flowList.add(flow);
                }
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "findAllFlow Exception = ", e);
        }

        return flowList;
    }

    /**
     * Opens the agent database.
     *
     * @return the database object for the agent database
     */
    private synchronized DatabaseObject getDatabase() {
        // One DatabaseObject is kept and reused. It is opened anew, the old one closed, only when
        // the context changes or the file was deleted, as clearAllData does.
        Context context = Config.getInstance().context;
        if (database == null || database.context != context || !context.getDatabasePath(DATABASE_NAME).exists()) {
            // The old object is closed before being replaced, so its helper and database handle do
            // not stay open beside the new one.
            if (database != null) {
                database.close();
            }
            // Building the object opens the file for writing, which runs DatabaseHelper.onCreate
            // on a new file or onUpgrade after a version rise.
            database = new DatabaseObject(context, DATABASE_NAME);
        }
        return database;
    }

    /**
     * Creates the event table.
     *
     * @param db the database to create the table in
     */
    private static void createEventTable(SQLiteDatabase db) {
        // eend defaults to 0, which the readers' eend > 0 filter treats as not yet ended; event_e
        // defaults to -1 when not supplied.
        String sql =
                "create table AgentEvent (eventId integer primary key "
                        + "autoincrement, ename text, edate text, etime text, ecount "
                        + "integer DEFAULT 0, eparams text, eduration integer DEFAULT 0, "
                        + "estart integer DEFAULT 0, eend integer DEFAULT 0, event_e long DEFAULT -1, e_typ tetx);";

        // Called only from DatabaseHelper.onCreate, so it runs once for each new or upgraded file.
        db.execSQL(sql);
    }

    private static void createEventTableCount(SQLiteDatabase db) {

        // No primary key or unique constraint, so several rows may share a name; addEventMapupdate
        // changes all of them.
        String sql =
                "create table AgentEventCountInfo (ename text,"
                        + "ecount integer DEFAULT 0," + "etype tetx" + ");";
        db.execSQL(sql);

    }

    private static void createUniqueEventTable(SQLiteDatabase db) {
        // Same columns as AgentEvent plus status, which defaults to 0 and is set to 1 when
        // checkUniqueEventDb reports the name; ecount is declared text here, and readers still
        // read it with getInt.
        String sql =
                "create table AgentEventUnique (eventId integer primary key "
                        + "autoincrement, ename text, edate text, etime text, ecount "
                        + "text, eparams text, eduration integer DEFAULT 0, "
                        + "estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1" + ", e_typ tetx" + ");";

        db.execSQL(sql);
    }

    private static void createUniqueEventTablePer(SQLiteDatabase db) {
        // Same layout as AgentEventUnique; status is set to 1 by checkUniqueEventDbPer and cleared
        // by unsetUniqueEventsPer.
        String sql =
                "create table AgentEventUniquePer (eventId integer primary key "
                        + "autoincrement, ename text, edate text, etime text, ecount "
                        + "text, eparams text, eduration integer DEFAULT 0, "
                        + "estart integer DEFAULT 0, eend integer DEFAULT 0, status integer DEFAULT 0, event_e long DEFAULT -1" + ", e_typ tetx" + ");";

        db.execSQL(sql);
    }

    private static void createUniqueEventTableCus(SQLiteDatabase db) {
        // Same layout again; edate and etime together record when checkUniqueEventDbCus last
        // restamped the name, and that method parses them back into a point in time.
        String sql =
                "create table AgentEventUniqueCus (eventId integer primary key "
                        + "autoincrement, ename text, edate text, etime text, ecount "
                        + "text, eparams text, eduration integer DEFAULT 0, "
                        + "estart integer DEFAULT 0, eend integer DEFAULT 0, status "
                        + "integer DEFAULT 0, event_e long DEFAULT -1" + ", e_typ tetx" + ");";

        db.execSQL(sql);
    }

    private static void createWindowTable(SQLiteDatabase db) {
        // wend defaults to 0, the value updateWindow looks for when closing a window.
        String sql =
                "create table AgentWindow (windowId integer primary key "
                        + "autoincrement, wname text, wreferer text, wdate text, "
                        + "whour text, wduration integer DEFAULT 0, wstart integer "
                        + "DEFAULT 0, wend integer DEFAULT 0);";

        db.execSQL(sql);
    }

    private static void createSessionTable(SQLiteDatabase db) {
        // sessionId is text with no key; deleteSession and updateSession find rows by this value,
        // and addSession supplies it from Utils.generateId.
        String sql =
                "create table AgentSession (sessionId text, sdate text, "
                        + "stime text, sduration integer DEFAULT 0, "
                        + "sstart integer DEFAULT 0, send integer DEFAULT 0, session_e long DEFAULT 0);";

        db.execSQL(sql);
    }

    private static void createFlowTable(SQLiteDatabase db) {
        // ftime is the value findAllFlow compares with Config.uploadLogTime.
        String sql =
                "create table AgentFlow (flowId integer primary key "
                        + "autoincrement, fcontent text, ftime " + "integer DEFAULT 0);";

        db.execSQL(sql);
    }

    private static void createPagentConfigTable(SQLiteDatabase db) {
        // Holds the agent configuration as one row: loadConfig reads the first row and saveConfig
        // updates every row, inserting one only when the table is empty. Flags are integer columns
        // holding 0 or 1.
        String sql =
                "create table AgentConfig (" + "id integer primary key "
                        + "autoincrement, user_id text, log_upload_url text, referrer text,  gaid text, installSource text, installTime text, install_e long DEFAULT -1,"
                        + " calledBrowser INTEGER DEFAULT 0, fcmToken text, uninstallFlag INTEGER DEFAULT 0 , sendFcmtrue INTEGER DEFAULT 0 ," + "deepLinkFlag INTEGER DEFAULT 0,isEventAlreadyFired INTEGER DEFAULT 0 ," + "channelId integer , campaignId integer, paid integer, "
                        + "clickId text, name text, ecount integer, ecount_counting integer, ecount_computing integer, "
                        + "ecount_unique integer, ecount_unique_cus integer, ecount_unique_per integer, event_count_revenue integer, "
                        + "custom_one text, custom_two text, custom_three text, custom_four text, custom_five text, " + "isEventpermFired INTEGER DEFAULT 0," +" isFraud INTEGER DEFAULT 0,"+ "fingerprintId text,publisher text,opentime long DEFAULT -1,isfirstlaunch INTEGER DEFAULT 0,sdk_shtdown text,regUploadUrl text,Base_url text ,reinstall INTEGER DEFAULT -1,assists text,sdkstatus INTEGER DEFAULT 0,Base_url_update text,dlpdataurl text"
                        + ");";

        db.execSQL(sql);
    }

    /**
     * Copies the first AgentConfig row into the given Config. userId is cleared first, so an empty
     * table or a failure before the read leaves it null while every other field keeps its previous
     * value.
     */
    public void loadConfig(Config config) {
        config.userId = null;
        try {
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();

            String sql = "select * from AgentConfig";

            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {

                // Only the first row is read; with an empty table nothing below runs.
                if (cursor.moveToNext()) {

                    config.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    config.logUploadUrl = cursor.getString(cursor.getColumnIndex("log_upload_url"));
                    config.referrer = cursor.getString(cursor.getColumnIndex("referrer"));
                    config.advertisingID = cursor.getString(cursor.getColumnIndex("gaid"));
                    config.installSource = cursor.getString(cursor.getColumnIndex("installSource"));
                    config.installTime = cursor.getString(cursor.getColumnIndex("installTime"));
                    // Read as text and parsed. The column defaults to -1, but a stored NULL would
                    // make Long.parseLong throw, which the outer catch logs, leaving the fields
                    // after this one unloaded.
                    config.install_e = Long.parseLong(cursor.getString(cursor.getColumnIndex("install_e")));
                    // Flags are stored as integers, so only 1 maps to true. saveConfig passes
                    // Boolean values, which Android binds as 1 or 0, so a saved true reads back as
                    // true.
                    config.calledBrowser = cursor.getInt(cursor.getColumnIndex("calledBrowser")) == 1;
                    config.fcmToken = cursor.getString(cursor.getColumnIndex("fcmToken"));
                    config.uninstallFlag = cursor.getInt(cursor.getColumnIndex("uninstallFlag")) == 1;
                    config.sendFcmtrue = cursor.getInt(cursor.getColumnIndex("sendFcmtrue")) == 1;
                    config.deepLinkFlag = cursor.getInt(cursor.getColumnIndex("deepLinkFlag")) == 1;
                    config.isEventAlreadyFired = cursor.getInt(cursor.getColumnIndex("isEventAlreadyFired")) == 1;
                    config.channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
                    config.campaignId = cursor.getInt(cursor.getColumnIndex("campaignId"));
                    config.paid = cursor.getInt(cursor.getColumnIndex("paid"));
                    config.clickId = cursor.getString(cursor.getColumnIndex("clickId"));
                    config.name = cursor.getString(cursor.getColumnIndex("name"));

                    config.event_count = cursor.getInt(cursor.getColumnIndex("ecount"));
                    config.event_count_counting = cursor.getInt(cursor.getColumnIndex("ecount_counting"));
                    config.event_count_computing = cursor.getInt(cursor.getColumnIndex("ecount_computing"));
                    config.event_count_unique = cursor.getInt(cursor.getColumnIndex("ecount_unique"));
                    config.event_count_unique_cus = cursor.getInt(cursor.getColumnIndex("ecount_unique_cus"));
                    config.event_count_unique_per = cursor.getInt(cursor.getColumnIndex("ecount_unique_per"));
                    config.event_count_revenue = cursor.getInt(cursor.getColumnIndex("event_count_revenue"));

                    config.custom_one = cursor.getString(cursor.getColumnIndex("custom_one"));
                    config.custom_two = cursor.getString(cursor.getColumnIndex("custom_two"));
                    config.custom_three = cursor.getString(cursor.getColumnIndex("custom_three"));
                    config.custom_four = cursor.getString(cursor.getColumnIndex("custom_four"));
                    config.custom_five = cursor.getString(cursor.getColumnIndex("custom_five"));
                    config.isEventpermFired = cursor.getInt(cursor.getColumnIndex("isEventpermFired")) == 1;
                    // isFraud stays an int rather than being turned into a boolean.
                    config.isFraud = cursor.getInt(cursor.getColumnIndex("isFraud"));
                    config.fingerprintId = cursor.getString(cursor.getColumnIndex("fingerprintId"));
                    config.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
                    // Same text-to-long parsing as install_e; the column defaults to -1.
                    config.opentime = Long.parseLong(cursor.getString(cursor.getColumnIndex("opentime")));
                    config.isfirstlaunch = cursor.getInt(cursor.getColumnIndex("isfirstlaunch")) == 1;
                    config.sdk_shtdown = cursor.getString(cursor.getColumnIndex("sdk_shtdown"));
                    config.regUploadUrl = cursor.getString(cursor.getColumnIndex("regUploadUrl"));
                    config.Base_url = cursor.getString(cursor.getColumnIndex("Base_url"));
                    config.reinstall = cursor.getInt(cursor.getColumnIndex("reinstall"));
                    config.assists = cursor.getString(cursor.getColumnIndex("assists"));
                    config.sdkstatus = cursor.getInt(cursor.getColumnIndex("sdkstatus"));
                    config.Base_url_update = cursor.getString(cursor.getColumnIndex("Base_url_update"));
                    config.dlpdataurl = cursor.getString(cursor.getColumnIndex("dlpdataurl"));
                }
                cursor.close();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "loadConfig Exception = ", e);
        }
    }

    /**
     * Writes the Config fields to AgentConfig as an upsert: update every existing row, and insert
     * a new row only if the update touched none.
     */
    public void saveConfig(Config config) {

        try {
            // calledBrowser is turned into 0 or 1 here, while the other boolean fields go in as
            // Boolean objects, which Android also binds as 1 or 0.
            int calledBrowser = config.calledBrowser ? 1 : 0;

            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();

            ContentValues val = new ContentValues();
            // Keys must match column names; SQLite compares column names without regard to case,
            // so the insert below, which spells one as calledbrowser, reaches the same column as
            // the calledBrowser key here.
            val.put("user_id", config.userId);
            val.put("log_upload_url", config.logUploadUrl);
            val.put("referrer", config.referrer);
            val.put("gaid", config.advertisingID);
            val.put("installSource", config.installSource);
            val.put("installTime", config.installTime);
            val.put("install_e", config.install_e);
            val.put("calledBrowser", calledBrowser);
            val.put("fcmToken", config.fcmToken);
            val.put("uninstallFlag", config.uninstallFlag);
            val.put("sendFcmtrue", config.sendFcmtrue);
            val.put("deepLinkFlag", config.deepLinkFlag);
            val.put("isEventAlreadyFired", config.isEventAlreadyFired);
            val.put("channelId", config.channelId);
            val.put("campaignId", config.campaignId);
            val.put("paid", config.paid);
            val.put("clickId", config.clickId);
            val.put("name", config.name);

            val.put("ecount", config.event_count);
            val.put("ecount_counting", config.event_count_counting);
            val.put("ecount_computing", config.event_count_computing);
            val.put("ecount_unique", config.event_count_unique);
            val.put("ecount_unique_cus", config.event_count_unique_cus);
            val.put("ecount_unique_per", config.event_count_unique_per);
            val.put("event_count_revenue", config.event_count_revenue);


            val.put("custom_one", config.custom_one);
            val.put("custom_two", config.custom_two);
            val.put("custom_three", config.custom_three);
            val.put("custom_four", config.custom_four);
            val.put("custom_five", config.custom_five);
            val.put("isEventpermFired", config.isEventpermFired);
            val.put("isFraud", config.isFraud);
            val.put("fingerprintId", config.fingerprintId);
            val.put("publisher", config.publisher);
            val.put("opentime", config.opentime);
            val.put("isfirstlaunch", config.isfirstlaunch);
            val.put("sdk_shtdown", config.sdk_shtdown);
            val.put("regUploadUrl", config.regUploadUrl);
            val.put("Base_url", config.Base_url);
            val.put("reinstall", config.reinstall);
            val.put("assists", config.assists);
            val.put("sdkstatus", config.sdkstatus);
            val.put("Base_url_update", config.Base_url_update);
            val.put("dlpdataurl", config.dlpdataurl);


            // With a null where clause the update applies to every row and returns how many it
            // changed, so 0 means the table is empty.
            int i = db.update("AgentConfig", val, null, null);

            if (i == 0) {
                String sql =
                        "insert into AgentConfig(user_id, log_upload_url, referrer, gaid, installSource, installTime , install_e, calledbrowser, fcmToken, uninstallFlag, sendFcmtrue,deepLinkFlag,isEventAlreadyFired,channelId,campaignId,paid,clickId,name,ecount,ecount_counting,ecount_computing,ecount_unique,ecount_unique_cus,ecount_unique_per,event_count_revenue,custom_one,custom_two,custom_three,custom_four,custom_five,isEventpermFired,isFraud,fingerprintId,publisher,opentime,isfirstlaunch,sdk_shtdown,regUploadUrl,Base_url,reinstall,assists,sdkstatus,Base_url_update,dlpdataurl)" +
                                " values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                                "? " +
                                ",?,?,?,?,?,?,?,?" + ",?,?,?,?,?,?,?,?" + ",?,?,?,?,?,?,?,?" + ",?,?,?,?,?,?,?,?)";
                // The column list, the 44 placeholders and these 44 values line up by position; a
                // new config field has to be added here, in the column list and placeholders, in
                // the ContentValues above, and in loadConfig and the table definition.
                db.execSQL(sql, new Object[]{
                        config.userId, config.logUploadUrl,
                        config.referrer, config.advertisingID, config.installSource,
                        config.installTime, config.install_e, calledBrowser, config.fcmToken,
                        config.uninstallFlag, config.sendFcmtrue,config.deepLinkFlag,config.isEventAlreadyFired,
                        config.channelId, config.campaignId,config.paid,config.clickId,config.name,
                        config.event_count,config.event_count_counting,config.event_count_computing,config.event_count_unique,config.event_count_unique_cus,
                        config.event_count_unique_per,config.event_count_revenue,config.custom_one,config.custom_two,config.custom_three,config.custom_four,config.custom_five,config.isEventpermFired,config.isFraud,config.fingerprintId,
                        config.publisher,config.opentime,config.isfirstlaunch,config.sdk_shtdown,config.regUploadUrl,config.Base_url,config.reinstall,config.assists,config.sdkstatus,config.Base_url_update,config.dlpdataurl
                });
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "saveConfig Exception = ", e);
        }
    }

    /**
     * Decides whether this event is reported to AgentEventUnique today, using the stored row for
     * the name or, when there is none, the date held in Config.uniqueEvent. Example: the first
     * call for a name inserts it with status 1; a second call on the same date changes nothing; a
     * call on a later date rewrites edate and sets status back to 1.
     */
    public void checkUniqueEventDb(Event event) {
        try {


            String curDate = Utils.formatCurrentTimeToDate();
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();

            String sql = "select * from AgentEventUnique where ename=?";
            // Only the first matching row is read; the update below still applies to every row
            // with this name.
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(event.name)});
            if (cursor != null && cursor.moveToNext()) {
                String oldDate = cursor.getString(cursor.getColumnIndex("edate"));
                // Only a change of date does anything here; the same date leaves the row, and its
                // status, untouched.
                if (!oldDate.equals(curDate)) {
                    ContentValues val = new ContentValues();
                    val.put("edate", curDate);
                    val.put("status", 1);
                    int i = db.update("AgentEventUnique", val, "ename=?", new String[]{String.valueOf(event.name)});
                    // The name's row was just read, so this insert runs only if no row with that
                    // name matched the update.
                    if (i == 0) {
                        sql =
                                "insert into AgentEventUnique(ename, edate, etime,"
                                        + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                        + " values(?,?,?,?,?,?,?,?,?,?,?)";

                        db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                                event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                    }
                    // Config.uniqueEvent is keyed by name and is also written by
                    // checkUniqueEventDbPer and checkUniqueEventDbCus, so an entry may hold a
                    // value written by another table's check.
                    Config.getInstance().uniqueEvent.put(event.name, curDate);
                }
            } else if (Config.getInstance().uniqueEvent.containsKey(event.name)) {
                String cDate = Config.getInstance().uniqueEvent.get(event.name);
                if (!cDate.equals(curDate)) {
                    ContentValues val = new ContentValues();
                    val.put("edate", curDate);
                    val.put("status", 1);
                    int i = db.update("AgentEventUnique", val, "ename=?", new String[]{String.valueOf(event.name)});

                    if (i == 0) {
                        sql =
                                "insert into AgentEventUnique(ename, edate, etime,"
                                        + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                        + " values(?,?,?,?,?,?,?,?,?,?,?)";

                        db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                                event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                    }
                    Config.getInstance().uniqueEvent.put(event.name, curDate);
                } else {
                    sql =
                            "insert into AgentEventUnique(ename, edate, etime,"
                                    + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                    + " values(?,?,?,?,?,?,?,?,?,?,?)";

                    db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                            event.params.toString(), event.duration, event.start, event.end, 0, event.event_e, event.e_typ});
                }
            } else {
                // A name never seen in either place is inserted with status 1 and remembered with
                // today's date.
                sql =
                        "insert into AgentEventUnique(ename, edate, etime,"
                                + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ) "
                                + "values(?,?,?,?,?" +
                                ",?,?,?,?,?,?)";
                db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                        event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                Config.getInstance().uniqueEvent.put(event.name, curDate);
            }
            cursor.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "checkUniqueEventDb Exception = ", e);
        }
    }

    /**
     * Clears status on every AgentEventUnique row, so findAllUniqueEvent returns nothing until a
     * later check sets status 1 again. Rows and dates are kept, so a repeat of the same name on
     * the same date stays at 0.
     */
    public void unsetUniqueEvents() {
        try {
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();
            ContentValues val = new ContentValues();
            val.put("status", 0);
            int i = db.update("AgentEventUnique", val, null, null);
            if (i == 0) {
                LogUtils.d(TAG, "unsetUniqueEvents - No data");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "unsetUniqueEvents Exception = ", e);
        }

    }

    /**
     * Applies the same date logic as checkUniqueEventDb to AgentEventUniquePer, but gated by
     * Config.isEventpermFired. The flag is one value for all names: after any name sets it, only
     * names with no row get through. Example: "a" first inserts and sets the flag, "b" with no row
     * is inserted too, and "a" again is only logged. The flag is changed only in memory here; it
     * is persisted only when saveConfig is called.
     */
    public void checkUniqueEventDbPer(Event event) {
        try {
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();

            String sql = "select * from AgentEventUniquePer where ename=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(event.name)});
            // Runs while isEventpermFired is false, and for a name that has no row yet. The flag is
            // set before the writes, so a failure below is not retried while the flag stays true.
            if (!Config.getInstance().isEventpermFired || cursor.getCount() == 0) {
                Config.getInstance().isEventpermFired = true;
                String curDate = Utils.formatCurrentTimeToDate();
                // Inside the gate a row can exist only while the flag was still false.
                if (cursor != null && cursor.moveToNext()) {
                    String oldDate = cursor.getString(cursor.getColumnIndex("edate"));
                    if (!oldDate.equals(curDate)) {
                        ContentValues val = new ContentValues();
                        val.put("edate", curDate);
                        val.put("status", 1);
                        int i = db.update("AgentEventUniquePer", val, "ename=?", new String[]{String.valueOf(event.name)});
                        if (i == 0) {
                            sql =
                                    "insert into AgentEventUniquePer(ename, edate, etime,"
                                            + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                            + " values(?,?,?,?,?,?,?,?,?,?,?)";

                            db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                                    event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                        }
                        Config.getInstance().uniqueEvent.put(event.name, curDate);
                    }
                } else if (Config.getInstance().uniqueEvent.containsKey(event.name)) {
                    String cDate = Config.getInstance().uniqueEvent.get(event.name);
                    if (!cDate.equals(curDate)) {
                        ContentValues val = new ContentValues();
                        val.put("edate", curDate);
                        val.put("status", 1);
                        int i = db.update("AgentEventUniquePer", val, "ename=?", new String[]{String.valueOf(event.name)});

                        if (i == 0) {
                            sql =
                                    "insert into AgentEventUniquePer(ename, edate, etime,"
                                            + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                            + " values(?,?,?,?,?,?,?,?,?,?,?)";

                            db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                                    event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                        }
                        Config.getInstance().uniqueEvent.put(event.name, curDate);
                    } else {
                        sql =
                                "insert into AgentEventUniquePer(ename, edate, etime,"
                                        + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                        + " values(?,?,?,?,?,?,?,?,?,?,?)";

                        db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                                event.params.toString(), event.duration, event.start, event.end, 0, event.event_e, event.e_typ});
                    }
                } else {
                    sql =
                            "insert into AgentEventUniquePer(ename, edate, etime,"
                                    + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)" + " values(?,?,?,?,?"
                                    + ",?,?,?,?,?,?)";
                    db.execSQL(sql, new Object[]{event.name, curDate, event.time, event.ecount,
                            event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                    Config.getInstance().uniqueEvent.put(event.name, curDate);
                }
            } else {
                LogUtils.e(TAG, "checkUniqueEventDbPer isEventpermFired true");
            }
            cursor.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "checkUniqueEventDbPer Exception = ", e);
        }

    }

    /**
     * Clears status on every AgentEventUniquePer row, so findAllUniqueEventPer returns nothing
     * until checkUniqueEventDbPer sets a status again.
     */
    public void unsetUniqueEventsPer() {
        try {
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();
            ContentValues val = new ContentValues();
            val.put("status", 0);
            int i = db.update("AgentEventUniquePer", val, null, null);
            if (i == 0) {
                LogUtils.d(TAG, "unsetUniqueEventsPer - No data");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "unsetUniqueEventsPer Exception = ", e);
        }

    }

    /**
     * Restamps the date and time of the AgentEventUniqueCus rows for this name whose eend is 0 or
     * less, in two separate statements. checkUniqueEventDbCus parses these columns as yyyy-MM-dd
     * and HH:mm:ss, so values in other formats make its parse throw, and a new stamp moves the
     * start of that method's waiting span.
     */
    void updateUniqueEvent(String date, String time, String name) {
        try {
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();
            String sql = "update AgentEventUniqueCus set edate = ?" + " where ename = ? and eend <= 0";
            db.execSQL(sql, new Object[]{date, name});

            sql = "update AgentEventUniqueCus set etime = ?" + " where ename = ? and eend <= 0";
            db.execSQL(sql, new Object[]{time, name});

        } catch (Exception exception) {
            LogUtils.e(TAG, "updateUniqueEvent Exception = ", exception);
        }


    }

    /**
     * Lets a name through to AgentEventUniqueCus at most once per Config.customTime seconds, using
     * the stored date and time as the start of the span and Config.isEventAlreadyFired as a stored
     * switch. Example with customTime 3600: a row stamped 10:00:00 and a call at 10:30:00 give a
     * difference of 1800, so the flag is set true; a call at 11:00:01 gives 3601, the row is
     * restamped and the flag is cleared, so the next call inserts a fresh row.
     */
    public void checkUniqueEventDbCus(Event event) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar nowCalendar = Calendar.getInstance();
            Date now = new Date();
            dateFormat.format(now);
            nowCalendar.setTime(now);
            long nowTimeMillis = nowCalendar.getTimeInMillis();
            // Seconds since the epoch; compared below with the stored stamp converted the same
            // way.
            long nowSeconds = (nowTimeMillis / 1000);

            // These two patterns produce the edate and etime strings; joined with a space they
            // match the yyyy-MM-dd HH:mm:ss pattern used to parse a stored stamp back.
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd");
            String curDate = dateFormat1.format(now);
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
            String curTime = dateFormat2.format(now);


            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();

            String sql = "select * from AgentEventUniqueCus where ename=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(event.name)});

            // While isEventAlreadyFired is false, a new row is inserted without looking at the
            // cursor, even if a row for this name already exists; so is one for a name that has no
            // row yet. The flag is then set and saved, so later calls for a name take the
            // time-window branch instead.
            if (!Config.getInstance().isEventAlreadyFired || cursor.getCount() == 0) {

                sql =
                        "insert into AgentEventUniqueCus(ename, edate, etime,"
                                + " ecount, eparams, eduration, estart, eend, status, event_e, e_typ)"
                                + " values(?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[]{event.name, curDate, curTime, event.ecount,
                        event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});

                // The second put replaces the first, so the map's entry for this name ends up
                // holding the time string.
                Config.getInstance().uniqueEvent.put(event.name, curDate);
                Config.getInstance().uniqueEvent.put(event.name, curTime);
                Config.getInstance().isEventAlreadyFired = true;
                // saveConfig rewrites the whole configuration row, so the flag change persists
                // across restarts along with every other Config field.
                DBUtils.getInstance().saveConfig(Config.getInstance());
            } else if (cursor != null && cursor.moveToNext()) {
                String oldTime = cursor.getString(cursor.getColumnIndex("etime"));
                String oldDate = cursor.getString(cursor.getColumnIndex("edate"));
                String oldTimeDate = oldDate + " " + oldTime;
                // Parsed in the device's default time zone, the same one used to format the stamp,
                // so the difference in seconds is not shifted by the zone. A malformed stored
                // stamp throws ParseException, which the outer catch logs.
                Date timeDate=dateFormat.parse(oldTimeDate);

                Calendar storedCalendar = Calendar.getInstance();
                storedCalendar.setTime(timeDate);
                long storedTimeMillis = storedCalendar.getTimeInMillis();
                long storedSeconds = (storedTimeMillis / 1000);

                // Whole seconds elapsed since the row was last stamped.
                long diff=nowSeconds-storedSeconds;

                // The comparison is strict: a difference equal to customTime still counts as
                // inside the span.
                if (diff > Config.getInstance().customTime) {
                    ContentValues val = new ContentValues();
                    val.put("edate", curDate);
                    val.put("etime", curTime);
                    // Writes only edate and etime, for every row with this name; status is not
                    // touched.
                    int i = db.update("AgentEventUniqueCus", val, "ename=?", new String[]{String.valueOf(event.name)});
                    // Clearing the flag sends the next call for any name into the insert branch
                    // above.
                    Config.getInstance().isEventAlreadyFired = false;
                    DBUtils.getInstance().saveConfig(Config.getInstance());
                    if (i == 0) {
                        sql =
                                "insert into AgentEventUniqueCus(ename, edate, etime,"
                                        + " ecount, eparams, eduration, estart, eend,status,event_e,e_typ)"
                                        + " values(?,?,?,?,?,?,?,?,?,?,?)";
                        db.execSQL(sql, new Object[]{event.name, curDate, curTime, event.ecount,
                                event.params.toString(), event.duration, event.start, event.end, 1, event.event_e, event.e_typ});
                        Config.getInstance().isEventAlreadyFired = false;
                        DBUtils.getInstance().saveConfig(Config.getInstance());
                    }
                    Config.getInstance().uniqueEvent.put(event.name, curDate);
                    Config.getInstance().uniqueEvent.put(event.name, curTime);
                } else {
                    // Still inside the span: the flag stays set and is saved, so nothing is
                    // inserted.
                    Config.getInstance().isEventAlreadyFired = true;
                    DBUtils.getInstance().saveConfig(Config.getInstance());
                }
            } else {
                LogUtils.d(TAG, "checkUniqueEventDbCus No More Values");
            }
            cursor.close();
        } catch (Exception exception) {
            LogUtils.e(TAG, "checkUniqueEventDbCus Exception = ", exception);
        }

    }

    /**
     * Clears status on every AgentEventUniqueCus row, so findAllUniqueEventCus returns nothing
     * until another insert writes status 1.
     */
    public void unsetUniqueEventsCus() {
        try {
            DatabaseObject database = getDatabase();
            SQLiteDatabase db = database.getDB();
            ContentValues val = new ContentValues();
            val.put("status", 0);
            int i = db.update("AgentEventUniqueCus", val, null, null);
            if (i == 0) {
                LogUtils.d(TAG, "unsetUniqueEventsCus - No data");
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "unsetUniqueEventsCus Exception = ", e);
        }
    }

    /**
     * Database Table Manager
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * No cursor factory is given, so the platform default is used; DATABASE_VERSION is
         * compared with the version stored in the file to decide between onCreate and onUpgrade.
         */
        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        /**
         * Runs once when the file has no tables yet and again after dropAll during an upgrade. The
         * tables have no foreign keys, so the creation order does not matter.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            DBUtils.createEventTable(db);
            DBUtils.createEventTableCount(db);
            DBUtils.createWindowTable(db);
            DBUtils.createSessionTable(db);
            DBUtils.createFlowTable(db);
            DBUtils.createPagentConfigTable(db);
            DBUtils.createUniqueEventTable(db);
            DBUtils.createUniqueEventTablePer(db);
            DBUtils.createUniqueEventTableCus(db);
        }

        /**
         * Any version rise drops all nine tables, AgentConfig included, and recreates them empty;
         * no data is carried over.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int version, int newVersion) {
            dropAll(db);
            onCreate(db);
        }

        /**
         * IF EXISTS lets this run even when some tables were never created.
         */
        private void dropAll(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS AgentEvent");
            db.execSQL("DROP TABLE IF EXISTS AgentEventCountInfo");
            db.execSQL("DROP TABLE IF EXISTS AgentWindow");
            db.execSQL("DROP TABLE IF EXISTS AgentSession");
            db.execSQL("DROP TABLE IF EXISTS AgentFlow");
            db.execSQL("DROP TABLE IF EXISTS AgentConfig");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUnique");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniquePer");
            db.execSQL("DROP TABLE IF EXISTS AgentEventUniqueCus");
        }
    }

    /**
     * Database object
     */
    class DatabaseObject {
        /**
         * Recreated by getDB when the probe query fails.
         */
        private DatabaseHelper dbHelper = null;
        private SQLiteDatabase db = null;
        /**
         * Compared with Config's current context in getDatabase to decide whether this object can
         * be reused.
         */
        private Context context = null;
        private String dbName = null;
        SavePref savePref = null;

        /**
         * Opening for writing right away runs onCreate or onUpgrade if needed, and the current
         * DATABASE_VERSION is then recorded through SavePref.
         */
        DatabaseObject(Context context, String name) {
            this.context = context;
            dbName = name;
            dbHelper = new DatabaseHelper(context, dbName);
            db = dbHelper.getWritableDatabase();
            savePref = new SavePref(context);
            savePref.saveDbVersion(DATABASE_VERSION);
        }

        /**
         * Probe query: true when a select on AgentConfig runs and its cursor can be closed, false
         * when it throws, for example when the table is missing or the handle is closed.
         */
        private boolean testOnGet() {
            boolean result = false;

            try {
                String sql = "select * from AgentConfig";
                db.rawQuery(sql, new String[0]).close();

                result = true;
            } catch (Exception e) {
                LogUtils.e(TAG, "Fail to query AgentConfig", e);
            }

            return result;
        }

        /**
         * Every call runs the probe first, so each operation costs an extra query. If the probe
         * fails, a new helper is built and the file reopened before the handle is returned.
         */
        public SQLiteDatabase getDB() {

            if (!testOnGet()) {
                dbHelper = new DatabaseHelper(context, dbName);
                db = dbHelper.getWritableDatabase();
            }

            return db;
        }

        /**
         * Closes the handle and then the helper; getDatabase calls this before replacing the
         * object.
         */
        public void close() {
            if (null != db) {
                db.close();
            }

            if (null != dbHelper) {
                dbHelper.close();
            }
        }
    }
}
