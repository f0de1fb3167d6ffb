package com.ixlevan.usaflorida;

final class Radio97922StreamInfoListener
    implements StreamInfoTask.DataListener
{

    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the URL, as lastBadUrl. All other error codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadUrl = url;
        }
    }

    Radio97922StreamInfoListener(Radio97922 radio, AudioItem item)
    {
        this.item = item;
        owner = radio;
    }

    final Radio97922 owner;
    final AudioItem item;
}
