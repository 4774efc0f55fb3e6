/*
 * Shows the channel list and starts playback, program guides and app updates from it. The list
 * comes from the category in the launching intent, else the category selected in OttClub, else a
 * start category from preferences, else all channels. onPostCreate and onNewIntent both build the
 * adapter, register it with OttClub and restore the selected channel. The root view's tag then
 * picks a two-pane layout with a program pane, or a swipe helper on the list. A handler reposts
 * progressUpdater every minute to redraw the list, stopping on pause and stop and restarting on
 * post-resume.
 */
package org.cydavo.primetv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.cydavo.primetv.apiconnector.OttClub;
import org.cydavo.primetv.apiconnector.PrimeTV;
import org.cydavo.primetv.fragments.ChannelFragment;
import org.cydavo.primetv.fragments.MyChannelRecyclerViewAdapter;
import org.cydavo.primetv.fragments.MyProgramRecyclerViewAdapter;
import org.cydavo.primetv.fragments.ProgramFragment;
import org.cydavo.primetv.helper.DeviceHelper;
import org.cydavo.primetv.helper.DownloadEpg;
import org.cydavo.primetv.helper.SwipeController;
import org.cydavo.primetv.helper.SwipeControllerActions;
import org.cydavo.primetv.models.Category;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

/**
 * Главные класс для отображения каналов
 */
