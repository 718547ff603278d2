/*
 * Creates bonus.db with two tables: historyindex, one row per user with the cached id range and
 * loadAll flag, and bonushistory, one row per history entry tagged with its user through a foreign
 * key to historyindex.
 */
package cn.com.dorrario.UMO.bonus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BonusHistorySQLiteHelper extends SQLiteOpenHelper {

	private static final String DBNAME = "bonus.db";
	public static final String TABLE = "bonushistory";
	public static final String INDEXTABLE = "historyindex";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int VERSION = 1;

	public BonusHistorySQLiteHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table "
				+ INDEXTABLE
				+ "( user varchar(50) primary key,"
				+ "fromHistoryId integer,"
				+ "toHistoryId integer,"
				+ "loadAll integer)");
		// id is the primary key, so each history id can be stored only once in the table, whatever
		// the user.
		db.execSQL("create table " + TABLE + "( " + "id integer primary key, "
				+ "typeid integer, " + "value real, " + "balance real, "
				+ "time varchar(20), " + "user varchar(50), "
				+ "foreign key(user) references " + INDEXTABLE + "(user))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
