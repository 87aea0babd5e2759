/*
 * Opens a writable database through DaoMaster.DevOpenHelper and runs ImpsMapping table operations
 * chosen by an integer id; 48 is the only id handled. For any other id, deleteAll and insertAll do
 * nothing, loadAll returns null and insertEntity returns -1. Both the constructor and getInstance
 * set the static instance, so the most recently constructed manager is the one returned. Bank-name
 * lookups use raw SQL with LIKE, and findByAepsStatus uses the query builder.
 */
package com.ralvario.finosdk.models.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralvario.finosdk.util.DebugLog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

	/**
	 * Public and assigned by every constructor call, not only by getInstance.
	 */
	public static DatabaseManager instance;
	private SQLiteDatabase database;
	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private ImpsMappingDao impsMappingDao; // 48

	public DatabaseManager(Context context) {
		DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "FINO_SDK_db", null);
		// Opening the database here runs onCreate or onUpgrade, so constructing a manager after a
		// schema version change drops every table.
		database = helper.getWritableDatabase();
		daoMaster = new DaoMaster(database);
		daoSession = daoMaster.newSession();
		impsMappingDao = daoSession.getImpsMappingDao();
		instance = this;
	}

	public static DatabaseManager getInstance(Context context) {

		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
    }


	public void deleteAll(int databaseid) {
		switch (databaseid) {
		case 48:
			impsMappingDao.deleteAll();
			break;
		}
	}

	/**
	 * Returns every IMPS_MAPPING row as a raw List of ImpsMapping for id 48, and null for any
	 * other id.
	 */
	public List loadAll(int databaseid) {
		switch (databaseid) {
		case 48:
			return impsMappingDao.queryBuilder().list();
		}
		return null;
	}

	/**
	 * Returns the new row id from insert. Passing an object that is not an ImpsMapping with id 48
	 * throws ClassCastException.
	 */
	public long insertEntity(int databaseid, Object object) {
		switch (databaseid) {
		case 48:
			ImpsMapping impsMapping = (ImpsMapping) object;
			return impsMappingDao.insert(impsMapping);
		}
		return -1;
	}

	/**
	 * Inserts rows one at a time, each as a separate insert. If one insert throws, the earlier
	 * rows stay in the table.
	 */
	public void insertAll(int databaseid, ArrayList<?> mReportList) {

		for (int i = 0; i < mReportList.size(); i++) {
			Object object = mReportList.get(i);
			insertEntity(databaseid, object);
		}
	}

	/**
	 * The caller's string is the LIKE pattern, so % and _ in bankName act as wildcards. Only the
	 * first matching row is read, so the list holds zero or one IFSC. Any exception also yields an
	 * empty list.
	 */
	public List<String> getIfscByBankName(String bankName) {
		List<String> data = new ArrayList<String>();
		String SqlQuery = "Select " + ImpsMappingDao.Properties.ifsc.columnName + " From "
				+ ImpsMappingDao.TABLENAME + " where " + ImpsMappingDao.Properties.bankName.columnName + " like ?";
		try {
			DebugLog.log("Db", "checkIFSCCodeExist: SqlQuery" + SqlQuery);
			Cursor cur = daoSession.getDatabase().rawQuery(SqlQuery, new String[] { bankName });
			if (cur.moveToFirst()) {
				data.add(cur.getString(0));
			}
			cur.close();
		} catch (Exception ex) {
		}
		return data;
	}
	/**
	 * Works like getIfscByBankName, but reads the NBIN column of the first match as a string.
	 */
	public List<String> getNbinByBankName(String bankName) {
		List<String> data = new ArrayList<String>();
		String SqlQuery = "Select " + ImpsMappingDao.Properties.nbin.columnName + " From "
				+ ImpsMappingDao.TABLENAME + " where " + ImpsMappingDao.Properties.bankName.columnName + " like ?";
		try {
			DebugLog.log("Db", "checkIFSCCodeExist: SqlQuery" + SqlQuery);
			Cursor cur = daoSession.getDatabase().rawQuery(SqlQuery, new String[] { bankName });
			if (cur.moveToFirst()) {
				data.add(cur.getString(0));
			}
			cur.close();
		} catch (Exception ex) {
		}
		return data;
	}

	/**
	 * Gets the DAO from the session again if the field is null, then lists the rows whose
	 * AEPSSTATUS column equals status.
	 */
	public List<ImpsMapping> findByAepsStatus( String status) {
		if (impsMappingDao == null)
			impsMappingDao = daoSession.getImpsMappingDao();

		QueryBuilder<ImpsMapping> qb = impsMappingDao.queryBuilder();
		qb.where(ImpsMappingDao.Properties.aepsStatus.eq(status) );
		if (qb == null) {
			return new ArrayList<ImpsMapping>();
		} else {
			return qb.list();
		}
	}
}
