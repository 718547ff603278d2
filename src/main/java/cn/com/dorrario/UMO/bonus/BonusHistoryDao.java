/*
 * Stores cached points history in two tables opened through BonusHistorySQLiteHelper. Table
 * historyindex holds one range per user (fromHistoryId, toHistoryId, loadAll), and bonushistory
 * holds the history rows keyed by id and user. findAllByIndex returns the newest rows inside a
 * user's range, and findLoadByIndex pages further back below toHistoryId, both in pages of at most
 * 10. Callers use isIndexExist to choose between addIndex and updateIndex. Several methods close
 * the database at the end, and each call reopens it from the helper.
 */
package cn.com.dorrario.UMO.bonus;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * 积分历史数据操作类
 */
@SuppressLint("NewApi")
public class BonusHistoryDao {
	
	private BonusHistorySQLiteHelper bonusHistorySQLiteHelper;
	
	/**
	 * 构造方法
	 * 
	 * @param context 上下文
	 */
	public BonusHistoryDao(Context context) {
		bonusHistorySQLiteHelper = new BonusHistorySQLiteHelper(context);
	}
	
	/**
	 * 根据用户名获取历史记录索引对象
	 * 
	 * @param user 用户名
	 * @return
	 */
	public BonusHistoryIndexItem getIndexItemByUser(String user) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getReadableDatabase();
		// Columns are read by position 1, 2 and 3, so this depends on the historyindex column
		// order set by the helper. Only the first matching row is used.
		Cursor cursor = db.query("historyindex", null, "user=?", new String[]{user}, null, null, null, null);

		BonusHistoryIndexItem item = new BonusHistoryIndexItem();

		// With no row for the user the range is empty: 0 to 0.
		item.setUser(user);
		if (cursor.moveToFirst()) {
			item.setFromHistoryId(cursor.getInt(1));
			item.setToHistoryId(cursor.getInt(2));
			item.setLoadAll(cursor.getInt(3));
		}
		cursor.close();
		return item;
	}
	
	/**
	 * 判断用户历史索引是否存在
	 * 
	 * @param user 用户名
	 * @return
	 */
	public boolean isIndexExist(String user) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getReadableDatabase();
		Cursor cursor = db.query("historyindex", null, "user=?", new String[]{user}, null, null, null, null);
		// The database is left open.
		boolean exist = cursor.getCount() > 0;
		cursor.close();
		return exist;
	}
	
	/**
	 * 更新历史记录索引
	 * 
	 * @param item 积分历史索引记录
	 */
	public void updateIndex(BonusHistoryIndexItem item) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("fromHistoryId", item.getFromHistoryId());
		contentValues.put("toHistoryId", item.getToHistoryId());
		contentValues.put("loadAll",item.getLoadAll());
		// Matches by user only. If no index row exists, nothing changes, so addIndex must have run
		// first for that user.
		db.update("historyindex", contentValues, "user=?", new String[]{item.getUser()});
	}
	
	/**
	 * 添加历史记录索引
	 * 
	 * @param item 积分历史索引记录
	 */
	public void addIndex(BonusHistoryIndexItem item) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getWritableDatabase();
		// The single insert is committed before the database is closed.
		db.beginTransaction();

		ContentValues contentValues = new ContentValues();
		contentValues.put("fromHistoryId", "" + item.getFromHistoryId());
		contentValues.put("toHistoryId", "" + item.getToHistoryId());
		contentValues.put("user", item.getUser());
		contentValues.put("loadAll", item.getLoadAll());
		db.insert("historyindex", null, contentValues);

		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * 添加积分历史
	 * 
	 * @param items 积分历史记录列表
	 * @param user 用户名
	 */
	public void add(List<BonusHistoryItem> items, String user) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getWritableDatabase();
		// All rows go in one transaction, which is marked successful after the loop. Numbers are
		// written as strings and read back with getInt and getDouble.
		db.beginTransaction();

		for (int i = 0; i < items.size(); i++) {
			BonusHistoryItem hisItem = items.get(i);

			ContentValues contentValues = new ContentValues();
			contentValues.put("id", "" + hisItem.getId());
			contentValues.put("typeid", "" + hisItem.getTypeid());
			contentValues.put("value", "" + hisItem.getValue());
			contentValues.put("balance", "" + hisItem.getBalance());
			contentValues.put("time", "" + hisItem.getTime());
			contentValues.put("user", "" + user);
			db.insert("bonushistory", null, contentValues);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * 根据索引查询积分历史(最多10条)
	 * 
	 * @param list 积分历史记录列表
	 * @param index 积分历史索引记录
	 * @return
	 */
	public List<BonusHistoryItem> findAllByIndex(List<BonusHistoryItem> list, BonusHistoryIndexItem index) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getReadableDatabase();
		Cursor cursor;
		if (list != null) {
			// The list is emptied first and must be non-null, since rows are added to it below.
			list.clear();
		}

		// Inclusive id range for this user, newest first, at most 10 rows. For example, from 3 and
		// to 20 gives ids 20 down to 11 if they all exist.
		cursor = db.query("bonushistory", null, "user=? and id<=? and id>=?",
		new String[]{index.getUser(), "" + index.getToHistoryId(), "" + index.getFromHistoryId()}, null, null, "id desc", "10");

		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			int typeid = cursor.getInt(cursor.getColumnIndex("typeid"));
			double value = cursor.getDouble(cursor.getColumnIndex("value"));
			double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
			String time = cursor.getString(cursor.getColumnIndex("time"));
			BonusHistoryItem item = new BonusHistoryItem(id, typeid, value, balance, time);
			list.add(item);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * 加载索引之前的下一批历史记录(最多10条)
	 * 
	 * @param list 历史记录列表
	 * @param index 索引
	 * @return
	 */
	public List<BonusHistoryItem> findLoadByIndex(List<BonusHistoryItem> list, BonusHistoryIndexItem index) {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getReadableDatabase();
		Cursor cursor;

		// Strictly below toHistoryId, with fromHistoryId ignored, appended to the list without
		// clearing it. For example, toHistoryId 20 gives ids 19 down to 10.
		cursor = db.query("bonushistory", null, "user=? and id<? ",
		new String[]{index.getUser(), "" + index.getToHistoryId()}, null, null, "id desc", "10");

		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("id"));
			int typeid = cursor.getInt(cursor.getColumnIndex("typeid"));
			double value = cursor.getDouble(cursor.getColumnIndex("value"));
			double balance = cursor.getDouble(cursor.getColumnIndex("balance"));
			String time = cursor.getString(cursor.getColumnIndex("time"));

			BonusHistoryItem item = new BonusHistoryItem(id, typeid, value, balance, time);
			list.add(item);
		}
		cursor.close();
		db.close();
		return list;
	}
	
	/**
	 * 获取历史记录总数
	 * 
	 * @return
	 */
	public int getCount() {
		SQLiteDatabase db = bonusHistorySQLiteHelper.getReadableDatabase();
		// Counts rows for every user, not just one.
		Cursor cursor = db.query("bonushistory", null, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * 删除所有积分历史记录
	 * 
	 * @param context 上下文
	 * @return
	 */
	public static int deleteAll(Context context) {
		// Static so it can run without a DAO instance. It removes history rows for all users,
		// leaves historyindex untouched, and returns the number of rows deleted.
		BonusHistorySQLiteHelper hisSQLiteHelper = new  BonusHistorySQLiteHelper(context);
		SQLiteDatabase db = hisSQLiteHelper.getWritableDatabase();
		int res = db.delete("bonushistory", null, null);
		db.close();
		
		return res;
	}
}
