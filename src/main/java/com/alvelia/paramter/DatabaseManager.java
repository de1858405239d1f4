/*
 * Stores three things in one SQLite file: the device list, a single remembered login, and three
 * on/off settings. The inner helper creates the tables and seeds the three settings rows when the
 * file is first made. It rebuilds everything from scratch on any version upgrade. Each public
 * method opens the database, runs one query, insert, update or delete, and closes it again, so no
 * connection is held between calls. Several readers write straight into MainActivity static fields
 * (settings values, the device array and its count) instead of returning the data.
 */
package com.alvelia.paramter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvelia.svideobell2.MainActivity;

public class DatabaseManager {
	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_REGISTER = "register";
    public static final String TABLE_SETTINGS = "settings";
    
    // --------------------------------------------------------------------------------------------------
    // 内部类，数据库(DB)创建(create)使用
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes onUpgrade run on existing installs, which drops and recreates
         * all three tables, so stored devices and the saved login are lost.
         */
        private static final int DB_VERSION = 4;
        private static final String DB_FILE = "Svideodoor.db";

        /** 数据库创建脚本 */
        private static final String SQLCMD_CREATE_TABLE_DEVICE = "CREATE TABLE device" +
                "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "dev_name VARCHAR(32) NULL, " +
                "dev_domain VARCHAR(32) NULL, " +
                "dev_pwd\tVARCHAR(32) NULL," +
                "devicetype INTEGER, " +
                "regionid\tINTEGER, " +
                "period\tINTEGER, " +
                "building\tINTEGER, " +
                "unit\tINTEGER, " +
                "floor\tINTEGER, " +
                "room\tINTEGER);";

        /**
         * addRegister clears this table before every insert, so it holds at most one row, and
         * getRegister reads just that row.
         */
        private static final String SQLCMD_CREATE_TABLE_REGISTER = "CREATE TABLE register" +
                "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "register_name\tVARCHAR(32) NULL, " +
                "register_pwd VARCHAR(32) NULL, " +
                "autolgflag INTEGER," +
                "rem_pwd_flag INTEGER );";

        /**
         * A key/value table: the setters find rows by key_setting text, while getAllSettings reads
         * them by _id position.
         */
        private static final String SQLCMD_CREATE_TABLE_SETTINGS = "CREATE TABLE settings" +
                "(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "key_setting VARCHAR(64) NULL, " +
                "key_value VARCHAR(128) NULL);";

        private static final String SQLCMD_DROP_TABLE_DEVICE = "drop table if exists device;";
        private static final String SQLCMD_DROP_TABLE_REGISTER = "drop table if exists register;";
        private static final String SQLCMD_DROP_TABLE_SETTINGS = "drop table if exists settings;";

        /**
         * Insert order matters, because getAllSettings maps the first row by _id to
         * do-not-disturb, the second to no-video-calling and the third to unlock-shaking. The
         * numeric 0 goes into a VARCHAR column, so SQLite keeps it as text '0', which getInt reads
         * back as 0.
         */
        private static final String SQLCMD_INSERT_SETTING1 = "insert into settings (key_setting,key_value) values ('dont_disturb', 0);";
        private static final String SQLCMD_INSERT_SETTING2 = "insert into settings (key_setting,key_value) values ('no_video_calling', 0);";
        private static final String SQLCMD_INSERT_SETTING3 = "insert into settings (key_setting,key_value) values ('unlock_shaking', 0);";

        /**
         * SQLiteOpenHelper does not touch the file here; onCreate or onUpgrade runs on the first
         * getReadableDatabase or getWritableDatabase call.
         */
        public DatabaseHelper(Context context) {
            super(context, DB_FILE, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Called only when the database file does not exist yet, so the seed rows are inserted
            // once per fresh database.
            db.execSQL(SQLCMD_CREATE_TABLE_DEVICE);
            db.execSQL(SQLCMD_CREATE_TABLE_REGISTER);
            db.execSQL(SQLCMD_CREATE_TABLE_SETTINGS);
            System.out.println("sql=["+SQLCMD_CREATE_TABLE_SETTINGS);
            db.execSQL(SQLCMD_INSERT_SETTING1);
            db.execSQL(SQLCMD_INSERT_SETTING2);
            db.execSQL(SQLCMD_INSERT_SETTING3);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is done: the tables are dropped regardless of oldVersion and
            // newVersion, and every row is discarded.
            db.execSQL(SQLCMD_DROP_TABLE_DEVICE);
            db.execSQL(SQLCMD_DROP_TABLE_REGISTER);
            db.execSQL(SQLCMD_DROP_TABLE_SETTINGS);

            // Rebuilding through onCreate reseeds the settings rows. Without them, the setters
            // would update zero rows and getAllSettings would leave the MainActivity values
            // untouched.
            onCreate(db);
        }
    }

