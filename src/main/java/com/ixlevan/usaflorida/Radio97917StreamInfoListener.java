package com.ixlevan.usaflorida;

final class Radio97917StreamInfoListener
	implements StreamInfoTask.DataListener
{
	final AudioItem item;
	final Radio97917 radio;

	Radio97917StreamInfoListener(Radio97917 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		this.radio.showTrackInfo(this.item, trackinfo2);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the failing url in lastBadUrl. Other codes are ignored.
		if (code == -3 || code == -1)
		{
			this.radio.lastBadUrl = url;
		}
	}
}
