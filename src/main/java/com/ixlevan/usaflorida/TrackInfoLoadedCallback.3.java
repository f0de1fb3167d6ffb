package com.ixlevan.usaflorida;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio97956 radio;
	final AudioItem item;
	TrackInfoLoadedCallback(Radio97956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		Radio97956.access$5200(radio);
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = ""; 
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio97956.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio97956.access$5400(radio);
		radio.showDialog(2);
	}
}
