package com.ixlevan.usaflorida;

final class Radio97951StreamInfoListener implements StreamInfoTask.DataListener
{
    final Radio97951 radio;
    final AudioItem item;

    Radio97951StreamInfoListener(Radio97951 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the stream URL in lastBadUrl; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadUrl = url;
        }
    }
}
