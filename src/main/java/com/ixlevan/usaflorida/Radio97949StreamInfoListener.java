package com.ixlevan.usaflorida;

final class Radio97949StreamInfoListener
    implements StreamInfoTask.DataListener
{

    final Radio97949 owner;

    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        // The stream info is passed to the owner along with the item captured when this listener
        // was created.
        owner.showTrackInfo(val$item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the response of the failed lookup for error codes -3 and -1
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Radio97949StreamInfoListener(Radio97949 radio, AudioItem audioitem)
    {
        owner = radio;
        val$item = audioitem;
    }
}
