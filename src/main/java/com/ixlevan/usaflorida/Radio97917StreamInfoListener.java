package com.ixlevan.usaflorida;

final class Radio97917StreamInfoListener
	implements StreamInfoTask.DataListener
{
	final AudioItem item;
	final Radio97917 radio;

	Radio97917StreamInfoListener(Radio97917 radio2, AudioItem audioitem)
	{
		super();
		radio = radio2;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo2)
	{
		this.radio.showTrackInfo(this.item, trackinfo2);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the failing text in lastBadHtml. Other codes are ignored.
		if (i == -3 || i == -1)
		{
			this.radio.lastBadHtml = s;
		}
	}
}
