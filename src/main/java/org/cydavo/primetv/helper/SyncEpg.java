/*
 * Refreshes a channel's stored program guide in the background without touching any view, using
 * the same OttClub fetch as DownloadEpg. The list is stored on the channel in doInBackground and
 * stored again in onPostExecute, so the channel's cache time ends at the later, UI-thread moment.
 */
package org.cydavo.primetv.helper;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

public class SyncEpg extends AsyncTask<Channel, Long, ArrayList<Program>> {

    private Context context;

    private Channel channel;

    public SyncEpg(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<Program> doInBackground(Channel... channels) {
        OttClub ottClub = OttClub.getInstance(context);
        channel = channels[0];
        ArrayList<Program> programList = ottClub.getProgramForChannel(channel);
        channel.setProgramList(programList);
        return channel.getProgramList();
    }

    @Override
    protected void onPostExecute(ArrayList<Program> programsList) {
        super.onPostExecute(programsList);
        channel.setProgramList(programsList);
    }
}
