package org.cydavo.primetv.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.cydavo.primetv.database.tables.Favorite;

/**
 * Opens primetv.main.db; the schema holds only the Favorite table.
 */
public class DbHelper extends SQLiteOpenHelper {

    // The database's version
    private static final int DATABASE_VERSION = 1;

    // The database's file name
    private static final String DATABASE_NAME = "primetv.main.db";

    // The one instance of the helper
    private static DbHelper INSTANCE;

    /**
     * Constructor: Initializes the database helper
     * @param context The context
     */
    private DbHelper(Context context){
        // Passing DATABASE_VERSION means raising it runs onUpgrade on existing installs, which
        // drops and rebuilds the table and loses stored favorites.
        super(context,DATABASE_NAME,null, DATABASE_VERSION);
    }

    /**
     * Creates the helper on the first call, on the application context, and stores it
     * @param context The context
     * @return The stored helper
     */
    public static DbHelper getInstance(Context context){
        if (INSTANCE == null)
            INSTANCE = new DbHelper(context.getApplicationContext());
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(Favorite.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(newVersion > oldVersion){
            // Favorites are discarded on upgrade rather than migrated.
            db.execSQL(Favorite.DELETE_TABLE);
            onCreate(db);
        }
    }
}
