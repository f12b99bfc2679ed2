/*
 * Reads and writes rows of the HISTORY table through one shared instance. Each method gets a
 * database from DBHelper, does its work in a transaction, and closes the database in finally. A
 * row whose WAKE_TIME is 0 counts as active: getActiveRecord and getActiveNames select those rows,
 * and updateRecordWakeTime sets a wake time and refreshes HIST_DATE. updateRating resets SYNC to
 * 0, getUnsyncRecords collects rated rows with SYNC 0, and syncDone sets SYNC to 1 once they are
 * uploaded. Dates are stored as "yyyy-MM-dd HH:mm:ss" text, so ordering by HIST_DATE and comparing
 * with "<" follow time order.
 */
package net.lorvirio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.lorvirio.helper.FormatHelper;
import net.lorvirio.model.HistoryRecord;

/**
 * This DAO class implementing operations with table HISTORY
 * 
 */
public class HistoryDao
{
	/**
	 * Created lazily by getInstance and kept for the life of the process, along with the context
	 * passed on the first call.
	 */
	private static HistoryDao instance;
	private static final String TAG = HistoryDao.class.getSimpleName();
	private Context context;
	/**
	 * Formats every HIST_DATE value written here; the fixed-width, largest-unit-first pattern
	 * makes text order match time order.
	 */
	private SimpleDateFormat dateFormat;

	// column definitions for table 'history'
	public static final String HISTORY_TABLE = "HISTORY";
	public static final String ID_COLUMN = "ID";
	public static final String LOCALID_COLUMN = "LOCAL_ID";
	public static final String SERVERID_COLUMN = "SERVER_ID";
	public static final String NAME_COLUMN = "NAME";
	public static final String DESCRIPTION_COLUMN = "DESCRIPTION";
	public static final String GREETING_COLUMN = "GREETING";
	public static final String LINK_COLUMN = "LINK";
	public static final String SONG_COLUMN = "SONG";
	public static final String SINGER_COLUMN = "SINGER";
	public static final String WAKETIME_COLUMN = "WAKE_TIME";
	public static final String MODE_COLUMN = "MODE";
	public static final String RATING_COLUMN = "RATING";
	public static final String SYNC_COLUMN = "SYNC";
	public static final String DATE_COLUMN = "HIST_DATE";

	/**
	 * ID is aliased to _id, so getActiveRecord and getRecord read the id by "_id"; other fields
	 * are read by column name, so their order here does not matter.
	 */
	public static final String[] COLUMNS = { ID_COLUMN + " AS " + "_id", LOCALID_COLUMN, SERVERID_COLUMN, NAME_COLUMN,
						DESCRIPTION_COLUMN, GREETING_COLUMN, LINK_COLUMN, SONG_COLUMN, SINGER_COLUMN,
						WAKETIME_COLUMN, MODE_COLUMN, RATING_COLUMN, SYNC_COLUMN, DATE_COLUMN };

