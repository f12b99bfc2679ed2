package net.lorvirio.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

import net.lorvirio.activity.R;
import net.lorvirio.model.Locale;

/**
 * This DAO class implements access operations to Locale model and table LOCALE
 * 
 */
public class LocaleDao
{
	/**
	 * Only the first context passed to getInstance is kept, and the adapter is built from it.
	 */
	private static LocaleDao instance;
	private static final String TAG = LocaleDao.class.getSimpleName();
	private Context context;
	/**
	 * Cached between calls and rebuilt only when getLocaleAdapter is asked to reload.
	 */
	private ArrayAdapter<Locale> localeAdapter;

	// column definitions for table 'locale'
	public static final String LOCALE_TABLE = "LOCALE";
	public static final String ID_COLUMN = "ID";
	public static final String NAME_COLUMN = "NAME";
	public static final String LANGUAGE_COLUMN = "LANGUAGE";

	public static final String[] COLUMNS = { ID_COLUMN + " AS " + "_id", NAME_COLUMN, LANGUAGE_COLUMN };

	/**
	 * Private constructor
	 * 
	 * @param context
	 *          given context of current activity
	 */
	private LocaleDao(Context context)
	{
		this.context = context;
	}

	/**
	 * Getting shared instance of LocaleDao
	 * 
	 * @param context
	 *          context of current activity
	 * @return shared instance of LocaleDao
	 */
	public static LocaleDao getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new LocaleDao(context);
		}
		return instance;
	}

	/**
	 * Getting from table LOCALE all available locales
	 * 
	 * @return list of locales
	 */
	public List<Locale> getAllLocales()
	{
		List<Locale> locales = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		db = DBHelper.getInstance(context).getReadableDatabase();
		Locale locale = null;
		try
		{
			db.beginTransaction();
			// Rows are sorted by name, so adapter positions follow name order.
			cursor = db.query(LOCALE_TABLE, COLUMNS, null, null, null, null, NAME_COLUMN);
			if (cursor.moveToFirst())
			{
				locales = new ArrayList<Locale>();
				do
				{
					locale = new Locale();
					locale.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					locale.setName(cursor.getString(cursor.getColumnIndex(NAME_COLUMN)));
					locale.setLanguage(cursor.getString(cursor.getColumnIndex(LANGUAGE_COLUMN)));
					locales.add(locale);
				}
				while (cursor.moveToNext());
			}
			db.setTransactionSuccessful();
		}
		catch (SQLException e)
		{
			Log.e(TAG, "getAllLocales failed!");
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
		return locales;
	}

	/**
	 * Add locale item for database
	 * 
	 * @param locale
	 *          object of locale for adding
	 * @return operation result
	 */
	public boolean addLocale(Locale locale)
	{
		boolean isSuccess = false;
		SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The id comes from the caller rather than being generated. If the table rejects the row,
		// the method returns false.
		cv.put(ID_COLUMN, locale.getId());
		cv.put(NAME_COLUMN, locale.getName());
		cv.put(LANGUAGE_COLUMN, locale.getLanguage());
		try
		{
			db.beginTransaction();
			db.insertOrThrow(LOCALE_TABLE, null, cv);
			db.setTransactionSuccessful();
			isSuccess = true;
		}
		catch (SQLException e)
		{
			Log.e(TAG, "insert locale record failed!");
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
	 * Getting adapter for spinner, with all available locales
	 * 
	 * @param reload
	 *          need reload data flag
	 * @return array adapter with locale items
	 */
	public ArrayAdapter<Locale> getLocaleAdapter(boolean reload)
	{
		if (localeAdapter == null || reload)
		{
			List<Locale> locales = getAllLocales();
			// getAllLocales gives null for none, and the adapter needs a list.
			localeAdapter = new ArrayAdapter<Locale>(context, android.R.layout.simple_spinner_item, locales != null ? locales : new ArrayList<Locale>());
		}
		// The drop-down layout is applied on every call, including when the cached adapter is
		// returned.
		localeAdapter.setDropDownViewResource(R.layout.net_lorvirio_spinner_item);
		return localeAdapter;
	}

	/**
	 * Get index of locale by name in LOCALE table
	 * 
	 * @param localeName
	 *          name of locale
	 * @return index of locale
	 */
	public int getLocaleIndex(String localeName)
	{
		// Works on the cached adapter and does not reload, so locales added since it was built are
		// not found.
		if (localeAdapter == null)
		{
			getLocaleAdapter(false);
		}

		for (int i = 0; i < localeAdapter.getCount(); i++)
		{
			Locale locale = localeAdapter.getItem(i);
			if (locale.getName().equals(localeName))
			{
				return i;
			}
		}

		// Not found returns 0, the same as a match on the first item.
		return 0;
	}

	/**
	 * Get index of locale by id in LOCALE table
	 * 
	 * @param localeId
	 *          id of locale
	 * @return index of locale
	 */
	public int getLocaleIndex(int localeId)
	{
		if (localeAdapter == null)
		{
			getLocaleAdapter(false);
		}

		for (int i = 0; i < localeAdapter.getCount(); i++)
		{
			Locale locale = localeAdapter.getItem(i);
			if (locale.getId() == localeId)
			{
				return i;
			}
		}

		// Not found returns 0, the same as a match on the first item.
		return 0;
	}
}
