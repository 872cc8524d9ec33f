/*
 * Holds the listener counts, source state, bitrate and song title read from a Shoutcast status
 * page. One shared all-zero instance with an empty title marks "no data", so callers test for it
 * with == rather than by comparing fields.
 */
package com.dralerio.lagugalauromantis;

/**
 * The status a Shoutcast server reports for a live stream. {@link #empty()} stands for "nothing
 * fetched" and is compared by identity.
 */
public class ShoutcastMetadata {

    /**
     * Built once; since a real status can carry the same numbers, only its identity tells it
     * apart.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public int currentListeners;
    /** 1 while the stream's source is connected, 0 when it is down. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** kbit/s */
    public int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int serverStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "" so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The title of the song now playing; "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Always returns the same instance, which is what lets the identity test work.
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
