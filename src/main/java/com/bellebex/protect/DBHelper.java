/*
 * SQLite store of the package names to lock, one row per package in table p of database "process".
 * add skips a fixed allow list and this app's own package, and deletes any existing row before
 * inserting, so each name is stored once. Each method opens the writable database, works inside a
 * transaction and closes it again. getPkgList returns the stored names minus this app's package,
 * and an empty list when Setting reports expiry.
 */
package com.bellebex.protect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
	private static final String TABLE = "p";
	/**
	 * Packages that add refuses to store, matched by exact string.
	 */
	private List<String> whiteList = new ArrayList<String>();
	private Setting setter;

	private final String myPKG;

	public DBHelper(Context context) {
		super(context, "process", null, 1);
		whiteList.add("com.kosenkov.protector");
		whiteList.add("com.kosenkov.protectorfree");
		whiteList.add("com.bellebex.protectpro");
		whiteList.add("com.bellebex.protectdemo12");
		whiteList.add("com.android.launcher");
		whiteList.add("com.android.launcher2");
		whiteList.add("com.bellebex.protect");
		whiteList.add("com.bellebex.protectpronew");
		setter = new Setting(context);
		myPKG = context.getPackageName();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE p (_id integer primary key autoincrement, pkg text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * The methods are synchronized so that one call's open and close do not interleave with
	 * another's on the same helper.
	 */
	public synchronized void add(String pkg) {
		if (whiteList.contains(pkg) || pkg.equals(myPKG))
			return;
		// remove opens and closes the database itself and finishes before add opens it again.
		// Example: adding "a" twice leaves a single "a" row.
		remove(pkg);
		ContentValues cv = new ContentValues();
		cv.put("pkg", pkg);
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			db.insert(TABLE, null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception ee) {
			Log.e("carrot", "error in add pkg", ee);
		} finally {
			if (db.isOpen())
				db.close();
		}

	}

	/**
	 * Deleting a package with no row is a no-op, apart from opening and closing the database.
	 */
	public synchronized void remove(String pkg) {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			db.delete(TABLE, "pkg = ?", new String[] { pkg });
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception ee) {
			Log.e("carrot", "error in remove pkg", ee);
		} finally {
			if (db.isOpen())
				db.close();
		}

	}

	public synchronized ArrayList<String> getPkgList() {
		ArrayList<String> array = new ArrayList<String>();
		array.clear();
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			// Reads every row; add removes a name before inserting it, so names are not repeated.
			Cursor cur = db.query(TABLE, null, null, null, null, null, null);
			if (cur.moveToFirst()) {
				int pkgIndex = cur.getColumnIndex("pkg");
				do {
					array.add(cur.getString(pkgIndex));
				} while (cur.moveToNext());
			}
			cur.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		} catch (Exception ee) {
			// Errors are logged, and any rows read before the failure are still returned.
			Log.e("carrot", "getList", ee);
		}
		// Removes this app's package only if it is present.
		array.remove(myPKG);
		// When Setting reports expiry the list is emptied, so no package is returned.
		if (setter.isExpire())
			array.clear();
		else if (!setter.getLicensed()) {
		}
		return array;
	}
}
