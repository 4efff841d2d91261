/*
 * Holds the database file name, the schema version that HomeCityDBHelper compares on open, and the
 * create statement for the URL-keyed data table.
 */
package com.ixvitra.sqlite;

public final class HomeCityDBInfo {
	
	public static final String DATABASE_NAME = "homecity.db";
	
	public static final int DATABASE_VERSION = 5;
	
	//存储json串的数据库
	public static final String DB_SQL = "CREATE TABLE IF NOT EXISTS data ("
			 						+ "    id INTEGER PRIMARY KEY AUTOINCREMENT ,"
			 						+ "    url TEXT(30) ,"
			 						+ "    content TEXT);";
	
}
