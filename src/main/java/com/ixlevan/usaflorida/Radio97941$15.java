package com.ixlevan.usaflorida;

/**
 * Forwards stream info to the owner. It keeps the HTML only for error statuses.
 */
final class TrackInfoDataListener implements StreamInfoTask.DataListener {
	TrackInfoDataListener(Radio97941 radio, AudioItem audioItem) {
		super();
		owner = radio;
		item = audioItem;
	}

	final Radio97941 owner;
	final AudioItem item;

	@Override
	public final void onInfoReceived(TrackInfo2 streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onHtmlReceived(String html, int status) {
		// Other statuses leave lastBadHtml unchanged.
		if (status == -3  ||  status == -1  ) {
			owner.lastBadHtml = html;
		}
	}
}
