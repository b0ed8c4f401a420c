/*
 * Stores media data in an on-device SQLite database with three tables, each of which identifies a
 * file by its parent directory (UPDIR) plus its file name. One table holds scanned media with
 * size, codecs, duration, dump strings and preview name, one holds files or folders to ignore, and
 * one holds saved playback positions. Lookups run a parameterized query on those two columns and
 * read results by column index, so they depend on the column order written in onCreate. Missing
 * rows give null for lists and strings and -1 for numbers. Nothing stops a second row for the same
 * directory and name; containsMedia, and a -1 from getMediaSavedTime, show whether a row already
 * exists.
 */
package com.garsalor.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DB_VERSION = 1;
 
    // Database Name
    private static final String DB_NAME = "MEDIA_DB";
 
    // Table names
    private static final String TABLE_MEDIAS = "MEDIAS";
    private static final String TABLE_IGNORED_MEDIAS = "IGNORED_MEDIAS";
    private static final String TABLE_SAVED_TIME = "SAVED_TIME_TABLE";
    // Medias Table Columns names
    private static final String PATHDIR_NAME = "PATHDIR";
    private static final String PREVIEW_NAME = "PREVIEWNAME";
    private static final String UPDIR_NAME = "UPDIR";
    private static final String WIDTH_NAME = "WIDTH";
    private static final String HEIGHT_NAME = "HEIGHT";
    private static final String DIM_NAME = "DIMENSION";
    private static final String FILE_NAME = "FILENAME";
    private static final String VCODEC_ID = "VCODEC";
    private static final String ACODEC_ID = "ACODEC";
    private static final String DURATION_ID = "DURATION";
    private static final String VIDEO_DUMP = "VIDEO_DUMP";
    private static final String AUDIO_DUMP = "AUDIO_DUMP";
    private static final String AUDIO_TRACKS = "AUDIO_TRACKS";
    private static final String ADDED_DATE = "ADDED_DATE_INT";
    
    /**
     * Stored as SMALLINT; getIgnoredMedias treats the value 1 as a folder and any other value as a
     * file.
     */
    private static final String IGNORED_IS_FOLDER = "IS_FOLDER";
    
    private static final String SAVED_TIME = "SAVED_TIME";
    
    /**
     * SQLiteOpenHelper runs onCreate only when the database file is first created, so edits to the
     * CREATE statements reach existing databases only through a version bump that onUpgrade
     * handles.
     */
    public DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column indexes come out as ID 0, PATHDIR 1, UPDIR 2, FILENAME 3, WIDTH 4, HEIGHT 5,
        // VCODEC 6, ACODEC 7, DURATION 8, DIMENSION 9, PREVIEWNAME 10, VIDEO_DUMP 11, AUDIO_DUMP
        // 12, AUDIO_TRACKS 13, ADDED_DATE_INT 14, and getMediasAll reads by these positions.
        // SQLite does not enforce the VARCHAR lengths, and ID fills itself in as the rowid.
        String CREATE_MEDIAS_TABLE = "CREATE TABLE " + TABLE_MEDIAS + " ("
                + "ID INTEGER PRIMARY KEY," + PATHDIR_NAME + " VARCHAR(40) NOT NULL, " + UPDIR_NAME + " VARCHAR(20) NOT NULL, " 
                + FILE_NAME + " VARCHAR(20) NOT NULL, " + WIDTH_NAME + " INTEGER NOT NULL, " + HEIGHT_NAME + " INTEGER NOT NULL, "
                + VCODEC_ID + " INTEGER NOT NULL, " + ACODEC_ID + " INTEGER NOT NULL, "+ DURATION_ID + " INTEGER NOT NULL, "+ DIM_NAME + " BIGINT NOT NULL, "
                + PREVIEW_NAME + " VARCHAR(20) NOT NULL, " + VIDEO_DUMP + " VARCHAR(50) NOT NULL, " + AUDIO_DUMP + " VARCHAR(50) NOT NULL, "
                + AUDIO_TRACKS + " INTEGER NOT NULL, " + ADDED_DATE + " BIGINT NOT NULL" + ")";
        db.execSQL(CREATE_MEDIAS_TABLE);
        
        // Indexes are ID 0, PATHDIR 1, UPDIR 2, FILENAME 3, IS_FOLDER 4, which are the positions
        // getIgnoredMedias reads.
        String CREATE_IGNORED_TABLE = "CREATE TABLE " + TABLE_IGNORED_MEDIAS + " ("
                + "ID INTEGER PRIMARY KEY," + PATHDIR_NAME + " VARCHAR(40) NOT NULL, " + UPDIR_NAME + " VARCHAR(20) NOT NULL, "
                + FILE_NAME + " VARCHAR(20) NOT NULL, "
                + IGNORED_IS_FOLDER + " SMALLINT NOT NULL"
                + ")";
        db.execSQL(CREATE_IGNORED_TABLE);
        // Same leading layout as the ignored table, with SAVED_TIME at index 4, where
        // getMediaSavedTime reads it.
        String CREATE_SAVED_TIME_TABLE = "CREATE TABLE " + TABLE_SAVED_TIME + " ("
                + "ID INTEGER PRIMARY KEY," + PATHDIR_NAME + " VARCHAR(40) NOT NULL, " + UPDIR_NAME + " VARCHAR(20) NOT NULL, "
                + FILE_NAME + " VARCHAR(20) NOT NULL, "
                + SAVED_TIME + " BIGINT NOT NULL"
                + ")";
        db.execSQL(CREATE_SAVED_TIME_TABLE);
    }
    
    /**
     * True when at least one MEDIAS row has exactly this file name and parent directory; the
     * comparison is plain case-sensitive string equality, so a directory spelled differently
     * counts as a different one.
     */
    public boolean containsMedia(String search, String pdir) {
        boolean result = false;
        String q = "SELECT DISTINCT " + FILE_NAME +" FROM "+TABLE_MEDIAS+" WHERE "+FILE_NAME+"=? AND "+ UPDIR_NAME + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[] { String.valueOf(search), String.valueOf(pdir) });

        if (cursor != null && cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        return result;
    }
    
    /**
     * Adds one MEDIAS row without checking for an existing one, then closes the database; the next
     * getWritableDatabase or getReadableDatabase call opens it again. imagePreview is stored as a
     * bare name that getMediasAll later turns into a .jpg path.
     */
    public void insertMedia(String ppath, String fname, String pdir, int width, int height, int vcodec, int acodec, String v_dump, String a_dump, int audiotracks, int duration, long date, long dimension, String imagePreview){

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
	    values.put(PATHDIR_NAME, ppath); // PATHDIR
	    values.put(UPDIR_NAME, pdir); // UPDIR
	    values.put(FILE_NAME, fname); // FILENAME
	    values.put(WIDTH_NAME, width);
	    values.put(HEIGHT_NAME, height);
	    values.put(VCODEC_ID, vcodec);
	    values.put(ACODEC_ID, acodec);
	    values.put(VIDEO_DUMP, v_dump);
	    values.put(AUDIO_DUMP, a_dump);
	    values.put(AUDIO_TRACKS, audiotracks);
	    values.put(DURATION_ID, duration);
	    values.put(ADDED_DATE, date);
	    values.put(DIM_NAME, dimension);
	    values.put(PREVIEW_NAME, imagePreview);
	 
	    // Inserting Row
	    db.insert(TABLE_MEDIAS, null, values);
        db.close(); // Closing database connection
    }
    
    
    /**
     * Builds one FileElement per MEDIAS row, using FILENAME as the name and UPDIR as the parent
     * folder; returns null, not an empty list, when the table has no rows.
     */
    public List<FileElement> getMediasAll(String prevPath) {
        List<FileElement> listMedias = null;
     
        String selectQuery = "SELECT DISTINCT * " + " FROM " + TABLE_MEDIAS;
     
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                listMedias = new ArrayList<FileElement>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    // No separator is added after prevPath, so it must end with one: prevPath
                    // "/cache/" and preview "clip1" give "/cache/clip1.jpg". Width and height are
                    // read from indexes 4 and 5 but are passed after the codecs from 6 and 7.
                    listMedias.add(new FileElement(cursor.getString(3), cursor.getString(2), false, prevPath + cursor.getString(10) + ".jpg", cursor.getInt(6), cursor.getInt(7), cursor.getInt(4), cursor.getInt(5), cursor.getInt(8), cursor.getLong(14)));
                    cursor.moveToNext();
                }
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
        return listMedias;
    }
    
    /**
     * Deletes every MEDIAS row for this directory and name, duplicates included; the whereArgs
     * order has to match UPDIR first, then FILENAME.
     */
    public void removeMedia(String fname, String pdir) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_MEDIAS, UPDIR_NAME + "=? AND " + FILE_NAME + "=?", new String[] { String.valueOf(pdir), fname });
    }
    
    /**
     * Returns the VIDEO_DUMP text of the first matching row, or null when no row matches.
     */
    public String getVideoDump(String fname, String pdir) {
        String result = null;
        String q = "SELECT DISTINCT " + VIDEO_DUMP +" FROM "+TABLE_MEDIAS+" WHERE " + FILE_NAME + "=? AND "+ UPDIR_NAME + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[] { fname, String.valueOf(pdir) });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
        return result;
    }
    
    /**
     * Returns the AUDIO_DUMP text of the first matching row, or null when no row matches.
     */
    public String getAudioDump(String fname, String pdir) {
        String result = null;
        String q = "SELECT DISTINCT " + AUDIO_DUMP +" FROM "+TABLE_MEDIAS+" WHERE " + FILE_NAME + "=? AND "+ UPDIR_NAME + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[] { fname, String.valueOf(pdir) });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
        return result;
    }
    
    /**
     * Returns AUDIO_TRACKS of the first match, or -1 when no row matches, so -1 means the media is
     * unknown rather than that it has zero tracks.
     */
    public int getMediaAudioTracks(String fname, String pdir) {
        int result = -1;
        String q = "SELECT DISTINCT " + AUDIO_TRACKS +" FROM "+TABLE_MEDIAS+" WHERE " + FILE_NAME + "=? AND "+ UPDIR_NAME + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[] { fname, String.valueOf(pdir) });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            } else {
                cursor.close();
                return -1;
            }
        } else {
            cursor.close();
            return -1;
        }
        return result;
    }
    
    /**
     * Returns the ADDED_DATE_INT stored by insertMedia, or -1 when no row matches, the same value
     * FileElement uses for an unset added date.
     */
    public long getMediaAddedDate(String fname, String pdir) {
        long result = -1;
        String q = "SELECT DISTINCT " + ADDED_DATE +" FROM "+TABLE_MEDIAS+" WHERE " + FILE_NAME + "=? AND "+ UPDIR_NAME + "=?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[] { fname, String.valueOf(pdir) });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(0);
                cursor.close();
            } else {
                cursor.close();
                return -1;
            }
        } else {
            cursor.close();
            return -1;
        }
        return result;
    }
    
    /**
     * PATHDIR is built from the two parts, so pdir "/sdcard/Movies" and fname "a.mkv" store
     * "/sdcard/Movies/a.mkv"; a pdir that ends in a separator gives a doubled one.
     */
    public void addIgnoredMedia(String fname, String pdir, int isFolder) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
	    values.put(PATHDIR_NAME, pdir + File.separator + fname); // PATHDIR
	    values.put(UPDIR_NAME, pdir); // UPDIR
	    values.put(FILE_NAME, fname); // FILENAME
	    values.put(IGNORED_IS_FOLDER, isFolder);
	    // Inserting Row
	    db.insert(TABLE_IGNORED_MEDIAS, null, values);
        db.close(); // Closing database connection
    }
    
    
    /**
     * Returns every ignored entry as a FileElement with no image and a folder flag taken from
     * IS_FOLDER, or null when nothing is ignored.
     */
    public List<FileElement> getIgnoredMedias() {
        List<FileElement> listMedias = null;
     
        String selectQuery = "SELECT DISTINCT * " + " FROM " + TABLE_IGNORED_MEDIAS;
     
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
     
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                listMedias = new ArrayList<FileElement>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    boolean isFolder = cursor.getInt(4) == 1;
                    listMedias.add(new FileElement(cursor.getString(3), cursor.getString(2), isFolder, null));
                    cursor.moveToNext();
                }
                cursor.close();
            } else {
                cursor.close();
                return null;
            }
        } else {
            cursor.close();
            return null;
        }
        return listMedias;
    }
    
    public void removeIgnoredMedia(String fname, String pdir) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_IGNORED_MEDIAS, UPDIR_NAME + "=? AND " + FILE_NAME + "=?", new String[] { String.valueOf(pdir), fname });
    }
    
    /**
     * Inserts a new position without checking for an existing row; a -1 from getMediaSavedTime
     * shows that this insert, and not modifyMediaSavedTime, is the call needed.
     */
    public void addMediaSavedTime(String fname, String pdir, long savedTime){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
	    values.put(PATHDIR_NAME, pdir + File.separator + fname); // PATHDIR
	    values.put(UPDIR_NAME, pdir); // UPDIR
	    values.put(FILE_NAME, fname); // FILENAME
	    values.put(SAVED_TIME, savedTime);
	    // Inserting Row
	    db.insert(TABLE_SAVED_TIME, null, values);
        db.close();
    }
    
    /**
     * Changes SAVED_TIME on every row that already matches; when none matches nothing is written,
     * so the first save for a file has to go through addMediaSavedTime.
     */
    public void modifyMediaSavedTime(String fname, String pdir, long savedTime){
    	SQLiteDatabase db = this.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	values.put(SAVED_TIME, savedTime);
    	db.update(TABLE_SAVED_TIME, values, UPDIR_NAME + "=? AND " + FILE_NAME + "=?", new String[] { String.valueOf(pdir), String.valueOf(fname) });
    }
    
    /**
     * Returns SAVED_TIME from the first matching row, or -1 when the file has no saved position;
     * with duplicate rows the query has no ORDER BY, so which row comes first is not fixed.
     */
    public long getMediaSavedTime(String fname, String pdir) {
        String q = "SELECT DISTINCT * " + " FROM " + TABLE_SAVED_TIME+ " WHERE " + FILE_NAME + "=? AND " + UPDIR_NAME + "=?";
        long result = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(q, new String[] { String.valueOf(fname), String.valueOf(pdir) });

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getLong(4);
                cursor.close();
            } else {
                cursor.close();
                return -1;
            }
        } else {
            cursor.close();
            return -1;
        }
        return result;
    }
    
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    } 
}
