package cn.com.dorrario.UMO.news;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The news cache: table news, one row per item, keyed by the server's id.
 */
public class NewsSQLiteHelper extends SQLiteOpenHelper {
	public NewsSQLiteHelper(Context context) {
		super(context, "news.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// createtime is "yyyy-MM-dd HH:mm:ss", so it sorts and compares as text.
		db.execSQL("create table news(_id integer primary key, createtime varchar(50), title varchar(100), "
				+ "summary varchar(200), detail text, newsimage varchar(200))");
	}

	/**
	 * Empty: raising the version in the constructor would leave the old table and its rows as they
	 * are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
