/*
 * Base for background tasks without parameters, progress or result that keeps a Context for
 * subclasses.
 */
package org.cydavo.primetv.helper;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncTaskHelper extends AsyncTask<Void, Void, Void> {

    protected Context context;
    public AsyncTaskHelper(Context context) {
        this.context = context;
    }
}
