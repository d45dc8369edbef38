/*
 * Shares one SQLite database through a lazily created singleton and defines its schema.
 * getInstance sets the database name only when it first creates the instance. It then reopens the
 * database whenever isOpen reports it closed, so repeated calls keep reusing one handle.
 * onDatabaseOpend creates four tables, for the cart, medication history, medication reminders and
 * sport reminders.
 */
package com.lorbelix.museum.data;

import com.minebex.utils.DBUtil;
import com.lorbelix.application.MyApplication;

public class MyDBUtil extends DBUtil {
	private static MyDBUtil _dbInstance;

	static {
		_dbInstance = null;
	}

	public static MyDBUtil getInstance() {
		if (_dbInstance == null) {
			_dbInstance = new MyDBUtil();
			_dbInstance.setDBName("ddoctor.db");
		}
		if (!_dbInstance.isOpen()) {
			_dbInstance.db_open(MyApplication.getInstance().getApplicationContext());
		}
		return _dbInstance;
	}

    @Override
    public void onDatabaseOpend() {
        // Every statement uses IF NOT EXISTS, so running them again leaves existing tables and
        // rows untouched. It also means that editing a column here does not change a table already
        // created on a device.
        String sql = "create table if not exists shopcart(sid integer primary key " +
                "autoincrement," +
                "uid integer not null," +
                "id integer not null," +
                "name varchar(255) not null," +
                "discount decimal(10,2) not null default 0," +
                "image varchar(255) null," +
                "num integer not null default 0," +
                "createtime timestamp not null default (datetime('now','localtime')));";
        execSQL(sql);

        // date('now','localtime') yields a YYYY-MM-DD string, which fills char(10) exactly.
        String createMedicalHistory = "CREATE TABLE if not exists medicalhistory(" +
                "id integer primary key autoincrement," +
                "userid integer not null," +
                "medicalid integer not null," +
                "name varchar(50) not null," +
                "unit varchar(10) not null," +
                "count varchar(10) not null," +
                "date char(10) NOT NULL DEFAULT (date('now','localtime')))";
        execSQL(createMedicalHistory);

        // time holds four characters and routing seven, with routing defaulting to '1111111'.
        // createtime defaults to the local date and time at insert.
        String createMedicalRemind = "CREATE TABLE if not exists medicalremind ( " +
                "id integer primary key autoincrement , " +
                "userid integer not null , " +
                "content text not null , " +
                "medicalsize integer default 0 , " +
                "time char(4) not null, " +
                "routing char(7) not null default('1111111') ,  " +
                "parentid integer default 0 , " +
                "state integer default  1, " +
                "remark varchar(200) , " +
                "createtime timestamp not null default (datetime('now','localtime')) )";
        execSQL(createMedicalRemind);

        String createSportRemind = "CREATE TABLE if not exists sportremind (  " +
                "id integer primary key autoincrement , " +
                " userid integer not null , " +
                "type integer not null default 1, " +
                " content varchar(20) not null , " +
                " time char(4) not null , " +
                "routing char(7) not null default('1111111') , " +
                "parentid integer default 0 , " +
                " state integer default  1,remark varchar(200) , " +
                "createtime timestamp not null default (datetime('now','localtime'))  );";
        execSQL(createSportRemind);

    }

}
