/*
 * Stores news items in the local "news" SQLite table opened through NewsSQLiteHelper and reads
 * them back as NewsItem lists. Every method opens its own database handle, runs one batch of
 * inserts, a query or a delete, then closes the cursor and the handle before returning, so no
 * connection is held between calls. Reads come newest first by createtime and in pages: findAll
 * gives the latest 10, beforTargetTime gives the next 10 older than a given time, and findTopView
 * gives the latest 4 that carry an image. The two count methods only report whether a matching row
 * exists.
 */
package cn.com.dorrario.UMO.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯数据访问层
 */
public class NewsDAO {
	// 资讯数据
	private NewsSQLiteHelper newsSQLiteHelper;

	public NewsDAO(Context context) {
		newsSQLiteHelper = new NewsSQLiteHelper(context);
	}

	/**
	 * 添加到数据库中
	 * 
	 * @param newlist
	 */
	public void add(List<NewsItem> newlist) {
		// All inserts run in one transaction, so they are committed together once
		// setTransactionSuccessful has been called before endTransaction.
		SQLiteDatabase db = newsSQLiteHelper.getWritableDatabase();
		// 设置事务处理
		db.beginTransaction();
		// add
		for (int index = 0; index < newlist.size(); index++) {
			NewsItem newsItem = newlist.get(index);
			ContentValues values = new ContentValues();
			values.put("_id", newsItem.getId());
			values.put("createtime", newsItem.getCreate_time());
			values.put("title", newsItem.getTitle());
			values.put("summary", newsItem.getSummary());
			values.put("detail", newsItem.getDetail());
			values.put("newsimage", newsItem.getNews_image());
			// SQLiteDatabase.insert reports a row it cannot store, such as one with a duplicate
			// _id, by returning -1 rather than throwing, so the loop goes on to the next item.
			db.insert("news", null, values);
		}
		// 并提交事务
		db.setTransactionSuccessful();
		// 结束事物
		db.endTransaction();
		db.close();
	}

	/**
	 * 查询所有的数据
	 * 
	 * @param newlist
	 * @return
	 */
	public List<NewsItem> findAll(List<NewsItem> newlist) {
		SQLiteDatabase db = newsSQLiteHelper.getReadableDatabase();
		if (null != newlist) {
			// The caller's list is emptied and refilled in place, and that same list is returned;
			// unlike in beforTargetTime, its earlier contents do not survive.
			newlist.clear();
		}
		// select
		Cursor cursor = db.query("news", null, null, null, null,
				null, "createtime desc", "10");
		// Rows arrive newest first and there are at most 10 of them, so the list holds the latest
		// page only.
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			String summary = cursor.getString(cursor
					.getColumnIndex("summary"));
			String createtime = cursor.getString(cursor
					.getColumnIndex("createtime"));
			String detail = cursor.getString(cursor
					.getColumnIndex("detail"));
			String newsimage = cursor.getString(cursor
					.getColumnIndex("newsimage"));
			NewsItem model = new NewsItem(id, newsimage, title, summary, detail, createtime);
			newlist.add(model);
		}
		cursor.close();
		db.close();
		return newlist;
	}

	/**
	 * 查询是否存在资讯
	 * @return 有资讯返回1，否则返回0
	 */
	public int getNewsCount() {
		SQLiteDatabase db = newsSQLiteHelper.getReadableDatabase();
		Cursor cursor = db.query("news", null, null, null, null, null, null);
		int count = 0;
		// The loop stops at the first row, so the result is 1 for any non-empty table and 0 for an
		// empty one, never the real row count.
		while (cursor.moveToNext()) {
			count = 1;
			break;
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * 查询时间之前的资讯
	 */
	public List<NewsItem> beforTargetTime(List<NewsItem> newlist, String time) {
		SQLiteDatabase db = newsSQLiteHelper.getReadableDatabase();
		// Only rows whose createtime compares below time are read, again newest first and at most
		// 10. They are appended to newlist without clearing it, so calling this with the oldest
		// createtime already in the list extends the list by the next 10 older rows.
		String where = "createtime < ?";
		Cursor cursor = db
				.query("news", null, where, new String[] { time },
						null, null, "createtime desc", "10");
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor
					.getColumnIndex("title"));
			String summary = cursor.getString(cursor
					.getColumnIndex("summary"));
			String createtime = cursor.getString(cursor
					.getColumnIndex("createtime"));
			String detail = cursor.getString(cursor
					.getColumnIndex("detail"));
			String newsimage = cursor.getString(cursor
					.getColumnIndex("newsimage"));
			NewsItem model = new NewsItem(id, newsimage, title, summary, detail, createtime);
			newlist.add(model);
		}
		cursor.close();
		db.close();
		return newlist;
	}
	
	/**
	 * 删除本地所有资讯数据
	 * 
	 * @return 返回删除的行数
	 */
	public static int deleteAll(Context context) {
		// This is static and builds its own helper, so it can clear the table given only a
		// Context, without a NewsDAO instance.
		NewsSQLiteHelper newsSQLiteHelper = new NewsSQLiteHelper(context);
		SQLiteDatabase db = newsSQLiteHelper.getWritableDatabase();
		int res = db.delete("news", null, null);
		db.close();
		return res;
	}
	
	/**
	 * 查询topView数据
	 * @return
	 */
	public List<NewsItem> findTopView() {
		SQLiteDatabase db = newsSQLiteHelper.getReadableDatabase();
		List<NewsItem> newlist = new ArrayList<NewsItem>();
		
		// These are the literal strings "null" and "noImage", bound as arguments, not SQL NULL. A
		// row whose newsimage is SQL NULL is left out as well, because a <> test against NULL is
		// never true in SQLite.
		String[] whereClauses = new String[] {"null", "noImage"};
		// select
		String where = "newsimage <> ? and newsimage <> ?";
		Cursor cursor = db.query("news", null, where, whereClauses , null, null, "createtime desc", "4");
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			String title = cursor.getString(cursor.getColumnIndex("title"));
			String summary = cursor.getString(cursor.getColumnIndex("summary"));
			String createtime = cursor.getString(cursor.getColumnIndex("createtime"));
			String detail = cursor.getString(cursor.getColumnIndex("detail"));
			String newsimage = cursor.getString(cursor.getColumnIndex("newsimage"));
			NewsItem model = new NewsItem(id, newsimage, title, summary, detail, createtime);
			newlist.add(model);
		}
		cursor.close();
		db.close();
		return newlist;
	}
	
	/**
	 * 查询是否存在TopView图片资讯，有返回1，否则返回0
	 */
	public int getTopCount() {
		SQLiteDatabase db = newsSQLiteHelper.getReadableDatabase();
		String[] whereClauses = new String[] {"null", "noImage"};
		// select
		String where = "newsimage <> ? and newsimage <> ?";
		Cursor cursor = db.query("news", null, where, whereClauses , null, null, "createtime desc", "4");
		// Uses the same filter and limit as findTopView, but the loop stops at the first row,
		// giving 1 if at least one item with an image exists and 0 otherwise.
		int count = 0;
		while (cursor.moveToNext()) {
			count = 1;
			break;
		}
		cursor.close();
		db.close();
		return count;
	}
	
}