public class MainActivity extends AppCompatActivity implements ChannelFragment.OnListFragmentInteractionListener, ProgramFragment.OnListFragmentInteractionListener, ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult, where the app download resumes once the permission is granted.
     */
    private final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * Channel picked by the last tap. A second tap on a channel with the same id plays it instead
     * of only selecting it.
     */
    private Channel selectedChannel = null;
    /**
     * Created with no looper argument, so it binds to the thread that builds the activity;
     * progressUpdater and the portrait EPG load both run on that thread.
     */
    private Handler handler = new Handler();
    private MyChannelRecyclerViewAdapter adapter;

    /**
     * Redraws the whole channel list and then, through updateDataSet, schedules itself again,
     * which gives a refresh every 60 seconds for as long as it is not removed.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Prepares a looper only if the running thread has none.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            updateDataSet();
        }
    };
    /**
     * Layout variant read from the root view's tag. "layout-large-land" turns on the side program
     * pane and the description view; other values use the swipe helper instead.
     */
    private String tag;
    private Program selectedProgram = null;
    /**
     * Static, so it outlives this activity instance; it is set whenever a chosen category supplies
     * the list.
     */
    private static Category selectedCategoryBefore;
    /**
     * EPG download currently filling the program pane; it is cancelled before a new one starts, so
     * a slower earlier request does not overwrite the newer channel's program.
     */
    DownloadEpg task = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // The theme must be set before super.onCreate so that the window is created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        // Removes the action bar shadow so it sits flush with the content.
        getSupportActionBar().setElevation(0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Views are looked up here, after onCreate has set the content view.
        View mainView = findViewById(R.id.main_activity);
        tag = mainView.getTag().toString();
        // Without a connection only a message is shown: adapter stays null and the refresh loop is
        // not started here.
        if (DeviceHelper.isInternetConnectionAvailable(this)) {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            final PrimeTV api = PrimeTV.getInstance(this);
            final OttClub club = OttClub.getInstance(this);

            // Category priority: the "selectedCategory" extra first, then the one selected in
            // OttClub.
            Bundle extras = getIntent().getExtras();
            ArrayList<Channel> list = new ArrayList<>();
            Category selectedCategory = null;
            if (extras != null) {
                selectedCategory = (Category) extras.getSerializable("selectedCategory");
            }

            if (selectedCategory == null) {
                selectedCategory = club.getSelectedCategory();
            }

            if (selectedCategory != null) {
                selectedCategoryBefore = selectedCategory;
                list = OttClub.getInstance(this).getChannelsByCategory(selectedCategory);
            } else {
                // The start category id is stored as text. For "5" the loop picks the category
                // whose id is 5. A non-numeric value throws, the catch ignores it, and the list
                // stays empty, so the fallback below uses all channels.
                String startCategoryId = sharedPref.getString("startCategory", "");
                if (startCategoryId != "") {
                    try {
                        int intStartCategoryId = Integer.parseInt(startCategoryId);
                        Category startCategory = null;
                        for (Category category : club.getCategories()) {
                            if (category.getId() == intStartCategoryId) {
                                startCategory = category;
                                break;
                            }
                        }
                        if (startCategory != null) {
                            list = club.getChannelsByCategory(startCategory);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Covers no category, an unknown start category, and a category with no channels.
            if (list.size() < 1) {
                list = OttClub.getInstance(this).getChannels();
            }
            if (list.size() > 0) {
                RecyclerView channelsView = findViewById(R.id.fragment_channels);

                adapter = new MyChannelRecyclerViewAdapter(list, this);
                // Registers the adapter with OttClub.
                OttClub.getInstance(this).setMainChannelAdapter(adapter);
                // Keeps OttClub's selected channel if it has one and moves the adapter's highlight
                // to it; otherwise takes whatever the adapter reports as selected.
                selectedChannel = club.getSelectedChannel();
                if (selectedChannel == null) {
                    selectedChannel = adapter.getSelectedChannel();
                } else {
                    adapter.setSelectedItem(adapter.getPositionForChannel(selectedChannel));
                }
                channelsView.setAdapter(adapter);
                // Two-pane layout: styles both lists, sets the key hint images, and fills the
                // program pane at once for the selected channel.
                if (tag.equals("layout-large-land")) {
                    channelsView.setBackground(ContextCompat.getDrawable(this, R.drawable.fragment_background));
                    ImageView enterImage = findViewById(R.id.enter_button);
                    enterImage.setImageResource(R.drawable.enter);
                    ImageView navImage = findViewById(R.id.nav_button);
                    navImage.setImageResource(R.drawable.ud);
                    RecyclerView programView = findViewById(R.id.fragment_program);
                    programView.setBackground(ContextCompat.getDrawable(this, R.drawable.fragment_background));
                    programView.setAdapter(
                            new MyProgramRecyclerViewAdapter(club.getProgramForChannel(adapter.getSelectedChannel()), programView.getLayoutManager(), adapter.getSelectedChannel(), this)
                    );
                } else {
                    // Other layouts have no program pane. A right swipe on a row opens
                    // ProgramActivity for that row's channel, and the item decoration lets the
                    // swipe controller draw on the list canvas.
                    final SwipeController swipeController = new SwipeController(new SwipeControllerActions()
                    {
                        @Override
                        public void onRightClicked(int position)
                        {
                            showProgram(adapter.channelList.get(position));
                        }
                    }, this);
                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
                    itemTouchHelper.attachToRecyclerView(channelsView);

                    channelsView.addItemDecoration(new RecyclerView.ItemDecoration()
                    {
                        @Override
                        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
                        {
                            swipeController.onDraw(c);
                        }
                    });
                }
            } else {
                DeviceHelper.showMessage(this, getString(R.string.could_not_load_channels));
            }

            // Stored credentials trigger a login; if either one is empty, the settings screen
            // opens instead.
            String login = sharedPref.getString("login", "");
            String password = sharedPref.getString("password", "");

            if (login.length() > 0 && password.length() > 0) {
                api.login();
            } else {
                //Если не заданы логин и пароль, то открываем окно настроек
                startSettings();
            }
            // Offers an update dialog when the API reports a newer app version.
            if (api.isNewerVersionAvailable()) {
                startUpdateRoutine();
            }

            // Starts the one-minute refresh loop.
            updateDataSet();
        } else {
            DeviceHelper.showMessage(this, getString(R.string.no_internet_connection));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the refresh loop while the activity is not visible.
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    /**
     * Removes any pending refresh before posting, so at most one progressUpdater is queued even
     * when several lifecycle calls arrive close together. 60000 ms is one minute.
     */
    private void updateDataSet()
    {
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
            handler.postDelayed(progressUpdater, 60000);
        }
    }

    /**
     * Two-pane layout only: if the program description is showing, swaps back to the program list,
     * focuses it and returns true; otherwise returns false and changes nothing.
     */
    private boolean hideTvDescription()
    {
        if (tag.equals("layout-large-land")) {
            View tvList = findViewById(R.id.tv_program_list);
            View tvDescription = findViewById(R.id.tv_description);
            if (tvDescription.getVisibility() == View.VISIBLE) {
                tvDescription.setVisibility(View.GONE);
                tvList.setVisibility(View.VISIBLE);
                tvList.requestFocus();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open description; only a second press leaves the activity.
        if (hideTvDescription()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent below reads the new "selectedCategory"
        // extra.
        setIntent(intent);

        // Rebuilds the list as onPostCreate does, but without the start-category preference,
        // without opening settings when credentials are missing, and without the update check.
        View mainView = findViewById(R.id.main_activity);
        tag = mainView.getTag().toString();
        if (DeviceHelper.isInternetConnectionAvailable(this)) {
            OttClub club = OttClub.getInstance(this);
            Bundle extras = getIntent().getExtras();
            ArrayList<Channel> list = new ArrayList<>();
            Category selectedCategory = null;
            if (extras != null) {
                selectedCategory = (Category) extras.getSerializable("selectedCategory");
            }

            if (selectedCategory == null) {
                selectedCategory = club.getSelectedCategory();
            }

            // With no category, list stays empty and falls back to all channels below.
            if (selectedCategory != null) {
                selectedCategoryBefore = selectedCategory;
                list = OttClub.getInstance(this).getChannelsByCategory(selectedCategory);
            }

            if (list.size() < 1) {
                list = OttClub.getInstance(this).getChannels();
            }
            if (list.size() > 0) {
                RecyclerView channelsView = findViewById(R.id.fragment_channels);

                adapter = new MyChannelRecyclerViewAdapter(list, this);
                OttClub.getInstance(this).setMainChannelAdapter(adapter);
                selectedChannel = club.getSelectedChannel();
                if (selectedChannel == null) {
                    selectedChannel = adapter.getSelectedChannel();
                } else {
                    adapter.setSelectedItem(adapter.getPositionForChannel(selectedChannel));
                }
                channelsView.setAdapter(adapter);
                if (tag.equals("layout-large-land")) {
                    channelsView.setBackground(ContextCompat.getDrawable(this, R.drawable.fragment_background));
                    ImageView enterImage = findViewById(R.id.enter_button);
                    enterImage.setImageResource(R.drawable.enter);
                    ImageView navImage = findViewById(R.id.nav_button);
                    navImage.setImageResource(R.drawable.ud);
                    RecyclerView programView = findViewById(R.id.fragment_program);
                    programView.setBackground(ContextCompat.getDrawable(this, R.drawable.fragment_background));
                    programView.setAdapter(
                            new MyProgramRecyclerViewAdapter(club.getProgramForChannel(adapter.getSelectedChannel()), programView.getLayoutManager(), adapter.getSelectedChannel(), this)
                    );
                } else if (channelsView.getItemDecorationCount() == 0) {
                    // The swipe helper attached before reads the adapter field, so it serves the
                    // new list as well; a second one would fire each swipe twice.
                    final SwipeController swipeController = new SwipeController(new SwipeControllerActions()
                    {
                        @Override
                        public void onRightClicked(int position)
                        {
                            showProgram(adapter.channelList.get(position));
                        }
                    }, this);
                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeController);
                    itemTouchHelper.attachToRecyclerView(channelsView);

                    channelsView.addItemDecoration(new RecyclerView.ItemDecoration()
                    {
                        @Override
                        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
                        {
                            swipeController.onDraw(c);
                        }
                    });
                }
            } else {
                DeviceHelper.showMessage(this, getString(R.string.could_not_load_channels));
            }

            PrimeTV api = PrimeTV.getInstance(this);
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String login = sharedPref.getString("login", "");
            String password = sharedPref.getString("password", "");

            if (login.length() > 0 && password.length() > 0) {
                api.login();
            }

            updateDataSet();
        } else {
            DeviceHelper.showMessage(this, getString(R.string.no_internet_connection));
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        // Restarts the refresh loop that onPause stopped.
        updateDataSet();
    }

    /**
     * Asks whether to download the newer version shown in the message. Without the storage
     * permission the Download button only requests it, and onRequestPermissionsResult continues
     * the download once it is granted.
     */
    private void startUpdateRoutine()
    {
        final Context context = this;
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater vi = LayoutInflater.from(this);
        View v = vi.inflate(R.layout.dialog_app_update, null);
        final PrimeTV api = PrimeTV.getInstance(this);
        TextView text = v.findViewById(R.id.text);
        // Message text: prefix, version text, a question mark, a line break, then the API's
        // release message.
        text.setText(getString(R.string.app_donwload_text) + " " + api.getAppVersionMessage() + "?\n" + api.getAppMessage());
        alertDialog.setView(v);
        alertDialog.setMessage(R.string.app_update);
        alertDialog.setPositiveButton(R.string.app_donwload, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
                    return;
                }
                api.downloadApp();
            }
        });

        alertDialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Downloads only when exactly one result comes back and it is a grant; an empty result
        // array or a denial does nothing.
        if (requestCode == PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length == 1) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PrimeTV.getInstance(this).downloadApp();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Both menu items start activities with FLAG_ACTIVITY_CLEAR_TOP; every item still falls
        // through to the superclass, whose value is returned.
        switch (id) {
            case R.id.action_settings:
                startSettings();
                break;
            case R.id.action_categories:
                Intent intent = new Intent(getApplicationContext(), CategoryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Открытие настроек
     */
    private void startSettings()
    {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The first tap on a channel selects it and loads its program; a second tap on the same id
     * plays it. Every tap also closes an open description.
     */
    @Override
    public void onListFragmentInteraction(Channel item)
    {
        if (this.selectedChannel != null && this.selectedChannel.getId() == item.getId()) {
            DeviceHelper.playChannel(this, item);
        } else {
            this.selectedChannel = item;

            if (this.tag.equals("layout-large-land")) {
                RecyclerView programView = findViewById(R.id.fragment_program);
                // cancel(false) does not interrupt work already running; it only marks the old
                // task as cancelled before it is dropped.
                if (this.task != null) {
                    this.task.cancel(false);
                    this.task = null;
                }
                this.task = new DownloadEpg(this, programView);
                this.task.execute(item);
            } else if (this.tag.equals("layout-portrait")) {
                // Portrait: after 300 ms the program list is fetched into the channel object on
                // the handler's thread; nothing is shown here.
                final Context ctx = this;
                handler.postDelayed(new Runnable()
                {
                                        @Override
                                        public void run()
                                        {
                                            OttClub club = OttClub.getInstance(ctx);
                                            item.setProgramList(club.getProgramForChannel(item));
                                        }
                                    }
                        , 300L);
            }
        }

        // Runs after both branches, so switching channels in the two-pane layout always returns to
        // the program list.
        hideTvDescription();
    }

    /**
     * A program counts as the same when its name and begin time match the selected one; a second
     * tap then plays it from the archive. A null item clears the selection.
     */
    @Override
    public void onListFragmentInteraction(Program item)
    {

        if (this.selectedProgram != null && item != null && this.selectedProgram.getName().equals(item.getName())
                && this.selectedProgram.getBegin() == item.getBegin()) {
            DeviceHelper.playArchive(this, item.getChannel(), item);
        } else {
            this.selectedProgram = item;
        }
    }

    /**
     * Two-pane layout only: fills the description pane for the program and hides the program list
     * in its place.
     */
    @Override
    public void onTvProgramList(Program program)
    {
        if (this.tag.equals("layout-large-land")) {
            View tvList = findViewById(R.id.tv_program_list);
            View tvDescription = findViewById(R.id.tv_description);
            TextView tv_description_name = findViewById(R.id.tv_description_name);
            TextView tv_description_text = findViewById(R.id.tv_description_text);
            TextView tv_description_time = findViewById(R.id.tv_description_time);
            ProgressBar progressBar = findViewById(R.id.tv_description_progress);


            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
            Calendar end = Calendar.getInstance(TimeZone.getDefault());
            // Begin and end are in seconds and Calendar takes milliseconds: 3600 becomes 3600000.
            cal.setTimeInMillis(program.getBegin() * 1000L);
            end.setTimeInMillis(program.getEnd() * 1000L);
            String date = DateFormat.format("dd. MMMM", cal).toString();
            String begin = DateFormat.format("HH:mm", cal).toString();
            String finish = DateFormat.format("HH:mm", end).toString();

            // Tints the progress bar red and sets it to the program's progress value.
            progressBar.getProgressDrawable().setColorFilter(Color.parseColor("#ff5959"), PorterDuff.Mode.SRC_IN);
            progressBar.setProgress(program.getProgress());

            tv_description_name.setText(program.getName());
            // An empty description is replaced by a fixed placeholder text.
            tv_description_text.setText((!"".equals(program.getDescription()) ? program.getDescription() : "Описание не доступно"));
            tv_description_time.setText(date + " " + begin + " - " + finish);

            tvList.setVisibility(View.GONE);
            tvDescription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Запуск плеера для текущего элемента в списке каналов
     */
    public void playChannel(View view)
    {
        // Click handler from the layout. It plays the adapter's current selection; without a
        // channel list (no connection at start) it does nothing.
        if (adapter != null)
            DeviceHelper.playChannel(this, adapter.getSelectedChannel());
    }

    /**
     * Просмотр расписания для текущего элемента в списке каналов
     */
    public void showProgram(View view)
    {
        // Opens the program guide for the adapter's current selection; without a channel list it
        // does nothing.
        if (adapter != null)
            showProgram(adapter.getSelectedChannel());
    }

    /**
     * Открытие расписания для выбранного
     */
    private void showProgram(Channel item)
    {
        // Passes the channel as the serializable "channel" extra, which ProgramActivity reads in
        // onCreate.
        Intent intent = new Intent(getApplicationContext(), ProgramActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("channel", item);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
