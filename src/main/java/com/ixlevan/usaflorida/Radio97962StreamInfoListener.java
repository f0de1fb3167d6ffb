package com.ixlevan.usaflorida;

/**
 * Listener for one item's stream info lookup; resolved info is passed on to showTrackInfo.
 */
final class Radio97962StreamInfoListener implements StreamInfoTask.DataListener
{
	final AudioItem item;
	
	Radio97962StreamInfoListener(Radio97962 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
	
	final Radio97962 radio;
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String url, int error)
	{
		// Keeps the URL only for errors -3 and -1; other errors are dropped.
		if (error == -3 || error == -1)
			radio.lastBadUrl = url;
	}
}
