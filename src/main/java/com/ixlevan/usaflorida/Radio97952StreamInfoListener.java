package com.ixlevan.usaflorida;

final class Radio97952StreamInfoListener
	implements StreamInfoTask.DataListener
{

	Radio97952StreamInfoListener(Radio97952 activity, AudioItem audioitem)
	{
		radio = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		radio.showTrackInfo(item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// keep the response for these error codes
		if (i == -3 || i == -1)
			radio.lastBadHtml = s;
	}

	final Radio97952 radio;
	final AudioItem item;
}
