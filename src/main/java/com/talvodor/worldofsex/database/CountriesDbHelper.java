/*
 * Creates the countries table and fills it from a semicolon-separated asset file plus one PNG per
 * country code. onCreate builds the table, adds two columns and marks it for filling. onOpen,
 * which runs after onCreate, performs the fill in one transaction when the flag is set and the
 * database is writable, then clears the flag. Passing true to the constructor forces the same
 * refill on the next writable open, and onUpgrade does nothing, so the schema stays as version 1
 * built it.
 */
package com.talvodor.worldofsex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.talvodor.worldofsex.database.Countries.CountryEntry;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The countries database, filled from assets/countries.csv (id;name;name_es;code)
 * and the flag placeholders assets/flags/<code>.png.
 */
public class CountriesDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "countries.db";
    private static final int DATABASE_VERSION = 1;
    private static final String DATA_FILE = "countries.csv";

    private final Context context;
    /** True when the table must be (re)filled from the data file on open, every level 0. */
    private boolean needDatabase;

    public CountriesDbHelper(Context context, boolean needDatabase) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The application context is kept so the helper holds no activity.
        this.context = context.getApplicationContext();
        this.needDatabase = needDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CountryEntry.CREATE_TABLE);
        // The NAME_ES and FLAG columns are added after the base CREATE_TABLE statement.
        db.execSQL("ALTER TABLE " + CountryEntry.TABLE_NAME + " ADD COLUMN " + CountryEntry.COLUMN_NAME_NAME_ES + " TEXT");
        db.execSQL("ALTER TABLE " + CountryEntry.TABLE_NAME + " ADD COLUMN " + CountryEntry.COLUMN_NAME_FLAG + " BLOB");
        // onOpen runs after onCreate, so a new database is filled within the same open.
        needDatabase = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // A read-only database cannot take the inserts, so the flag stays set and the fill waits
        // for a writable open.
        if (needDatabase && !db.isReadOnly()) {
            fill(db);
            needDatabase = false;
        }
    }

    /**
     * Replaces every row with the data file's rows, level 0.
     */
    private void fill(SQLiteDatabase db) {
        // Compiled once and re-bound for each row; the level is written as the literal 0.
        SQLiteStatement insert = db.compileStatement("INSERT INTO " + CountryEntry.TABLE_NAME + " ("
                + CountryEntry._ID + ", " + CountryEntry.COLUMN_NAME_NAME + ", "
                + CountryEntry.COLUMN_NAME_NAME_ES + ", " + CountryEntry.COLUMN_NAME_CODE + ", "
                + CountryEntry.COLUMN_NAME_LEVEL + ", " + CountryEntry.COLUMN_NAME_FLAG
                + ") VALUES (?, ?, ?, ?, 0, ?)");
        db.beginTransaction();
        // The delete and the inserts share one transaction, so an IOException skips
        // setTransactionSuccessful and endTransaction rolls the table back to its earlier rows.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(DATA_FILE), StandardCharsets.UTF_8))) {
            db.delete(CountryEntry.TABLE_NAME, null, null);
            // The first line holds the column names and is skipped.
            reader.readLine(); // header
            String line;
            while ((line = reader.readLine()) != null) {
                // Fields by index: 0 id, 1 name, 2 name_es, 3 code; the line "7;A;B;ab" gives id
                // 7, code "ab" and the flag asset flags/ab.png.
                String[] f = line.split(";");
                insert.clearBindings();
                insert.bindLong(1, Long.parseLong(f[0]));
                insert.bindString(2, f[1]);
                insert.bindString(3, f[2]);
                insert.bindString(4, f[3]);
                // readFlag throws IOException when the code's PNG is missing, which lands in the
                // catch and rolls back the whole fill.
                insert.bindBlob(5, readFlag(f[3]));
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            // Closed after the transaction ends, on success and on failure.
            insert.close();
        }
    }

    private byte[] readFlag(String code) throws IOException {
        try (InputStream in = context.getAssets().open("flags/" + code + ".png")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
