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
import net.lorvirio.model.Category;
import net.lorvirio.model.Locale;

/**
 * The Class CategoryDao. Category table access object to support querying and
 * manipulating Category table from database
 */
public class CategoryDao {

	public static final String CATEGORY_TABLE = "CATEGORY";
	public static final String ID_COLUMN = "ID";
	public static final String TITLE_COLUMN = "TITLE";
	public static final String DESCRIPTION_COLUMN = "DESCRIPTION";
	public static final String LOCALEID_COLUMN = "LOCALE_ID";

	private static final String TAG = CategoryDao.class.getSimpleName();
	/**
	 * ID is aliased to _id, and every reader below looks the column up as "_id", so the alias and
	 * those lookups must change together.
	 */
	public static final String[] COLUMNS = { ID_COLUMN + " AS _id",
			TITLE_COLUMN, DESCRIPTION_COLUMN, LOCALEID_COLUMN };

	private ArrayAdapter<Category> categoryAdapter;
	private Context context;
	private static CategoryDao instance;

	private CategoryDao(Context context) {
		this.context = context;
	}

	/**
	 * Only the first context passed is kept, and later calls reuse it whatever context they pass.
	 */
	public static CategoryDao getInstance(Context context) {
		if (instance == null)
			instance = new CategoryDao(context);
		return instance;
	}

	/**
	 * Return all Category objects which are in given locale
	 * 
	 * @param locale
	 *            the locale of current language
	 * @return list of returned category objects, or null if none found
	 */
	public List<Category> getCategories(String locale) {
		List<Category> lst = null;
		Cursor cur = null;
		SQLiteDatabase db = DBHelper.getInstance(context)
				.getReadableDatabase();
		try {
			db.beginTransaction();
			// The WHERE on L.NAME drops any category without a matching LOCALE row, because the
			// LEFT JOIN gives such rows a NULL name. The join is on the locale name, not its id.
			String query = "SELECT C.ID AS _id,C." + TITLE_COLUMN + ", C."
					+ DESCRIPTION_COLUMN + ", C." + LOCALEID_COLUMN + " FROM "
					+ CATEGORY_TABLE + " C LEFT JOIN LOCALE"
					+ " L ON C." + LOCALEID_COLUMN + "=L.ID"
					+ " WHERE L.NAME=?";
			// The locale name is bound as an argument rather than spliced into the SQL.
			cur = db.rawQuery(query, new String[] { locale });
			// The list is created only once a row exists, so both an empty result and an
			// SQLException return null, not an empty list.
			if (cur.moveToFirst()) {
				lst = new ArrayList<Category>();
				do {
					Category c = new Category();
					c.setId(cur.getInt(cur.getColumnIndex("_id")));
					c.setTitle(cur.getString(cur.getColumnIndex(TITLE_COLUMN)));
					c.setDescription(cur.getString(cur
							.getColumnIndex(DESCRIPTION_COLUMN)));
					c.setLocaleId(cur.getInt(cur.getColumnIndex(LOCALEID_COLUMN)));
					lst.add(c);
				} while (cur.moveToNext());
			}
		} catch (SQLException e) {
			Log.e(TAG, "getAllCategories failed!");
		} finally {
			db.endTransaction();
			if (cur != null && !cur.isClosed())
				cur.close();
			if (db != null)
				db.close();
		}
		return lst;
	}

	/**
	 * Return a list of all Category objects ordered by title
	 * 
	 * @return list of all Category objects, or null if none found
	 */
	public List<Category> getAllCategories() {
		List<Category> lst = null;
		Cursor cur = null;
		SQLiteDatabase db = DBHelper.getInstance(context)
				.getReadableDatabase();
		try {
			db.beginTransaction();
			cur = db.query(CATEGORY_TABLE, COLUMNS, null, null, null, null,
					TITLE_COLUMN);
			if (cur.moveToFirst()) {
				lst = new ArrayList<Category>();
				do {
					Category c = new Category();
					c.setId(cur.getInt(cur.getColumnIndex("_id")));
					c.setTitle(cur.getString(cur.getColumnIndex(TITLE_COLUMN)));
					c.setDescription(cur.getString(cur
							.getColumnIndex(DESCRIPTION_COLUMN)));
					c.setLocaleId(cur.getInt(cur.getColumnIndex(LOCALEID_COLUMN)));
					lst.add(c);
				} while (cur.moveToNext());
			}
		} catch (SQLException e) {
			Log.e(TAG, "getAllCategories failed!");
		} finally {
			db.endTransaction();
			if (cur != null && !cur.isClosed())
				cur.close();
			if (db != null)
				db.close();
		}
		return lst;
	}

