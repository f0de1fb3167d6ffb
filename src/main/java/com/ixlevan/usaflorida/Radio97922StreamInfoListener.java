package com.ixlevan.usaflorida;

final class Radio97922StreamInfoListener
    implements StreamInfoTask.DataListener
{

    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        owner.showTrackInfo(item, trackinfo2);
    }

    public final void onError(String errorMessage, int i)
    {
        // Only codes -3 and -1 keep the message, as lastBadUrl. All other error codes are
        // ignored.
        if (i == -3 || i == -1)
        {
            owner.lastBadUrl = errorMessage;
        }
    }

    Radio97922StreamInfoListener(Radio97922 radio, AudioItem audioitem)
    {
        item = audioitem;
        owner = radio;
    }

    final Radio97922 owner;
    final AudioItem item;
}
