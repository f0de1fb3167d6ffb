/*
 * Receives StreamInfoTask results for one AudioItem. A TrackInfo2 result is passed, together with
 * that item, to the activity's showTrackInfo. An error stores the failing URL in lastBadUrl only
 * for codes -3 and -1; any other code changes nothing.
 */
package com.ixlevan.usaflorida;

final class Radio97929StreamInfoListener
//------------------------------------------
		implements StreamInfoTask.DataListener
{
	final Radio97929 radio;
	final AudioItem item;

	Radio97929StreamInfoListener(Radio97929 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	//-----------------------------------------------------------------------
	@Override
	public final void onTrackInfo(TrackInfo2 info)
	//------------------------------------------------
	{
		radio.showTrackInfo(item, info);
	}

	//-----------------------------------------------------------------------
	@Override
	public final void onError(String url, int error)
	//------------------------------------------------
	{
		if (error == -3 || error == -1)
			radio.lastBadUrl = url;
	}
}
