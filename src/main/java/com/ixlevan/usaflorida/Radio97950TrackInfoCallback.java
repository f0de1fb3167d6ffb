/*
 * Handles a finished track info lookup for one AudioItem. It closes dialog 3, clears the owner's
 * infoTask and pendingItem, copies the result into the trackInfo fields and opens dialog 2.
 */
package com.ixlevan.usaflorida;

final class Radio97950TrackInfoCallback implements TrackInfoCallback
{
    final Radio97950 radio;
    final AudioItem  item;
    
    Radio97950TrackInfoCallback(Radio97950 radio, AudioItem item){
        this.radio= radio;
        this.item= item;
    }
    
    
    @Override
    public final void onTrackInfo(TrackInfo trackId3Data) {
        this.radio.removeDialog(3);
        this.radio.infoTask= null;
        this.radio.pendingItem= null;
        this.radio.trackInfoTitle= this.item.title;
        // A null result gives empty strings, never null, for artist, album and year.
        if (trackId3Data != null) {
            this.radio.trackInfoArtist   = trackId3Data.artist;
            this.radio.trackInfoAlbum    = trackId3Data.album;
            this.radio.trackInfoYear     = trackId3Data.year;
        } else {
            this.radio.trackInfoArtist   = "";
            this.radio.trackInfoAlbum    = "";
            this.radio.trackInfoYear     = "";
        }
        // Always cleared on this path.
        this.radio.trackInfoShoutcast= "";
        this.radio.trackInfoDescription= this.item.description;
        this.radio.showingTrackInfo= true;
        this.radio.showDialog(2);
    }
}
