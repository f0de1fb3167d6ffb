/*
 * Forwards stream info for the captured item to showTrackInfo. On error, only codes -3 and -1
 * store the URL in lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97952StreamInfoListener
	implements StreamInfoTask.DataListener
{

	Radio97952StreamInfoListener(Radio97952 activity, AudioItem item)
	{
		radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		radio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int code)
	{
		// keep the response for these error codes
		if (code == -3 || code == -1)
			radio.lastBadUrl = url;
	}

	final Radio97952 radio;
	final AudioItem item;
}
