/*
 * Fetches a channel's program guide off the UI thread and then shows it in a RecyclerView.
 * doInBackground uses only the first channel passed to execute, loads its programs through the
 * OttClub singleton and stores them on the channel, which also stamps the channel's cache time.
 * onPostExecute then installs a new program adapter on the UI thread. The context must implement
 * the program list listener interface, or the cast there fails.
 */
package org.cydavo.primetv.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.fragments.MyProgramRecyclerViewAdapter;
import org.cydavo.primetv.fragments.ProgramFragment;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

public class DownloadEpg extends AsyncTask<Channel, Long, ArrayList<Program>> {

    private Context context;
    private RecyclerView view;
    private Channel channel;

    public DownloadEpg(Context context, RecyclerView view) {
        this.context = context;
        this.view = view;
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
        view.setAdapter(new MyProgramRecyclerViewAdapter(programsList, view.getLayoutManager(), channel, (ProgramFragment.OnListFragmentInteractionListener) context));
    }
}
