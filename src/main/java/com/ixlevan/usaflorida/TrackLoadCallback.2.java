package com.ixlevan.usaflorida;

final class TrackLoadCallback implements StreamInfoTask.DataListener
{
	final Radio97965 owner;
    final AudioItem item;

    TrackLoadCallback(Radio97965 radio, AudioItem audioItem)
    {
        super();
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResult(final TrackInfo2 result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatusChanged(final String url, final int result)
    {
        // Only results -3 and -1 record the url. Other codes leave lastMetadataUrl unchanged.
        if (result == -3 || result == -1)
            owner.lastMetadataUrl = url;
    }
}
