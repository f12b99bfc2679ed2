/*
 * Stores and reads alarms in the ALARM table of the SQLite database that DBHelper opens, mapping
 * each row to and from an Alarm object. One shared instance holds the Context, and each method
 * opens the database, works inside a transaction and closes the database in its finally block, so
 * no connection stays open between calls. The add and update methods write the same nine columns,
 * and the read methods build Alarm objects from the COLUMNS projection or an equivalent raw
 * SELECT. getNextAlarm is built on getEnabledAlarms and picks the earliest upcoming alarm from it.
 */
package net.lorvirio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.lorvirio.model.Alarm;

public class AlarmDao {
  private static final String TAG = AlarmDao.class.getSimpleName();
  /**
   * Created on the first getInstance call and then reused, so the Context passed on that first
   * call is the one every later database access uses.
   */
  private static AlarmDao instance;
  
  public static final String ALARMS_TABLE = "ALARM";
  
  public static final String ID_COLUMN = "ID";
  public static final String NAME_COLUMN = "NAME";
  public static final String HOURS_COLUMN = "HOURS";
  public static final String MINUTES_COLUMN = "MINUTES";
  public static final String ENABLED_COLUMN = "ENABLED";
  public static final String REPEAT_COLUMN = "REPEAT";
  public static final String CATEGORY_COLUMN = "CATEGORY";
  public static final String EMERGENCY_COLUMN = "EMERGENCY";
  public static final String TWIT_COLUMN = "TWIT_STATE";
  public static final String SNOOZE_COLUMN = "SNOOZE";
  
  /**
   * The ID column is aliased to _id, so readers of these cursors must look up "_id" rather than
   * ID_COLUMN, as getAlarm and the list methods do.
   */
  public static final String[] COLUMNS = { ID_COLUMN + " AS _id",
                                    NAME_COLUMN, 
                                    HOURS_COLUMN, 
                                    MINUTES_COLUMN,
                                    ENABLED_COLUMN,
                                    REPEAT_COLUMN,
                                    CATEGORY_COLUMN,
                                    EMERGENCY_COLUMN,
                                    TWIT_COLUMN,
                                    SNOOZE_COLUMN };

  private Context context;

  private AlarmDao(Context context) {
    this.context = context;
  }

  /**
   * Later calls ignore their context argument once the instance exists.
   */
  public static AlarmDao getInstance(Context context) {
    if (instance == null) {
      instance = new AlarmDao(context);
    }

    return instance;
  }

