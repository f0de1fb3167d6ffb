package com.ixlevan.usaflorida;

final class Radio97951StreamInfoListener implements StreamInfoTask.DataListener
{
    final Radio97951 radio;
    final AudioItem item;

    Radio97951StreamInfoListener(Radio97951 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo)
    {
        radio.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the fetched HTML in lastBadHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            radio.lastBadHtml = html;
        }
    }
}
