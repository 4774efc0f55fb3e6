/*
 * Shows the program guide of one channel passed as the serializable "channel" extra, and finishes
 * at once if the intent has no extras. onCreate shows a blocking progress dialog, loads the
 * channel's program list in an AsyncTask, and builds the adapter on the UI thread. A second tap on
 * the selected program plays it from the archive, as does the layout's play button for the
 * adapter's selection.
 */
package org.cydavo.primetv;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.fragments.MyProgramRecyclerViewAdapter;
import org.cydavo.primetv.fragments.ProgramFragment;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

/**
 * Окно с результатами телепередач
 */
public class ProgramActivity extends AppCompatActivity implements ProgramFragment.OnListFragmentInteractionListener
{
    /**
     * Modal loading dialog; it cannot be dismissed by touch or back, only by its Cancel button,
     * which also closes the activity.
     */
    private ProgressDialog progress;
    private Channel selectedChannel;
    private MyProgramRecyclerViewAdapter adapter;
    /**
     * Program chosen by the last tap, or the adapter's selection after loading.
     */
    private Program selectedProgram;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_program);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.dialog_loading));
        progress.setMessage(getString(R.string.dialog_loading_message) + " " + getString(R.string.epg) + "...");
        progress.setCancelable(false);
        progress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final ProgramActivity ctx = this;
            selectedChannel = (Channel) extras.getSerializable("channel");
            // The toolbar title is the channel name.
            getSupportActionBar().setTitle(selectedChannel.getName());

            new AsyncTask<Void, Void, Void>()
            {

                @Override
                protected void onPreExecute()
                {
                    progress.show();
                }

                @Override
                protected Void doInBackground(Void... params)
                {
                    OttClub club = OttClub.getInstance(getApplicationContext());
                    // The program fetch runs on the background thread and is stored in the channel
                    // object.
                    selectedChannel.setProgramList(club.getProgramForChannel(selectedChannel));
                    // Views can only be changed on the UI thread, so the adapter is built there;
                    // adapter stays null until this runnable has run.
                    ProgramActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            RecyclerView programView = ProgramActivity.this.findViewById(R.id.fragment_program);
                            adapter = new MyProgramRecyclerViewAdapter(selectedChannel.getProgramList(), programView.getLayoutManager(), selectedChannel, ctx);
                            programView.setAdapter(adapter);
                            selectedProgram = adapter.getSelectedProgram();
                        }
                    });
                    return null;
                }

                @Override
                protected void onPostExecute(Void p)
                {
                    // Closes the loading dialog once loading has finished.
                    if (progress != null) {
                        progress.dismiss();
                    }
                }

                @Override
                protected void onCancelled()
                {
                    // If the task is cancelled, the dialog closes and the activity finishes as
                    // well.
                    if (progress != null) {
                        progress.dismiss();
                        finish();
                    }
                }
            }.execute();
        } else {
            finish();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.program, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListFragmentInteraction(Program item)
    {
        // A tap on the program already selected plays it from the archive; any other tap only
        // selects it.
        if (this.selectedProgram != null && item != null && this.selectedProgram.getName() == item.getName()) {
            DeviceHelper.playArchive(this, item.getChannel(), item);
        } else {
            this.selectedProgram = item;
        }
    }

    /**
     * This screen has no description pane, so the program-list callback does nothing.
     */
    @Override
    public void onTvProgramList(Program program)
    {

    }

    /**
     * Play button from the layout: plays the adapter's current selection on this channel and needs
     * the adapter built by the loading task.
     */
    public void playArchive(View view){
        DeviceHelper.playArchive(this, selectedChannel, adapter.getSelectedProgram());
    }

}