	/**
	 * Insert the new category into the table
	 * 
	 * @param c
	 *            Category object to set a new row
	 * @return flag of success of fail
	 */
	public boolean addCategory(Category c) {
		boolean isSuccess = false;
		SQLiteDatabase db = DBHelper.getInstance(context)
				.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The id comes from the caller rather than being generated. An existing id makes
		// insertOrThrow throw, and this method then returns false.
		cv.put(ID_COLUMN, c.getId());
		cv.put(TITLE_COLUMN, c.getTitle());
		cv.put(DESCRIPTION_COLUMN, c.getDescription());
		cv.put(LOCALEID_COLUMN, c.getLocaleId());
		try {
			db.beginTransaction();
			// insertOrThrow is used so that a failed insert reaches the catch and leaves isSuccess
			// false.
			db.insertOrThrow(CATEGORY_TABLE, null, cv);
			db.setTransactionSuccessful();
			isSuccess = true;
		} catch (SQLException e) {
			Log.e(TAG, "insert category record failed!");
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null)
				db.close();
		}
		return isSuccess;
	}

	/**
	 * Get a category adapter holding the categories of given locale
	 * 
	 * @param locale
	 *            the current locale in Locale table
	 * @return category adapter which will be used in spinner
	 */
	public ArrayAdapter<Category> getCategoryAdapter(String locale) {
		List<Category> categories = getCategories(locale);
		// getCategories gives null for none, and the adapter needs a list.
		categoryAdapter = new ArrayAdapter<Category>(context,
				android.R.layout.simple_spinner_item, categories != null ? categories : new ArrayList<Category>());
		categoryAdapter
				.setDropDownViewResource(R.layout.net_lorvirio_spinner_item);
		return categoryAdapter;
	}

	/**
	 * Return a category title by its id
	 * 
	 * @param id
	 *            id of category to retrieve category title by it
	 * @return category title
	 */
	public String getCategoryTitle(int id) {
		String title = null;
		Cursor cur = null;
		SQLiteDatabase db = DBHelper.getInstance(context)
				.getWritableDatabase();
		try {
			db.beginTransaction();
			String query = "SELECT " + TITLE_COLUMN + " FROM "
					+ CATEGORY_TABLE + " WHERE " + ID_COLUMN + "=?";
			// The int id is passed as a bound string argument, e.g. 7 becomes "7".
			cur = db.rawQuery(query, new String[] { id + "" });
			if (cur.moveToFirst()) {
				title = cur.getString(cur.getColumnIndex(TITLE_COLUMN));
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "get category title by id failed!");
		} finally {
			db.endTransaction();
			if (cur != null && !cur.isClosed())
				cur.close();
			if (db != null)
				db.close();
		}
		return title;
	}

	/**
	 * Return a category object by its id
	 * 
	 * @param id
	 *            id of category to retrieve it by
	 * @return found category object, otherwise returns a null value
	 */
	public Category getCategory(int id) {
		Category c = null;
		Cursor cur = null;
		SQLiteDatabase db = DBHelper.getInstance(context)
				.getWritableDatabase();
		try {
			db.beginTransaction();
			cur = db.query(CATEGORY_TABLE, COLUMNS, ID_COLUMN + "=?",
					new String[] { id + "" }, null, null, null);
			if (cur.moveToFirst()) {
				c = new Category();
				c.setId(cur.getInt(cur.getColumnIndex("_id")));
				c.setTitle(cur.getString(cur.getColumnIndex(TITLE_COLUMN)));
				c.setDescription(cur.getString(cur
						.getColumnIndex(DESCRIPTION_COLUMN)));
				c.setLocaleId(cur.getInt(cur.getColumnIndex(LOCALEID_COLUMN)));
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "get category by id failed!");
		} finally {
			db.endTransaction();
			if (cur != null && !cur.isClosed())
				cur.close();
			if (db != null)
				db.close();
		}
		return c;
	}

	/**
	 * Delete all Category and Locale records and register new ones
	 * 
	 * @param locales
	 *            list of new locales to register
	 * @param categroies
	 *            list of new categories to register
	 * @return true for success, otherwise false
	 */
	public boolean sync(List<Locale> locales, List<Category> categroies) {
		boolean isSuccess = false;
		SQLiteDatabase db = DBHelper.getInstance(context)
				.getWritableDatabase();
		try {
			db.beginTransaction();
			// Categories are deleted before locales, and locales are inserted before categories.
			// This way each category's LOCALE_ID can refer to an existing row while foreign keys
			// are on (see DBHelper.onOpen).
			db.delete(CATEGORY_TABLE, null, null);
			db.delete("LOCALE", null, null);
			ContentValues cv = new ContentValues();
			for (Locale l : locales) {
				cv.put("ID", l.getId());
				cv.put("NAME", l.getName());
				cv.put("LANGUAGE", l.getLanguage());
				db.insertOrThrow("LOCALE", null, cv);
				// The values are cleared between locale rows. The category loop below needs no
				// clear because it overwrites all four keys on every row.
				cv.clear();
			}
			for (Category c : categroies) {
				cv.put(ID_COLUMN, c.getId());
				cv.put(TITLE_COLUMN, c.getTitle());
				cv.put(DESCRIPTION_COLUMN, c.getDescription());
				cv.put(LOCALEID_COLUMN, c.getLocaleId());
				db.insertOrThrow(CATEGORY_TABLE, null, cv);
			}
			// This is reached only if every delete and insert succeeded. One failed insert rolls
			// back the deletes too, so the old locales and categories stay.
			db.setTransactionSuccessful();
			isSuccess = true;
		} catch (SQLException e) {
			Log.e(TAG, "category sync failed! Database rolled back...");
			e.printStackTrace();
		} finally {
			db.endTransaction();
			if (db != null)
				db.close();
		}
		return isSuccess;
	}
}
