/*
 * Receives StreamInfoTask results for one AudioItem. Track info is passed with that item to the
 * owner's showTrackInfo, and error codes -3 and -1 keep the URL in lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97949StreamInfoListener
    implements StreamInfoTask.DataListener
{

    final Radio97949 owner;

    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Keep the url of the failed lookup for error codes -3 and -1
        if(code == -3 || code == -1)
            owner.lastBadUrl = url;
    }

    Radio97949StreamInfoListener(Radio97949 radio, AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
