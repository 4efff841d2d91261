/*
 * Provides a process-wide instance that caches response text by URL in the data table. insertData
 * appends a row inside a transaction, selectData returns the last row found for a URL, and clearDB
 * drops and recreates the table. Each of these methods first reopens the shared connection if it
 * has been closed.
 */
package com.ixvitra.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvitra.utils.AppLog;

public class HomeCityDBManager {

	private static final String TAG = HomeCityDBManager.class.getSimpleName();
	
	private static HomeCityDBManager mInstance = null;
	
	private HomeCityDBHelper helper;
	
	private SQLiteDatabase db;
	
	/**
	 * Only the first caller's Context builds the instance; later contexts are ignored. The public
	 * constructor still allows separate instances with their own connection.
	 */
	public synchronized static HomeCityDBManager getInstance(Context context){
		if(mInstance == null)
			mInstance = new HomeCityDBManager(context);
		return mInstance;
	}
	
	public HomeCityDBManager(Context context) {
		helper = new HomeCityDBHelper(context);
		db = helper.getWritableDatabase();
	}
	
	private void openDBConnect(){
		if(!db.isOpen()) {
			db = helper.getWritableDatabase();
		}
	}
	
	/**
	 * 清空二级数据库
	 */
	public void clearDB(){
		openDBConnect();
		db.execSQL("DROP TABLE data");
		db.execSQL(HomeCityDBInfo.DB_SQL);
	}
	
	/**
	 * 查询data中的对应URL的json数据
	 * @param url
	 * @return
	 */
	public String selectData(String url){
		openDBConnect();
		try{
			String s = null;
			Cursor c = db.rawQuery("SELECT content FROM data where url=?", new String[]{url});
			//同一URL可能有多条记录，取最后插入的一条
			if (c.getCount()!=0) {
				c.moveToPosition(c.getCount()-1);
				s = c.getString(c.getColumnIndex("content"));
			}
			c.close();
			return s;
		}catch (Exception e) {
			AppLog.e(TAG, e.toString());
		}
		return null;
	}
	
	/**
	 * 插入data中对应URL的json数据，并更新
	 * @param content
	 */
	public void insertData(String content, String url){		
		openDBConnect();
		try {
			//开启事务
			db.beginTransaction();
			// Inserting never replaces an older row for the same URL. Duplicates accumulate, and
			// selectData reads the last one.
			db.execSQL("INSERT INTO data VALUES(null, ?, ?)", new Object[]{
					url, content
			});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			AppLog.e(TAG, e.toString());
		} finally {
			// endTransaction commits only when setTransactionSuccessful was reached; after an
			// exception the insert is rolled back.
			db.endTransaction();
		}
	}
	
}
