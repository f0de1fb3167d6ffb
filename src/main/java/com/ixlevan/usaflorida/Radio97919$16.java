package com.ixlevan.usaflorida;

	final class Radio97919$16 implements TrackInfoCallback {
		private final AudioItem item;
		Radio97919$16(Radio97919 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			
			this.radio.removeDialog(3);
			
			Radio97919.access$5200(this.radio);
			
			this.radio.infoStation = this.item.name;
			if (trackInfo != null) {
				this.radio.infoArtist = trackInfo.artist;
				this.radio.infoTitle = trackInfo.title;
				this.radio.infoAlbum = trackInfo.album;
			} else {
				this.radio.infoArtist = "";
				this.radio.infoTitle = "";
				this.radio.infoAlbum = "";
			}
			this.radio.infoComment = "";
			this.radio.infoStationUrl = this.item.url;
			Radio97919.access$5000(this.radio);
			this.radio.showingTrackInfo = true;
			Radio97919.access$5400(this.radio);
			this.radio.showDialog(2);
		}
		final Radio97919 radio;
	}
