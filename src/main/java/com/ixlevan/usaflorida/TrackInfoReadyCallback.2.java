package com.ixlevan.usaflorida;

final class TrackInfoReadyCallback implements AlbumInfoListener {
	final Radio97945 owner;
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio97945 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onAlbumInfo(AlbumInfo app) {
		
		this.owner.removeDialog(3); 
		this.owner.resetTrackInfoFields();
		
		// The title always comes from the item; only artist, album and year depend on the album
		// info.
		this.owner.trackInfoTitle = this.item.title;
		
		if (app!=null) {
			this.owner.trackInfoArtist = app.artist;
            this.owner.trackInfoAlbum = app.album;
            this.owner.trackInfoYear = app.year;

		}
		else { 
			this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = ""; 
            this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Fields must be set before this refresh and before showDialog(2), or the dialog shows old
        // values.
        this.owner.refreshTrackInfoFields();
        
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
	}
}
