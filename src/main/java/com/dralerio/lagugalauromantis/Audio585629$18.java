package com.dralerio.lagugalauromantis;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * text are blank.
 */
final class Audio585629$18 implements Runnable {
    final Audio585629 activity;
    final AudioItem item;

    Audio585629$18(Audio585629 audio_585_629, AudioItem audioItem) {
        this.activity = audio_585_629;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        // Unlike the TrackInfoListener path, access$5500 runs here before the fields are filled
        // and before showingTrackInfo is set.
        Audio585629.access$5300(this.activity);
        Audio585629.access$5500(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio585629.access$5100(this.activity);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
