/*
 * Reads and writes announcements in the announce table through AnnounceSQLiteHelper. Each method
 * opens its own database handle and closes it before returning. add stores one item, findAll
 * returns up to 30 of the newest rows filtered by type flags, announceCount reports whether any
 * row exists, and deleteAnn empties the table.
 */
package cn.com.dorrario.UMO.announcement;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据访问对象
 */
public class AnnounceDAO {
	private AnnounceSQLiteHelper sqLiteHelper;

	public AnnounceDAO(Context context) {
		sqLiteHelper = new AnnounceSQLiteHelper(context);
	}

	/**
	 * 插入公告
	 * 
	 * @param annItem
	 */
	public void add(AnnouncementItem annItem) {
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		// The id and type strings are stored as integers, so non-numeric values make parseInt
		// throw.
		contentValues.put("_id", Integer.parseInt(annItem.getId()));
		contentValues.put("createtime", annItem.getCreateTime());
		contentValues.put("title", annItem.getTitle());
		contentValues.put("author", annItem.getAuthor());
		contentValues.put("detail", annItem.getDetail());
		contentValues.put("newsimage", annItem.getNewsImage());
		contentValues.put("type", Integer.parseInt(annItem.getType()));
		// _id is the primary key, so inserting an existing id fails; SQLiteDatabase.insert returns
		// -1 rather than throwing.
		db.insert("announce", null, contentValues);
		db.close();
	}

	/**
	 * 查询符合选择条件的所有公告
	 */
	public List<AnnouncementItem> findAll(List<AnnouncementItem> annList,
			int water, int gas, int car, int work) {
		List<AnnouncementItem> list = annList;
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		List<String> typeList = new ArrayList<String>();

		// Only the flag value 1 selects a type; any other value excludes it.
		if (water == 1) {
			typeList.add("1001");
		}
		if (gas == 1) {
			typeList.add("1002");
		}
		if (car == 1) {
			typeList.add("1003");
		}
		if (work == 1) {
			typeList.add("1004");
		}
		// 如果list以前不为空，则先清空
		if (list != null) {
			// The caller's list is cleared and refilled, and that same object is returned.
			list.clear();
		}
		// 只查出前30条公告
		Cursor cursor = db.query("announce", null, null, null, null, null,
				"createtime desc", "30");

		while (cursor.moveToNext()) {
			String id = cursor.getInt(cursor.getColumnIndex("_id")) + "";
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String author = cursor.getString(cursor.getColumnIndex("author"));
			String createTime = cursor.getString(cursor
					.getColumnIndex("createtime"));
			String detail = cursor.getString(cursor.getColumnIndex("detail"));
			String newsImage = cursor.getString(cursor
					.getColumnIndex("newsimage"));
			String type = cursor.getInt(cursor.getColumnIndex("type")) + "";

			AnnouncementItem annItem = new AnnouncementItem(id, title, author,
					detail, createTime, newsImage, type);
			// The type filter runs after the 30-row limit, so if the 30 newest rows are all type
			// 1001 and water is 0, the result is empty.
			if (typeList.contains(type)) {
				list.add(annItem);
			}
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 判断是否有公告；
	 * 
	 * 1表示有，0表示无
	 */
	public int announceCount() {
		SQLiteDatabase db = sqLiteHelper.getReadableDatabase();
		Cursor cursor = db.query("announce", null, null, null, null, null, null);
		int rs;
		// Reads only the first row, giving 1 or 0 rather than a count.
		if (cursor.moveToNext()) {
			rs = 1;
		} else {
			rs = 0;
		}
		cursor.close();
		db.close();
		return rs;
	}

	/**
	 * 删除公告
	 * 
	 * @param context
	 */
	public static int deleteAnn(Context context) {
		AnnounceSQLiteHelper sqLiteHelper = new AnnounceSQLiteHelper(context);
		SQLiteDatabase db = sqLiteHelper.getWritableDatabase();
		// A null where clause deletes every row, and the number of deleted rows is returned.
		int res = db.delete("announce", null, null);
		db.close();
		return res;
	}
}
