package app.auth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import appcontext.AppContextHolder;
import config.AppConfig;

/**
 * The app's one account store: SQLite table "accounts" (name, secret in Base32, type as AccountKey
 * ordinal, HOTP counter). Names look like "acc&&site&&broker&&regId&&x".
 */
public final class AccountDatabase {
    /**
     * Created once by getInstance and then shared by every caller in the process.
     */
    public static AccountDatabase instance;
    public final SQLiteDatabase db;

    private AccountDatabase(Context context) {
        // MODE_PRIVATE keeps the database file readable by this app only.
        db = context.openOrCreateDatabase("accounts.db", Context.MODE_PRIVATE, null);
        // Runs on every open. IF NOT EXISTS keeps the saved rows, and a row saved without a
        // counter starts at 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts (_id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
                + " secret TEXT NOT NULL, type INTEGER, counter INTEGER DEFAULT 0)");
    }

    /**
     * Synchronized so that two threads calling at once cannot each open their own database. The
     * application context is used, so no activity is held.
     */
    public static synchronized AccountDatabase getInstance() {
        if (instance == null) {
            instance = new AccountDatabase(AppContextHolder.getContext());
        }
        return instance;
    }

    // For the given delete("accounts", whereClause, null): the name is SQL-escaped.
    public static String whereClause(String name) {
        // sqlEscapeString quotes the name and doubles any single quote, so O'Neil becomes
        // 'O''Neil'.
        return "name = " + DatabaseUtils.sqlEscapeString(name);
    }

    private Cursor query(String name) {
        // The name is a bound argument, so it needs no escaping. The caller must close the cursor.
        return db.query("accounts", null, "name = ?", new String[]{name}, null, null, null);
    }

    public boolean exists(String name) {
        Cursor cursor = query(name);
        try {
            // Rows that share the same name all count.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    // The named column of the account, or null when there is no such account.
    private String column(String name, String column) {
        Cursor cursor = query(name);
        try {
            // Only the first row is read when several rows share the name. getColumnIndexOrThrow
            // throws if the column does not exist.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        } finally {
            cursor.close();
        }
    }

    public String getSecret(String name) {
        return column(name, "secret");
    }

    public AccountKey getType(String name) {
        String type = column(name, "type");
        // The type is stored as an ordinal, so its value indexes AccountKey.values() directly.
        return type == null ? null : AccountKey.values()[Integer.parseInt(type)];
    }

    public Integer getCounter(String name) {
        String counter = column(name, "counter");
        return counter == null ? null : Integer.valueOf(counter);
    }

    /**
     * Writes the account under name; with oldName it replaces that account (a rename), otherwise the
     * account of the same name, and inserts one when there is none.
     */
    public void saveAccount(String name, String secret, String oldName, AccountKey type, Integer counter) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("secret", secret);
        // type must not be null here.
        values.put("type", type.ordinal());
        values.put("counter", counter);
        // The update changes every row with that name. The insert happens only when no row
        // matched, so a rename from a missing oldName adds a new row.
        if (db.update("accounts", values, "name = ?", new String[]{oldName != null ? oldName : name}) == 0) {
            db.insert("accounts", null, values);
        }
    }

    public void delete(String name) {
        // Removes every row with that name.
        db.delete("accounts", "name = ?", new String[]{name});
    }

    /**
     * The account's code: an HOTP account's counter is advanced and saved first; a TOTP account
     * takes the time step of now, moved by the time correction.
     */
    public String nextCode(String name, TimeStep timeStep, TimeCorrectionPrefs timeCorrection) throws DecodingException {
        String secret = getSecret(name);
        long counter;
        if (getType(name) == AccountKey.HOTP) {
            // The counter is advanced and saved before the code is made, so each call gives a new
            // code.
            counter = getCounter(name) + 1;
            // Passing name as oldName updates the row in place, so its _id, and with it its place
            // in the list, stays the same.
            saveAccount(name, secret, name, AccountKey.HOTP, (int) counter);
        } else {
            // The correction is in minutes and the clock in seconds. A correction of 2 at
            // 1,000,000 s becomes 1,000,120 s.
            counter = timeStep.getCurrentTimeStep(System.currentTimeMillis() / 1000L
                    + timeCorrection.getTimeCorrectionMinutes() * 60L);
        }
        // Codes always have 6 digits.
        return PasscodeGenerator.generate(Base32Codec.decode(secret), counter, 6);
    }

    // Adds every account name, in the order they were saved.
    public void fillAccountList(List<String> names) {
        // Ordering by _id follows insertion order. drop rewrites the rows to change this order.
        Cursor cursor = db.query("accounts", new String[]{"name"}, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Same as fillAccountList.
     */
    public void loadAccounts(List<String> names) {
        fillAccountList(names);
    }

    // The key of another app's request: Base64 of SHA-256 over "appKey|bic|srcApp|env|n".
    public String lookupKey(String bic, String srcApp, String env, int n)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The SHA-256 digest is 32 bytes. NO_WRAP turns it into one line of 44 Base64 characters.
        String seed = AppConfig.appKey + "|" + bic + "|" + srcApp + "|" + env + "|" + n;
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
