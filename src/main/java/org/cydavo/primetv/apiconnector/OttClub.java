/*
 * Loads and caches the channel list, categories and per-channel program guides from a JSON HTTP
 * API through Ion, and builds HLS stream URLs for live, timeshift and archive playback. One shared
 * instance holds the caches together with the selected channel, category and adapter.
 * getCategories and getChannelsByCategory both go through getChannels, so whichever of them runs
 * first triggers the network load. Network calls block the calling thread on Future.get until the
 * response arrives. Stream URLs embed the tv token from PrimeTV, which is only filled after a
 * successful PrimeTV login.
 */
package org.cydavo.primetv.apiconnector;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.cydavo.primetv.database.managers.CommonDbManager;
import org.cydavo.primetv.fragments.MyChannelRecyclerViewAdapter;
import org.cydavo.primetv.helper.SyncEpg;
import org.cydavo.primetv.models.Category;
import org.cydavo.primetv.models.Channel;
import org.cydavo.primetv.models.Program;

public class OttClub {

    private final String mainUrl = "http://tv.example/";
    private final String channelListUrl = mainUrl + "api/channel_now";
    private final String channelProgramUrl = mainUrl + "api/channel/";
    private final String imageUrl = mainUrl + "images/";
    private final String streamUrl = mainUrl + "stream/";
    private static OttClub instance = null;
    /**
     * Filled by getChannels and never cleared here, so the channel list is fetched only while this
     * is empty.
     */
    private ArrayList<Channel> allChannels = new ArrayList<>();
    /**
     * Cache for getCategories; it is returned directly, so callers share it and can modify it.
     */
    private ArrayList<Category> allCategories = new ArrayList<>();
    private Category selectedCategory = null;
    private Channel selectedChannel = null;
    private Context context;
    private MyChannelRecyclerViewAdapter mainChannelAdapter = null;

    /**
     * Subtracted from a program's begin time when the archive_preplay preference is on, so archive
     * playback starts earlier; 2*60 = 120.
     */
    public final static int archivePreStart = 2*60;

    private OttClub(Context ctx) {
        this.context = ctx;
    }

    /**
     * Creates the singleton on the first call; later calls only replace its Context, so the most
     * recent caller's Context is used for preferences, Ion and toasts.
     */
    public static OttClub getInstance(Context ctx) {
        if (instance == null)
            instance = new OttClub(ctx);
        else
            instance.setContext(ctx);
        return instance;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlForChannel(Channel channel) {
        return getImageUrl() + channel.getImage();
    }

    /**
     * Example: token abc, channel 7, a past program with begin 1000 and end 4600, and
     * archive_preplay on gives streamUrl + abc/7.m3u8?archive=880&archive_end=4600. For the
     * program now airing, begin minus 60 is sent as timeshift and the current Unix time in seconds
     * as timenow, and the preplay offset is ignored.
     */
    public String getArchiveUrlForProgram(Channel ch, Program pr) {

        int offset = 0;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("archive_preplay", false)) {
            // ********************** PreStart *******************************
            offset = archivePreStart;
        }

        long epoch = System.currentTimeMillis() / 1000L;

        PrimeTV primeTV = PrimeTV.getInstance(context);
        String url = streamUrl + primeTV.getTvToken() + "/" + ch.getId() + ".m3u8?";

        if (pr.isCurrent()) {
            url += "timeshift=" + String.valueOf(pr.getBegin() - 60) + "&timenow=" + epoch;
        }
        else  {
            url += "archive=" + String.valueOf(pr.getBegin() - offset) +
                    "&archive_end=" + String.valueOf(pr.getEnd());
        }
        return url;
    }

    /**
     * Builds the same URL shape as getArchiveUrlForProgram, but passes the caller's shiftPosition
     * unchanged as the timeshift or archive start, with no preplay offset and no 60 subtracted.
     */
    public String getShiftStreamForProgram(Channel ch, Program pr, long shiftPosition) {
        long epoch = System.currentTimeMillis() / 1000L;

        PrimeTV primeTV = PrimeTV.getInstance(context);
        String url = streamUrl + primeTV.getTvToken() + "/" + ch.getId() + ".m3u8?";

        if (pr.isCurrent()) {
            url += "timeshift=" + shiftPosition + "&timenow=" + epoch;
        }
        else  {
            url += "archive=" + shiftPosition +
                    "&archive_end=" + String.valueOf(pr.getEnd());
        }
        return url;
    }

    public String getStreamUrlForChannel(Channel ch) {

        PrimeTV primeTV = PrimeTV.getInstance(context);
        String url = streamUrl + primeTV.getTvToken() + "/" + ch.getId() + ".m3u8";
        return url;
    }

    /**
     * The result is a fixed category with id 0 (favorites, see getChannelsByCategory), then one
     * with id -5 that selects all channels, then each distinct channel category in order of first
     * appearance. contains relies on Category equality, and getChannels gives all channels of one
     * class the same Category object.
     */
    public ArrayList<Category> getCategories() {
        ArrayList<Category> result = new ArrayList<>();
        if (allCategories.size() == 0) {
            ArrayList<Channel> chans = getChannels();

            Category cat = new Category();
            cat.setId(0);
            cat.setName("Фавориты");
            result.add(cat);

            Category cat2 = new Category();
            cat2.setId(-5);
            cat2.setName("Все");
            result.add(cat2);

            for (Channel ch : chans) {
                if (!result.contains(ch.getCategory()))
                    result.add(ch.getCategory());
            }
            // Without channels only the two fixed categories stand; they are not kept, so the
            // next call tries the channels again.
            if (chans.size() == 0)
                return result;
            allCategories.addAll(result);
        }
        return allCategories;
    }