    /**
     * Each DatabaseManager owns one helper. The helper caches a single connection object, which
     * the methods below close after each use.
     */
    private DatabaseHelper mDbHelper = null; //Database Manager

    public DatabaseManager(Context context) {
        this.mDbHelper = new DatabaseHelper(context);
    }

    /**
     * The helper returns its one shared connection, so a caller of this accessor should finish
     * with it before calling another method here, since those methods close that same object.
     */
    public SQLiteDatabase getReadableDatabase() {
        return mDbHelper.getReadableDatabase();
    }


    /**************************************************************************
     ***   Table: device
     ***************************************************************************/
    public long addDevice(netdevicestruct netdev)
    {
        // dev_name has no UNIQUE constraint, so adding the same name twice creates two rows.
        // deleteDevice then removes both, and getDeviceinfofromdevicename returns whichever row
        // the query yields first.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("dev_name", netdev.dev_name);
        values.put("dev_domain", netdev.dev_domain);
        values.put("dev_pwd", netdev.dev_pwd);
        values.put("devicetype", netdev.devicetype);
        values.put("regionid", netdev.regionid);
        values.put("period", netdev.period);
        values.put("building", netdev.building);
        values.put("unit", netdev.unit);
        values.put("floor", netdev.floor);
        values.put("room", netdev.room);

        // insertOrThrow throws SQLException on failure instead of returning -1. On success it
        // returns the new row's _id.
        long ret = db.insertOrThrow(TABLE_DEVICE, null, values);

        db.close();
        return ret;
    }

