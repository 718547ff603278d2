/*
 * Creates the version 1 database announce3.db with an announce table keyed by an integer _id,
 * holding the columns AnnounceDAO writes and reads.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnnounceSQLiteHelper extends SQLiteOpenHelper
{
	public AnnounceSQLiteHelper(Context context) {
		super(context, "announce3.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id integer primary key aliases the rowid, so each id can appear only once.
		db.execSQL("create table announce(_id integer primary key, "
				+ "createtime varchar(50), "
				+ "title varchar(100), "
				+ "author varchar(30), "
				+ "detail varchar(500), "
				+ "newsimage varchar(100), "
				+ "type integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
