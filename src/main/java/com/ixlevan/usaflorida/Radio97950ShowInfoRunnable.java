/*
 * Shows dialog 2 for an item when no fetched info is available. After dialog 3 is removed and two
 * owner updates run, title and description come from the item and the other fields are empty.
 */
package com.ixlevan.usaflorida;

final class Radio97950ShowInfoRunnable implements Runnable
{
    final Radio97950 radio;
    final AudioItem  item;
    
    Radio97950ShowInfoRunnable(Radio97950 radio, AudioItem item){
        this.radio= radio;
        this.item= item;
    }
    
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.updateSpeakTrackInfo();
        this.radio.refreshTrackInfoDisplay();
        this.radio.trackInfoTitle= this.item.title;
        this.radio.trackInfoArtist= "";
        this.radio.trackInfoAlbum= ""; 
        this.radio.trackInfoYear= "";
        this.radio.trackInfoShoutcast= "";
        this.radio.trackInfoDescription= this.item.description;
        // Runs after all the fields are set, so it sees this item's values.
        this.radio.composeTextToSpeak();
        this.radio.showingTrackInfo= true;
        this.radio.showDialog(2);
    }
}