  /**
   * Returns the new row's id, or 0 if the insert throws SQLException, in which case the
   * transaction ends without being marked successful and the insert is rolled back.
   */
  public int addAlarm(Alarm alarm) {
    SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
    
    ContentValues cv = new ContentValues();
    cv.put(NAME_COLUMN, alarm.getName());
    cv.put(HOURS_COLUMN, alarm.getHours());
    cv.put(MINUTES_COLUMN, alarm.getMinutes());
    // Booleans are stored as 1 or 0, and the readers turn them back with == 1.
    cv.put(ENABLED_COLUMN, alarm.isEnabled() ? 1 : 0);
    cv.put(REPEAT_COLUMN, alarm.getRepeat());
    cv.put(CATEGORY_COLUMN, alarm.getCategory());
    cv.put(EMERGENCY_COLUMN, alarm.getEmergency());
    cv.put(SNOOZE_COLUMN, alarm.getSnooze());
    cv.put(TWIT_COLUMN, alarm.isTwit() ? 1 : 0);
    
    Cursor c = null;
    int id = 0;
    try {
      db.beginTransaction();
      db.insertOrThrow(ALARMS_TABLE, null, cv);
      // get just inserted alarm's id
      c = db.rawQuery("SELECT MAX(" + ID_COLUMN + ") FROM " + ALARMS_TABLE, null);
      // The MAX(ID) query runs inside the same transaction as the insert, so the highest id it
      // sees is normally the row just written.
      if (c.moveToFirst()) {
        id = c.getInt(0);
      }
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "insert alarm failed!");
    } finally {
      // endTransaction must run before the database is closed; without the
      // setTransactionSuccessful call above it rolls the work back.
      db.endTransaction();
      if (c != null) { c.close(); }
      if (db != null) { db.close(); }
    }
    return id;
  }

  /**
   * Overwrites every stored field except the id with the values from alarm, matching the row by
   * the given id rather than by alarm's own id.
   */
  public boolean updateAlarm(int id, Alarm alarm) {
    SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
    
    ContentValues cv = new ContentValues();
    cv.put(NAME_COLUMN, alarm.getName());
    cv.put(HOURS_COLUMN, alarm.getHours());
    cv.put(MINUTES_COLUMN, alarm.getMinutes());
    cv.put(ENABLED_COLUMN, alarm.isEnabled() ? 1 : 0);
    cv.put(REPEAT_COLUMN, alarm.getRepeat());
    cv.put(CATEGORY_COLUMN, alarm.getCategory());
    cv.put(EMERGENCY_COLUMN, alarm.getEmergency());
    cv.put(SNOOZE_COLUMN, alarm.getSnooze());
    cv.put(TWIT_COLUMN, alarm.isTwit() ? 1 : 0);
    
    boolean isSuccess = false;
    try {
      db.beginTransaction();
      db.update(ALARMS_TABLE, cv, ID_COLUMN + "=?", new String[] { "" + id });
      db.setTransactionSuccessful();
      // This is set whenever update does not throw, so the result is true even when no row has
      // that id, because the affected-row count is not checked.
      isSuccess = true;
    } catch (SQLException e) {
      Log.e(TAG, "edit alarm failed!");
    } finally {
      db.endTransaction();
      if (db != null) { db.close(); }
    }
    
    return isSuccess;
  }

  /**
   * Changes only the ENABLED column of the matching row and leaves all other fields as they are.
   */
  public boolean updateEnabled(int id, boolean enabled) {
    SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

    ContentValues cv = new ContentValues();
    cv.put(ENABLED_COLUMN, enabled ? 1 : 0);

    boolean isSuccess = false;
    try {
      db.beginTransaction();
      db.update(ALARMS_TABLE, cv, ID_COLUMN + "=?", new String[] { "" + id });
      db.setTransactionSuccessful();
      isSuccess = true;
    } catch (SQLException e) {
      Log.e(TAG, "edit alarm failed!");
    } finally {
      db.endTransaction();
      if (db != null) { db.close(); }
    }

    return isSuccess;
  }

  /**
   * Deleting an id that does not exist removes nothing, and failures are only logged because the
   * method returns nothing.
   */
  public void deleteAlarm(int id) {
    SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
    try {
      db.beginTransaction();
      db.delete(ALARMS_TABLE, ID_COLUMN + "=?", new String[] { "" + id });
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "delete alarm failed!");
    } finally {
      db.endTransaction();
      if (db != null) { db.close(); }
    }
  }

  /**
   * Returns null when no row has this id or when the query throws SQLException.
   */
  public Alarm getAlarm(int id) {
    SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
    Cursor cur = null;
    Alarm a = null;
    try {
      db.beginTransaction();
      cur = db.query(ALARMS_TABLE, COLUMNS, ID_COLUMN + "=?", new String[] { "" + id }, null, null, null);
      if (cur.moveToFirst()) {
        a = new Alarm();
        a.setId(cur.getInt(cur.getColumnIndex("_id")));
        a.setName(cur.getString(cur.getColumnIndex(NAME_COLUMN)));
        a.setHours(cur.getInt(cur.getColumnIndex(HOURS_COLUMN)));
        a.setMinutes(cur.getInt(cur.getColumnIndex(MINUTES_COLUMN)));
        // A stored 1 becomes true; any other value, including 0, becomes false.
        a.setEnabled(cur.getInt(cur.getColumnIndex(ENABLED_COLUMN)) == 1);
        a.setRepeat(cur.getInt(cur.getColumnIndex(REPEAT_COLUMN)));
        a.setCategory(cur.getInt(cur.getColumnIndex(CATEGORY_COLUMN)));
        a.setEmergency(cur.getInt(cur.getColumnIndex(EMERGENCY_COLUMN)));
        a.setTwit(cur.getInt(cur.getColumnIndex(TWIT_COLUMN)) == 1);
        a.setSnooze(cur.getInt(cur.getColumnIndex(SNOOZE_COLUMN)));
      }
      db.setTransactionSuccessful();
    } catch (SQLException e) {
      Log.e(TAG, "get alarm by id failed!");
    } finally {
      db.endTransaction();
      if (cur != null && !cur.isClosed()) { cur.close(); }
      if (db != null) { db.close(); }
    }
    return a;
  }

  /**
   * Rows come back ordered by NAME. The method returns null rather than an empty list when no
   * alarm is enabled.
   */
  public List<Alarm> getEnabledAlarms() {
    SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
    List<Alarm> lst = null;
    Cursor cur = null;
    try {
      db.beginTransaction();
      // The enabled flag is matched as the string "1", which works because addAlarm and the update
      // methods only ever store 1 or 0.
      cur = db.query(ALARMS_TABLE, COLUMNS, ENABLED_COLUMN + "=?", new String[] { "1" }, null, null, NAME_COLUMN);
      if (cur.moveToFirst()) {
        lst = new ArrayList<Alarm>();
        do {
          Alarm a = new Alarm();
          a.setId(cur.getInt(cur.getColumnIndex("_id")));
          a.setName(cur.getString(cur.getColumnIndex(NAME_COLUMN)));
          a.setHours(cur.getInt(cur.getColumnIndex(HOURS_COLUMN)));
          a.setMinutes(cur.getInt(cur.getColumnIndex(MINUTES_COLUMN)));
          a.setEnabled(cur.getInt(cur.getColumnIndex(ENABLED_COLUMN)) == 1);
          a.setRepeat(cur.getInt(cur.getColumnIndex(REPEAT_COLUMN)));
          a.setCategory(cur.getInt(cur.getColumnIndex(CATEGORY_COLUMN)));
          a.setEmergency(cur.getInt(cur.getColumnIndex(EMERGENCY_COLUMN)));
          a.setTwit(cur.getInt(cur.getColumnIndex(TWIT_COLUMN)) == 1);
          a.setSnooze(cur.getInt(cur.getColumnIndex(SNOOZE_COLUMN)));
          lst.add(a);
        } while (cur.moveToNext());
      }
    } catch (SQLException e) {
      Log.e(TAG, "getAlarms failed!");
    } finally {
      // The transaction is never marked successful here, so ending it simply releases it; this
      // method only reads.
      db.endTransaction();
      if (cur != null && !cur.isClosed()) { cur.close(); }
      if (db != null) { db.close(); }
    }
    return lst;
  }

  /**
   * Returns the enabled alarms whose ID does not appear as LOCAL_ID in any HISTORY row with
   * WAKE_TIME 0, or null when none qualify. The bound arguments follow the order of the
   * placeholders: "0" fills WAKE_TIME and "1" fills ENABLED.
   */
  public List<Alarm> getEnabledEmptyAlarms() {
    SQLiteDatabase db = DBHelper.getInstance(context).getReadableDatabase();
    List<Alarm> lst = null;
    Cursor cur = null;
    try {
      db.beginTransaction();
      // enabled alarms without a history entry whose WAKE_TIME is 0
      cur = db.rawQuery("SELECT " + ID_COLUMN + " AS _id, "
                                + NAME_COLUMN + ", "
                                + HOURS_COLUMN + ", "
                                + MINUTES_COLUMN + ", "
                                + ENABLED_COLUMN + ", "
                                + REPEAT_COLUMN + ", "
                                + CATEGORY_COLUMN + ", "
                                + EMERGENCY_COLUMN + ", "
                                + TWIT_COLUMN + ", "
                                + SNOOZE_COLUMN +
                                " FROM " + ALARMS_TABLE +
                                " WHERE " + ID_COLUMN + " NOT IN " +
                                      "(SELECT LOCAL_ID" +
                                      " FROM HISTORY" +
                                      " WHERE WAKE_TIME = ?)" +
                                " AND " + ENABLED_COLUMN + "=?", new String[] { "0", "1" });
      // The raw SELECT uses the same _id alias and column set as COLUMNS, so the same row-to-Alarm
      // mapping applies.
      if (cur.moveToFirst()) {
        lst = new ArrayList<Alarm>();
        do {
          Alarm a = new Alarm();
          a.setId(cur.getInt(cur.getColumnIndex("_id")));
          a.setName(cur.getString(cur.getColumnIndex(NAME_COLUMN)));
          a.setHours(cur.getInt(cur.getColumnIndex(HOURS_COLUMN)));
          a.setMinutes(cur.getInt(cur.getColumnIndex(MINUTES_COLUMN)));
          a.setEnabled(cur.getInt(cur.getColumnIndex(ENABLED_COLUMN)) == 1);
          a.setRepeat(cur.getInt(cur.getColumnIndex(REPEAT_COLUMN)));
          a.setCategory(cur.getInt(cur.getColumnIndex(CATEGORY_COLUMN)));
          a.setEmergency(cur.getInt(cur.getColumnIndex(EMERGENCY_COLUMN)));
          a.setTwit(cur.getInt(cur.getColumnIndex(TWIT_COLUMN)) == 1);
          a.setSnooze(cur.getInt(cur.getColumnIndex(SNOOZE_COLUMN)));
          lst.add(a);
        } while (cur.moveToNext());
      }
    } catch (SQLException e) {
      Log.e(TAG, "getEnabledEmptyAlarms failed!");
    } finally {
      db.endTransaction();
      if (cur != null && !cur.isClosed()) { cur.close(); }
      if (db != null) { db.close(); }
    }
    return lst;
  }

  /**
   * Returns null when getEnabledAlarms yields null, that is, when no alarm is enabled. Otherwise
   * it returns the enabled alarm whose Calendar from Alarm.getNextAlarm is earliest.
   */
  public Alarm getNextAlarm() {
    Alarm a = null;
    List<Alarm> lst = getEnabledAlarms();
    if (lst != null) {
      Collections.sort(lst, new Comparator<Alarm>() {
        @Override
        public int compare(Alarm a1, Alarm a2) {
          Calendar cal1 = a1.getNextAlarm();
          Calendar cal2 = a2.getNextAlarm();
          // The comparator never returns 0. For example, if a1's next time is before a2's it
          // returns -1 and a1 sorts first, while equal times return 1 in either order.
          return (cal1.before(cal2)) ? -1 : 1;
        }
      });
      // The list is non-null only when at least one row was read, so index 0 is always present
      // here.
      a = lst.get(0);
    }
    return a;
  }
  
}
