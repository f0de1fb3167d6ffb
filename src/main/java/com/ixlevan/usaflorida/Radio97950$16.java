package com.ixlevan.usaflorida;

final class Radio97950$16 implements Id3DataListener
{
    final Radio97950 radio;
    final AudioItem  item;
    
    Radio97950$16(Radio97950 arg1, AudioItem arg2){
        this.radio= arg1;
        this.item= arg2;
    }
    
    
    @Override
    public final void onId3Data(Id3Data trackId3Data) {
        this.radio.removeDialog(3);
        this.radio.updateSpeakTrackInfo();
        this.radio.trackTitle= this.item.title;
        if (trackId3Data != null) {
            this.radio.trackArtist   = trackId3Data.artist;
            this.radio.trackAlbum    = trackId3Data.album;
            this.radio.trackYear     = trackId3Data.year;
        } else {
            this.radio.trackArtist   = "";
            this.radio.trackAlbum    = "";
            this.radio.trackYear     = "";
        }
        this.radio.trackShoutcast= "";
        this.radio.trackDescription= this.item.description;
        // The fields are set before the text is composed and before the display refreshes, so both
        // use this track.
        this.radio.composeTextToSpeak();

        this.radio.showingTrackInfo= true;
        this.radio.refreshTrackInfoDisplay();
        this.radio.showDialog(2);
    }
}
