package org.cydavo.primetv.models;

import java.io.Serializable;

/**
 * One programme of a channel's EPG. Begin and end are epoch seconds.
 */
public class Program implements Serializable {
    private String name;
    private String description;
    private long begin;
    private long end;
    private int duration;
    private Channel channel;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * On air from the begin second up to, but not including, the end second.
     */
    public boolean isCurrent() {
        long now = System.currentTimeMillis() / 1000L;
        return begin <= now && now < end;
    }

    public boolean isFuture() {
        return System.currentTimeMillis() / 1000L < begin;
    }

    /**
     * The elapsed share of begin..end in percent, held within 0 to 100.
     */
    public int getProgress() {
        if (end <= begin) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() / 1000L - begin;
        return (int) Math.max(0, Math.min(100, elapsed * 100 / (end - begin)));
    }
}
