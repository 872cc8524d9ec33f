package com.dralerio.lagugalauromantis;

/**
 * When the lookup finishes, this removes dialog 3, fills the activity's track-info fields for the
 * item and shows dialog 2.
 */
final class Audio585629$17 implements TrackInfoListener {
    final Audio585629 activity;
    final AudioItem item;

    Audio585629$17(Audio585629 audio_585_629, AudioItem audioItem) {
        this.activity = audio_585_629;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);

        Audio585629.access$5300(this.activity);

        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast text is always cleared here. Title and description come from the item, not
        // from info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;

        Audio585629.access$5100(this.activity);

        this.activity.showingTrackInfo = true;
        Audio585629.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
