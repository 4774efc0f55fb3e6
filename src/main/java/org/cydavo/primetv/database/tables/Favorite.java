package org.cydavo.primetv.database.tables;

import android.provider.BaseColumns;

/**
 * Table and column names plus DDL. CHANNEL_ID is the primary key, so each channel appears once.
 */
public class Favorite implements BaseColumns {

    /**
     * Not instantiable; only the constants are used.
     */
    private Favorite(){}

    /**
     * The name of the Favorite table
     */
    public static final String TABLE_NAME = "FAVORITE";

    /**
     * The id of the channel
     */
    public static final String CHANNEL_ID = "channelid";

    /**
     * SQL statement to create the favorites table
     */
    public static final String CREATE_TABLE =
            "CREATE TABLE " + Favorite.TABLE_NAME + " ( " +
                    CHANNEL_ID + " INTEGER PRIMARY KEY )";

    /**
     * SQL statement to delete the favorites table
     */
    public static final String DELETE_TABLE = "DROP TABLE IF EXISTS " + Favorite.TABLE_NAME;
}
