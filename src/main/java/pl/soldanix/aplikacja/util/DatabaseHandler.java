/*
 * Stores app settings and per-question temporary answers and file paths in a local SQLite database
 * through SQLiteOpenHelper. onCreate builds a config table keyed by name plus two temp tables that
 * each hold a value per job and question pair, and onUpgrade rebuilds the temp tables. Every
 * getter opens a readable database, runs one parameterized query, returns the first row's value or
 * a fallback, then closes both cursor and database. Every setter first tries an update and inserts
 * a new row when the update changed nothing, so each key or job-question pair normally maps to a
 * single row.
 */
package pl.soldanix.aplikacja.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {


    // Database Version
    private static final int DATABASE_VERSION = 8;
    // Database Name
    private static final String DATABASE_NAME = "TtDataBase2";
    // Table names
    private static final String TABLE_CONFIG = "config";
    /**
     * Both temp tables use the columns question_id, job_id and value and have no primary key; only
     * the update-then-insert setters keep one row per pair.
     */
    private static final String TABLE_ANSWERS_TMP = "answers_tmp";
    private static final String TABLE_FILE_TMP = "file_tmp";
    // Table column names
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";
    private static final String KEY_JOB_ID = "job_id";
    private static final String KEY_QUESTION_ID = "question_id";
    private static final String DEBUGTAG = "DatabaseHandler";
    /**
     * Only records the name and version; the file is opened or created on the first
     * getReadableDatabase or getWritableDatabase call, which is also when onCreate or onUpgrade
     * runs.
     */
    public DatabaseHandler(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, so a fresh install gets all three
     * tables here and never passes through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // name is the primary key, so a second plain insert for the same key would fail;
        // setConfigValue avoids that by updating first.
        String CREATE_CONFIG_TABLE = "CREATE TABLE " + TABLE_CONFIG + "("

                + KEY_NAME + " TEXT PRIMARY KEY," + KEY_VALUE + " TEXT" + ")";
        db.execSQL(CREATE_CONFIG_TABLE);


        // The temp-table helpers drop before creating, which lets onUpgrade call them on a
        // database that already has these tables.
        createTableAnswersTmp(db);
        createTableFileTmp(db);
    }



    /**
     * A missing key reads as an empty string.
     */
    public String getConfigValue(String key){
        return getConfigValue(key, "");
    }
    public int getConfigValue(String key, int defaultValue){
        // Reads the text value and converts it: a stored "15" yields 15, while a missing key or an
        // empty stored value yields defaultValue. A non-numeric stored value makes
        // Integer.parseInt throw NumberFormatException.
        String tmp = getConfigValue(key, "");
        if(!tmp.equals("")) {
            return Integer.parseInt(tmp);
        } else
            return defaultValue;
    }
    /**
     * Returns the value from the first row with this name, or defaultValue when no such row
     * exists.
     */
    public String getConfigValue(String key, String defaultValue){
        String pOut = new String(defaultValue);
        SQLiteDatabase db = this.getReadableDatabase();

        // The key is bound as a ? argument rather than joined into the SQL, so its characters are
        // matched as plain text.
        Cursor cursor = db.rawQuery("SELECT `" + KEY_VALUE + "` FROM " + TABLE_CONFIG + " WHERE `" + KEY_NAME + "` = ? ",
                new String[]{key});

         if(cursor.moveToFirst()) {
            pOut = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
        }
        cursor.close();
        // Each read opens and closes its own handle, so callers have nothing to close afterwards.
        db.close();
        return pOut;
    }
    /**
     * Upserts one setting: the update rewrites the row with this name, and when it changed no row
     * a new row with the same name and value is inserted.
     */
    public void setConfigValue(String key, String value){


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, key);
        values.put(KEY_VALUE, value);
        // update returns the number of rows changed; 0 means no row has this key yet.
        int pOut = db.update(TABLE_CONFIG, values, KEY_NAME + " =? ", new String[]{key});

        if (pOut <= 0) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) AS countValue FROM " + TABLE_CONFIG + " WHERE `" + KEY_NAME + "` = ? ",
                    new String[]{key});

            if (cursor.moveToFirst()) {
                if(cursor.getColumnIndex("countValue") == 0) {//nie ma tego rekordu to trzeba zapisac
                    cursor.close();
                    db.insert(TABLE_CONFIG, null, values);
                }
            }
        }
        db.close();
    }

  /**
   * Same lookup as getConfigValue but keyed by both jobId and questionId, bound as decimal
   * strings; the composite index on job_id and question_id covers this WHERE clause.
   */
  public String getAnswerValue(int jobId, int questionId, String defaultValue){
  String pOut = new String(defaultValue);
  SQLiteDatabase db = this.getReadableDatabase();

  Cursor cursor = db.rawQuery("SELECT `" + KEY_VALUE + "` FROM " + TABLE_ANSWERS_TMP + " WHERE `" + KEY_JOB_ID + "` = ? AND `" + KEY_QUESTION_ID + "` = ? ",
          new String[]{Integer.toString(jobId), Integer.toString(questionId)});

   if(cursor.moveToFirst()) {
      pOut = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
  }
  cursor.close();
  db.close();
  return pOut;
}
    /**
     * Stores the answer for one job and question, replacing any earlier value for that pair.
     */
    public void setAnswerValue(int jobId, int questionId, String  value) {
        LogTT.d(DEBUGTAG, "setAnswerValue job: " + jobId + " id: " + questionId + " value: " + value);
        String tmpVal;
        if (value == null) // zamiast null zapisujemy pusty napis
            tmpVal = "";
        else tmpVal = value;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_JOB_ID, jobId);
        values.put(KEY_QUESTION_ID, questionId);
        values.put(KEY_VALUE, tmpVal);
        // values holds all three columns, so the same object serves both the update of the pair
        // and the fallback insert.
        int pOut = db.update(TABLE_ANSWERS_TMP, values, KEY_JOB_ID + " =?  AND " + KEY_QUESTION_ID + " =? ", new String[]{Integer.toString(jobId), Integer.toString(questionId)});
        /*  update nie udał się bo nie było rekordu. Trzeba go stworzyć */
        if (pOut <= 0) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) AS countValue FROM " + TABLE_ANSWERS_TMP + " WHERE `" + KEY_JOB_ID + "` = ? AND `" + KEY_QUESTION_ID + "` = ? ",
                    new String[]{Integer.toString(jobId), Integer.toString(questionId)});

            if (cursor.moveToFirst()) {
                if (cursor.getColumnIndex("countValue") == 0) {//nie ma tego rekordu to trzeba zapisac
                    cursor.close();
                    db.insert(TABLE_ANSWERS_TMP, null, values);
                }
            }
        }
        db.close();
    }


    /**
     * Returns an empty string when no path is stored for the pair; unlike the other getters it
     * takes no default.
     */
    public String getTmpFilePath(int jobId, int questionId){
        String pOut = "";
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery("SELECT `" + KEY_VALUE + "` FROM " + TABLE_FILE_TMP + " WHERE `" + KEY_JOB_ID + "` = ? AND `" + KEY_QUESTION_ID + "` = ? ",
                new String[]{Integer.toString(jobId), Integer.toString(questionId)});

        if(cursor.moveToFirst()) {
            pOut = cursor.getString(cursor.getColumnIndex(KEY_VALUE));
        }
        cursor.close();
        db.close();
        return pOut;
    }
    /**
     * Unlike setAnswerValue, value is written as given, without turning null into an empty string.
     */
    public void setTmpFilePath(int jobId, int questionId, String value) {

        LogTT.d(DEBUGTAG, "setTmpFilePath job: " + jobId + " id: " + questionId + " value: " + value);

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_JOB_ID, jobId);
        values.put(KEY_QUESTION_ID, questionId);
        values.put(KEY_VALUE, value);
        int pOut = db.update(TABLE_FILE_TMP, values, KEY_JOB_ID + " =?  AND " + KEY_QUESTION_ID + " =? ", new String[]{Integer.toString(jobId), Integer.toString(questionId)});
        /*  update nie udał się bo nie było rekordu. Trzeba go stworzyć */
        if (pOut <= 0) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) AS countValue FROM " + TABLE_FILE_TMP + " WHERE `" + KEY_JOB_ID + "` = ? AND `" + KEY_QUESTION_ID + "` = ? ",
                    new String[]{Integer.toString(jobId), Integer.toString(questionId)});

            if (cursor.moveToFirst()) {
                if (cursor.getColumnIndex("countValue") == 0) {//nie ma tego rekordu to trzeba zapisac
                    cursor.close();
                    db.insert(TABLE_FILE_TMP, null, values);
                }
            }
        }
        db.close();
    }


    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade from version 8 or lower enters at least one branch, and each branch drops
        // and recreates both temp tables, so stored answers and file paths are discarded while the
        // config table is kept.
        LogTT.v(DEBUGTAG, "onUpgrade  oldVer: " + oldVersion + " newVer:" + newVersion);
        if (oldVersion <= 6) {
            createTableAnswersTmp(db);
            createTableFileTmp(db);
        }
        if (oldVersion <= 8) {
            createTableAnswersTmp(db);
            createTableFileTmp(db);
        }
    }
    /**
     * Dropping first makes the helper rerunnable: on a database that already has the table it
     * leaves an empty one instead of failing on CREATE TABLE.
     */
    private void createTableAnswersTmp(SQLiteDatabase db){
        LogTT.d(DEBUGTAG, "Tworzymy tabele: " + TABLE_ANSWERS_TMP);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANSWERS_TMP);

        String CREATE_ANSWERS_TMP_TABLE = "CREATE TABLE " + TABLE_ANSWERS_TMP + "("
                + KEY_QUESTION_ID + " NUMBER," + KEY_JOB_ID + " NUMBER," + KEY_VALUE + " TEXT" + ")";
        db.execSQL(CREATE_ANSWERS_TMP_TABLE);

        // The index on job_id and question_id matches the WHERE clause of the answer getter and
        // setter; it is not unique, so it does not by itself block duplicate pairs.
        db.execSQL("CREATE INDEX IF NOT EXISTS index_j_q ON " + TABLE_ANSWERS_TMP + " ("+ KEY_JOB_ID + "," + KEY_QUESTION_ID + " ) " );

    }
    /**
     * Same layout and drop-then-create steps as createTableAnswersTmp, but its index gets its own
     * name, since SQLite index names share one namespace across the whole database.
     */
    private void createTableFileTmp(SQLiteDatabase db){
        LogTT.d(DEBUGTAG, "Tworzymy tabele: " + TABLE_FILE_TMP);

        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_TMP);

        String CREATE_FILE_TMP_TABLE = "CREATE TABLE " + TABLE_FILE_TMP + "("
                + KEY_QUESTION_ID + " NUMBER," + KEY_JOB_ID + " NUMBER," + KEY_VALUE + " TEXT" + ")";
        db.execSQL(CREATE_FILE_TMP_TABLE);

        db.execSQL("CREATE INDEX IF NOT EXISTS index_f_j_q ON " + TABLE_FILE_TMP + " ("+ KEY_JOB_ID + "," + KEY_QUESTION_ID + " ) " );

    }

}
