package net.lorvirio.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.lorvirio.activity.R;

/**
 * The Class DBHelper. Main helper class which generates database from given
 * schema. For it, database schema (creation) stored into raw resources of
 * application under create and alter files. First one is run when
 * database created and second one is run when database upgraded.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = DBHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "aldb";
	/**
	 * Raising this number makes existing databases run onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION = 3;
	private final Context ctx;
	private static DBHelper instance;

	/**
	 * This is synchronized so that two threads asking at once still share one helper, and with it
	 * one database.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}
		return instance;
	}

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;
	}

	/**
	 * Called when the database is created. Generates schema of database from
	 * the create file under raw resources, one statement per line
	 * 
	 * @param db
	 *            database object of schema
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String query;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(ctx
					.getResources().openRawResource(R.raw.create)));
			// Each line is run as one complete statement. A statement split over several lines
			// would be sent in pieces.
			while ((query = br.readLine()) != null) {
				db.execSQL(query);
			}
			br.close();

		} catch (IOException e) {
			Log.e(TAG, "onCreate exception!");
			e.printStackTrace();
		}
		Log.i(TAG, "Creating database");
	}

	/**
	 * Called when the database needs to be upgraded. Runs the alter file under
	 * raw resources and then recreates the schema
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String query;
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.alter)));
			while ((query = br.readLine()) != null) {
				db.execSQL(query);
			}
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "onUpgrade exception!");
			e.printStackTrace();
		}
		// The schema is rebuilt from the create file after the alter file runs. The alter file
		// must therefore leave the database so that every create statement succeeds.
		onCreate(db);
	}
	
	@Override 
	public void onOpen(SQLiteDatabase db) { 
		// SQLite enforces foreign keys only when this is set on the connection, so it is issued on
		// every open.
		db.execSQL("PRAGMA foreign_keys=ON;"); 
		super.onOpen(db); 
	} 
}
