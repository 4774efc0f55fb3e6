package org.cydavo.primetv.database.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.cydavo.primetv.database.DbHelper;
import org.cydavo.primetv.database.tables.Favorite;
import org.cydavo.primetv.models.Channel;

public class CommonDbManager {

    private static CommonDbManager instance;
    private Context context;

    private CommonDbManager(Context context){
        this.context = context;
    }

    /**
     * Get the singleton common database manager
     * @param context The context
     * @return The singleton instance of common database manager
     */
    public static CommonDbManager getInstance(Context context){
        // Only one manager is ever built; later calls just swap in the newest context.
        if(instance == null){
            instance = new CommonDbManager(context);
        }else{
            instance.setContext(context);
        }
        return instance;
    }

    /**
     * Set the context
     * @param context The context
     */
    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Get a list of the channel ids stored in the favorite table
     * @return Returns an array list of channel ids
     */
    public ArrayList<Integer> getFavorites(){
        ArrayList<Integer> result = new ArrayList<Integer>();

        // Every call shares the one helper and its open database.
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

        String[] projection = {
                Favorite.CHANNEL_ID
        };

        // Ascending order makes the returned ids come back sorted by channel id.
        String sortOrder =
                Favorite.CHANNEL_ID + " ASC";

        Cursor cursor = db.query(
                Favorite.TABLE_NAME,   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                null,              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );

        // If there are no favorites, the loop never runs and an empty list is returned.
        while (cursor.moveToNext()) {
            int itemId = cursor.getInt(
                    cursor.getColumnIndexOrThrow(Favorite.CHANNEL_ID));
            result.add(itemId);
        }
        cursor.close();

        return result;
    }

    /**
     * Add a favorite to the favorite table
     * @param favorite The selected channel
     */
    public void addFavorite(Channel favorite){
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        // CHANNEL_ID is the primary key, so adding a channel that is already a favorite fails that
        // insert and keeps a single row.
        values.put(Favorite.CHANNEL_ID, favorite.getId());

        // Insert the new row
        db.insert(Favorite.TABLE_NAME, null, values);
    }

    /**
     * Deletes a channel from the favorite table, based on the channel id
     * @param favorite The selected favorite channel
     */
    public void deleteFavorite(Channel favorite){
        SQLiteDatabase db = DbHelper.getInstance(context).getWritableDatabase();

        String selection = Favorite.CHANNEL_ID + " = ?";
        // The id is bound as text, and the column's INTEGER affinity makes it compare as a number.
        // A channel that is not stored deletes nothing.
        String[] selectionArgs = { favorite.getId() + "" };
        db.delete(Favorite.TABLE_NAME, selection, selectionArgs);
    }
}
