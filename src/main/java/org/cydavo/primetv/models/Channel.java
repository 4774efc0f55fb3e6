/*
 * Models a TV channel with its program guide, a cached current program and the time the guide was
 * last stored. setProgramList records that time, and isCacheExpired treats the guide as stale
 * after ten minutes or once the local day changes. getCurrentProgram advances the cached program
 * lazily when it is read after that program has ended.
 */
package org.cydavo.primetv.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Channel implements Serializable, Cloneable {
    private int id;
    private String name;
    private Category category;
    private boolean archive;
    private String image;
    private boolean favorite;
    private Program currentProgram;
    private ArrayList<Program> programList = new ArrayList<>();
    /**
     * Milliseconds since epoch of the last setProgramList call; 0 means no list was ever stored
     * and counts as expired.
     */
    private long cacheTime = 0;

    /**
     * Leaves programList empty and cacheTime at 0, so a channel built this way reports its cache
     * as expired until a list is set.
     */
    public Channel() {
        setFavorite(false);
    }

    /**
     * Going through setProgramList stamps cacheTime, so a channel built with a list counts as
     * freshly cached.
     */
    public Channel(int id, String name, boolean archive, String image, Category category, Program currentProgram, ArrayList<Program> programList) {
        setId(id);
        setName(name);
        setArchive(archive);
        setImage(image);
        setCategory(category);
        setCurrentProgram(currentProgram);
        setProgramList(programList);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean hasArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Requires currentProgram to be set. Once it has ended, the list is scanned for a program
     * strictly inside its start and end times, and that program replaces the cached one. If none
     * matches, the ended program is returned.
     */
    public Program getCurrentProgram() {
        Calendar nowTime = Calendar.getInstance(TimeZone.getDefault());
        nowTime.setTimeInMillis(System.currentTimeMillis());
        Calendar programEndTime = Calendar.getInstance(TimeZone.getDefault());
        programEndTime.setTimeInMillis(currentProgram.getEnd() * 1000L);
        // the cached program has ended, look up the one currently on air
        if (nowTime.after(programEndTime)) {
            for (Program program: getProgramList()) {
                Calendar tmpProgramStartTime = Calendar.getInstance(TimeZone.getDefault());
                tmpProgramStartTime.setTimeInMillis(program.getBegin() * 1000L);

                Calendar tmpProgramEndTime = Calendar.getInstance(TimeZone.getDefault());
                tmpProgramEndTime.setTimeInMillis(program.getEnd() * 1000L);

                if (tmpProgramStartTime.before(nowTime) && tmpProgramEndTime.after(nowTime)) {
                    currentProgram = program;
                    break;
                }
            }
        }

        return currentProgram;
    }

    public void setCurrentProgram(Program currentProgram) {
        this.currentProgram = currentProgram;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Returns the stored list itself, so changes made by callers show up in this channel.
     */
    public ArrayList<Program> getProgramList() {
        return programList;
    }

    public void setProgramList(ArrayList<Program> programList) {
        this.programList = programList;
        this.cacheTime = System.currentTimeMillis();
    }

    public boolean isCacheExpired() {
        // 10 * 60 * 1000 is 600000 ms, ten minutes.
        boolean isExpired = cacheTime == 0 || System.currentTimeMillis() - cacheTime > 10 * 60 * 1000;

        // the cache also expires when the day changes
        if(!isExpired) {
            Calendar calCacheTime = Calendar.getInstance(TimeZone.getDefault());
            calCacheTime.setTimeInMillis(cacheTime);

            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            now.setTimeInMillis(System.currentTimeMillis());

            // Example: a list stored at 23:58 and checked at 00:03 is only five minutes old but
            // falls on a different day of year, so it expires. Comparing the year as well catches
            // the same day of year in a different year.
            isExpired = calCacheTime.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) || calCacheTime.get(Calendar.YEAR) != now.get(Calendar.YEAR);
        }
        return isExpired;
    }

    /**
     * A shallow copy: the clone shares programList and currentProgram with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
