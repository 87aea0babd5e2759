/*
 * Maps FieldDetails entities to and from a keyless table through greenDAO. The COLUMNS array sets
 * the column order used everywhere: the CREATE statement, the Property ordinals, the 1-based bind
 * positions and the cursor offsets. values() must list the getters in that same order. The key
 * hooks all return null because there is no key column.
 */
package com.ralvario.finosdk.models.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "FIELD_DETAILS": eleven TEXT columns, no key (same pattern as ImpsMappingDao).
 */
public class FieldDetailsDao extends AbstractDao<FieldDetails, Void> {

    public static final String TABLENAME = "FIELD_DETAILS";

    /**
     * The index of a name here is its Property ordinal and its cursor position; the bind index is
     * one higher.
     */
    private static final String[] COLUMNS = {"FIRST_COLUMN", "SECOND_COLUMN", "THIRD_COLUMN", "FOURTH_COLUMN",
            "FIFTH_COLUMN", "SIXTH_COLUMN", "SEVENTH_COLUMN", "EIGHTH_COLUMN", "NINTH_COLUMN", "TENTH_COLUMN",
            "ELEVENTH_COLUMN"};

    /**
     * Properties of entity FieldDetails.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal must equal the COLUMNS index it names, or queries and reads point at the
         * wrong column.
         */
        public final static Property firstColumn = new Property(0, String.class, "firstColumn", false, COLUMNS[0]);
        public final static Property secondColumn = new Property(1, String.class, "secondColumn", false, COLUMNS[1]);
        public final static Property thirdColumn = new Property(2, String.class, "thirdColumn", false, COLUMNS[2]);
        public final static Property fourthColumn = new Property(3, String.class, "fourthColumn", false, COLUMNS[3]);
        public final static Property fifthColumn = new Property(4, String.class, "fifthColumn", false, COLUMNS[4]);
        public final static Property sixthColumn = new Property(5, String.class, "sixthColumn", false, COLUMNS[5]);
        public final static Property seventhColumn = new Property(6, String.class, "seventhColumn", false, COLUMNS[6]);
        public final static Property eighthColumn = new Property(7, String.class, "eighthColumn", false, COLUMNS[7]);
        public final static Property ninthColumn = new Property(8, String.class, "ninthColumn", false, COLUMNS[8]);
        public final static Property tenthColumn = new Property(9, String.class, "tenthColumn", false, COLUMNS[9]);
        public final static Property eleventhColumn = new Property(10, String.class, "eleventhColumn", false, COLUMNS[10]);
    }

    public FieldDetailsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true this yields CREATE TABLE IF NOT EXISTS "FIELD_DETAILS"
        // ("FIRST_COLUMN" TEXT,"SECOND_COLUMN" TEXT,...,"ELEVENTH_COLUMN" TEXT);
        StringBuilder sql = new StringBuilder("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" (");
        for (int i = 0; i < COLUMNS.length; i++) {
            // The comma is written only before the second and later columns, so the list has no
            // leading comma.
            sql.append(i == 0 ? "" : ",").append('"').append(COLUMNS[i]).append("\" TEXT");
        }
        db.execSQL(sql.append(");").toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL throw.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"" + TABLENAME + "\"");
    }

    /**
     * The order must match COLUMNS, since bindValues binds by this array's index.
     */
    private static String[] values(FieldDetails e) {
        return new String[]{e.getFirstColumn(), e.getSecondColumn(), e.getThirdColumn(), e.getFourthColumn(),
                e.getFifthColumn(), e.getSixthColumn(), e.getSeventhColumn(), e.getEighthColumn(), e.getNinthColumn(),
                e.getTenthColumn(), e.getEleventhColumn()};
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, FieldDetails entity) {
        // The statement is reused between entities, so clearing makes a null field bind as NULL
        // instead of keeping the previous entity's value.
        stmt.clearBindings();
        String[] values = values(entity);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                // SQLite parameters are 1-based: values[0] binds to parameter 1, values[10] to
                // parameter 11.
                stmt.bindString(i + 1, values[i]);
            }
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no key column, so there is no key to read.
        return null;
    }

    @Override
    public FieldDetails readEntity(Cursor cursor, int offset) {
        FieldDetails entity = new FieldDetails();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, FieldDetails entity, int offset) {
        // The eleven columns are read from offset up to offset + 10; with offset 0 that is cursor
        // columns 0 through 10.
        String[] v = new String[COLUMNS.length];
        for (int i = 0; i < v.length; i++) {
            // SQL NULL stays a Java null rather than being read as a string.
            v[i] = cursor.isNull(offset + i) ? null : cursor.getString(offset + i);
        }
        entity.setFirstColumn(v[0]);
        entity.setSecondColumn(v[1]);
        entity.setThirdColumn(v[2]);
        entity.setFourthColumn(v[3]);
        entity.setFifthColumn(v[4]);
        entity.setSixthColumn(v[5]);
        entity.setSeventhColumn(v[6]);
        entity.setEighthColumn(v[7]);
        entity.setNinthColumn(v[8]);
        entity.setTenthColumn(v[9]);
        entity.setEleventhColumn(v[10]);
    }

    @Override
    protected Void updateKeyAfterInsert(FieldDetails entity, long rowId) {
        // With no key column, the row id from the insert is not stored on the entity.
        return null;
    }

    @Override
    public Void getKey(FieldDetails entity) {
        // Keyless entities always report a null key.
        return null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Tells the greenDAO base class that these entities can be updated.
        return true;
    }
}