    public void deleteDevice(String dev_name)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Deletes every row with this name. The affected count is dropped, so a name that matches
        // nothing passes silently.
        db.delete(TABLE_DEVICE, "dev_name = ?", new String[]{dev_name});
        db.close();
    }

    /**
     * Fills only netdev[0], which the caller must already have allocated. It returns 0 when a row
     * with this name exists and 1 when none does, leaving netdev[0] unchanged in that case.
     */
    public int getDeviceinfofromdevicename(String dev_name, netdevicestruct netdev[])
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query(
                TABLE_DEVICE,
                new String[] { "_id","dev_name","dev_domain","dev_pwd","devicetype","regionid","period"
                        ,"building","unit","floor","room"},
                "dev_name=?", new String[]{dev_name},
                null,
                null,
                null,
                null
        );
        // Column indexes follow the projection list above, not the table definition: index 0 is
        // _id (skipped), 1 is dev_name, and so on up to 10 for room.
        if (cursor.moveToNext()){
            netdev[0].dev_name = cursor.getString(1);
            netdev[0].dev_domain = cursor.getString(2);
            netdev[0].dev_pwd = cursor.getString(3);
            netdev[0].devicetype = cursor.getInt(4);
            netdev[0].regionid = cursor.getInt(5);
            netdev[0].period = cursor.getInt(6);
            netdev[0].building = cursor.getInt(7);
            netdev[0].unit = cursor.getInt(8);
            netdev[0].floor = cursor.getInt(9);
            netdev[0].room  = cursor.getInt(10);
            cursor.close();
            db.close();
            return 0;
        }

        cursor.close();
        db.close();
        return 1;
    }

    /**
     * The caller supplies netdev with at least counts non-null elements. realcounts[0] receives
     * how many were filled, and 0 for an empty table.
     */
    public void getDevicelist(netdevicestruct netdev[],int counts,int realcounts[])
    {
    	int curindex = 0;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_DEVICE,
                new String[] { "_id","dev_name","dev_domain","dev_pwd","devicetype","regionid","period"
                        		,"building","unit","floor","room"},
                null, null,
                null,
                null,
                "_id LIMIT " + counts
        );
        
        // The orderBy string "_id LIMIT " + counts becomes ORDER BY _id LIMIT counts, which keeps
        // curindex below counts. For example, with counts 16 and 3 stored rows, slots 0 to 2 are
        // filled, realcounts[0] is 3, and slots 3 to 15 keep their old contents. In SQLite a
        // negative LIMIT means no limit at all.
        while (cursor.moveToNext()){
            netdev[curindex].dev_name = cursor.getString(1);
            netdev[curindex].dev_domain = cursor.getString(2);
            netdev[curindex].dev_pwd = cursor.getString(3);
            netdev[curindex].devicetype = cursor.getInt(4);
            netdev[curindex].regionid = cursor.getInt(5);
            netdev[curindex].period = cursor.getInt(6);
            netdev[curindex].building = cursor.getInt(7);
            netdev[curindex].unit = cursor.getInt(8);
            netdev[curindex].floor = cursor.getInt(9);
            netdev[curindex].room  = cursor.getInt(10);
            curindex += 1;
        }
        
        cursor.close();
        db.close();
        realcounts[0] = curindex;
    }

    //////////////////////////////////////////////////////////////////////////////
    // 获取数据库"settings"表中信息
    /////////////////////////////////////////////////////////////////////////////
    public int getAllSettings()
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_SETTINGS,
                new String[]{ "_id", "key_setting", "key_value" },
                null, null, null, null, " _id"
        );

        // kk is the row's position in _id order, so each setting is identified by position rather
        // than by its key_setting text. Rows past the third are counted but ignored. If fewer than
        // three rows exist, the missing settings keep their current MainActivity values.
        long kk = 0;
        while( cursor.moveToNext() ) {
            if (kk == 0)
            {
                //setting - 1; '免打扰'值
                MainActivity.ms_nDontDisturb = cursor.getInt(2);
            }
            else if (kk == 1)
            {
                //setting - 2; '无视频时通话'值
                MainActivity.ms_nNovideoCalling = cursor.getInt(2);
            }
            else if (kk == 2)
            {
                //setting - 3; '开锁摇一摇'值
                MainActivity.ms_nUnlockShaking = cursor.getInt(2);
            }
            kk++;
        }

        cursor.close();
        db.close();
        // Returns 0 in every case, including an empty table.
        return 0;
    }

    /**
     * Updates the seeded row by its key and returns the number of rows changed: 1 normally, 0 if
     * the row is missing, since nothing is inserted. Only the database changes;
     * MainActivity.ms_nDontDisturb keeps its old value until the caller sets it or getAllSettings
     * runs again.
     */
    public int setDontDisturb(int nDontDisturb)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues args = new ContentValues();
        args.put( "key_value", nDontDisturb );
        int nRet = db.update( TABLE_SETTINGS, args,
                "key_setting='dont_disturb'", null );

        db.close();

        return nRet;
    }

    /**
     * Same pattern as setDontDisturb, for the no_video_calling row.
     */
    public int setNovideoCalling(int nNovideoCalling)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues args = new ContentValues();
        args.put( "key_value", nNovideoCalling );
        int nRet = db.update( TABLE_SETTINGS, args,
                "key_setting='no_video_calling'", null );

        db.close();

        return nRet;
    }

    /**
     * Same pattern as setDontDisturb, for the unlock_shaking row.
     */
    public int setUnlockShaking(int nUnlockShaking)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        ContentValues args = new ContentValues();
        args.put( "key_value", nUnlockShaking );
        int nRet = db.update( TABLE_SETTINGS, args,
                "key_setting='unlock_shaking'", null );

        db.close();

        return nRet;
    }

    /**
     * Reloads the device list into MainActivity.ms_arrDevice and returns how many rows were
     * loaded. ms_arrDevice must be at least nMaxCount long, because LIMIT is the only bound on the
     * index.
     */
    public int getAllDevicesFromDB(int nMaxCount)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_DEVICE,
                new String[] { "_id","dev_name","dev_domain","dev_pwd","devicetype","regionid","period"
                        ,"building","unit","floor","room"},
                null, null,
                null,
                null,
                "_id LIMIT " + nMaxCount
        );

        // Resetting to 0 makes a reload overwrite from slot 0 instead of appending. Slots past the
        // new count keep stale data: with 5 devices loaded before and 2 now, slots 2 to 4 still
        // hold old entries, and only ms_nCurDevNum, now 2, marks the valid prefix.
        MainActivity.ms_nCurDevNum = 0;

        while (cursor.moveToNext()){
            // Existing objects are reused in place; a new one is created only for a null slot.
            if (MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] == null)
            {
                MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum] = new netdevicestruct();
            }

            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_name = cursor.getString(1);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_domain = cursor.getString(2);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].dev_pwd = cursor.getString(3);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].devicetype = cursor.getInt(4);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].regionid = cursor.getInt(5);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].period = cursor.getInt(6);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].building = cursor.getInt(7);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].unit = cursor.getInt(8);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].floor = cursor.getInt(9);
            MainActivity.ms_arrDevice[MainActivity.ms_nCurDevNum].room = cursor.getInt(10);

            MainActivity.ms_nCurDevNum++;
        }

        cursor.close();

        db.close();

        return MainActivity.ms_nCurDevNum;
    }

    /**
     * Returns -1 for a null argument, -2 when no row has this name, 0 when the name and password
     * both match, and -3 when the name exists but the password differs. Only the first matching
     * row is compared.
     */
    public int isExistThisUsername( String strRegisterName, String strRegisterPwd) {
        if ( strRegisterName == null || strRegisterPwd == null ) {
            // 参数错误
            return -1;
        }
        // This value stays -2 when the query finds no row, which is how an unknown name is
        // reported.
        int iHas = -2;

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.query(
                TABLE_REGISTER,
                new String[] { "_id","register_name","register_pwd" },
                "register_name=?", new String[]{strRegisterName},
                null, // Don't group the rows
                null,
                null,
                null
        );

        if (cursor == null)
        {
            return -2;
        }

        if (cursor.moveToFirst()) {
            String strName = cursor.getString(1);
            String strPwd = cursor.getString(2);

            if( strRegisterName.equals(strName) && strRegisterPwd.equals(strPwd)){
                iHas = 0;
            }
            else{
                iHas = -3;
            }
        }
        cursor.close();

        db.close();

        return iHas;
    }

    public long addRegister( String register_name, String register_pwd, boolean autolgflag, boolean rem_pwd_flag)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();


        ContentValues values = new ContentValues();
        values.put("register_name", register_name);
        values.put("register_pwd", register_pwd);

        if(autolgflag == true)
        {
            values.put("autolgflag", 1);
        }
        else
        {
            values.put("autolgflag", 0);
        }

        if(rem_pwd_flag == true)
        {
            values.put("rem_pwd_flag", 1);
        }
        else
        {
            values.put("rem_pwd_flag", 0);
        }

        // Every existing login row is deleted before the insert, so the table keeps a single
        // current login. This ordering is what lets getRegister read it with LIMIT 1.
        db.delete(TABLE_REGISTER,null,null);

        // Because of AUTOINCREMENT, the returned _id keeps growing across replacements even though
        // only one row remains.
        long ret = db.insertOrThrow(TABLE_REGISTER, null, values);


        db.close();
        return ret;
    }

    /**
     * Copies the stored login into the struct, with register_name going to domainname. If the
     * table is empty, the struct keeps whatever it already held.
     */
    public void getRegister(netclientinfo.netclientstruct netregisterinfo)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_REGISTER,
                new String[] { "_id","register_name","register_pwd","autolgflag","rem_pwd_flag"},
                null, null,
                null,
                null,
                "_id LIMIT 1"
        );

        if (cursor.moveToNext()){
            netregisterinfo.domainname = cursor.getString(1);
            netregisterinfo.password = cursor.getString(2);
            netregisterinfo.autologinflag = cursor.getInt(3);
            netregisterinfo.rem_pwd_flag = cursor.getInt(4);
        }

        cursor.close();
        db.close();
    }

    /**
     * Sets both autolgflag and rem_pwd_flag to the same nFlag on every row. There is at most one
     * row, given addRegister. The return value is the number of rows changed, which is 0 when no
     * login is stored.
     */
    public int updateRegister(int nFlag)
    {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        ContentValues args = new ContentValues();
        args.put( "autolgflag", nFlag );
        args.put("rem_pwd_flag", nFlag);
        int nRet = db.update( TABLE_REGISTER, args,null, null );

        db.close();
        return nRet;
    }

}