	/**
	 * Private constructor
	 * 
	 * @param context
	 *          context for this DAO class
	 */
	private HistoryDao(Context context)
	{
		this.context = context;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Provide access to DAO instance for this application
	 * 
	 * @param context
	 *          context for current activity
	 * @return instance of this DAO class
	 */
	public static HistoryDao getInstance(Context context)
	{
		// Only the first call creates the instance; later calls ignore their context argument.
		if (instance == null)
		{
			instance = new HistoryDao(context);
		}
		return instance;
	}

	/**
	 * Insert new history record into database
	 * 
	 * @param record
	 *          new record to insert into database
	 * @return operation result
	 */
	public boolean addHistoryRecord(HistoryRecord record)
	{
		boolean isSuccess = false;
		SQLiteDatabase db = null;

		db = DBHelper.getInstance(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(LOCALID_COLUMN, record.getLocalId());
		cv.put(SERVERID_COLUMN, record.getServerId());
		cv.put(NAME_COLUMN, record.getName());
		cv.put(DESCRIPTION_COLUMN, record.getDescription());
		cv.put(GREETING_COLUMN, record.getGreeting());
		cv.put(LINK_COLUMN, record.getLink());
		cv.put(SONG_COLUMN, record.getSong());
		cv.put(SINGER_COLUMN, record.getSinger());
		cv.put(WAKETIME_COLUMN, record.getWakeTime());
		// The boolean mode is stored as 1 or 0, and the readers load it with getInt.
		cv.put(MODE_COLUMN, record.getMode() ? 1 : 0);
		// The insert time is stored as formatted local time; getActiveRecord orders by it to find
		// the oldest active row.
		cv.put(DATE_COLUMN, dateFormat.format(new Date(System.currentTimeMillis())));

		try
		{
			db.beginTransaction();
			// insertOrThrow throws SQLException on failure instead of returning -1, so failures
			// reach the catch and leave isSuccess false.
			db.insertOrThrow(HISTORY_TABLE, null, cv);
			db.setTransactionSuccessful();
			isSuccess = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "insert history record failed!");
			e.printStackTrace();
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful ran; otherwise the insert is
			// rolled back.
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Get the oldest record with zero wake time for specific local alarm
	 * 
	 * @param localId
	 *          local id of alarm to get record for
	 * @return history record for identifier
	 */
	public HistoryRecord getActiveRecord(int localId)
	{
		HistoryRecord record = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		db = DBHelper.getInstance(context).getReadableDatabase();
		try
		{
			db.beginTransaction();
			// Matches rows for this alarm that are still active (WAKE_TIME 0), oldest HIST_DATE
			// first. For localId 5, the bound arguments are "5" and "0".
			cursor = db.query(HISTORY_TABLE, COLUMNS, LOCALID_COLUMN + "=? AND " + WAKETIME_COLUMN + "=?", new String[] { localId
								+ "", "0" }, null, null, DATE_COLUMN);
			// With no matching row, moveToFirst returns false and record stays null.
			if (cursor.moveToFirst())
			{
				record = new HistoryRecord();
				record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				record.setLocalId(cursor.getInt(cursor.getColumnIndex(LOCALID_COLUMN)));
				record.setServerId(cursor.getInt(cursor.getColumnIndex(SERVERID_COLUMN)));
				record.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
				record.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN)));
				record.setGreeting(cursor.getString(cursor.getColumnIndex(GREETING_COLUMN)));
				record.setLink(cursor.getString(cursor.getColumnIndex(LINK_COLUMN)));
				record.setSong(cursor.getString(cursor.getColumnIndex(SONG_COLUMN)));
				record.setSinger(cursor.getString(cursor.getColumnIndex(SINGER_COLUMN)));
				// Wake time and sync are not loaded here, unlike in getRecord, so the record keeps
				// HistoryRecord's own values for them.
				record.setMode(cursor.getInt(cursor.getColumnIndex(MODE_COLUMN)));
				record.setRating(cursor.getInt(cursor.getColumnIndex(RATING_COLUMN)));
				record.setDate(FormatHelper.getDate(cursor.getString(cursor.getColumnIndex(DATE_COLUMN))));
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "get history record for local alarm failed!");
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
			// The cursor is still null if the query threw, hence the null check before closing it.
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		// Null when the alarm has no active row or the query failed.
		return record;
	}

	/**
	 * Get history record by identifier
	 * 
	 * @param recordId
	 *          identifier of history record
	 * @return history record or null
	 */
	public HistoryRecord getRecord(int recordId)
	{
		HistoryRecord record = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		db = DBHelper.getInstance(context).getReadableDatabase();

		try
		{
			db.beginTransaction();
			// Matches by ID; if several rows match, only the first by HIST_DATE is read.
			cursor = db.query(HISTORY_TABLE, COLUMNS, ID_COLUMN + "=?", new String[] { recordId + "" }, null, null, DATE_COLUMN);
			if (cursor.moveToFirst())
			{
				record = new HistoryRecord();
				record.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				record.setLocalId(cursor.getInt(cursor.getColumnIndex(LOCALID_COLUMN)));
				record.setServerId(cursor.getInt(cursor.getColumnIndex(SERVERID_COLUMN)));
				record.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
				record.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN)));
				record.setGreeting(cursor.getString(cursor.getColumnIndex(GREETING_COLUMN)));
				record.setLink(cursor.getString(cursor.getColumnIndex(LINK_COLUMN)));
				record.setSong(cursor.getString(cursor.getColumnIndex(SONG_COLUMN)));
				record.setSinger(cursor.getString(cursor.getColumnIndex(SINGER_COLUMN)));
				// Unlike getActiveRecord, this also fills wake time and sync.
				record.setDate(FormatHelper.getDate(cursor.getString(cursor.getColumnIndex(DATE_COLUMN))));
				record.setWakeTime(cursor.getInt(cursor.getColumnIndex(WAKETIME_COLUMN)));
				record.setMode(cursor.getInt(cursor.getColumnIndex(MODE_COLUMN)));
				record.setRating(cursor.getInt(cursor.getColumnIndex(RATING_COLUMN)));
				record.setSync(cursor.getInt(cursor.getColumnIndex(SYNC_COLUMN)));
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "get history record failed!");
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (db != null)
			{
				db.close();
			}
		}
		// Null when no row has this id or the query failed.
		return record;
	}

	/**
	 * Delete history records for specific alarm, or all history if alarm id is not positive
	 * 
	 * @param alarmId
	 *          local identifier of alarm
	 * @param deleteAll
	 *          mode for delete operation (all records or only those with wake time)
	 * @return operation result
	 */
	public boolean deleteHistory(int alarmId, boolean deleteAll)
	{
		boolean isSuccess = false;

		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

		try
		{
			db.beginTransaction();
			// A zero or negative alarmId empties the whole table, whatever deleteAll says.
			if (alarmId > 0)
			{
				if (deleteAll) // delete all
				{
					db.delete(HISTORY_TABLE, LOCALID_COLUMN + "=?", new String[] { alarmId + "" });
				}
				else
				// delete only records with wake time set
				{
					// Deletes only rows with a wake time above 0, so this alarm's active rows
					// (WAKE_TIME 0) are kept.
					db.delete(HISTORY_TABLE, LOCALID_COLUMN + "=? and " + WAKETIME_COLUMN + ">?",
										new String[] { alarmId + "", "0" });
				}
			}
			else
			{
				db.delete(HISTORY_TABLE, null, null);
			}
			db.setTransactionSuccessful();
			// True even when nothing matched, because the count of deleted rows is not checked.
			isSuccess = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "delete history record failed!");
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Clear unused item from history after wake time edit
	 * 
	 * @param id
	 *          local identifier of alarm
	 * @return operation result
	 */
	public boolean clearUnused(int id)
	{
		boolean isSuccess = false;

		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

		try
		{
			db.beginTransaction();
			if (id > 0)
			{
				// The reverse of deleteHistory's partial branch: removes only this alarm's active
				// rows with WAKE_TIME 0 and keeps the answered ones.
				db.delete(HISTORY_TABLE, LOCALID_COLUMN + "=? AND " + WAKETIME_COLUMN + "=?", new String[] { id + "", "0" });
			}
			else
			{
				// As in deleteHistory, a non-positive id clears the whole table.
				db.delete(HISTORY_TABLE, null, null);
			}
			db.setTransactionSuccessful();
			isSuccess = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "delete history record failed!");
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Updating record after successful reaction
	 * 
	 * @param recordId
	 *          identifier of history record
	 * @param waketime
	 *          wake time of local alarm
	 * @return operation result
	 */
	public boolean updateRecordWakeTime(int recordId, int waketime)
	{
		boolean isSuccess = false;
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Any non-zero value takes the row out of the active set that getActiveRecord and
		// getActiveNames select.
		cv.put(WAKETIME_COLUMN, waketime);
		// HIST_DATE is overwritten with the update time, so clearHistory measures age from this
		// moment, not from the insert.
		cv.put(DATE_COLUMN, dateFormat.format(new Date(System.currentTimeMillis())));
		try
		{
			db.beginTransaction();
			// Success does not mean a row existed; the count of updated rows is not checked.
			db.update(HISTORY_TABLE, cv, ID_COLUMN + "=?", new String[] { recordId + "" });
			db.setTransactionSuccessful();
			isSuccess = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "edit wake time for history record failed!");
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Updating record after successful reaction
	 * 
	 * @param recordId
	 *          identifier of history record
	 * @param waketime
	 *          wake time of local alarm
	 * @param mode
	 *          new mode value
	 * @return operation result
	 */
	public boolean updateRecordWakeTime(int recordId, int waketime, int mode)
	{
		boolean isSuccess = false;
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(WAKETIME_COLUMN, waketime);
		// The mode is stored as the given int, with no 1/0 conversion as in addHistoryRecord.
		cv.put(MODE_COLUMN, mode);
		cv.put(DATE_COLUMN, dateFormat.format(new Date(System.currentTimeMillis())));

		try
		{
			db.beginTransaction();
			db.update(HISTORY_TABLE, cv, ID_COLUMN + "=?", new String[] { recordId + "" });
			db.setTransactionSuccessful();
			isSuccess = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "edit wake time and mode for history record failed!");
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Get list of server id for active wake records in database
	 * 
	 * @return list of identifiers
	 */
	public List<Integer> getActiveNames()
	{
		List<Integer> ids = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		db = DBHelper.getInstance(context).getReadableDatabase();
		try
		{
			db.beginTransaction();
			// Reads only SERVER_ID from active rows of every alarm. No DISTINCT is applied, so a
			// server id with several active rows appears more than once.
			cursor = db.query(HISTORY_TABLE, new String[] { SERVERID_COLUMN }, WAKETIME_COLUMN + "=?", new String[] { "0" }, null,
								null, null);
			if (cursor.moveToFirst())
			{
				ids = new ArrayList<Integer>();
				do
				{
					// Index 0 works because the query selects a single column.
					ids.add(cursor.getInt(0));
				}
				while (cursor.moveToNext());
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "getActiveNames failed!");
		}
		finally
		{
			db.endTransaction();
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (db != null)
			{
				db.close();
			}
		}

		// Null rather than an empty list when no row is active or the query failed.
		return ids;
	}

	/**
	 * Modify rating for current record
	 * 
	 * @param recordId
	 *          identifier of record
	 * @param newRating
	 *          new value for rating
	 */
	public void updateRating(int recordId, int newRating)
	{
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		try
		{
			ContentValues cv = new ContentValues();
			cv.put(RATING_COLUMN, newRating);
			// Resetting SYNC to 0 makes getUnsyncRecords return the row again so the new rating
			// gets uploaded.
			cv.put(SYNC_COLUMN, 0);

			db.beginTransaction();
			db.update(HISTORY_TABLE, cv, ID_COLUMN + "=?", new String[] { recordId + "" });
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "update rating failed!");
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}
	}

	/**
	 * Clear old history in given timeframe
	 * 
	 * @param period
	 *          count of days in this period
	 * @return operation status
	 */
	public boolean clearHistory(int period)
	{
		boolean result = false;
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		Calendar calendar = Calendar.getInstance();
		// Goes back period days; the lenient Calendar rolls an out-of-range day into the previous
		// month. For example, day 3 minus 7 gives -4, which becomes a day near the end of the
		// prior month.
		calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - period);
		// Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.fffffffff", which begins with the same
		// layout as the stored dates, so the text comparison lines up with time.
		Timestamp time = new Timestamp(calendar.getTimeInMillis());
		try
		{
			db.beginTransaction();
			// Removes rows whose HIST_DATE is strictly earlier than the cutoff; newer rows stay.
			db.delete(HISTORY_TABLE, DATE_COLUMN + "<?", new String[] { time.toString() });
			db.setTransactionSuccessful();
			result = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "clear history failed!");
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}

		return result;
	}

	/**
	 * Get all unsync rated records from client
	 * 
	 * @return list of rated records
	 */
	public List<HistoryRecord> getUnsyncRecords()
	{
		List<HistoryRecord> records = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;

		db = DBHelper.getInstance(context).getReadableDatabase();
		try
		{
			db.beginTransaction();
			// Selects rows not yet synced (SYNC 0) that have a rating above 0; unrated rows with
			// rating 0 are left out.
			cursor = db.query(HISTORY_TABLE, new String[] { ID_COLUMN, SERVERID_COLUMN, RATING_COLUMN }, SYNC_COLUMN + "=? and "
								+ RATING_COLUMN + ">?", new String[] { "0", "0" }, null, null, null);
			if (cursor.moveToFirst())
			{
				records = new ArrayList<HistoryRecord>();
				do
				{
					HistoryRecord record = new HistoryRecord();
					// ID is not aliased in this projection, so it is read by "ID" rather than
					// "_id".
					record.setId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
					record.setServerId(cursor.getInt(cursor.getColumnIndex(SERVERID_COLUMN)));
					record.setRating(cursor.getInt(cursor.getColumnIndex(RATING_COLUMN)));
					records.add(record);
				}
				while (cursor.moveToNext());
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "getUnsyncRecords failed!");
		}
		finally
		{
			db.endTransaction();
			if (cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			if (db != null)
			{
				db.close();
			}
		}

		// Null when nothing is waiting to sync or the query failed; syncDone expects a non-null
		// list.
		return records;
	}

	/**
	 * When records successfully uploaded to server
	 * 
	 * @param records
	 *          list of synced rates
	 */
	public void syncDone(List<HistoryRecord> records)
	{
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		try
		{
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			// One ContentValues is reused for every row, since each update sets the same SYNC
			// value.
			cv.put(SYNC_COLUMN, 1);
			for (HistoryRecord record : records)
			{
				db.update(HISTORY_TABLE, cv, ID_COLUMN + "=?", new String[] { record.getId() + "" });
			}
			// One transaction covers the whole loop, so either every listed row is marked synced
			// or none is.
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "syncDone failed!");
		}
		finally
		{
			db.endTransaction();
			if (db != null)
			{
				db.close();
			}
		}
	}
}
