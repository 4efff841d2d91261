/*
 * Opens homecity.db at the version set in HomeCityDBInfo and runs its create statement on first
 * creation. On upgrade it drops eleven named tables and runs the same create statement again.
 */
package com.ixvitra.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixvitra.utils.AppLog;

public class HomeCityDBHelper extends SQLiteOpenHelper {

	private static final String TAG = HomeCityDBHelper.class.getSimpleName();

	public HomeCityDBHelper(Context context) {
		super(context, HomeCityDBInfo.DATABASE_NAME, null, HomeCityDBInfo.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(HomeCityDBInfo.DB_SQL);
		AppLog.d(TAG, "数据库建立，版本号 " + HomeCityDBInfo.DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 版本改变时重建数据库
		db.execSQL("DROP TABLE IF EXISTS building");
		db.execSQL("DROP TABLE IF EXISTS electric");
		db.execSQL("DROP TABLE IF EXISTS house");
		db.execSQL("DROP TABLE IF EXISTS other");
		db.execSQL("DROP TABLE IF EXISTS rent");
		db.execSQL("DROP TABLE IF EXISTS rent_detail");
		db.execSQL("DROP TABLE IF EXISTS user_rent");
		db.execSQL("DROP TABLE IF EXISTS water");
		db.execSQL("DROP TABLE IF EXISTS feedback");
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("DROP TABLE IF EXISTS message");
		// The data table is not in the drop list above, and DB_SQL uses IF NOT EXISTS. Rows
		// already in data therefore survive an upgrade unchanged.
		db.execSQL(HomeCityDBInfo.DB_SQL);
		AppLog.d(TAG, "数据库改变，版本号 " + HomeCityDBInfo.DATABASE_VERSION);
	}

}
