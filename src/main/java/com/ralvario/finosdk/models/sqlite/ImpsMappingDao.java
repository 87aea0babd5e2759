/*
 * greenDAO access object for IMPS_MAPPING, a table with no primary key, which is why the key type
 * is Void. Properties lists the eleven columns with their positions. createTable declares them in
 * the same order, bindValues fills statement slots 1 to 11, and readEntity reads cursor columns
 * offset+0 to offset+10, so all four must keep one order. Boolean fields are stored as INTEGER 0
 * or 1. The key methods return null, so no row has a key to be looked up or cached by.
 */
package com.ralvario.finosdk.models.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "IMPS_MAPPING".
 */
public class ImpsMappingDao extends AbstractDao<ImpsMapping, Void> {

    /**
     * DatabaseManager also uses this name in its raw SQL queries.
     */
    public static final String TABLENAME = "IMPS_MAPPING";

    /**
     * Properties of entity ImpsMapping.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property arguments are: position, Java type, property name, primary-key flag (false for
         * every column), and column name. The position must match the cursor offset used in
         * readEntity.
         */
        public final static Property ifsc = new Property(0, String.class, "IFSC", false, "IFSC");
        public final static Property impsStatus = new Property(1, Integer.class, "ImpsStatus", false, "IMPS_STATUS");
        public final static Property defaultIfscStatus = new Property(2, Integer.class, "DefaultIFSCStatus", false, "DEFAULT_IFSCSTATUS");
        public final static Property bankName = new Property(3, String.class, "BankName", false, "BANK_NAME");
        public final static Property isActive = new Property(4, Boolean.class, "IsActive", false, "IS_ACTIVE");
        public final static Property verifyStatus = new Property(5, Integer.class, "VerifyStatus", false, "VERIFY_STATUS");
        public final static Property defaultIifscCode = new Property(6, String.class, "DefaultIIFSCCode", false, "DEFAULT_IIFSCCODE");
        public final static Property aepsStatus = new Property(7, Boolean.class, "AEPSStatus", false, "AEPSSTATUS");
        public final static Property nbin = new Property(8, Integer.class, "NBIN", false, "NBIN");
        public final static Property nbinStatus = new Property(9, Boolean.class, "NBINStatus", false, "NBINSTATUS");
        public final static Property impsNbin = new Property(10, Integer.class, "IMPSNBIN", false, "IMPSNBIN");
    }


    public ImpsMappingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, IF NOT EXISTS is added, so calling this on an existing table does
        // nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No PRIMARY KEY or UNIQUE constraint is declared, so identical rows are allowed and every
        // insert adds a new row.
        db.execSQL("CREATE TABLE " + constraint + "\"IMPS_MAPPING\" (" + //
                "\"IFSC\" TEXT," + // 0: ifsc
                "\"IMPS_STATUS\" INTEGER," + // 1: impsStatus
                "\"DEFAULT_IFSCSTATUS\" INTEGER," + // 2: defaultIfscStatus
                "\"BANK_NAME\" TEXT," + // 3: bankName
                "\"IS_ACTIVE\" INTEGER," + // 4: isActive
                "\"VERIFY_STATUS\" INTEGER," + // 5: verifyStatus
                "\"DEFAULT_IIFSCCODE\" TEXT," + // 6: defaultIifscCode
                "\"AEPSSTATUS\" INTEGER," + // 7: aepsStatus
                "\"NBIN\" INTEGER," + // 8: nbin
                "\"NBINSTATUS\" INTEGER," + // 9: nbinStatus
                "\"IMPSNBIN\" INTEGER);"); // 10: impsNbin
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a missing table does not fail, which DevOpenHelper relies
        // on during an upgrade.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"IMPS_MAPPING\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ImpsMapping entity) {
        // The statement is reused between inserts, and a null field is skipped rather than bound.
        // Clearing first makes a skipped slot bind as NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        String ifsc = entity.getIfsc();
        if (ifsc != null) {
            // Bind slots start at 1, one above the Property position. For example, ifsc is
            // position 0 and slot 1, and impsNbin is position 10 and slot 11.
            stmt.bindString(1, ifsc);
        }
 
        Integer impsStatus = entity.getImpsStatus();
        if (impsStatus != null) {
            stmt.bindLong(2, impsStatus);
        }
 
        Integer defaultIfscStatus = entity.getDefaultIfscStatus();
        if (defaultIfscStatus != null) {
            stmt.bindLong(3, defaultIfscStatus);
        }
 
        String bankName = entity.getBankName();
        if (bankName != null) {
            stmt.bindString(4, bankName);
        }
 
        Boolean isActive = entity.getIsActive();
        if (isActive != null) {
            // true is stored as 1 and false as 0. readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(5, isActive ? 1L: 0L);
        }
 
        Integer verifyStatus = entity.getVerifyStatus();
        if (verifyStatus != null) {
            stmt.bindLong(6, verifyStatus);
        }
 
        String defaultIifscCode = entity.getDefaultIifscCode();
        if (defaultIifscCode != null) {
            stmt.bindString(7, defaultIifscCode);
        }
 
        Boolean aepsStatus = entity.getAepsStatus();
        if (aepsStatus != null) {
            stmt.bindLong(8, aepsStatus ? 1L: 0L);
        }
 
        Integer nbin = entity.getNbin();
        if (nbin != null) {
            stmt.bindLong(9, nbin);
        }
 
        Boolean nbinStatus = entity.getNbinStatus();
        if (nbinStatus != null) {
            stmt.bindLong(10, nbinStatus ? 1L: 0L);
        }
 
        Integer impsNbin = entity.getImpsNbin();
        if (impsNbin != null) {
            stmt.bindLong(11, impsNbin);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // Returns null because the table has no key column.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public ImpsMapping readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so a NULL becomes null instead of a numeric
        // default. This keeps an absent status distinct from 0.
        ImpsMapping entity = new ImpsMapping( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // ifsc
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // impsStatus
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // defaultIfscStatus
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bankName
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isActive
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // verifyStatus
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // defaultIifscCode
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // aepsStatus
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // nbin
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // nbinStatus
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // impsNbin
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ImpsMapping entity, int offset) {
        // Refills an existing entity using the same column-to-field mapping as the constructing
        // readEntity.
        entity.setIfsc(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setImpsStatus(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDefaultIfscStatus(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setBankName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsActive(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setVerifyStatus(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDefaultIifscCode(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAepsStatus(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setNbin(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setNbinStatus(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setImpsNbin(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(ImpsMapping entity, long rowId) {
        // The SQLite row id is discarded because the entity has no key field to hold it.
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(ImpsMapping entity) {
        // Returns null for every entity, since rows cannot be identified by a key.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