    /**
     * Returns the channel's cached guide unless it is empty or expired. Otherwise it fetches
     * channelProgramUrl + id with a 1000 ms timeout and replaces the channel's list. On failure an
     * empty list is stored, so the next call fetches again.
     */
    public ArrayList<Program> getProgramForChannel(Channel channel) {

        ArrayList<Program> programList = new ArrayList<>();

        if (channel.getProgramList().size() < 1 || channel.isCacheExpired()) {
            String strUrl = channelProgramUrl + channel.getId();
            try {
                Future<JsonObject> f    = Ion.with(context)
                        .load("GET", strUrl)
                        .setTimeout(1000)
                        .asJsonObject();
                JsonObject json = f.get();
                JsonArray programs = json.getAsJsonArray("epg_data");
                for (JsonElement jprogram : programs) {
                    Program program = new Program();
                    program.setName(jprogram.getAsJsonObject().get("name").getAsString());
                    program.setDescription(jprogram.getAsJsonObject().get("descr").getAsString());
                    program.setBegin(jprogram.getAsJsonObject().get("time").getAsLong());
                    program.setEnd(jprogram.getAsJsonObject().get("time_to").getAsLong());
                    program.setDuration(jprogram.getAsJsonObject().get("duration").getAsInt());
                    program.setChannel(channel);
                    programList.add(program);
                }
            } catch (InterruptedException e) {
                // Toast.makeText needs a Looper on the calling thread, so a worker thread without
                // one gets one prepared here before the error toast is created.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                Toast.makeText(context, "Ошибка при загрузке епг.", Toast.LENGTH_LONG).show();
            } catch (ExecutionException e) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                Toast.makeText(context, "Ошибка при загрузке епг: не доступен сервер.", Toast.LENGTH_LONG).show();
            }
            channel.setProgramList(programList);
        }
        else
            programList = channel.getProgramList();
        return programList;
    }

    /**
     * Fetches channel_now once and turns each object-valued top-level entry into a Channel with
     * its category, current program and a favorite flag taken from the local database. The cache
     * is filled only after the whole loop succeeds. Any exception is printed and leaves the cache
     * empty, so the returned list is empty and the next call retries.
     */
    public ArrayList<Channel> getChannels() {
        ArrayList<Channel> chans = new ArrayList<>();
        if (allChannels.size() == 0) {
            try {
                Future<JsonObject> f = Ion.with(context)
                        .load("GET", channelListUrl)
                        .asJsonObject();
                JsonObject json = f.get();
                ArrayList<Integer> favorites = CommonDbManager.getInstance(context).getFavorites();

                ArrayList<Category> cats = new ArrayList<>();
                // Seed category with id -1. A parsed category equal to one already in this list is
                // replaced by that instance, so all channels of one category share one object.
                Category c = new Category(-1, "Все");
                cats.add(c);

                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    if (!(entry.getValue() instanceof JsonObject))
                        continue;
                    JsonObject jchannel = json.get(entry.getKey()).getAsJsonObject();

                    boolean isArchive = jchannel.get("rec").getAsInt() == 1;

                    Channel ch = new Channel();
                    ch.setId(jchannel.get("ch_id").getAsInt());
                    ch.setName(jchannel.get("channel_name").getAsString());
                    ch.setArchive(isArchive);
                    ch.setImage(jchannel.get("img").getAsString());
                    Category cat = new Category(jchannel.getAsJsonObject("category").get("class").getAsInt(), jchannel.getAsJsonObject("category").get("name").getAsString());
                    if (cats.contains(cat)) {
                        cat = cats.get(cats.indexOf(cat));
                    }
                    else
                        cats.add(cat);
                    ch.setCategory(cat);

                    // текущая программа на канале
                    Program cprogram = new Program();
                    cprogram.setName(jchannel.get("name").getAsString());
                    cprogram.setBegin(jchannel.get("time").getAsLong());
                    cprogram.setEnd(jchannel.get("time_to").getAsLong());
                    cprogram.setDuration(jchannel.get("duration").getAsInt());
                    cprogram.setDescription(jchannel.get("descr").getAsString());
                    ch.setCurrentProgram(cprogram);

                    if (favorites.contains(ch.getId())) {
                        ch.setFavorite(true);
                    }

                    chans.add(ch);

                    // обновляем и кэшируем программу на канале
                    SyncEpg se = new SyncEpg(context);
                    se.execute(ch);

                }
                allChannels.addAll(chans);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allChannels;
    }

    /**
     * Id 0 keeps favorites plus any channel whose category id is 0. A positive id keeps channels
     * of that category. Any negative id, such as -5 or -1, returns a copy of all channels.
     */
    public ArrayList<Channel> getChannelsByCategory(Category cat) {
        ArrayList<Channel> chans = new ArrayList<>();
        ArrayList<Channel> all = getChannels();

        if (cat.getId() > -1) {
            for (Channel ch : all) {
                if (cat.getId() == 0 && ch.isFavorite()) {
                    chans.add(ch);
                }
                else if (ch.getCategory().getId() == cat.getId())
                    chans.add(ch);
            }
        }
        else {
            chans.addAll(all);
        }

        return chans;
    }

    public Channel getSelectedChannel() {
        return selectedChannel;
    }

    public void setSelectedChannel(Channel selectedChannel) {
        this.selectedChannel = selectedChannel;
    }

    public Category getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(Category category) {
        selectedCategory = category;
    }

    public MyChannelRecyclerViewAdapter getMainChannelAdapter() {
        return mainChannelAdapter;
    }

    public void setMainChannelAdapter(MyChannelRecyclerViewAdapter adapter) {
        this.mainChannelAdapter = adapter;
    }
}
