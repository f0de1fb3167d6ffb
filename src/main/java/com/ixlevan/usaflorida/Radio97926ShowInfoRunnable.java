/*
 * Opens dialog 2 on Radio97926 for an item, filling only its title and description and blanking
 * artist, album, year and shoutcast.
 */
package com.ixlevan.usaflorida;

final class Radio97926ShowInfoRunnable implements Runnable {
    final AudioItem item;
    final Radio97926 radio;

    Radio97926ShowInfoRunnable(Radio97926 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

   @Override
   public final void run()
   {
	   radio.removeDialog(3);
       // clearTrackInfoState and refreshTrackInfoUi run before the fields are set;
       // updateTrackInfoViews runs after all six, before dialog 2 is shown.
       Radio97926.clearTrackInfoState(radio);
       Radio97926.refreshTrackInfoUi(radio);
       radio.trackInfoTitle = item.title;
       radio.trackInfoArtist = "";
       radio.trackInfoAlbum = "";
       radio.trackInfoYear = "";
       radio.trackInfoShoutcast = "";
       radio.trackInfoDescription = item.description;
       Radio97926.updateTrackInfoViews(radio);
       radio.showingTrackInfo = true;
       radio.showDialog(2);
   }
 }
