/*
 * Declares the names of the countries table and its columns, with SQL strings to create and drop
 * that table.
 */
package com.talvodor.worldofsex.database;

import android.provider.BaseColumns;

public final class Countries {
    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private Countries() {
    }

    /* Inner class that defines the table contents */
    public static class CountryEntry implements BaseColumns {
        public static final String TABLE_NAME = "countries";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_LEVEL = "level";
        public static final String COLUMN_NAME_CODE = "code";
        public static final String COLUMN_NAME_NAME_ES = "name_es";
        public static final String COLUMN_NAME_FLAG = "flag";
        /**
         * IF NOT EXISTS lets this run repeatedly without error once the table exists; _ID comes
         * from BaseColumns and is the auto-incremented primary key.
         */
        public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
                TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_NAME_NAME + " TEXT, " +
                COLUMN_NAME_CODE + " VARCHAR(3), " +
                COLUMN_NAME_LEVEL + " INTEGER" +
                ")";

        /**
         * IF EXISTS makes the drop succeed even when the table is absent.
         */
        private static final String SQL_DELETE_ENTRIES =
                "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
