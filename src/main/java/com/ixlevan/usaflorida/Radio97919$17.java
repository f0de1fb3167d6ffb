package com.ixlevan.usaflorida;

	final class Radio97919$17 implements Runnable {
		@Override
		public final void run() {
			this.radio.removeDialog(3);
			Radio97919.access$5200(this.radio);
			Radio97919.access$5400(this.radio);
			this.radio.infoStation = this.item.name;
			this.radio.infoArtist = "";
			this.radio.infoTitle = "";
			this.radio.infoAlbum = "";
			this.radio.infoComment = "";
			this.radio.infoStationUrl = this.item.url;
			Radio97919.access$5000(this.radio);
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
		Radio97919$17(Radio97919 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		private final AudioItem item;
		final Radio97919 radio;
	}
