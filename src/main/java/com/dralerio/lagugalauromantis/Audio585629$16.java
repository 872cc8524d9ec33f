package com.dralerio.lagugalauromantis;

/**
 * Listener for a metadata request on one AudioItem. Metadata is passed to the activity together
 * with that item.
 */
final class Audio585629$16 implements RemoteMetadataTask.Listener {
    final Audio585629 activity;
    final AudioItem item;

    Audio585629$16(Audio585629 audio_585_629, AudioItem audioItem) {
        this.activity = audio_585_629;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        Audio585629.access$3300(this.activity, this.item, metadata);
    }

    @Override
    public final void onStatus(String metadataUrl, int metadataId) {
        // Only status codes -3 and -1 record the URL in lastRequestedUrl. Other codes leave it
        // unchanged.
        if (metadataId == -3 || metadataId == -1) {
            this.activity.lastRequestedUrl = metadataUrl;
        }
    }
}
