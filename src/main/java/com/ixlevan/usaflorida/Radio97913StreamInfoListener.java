/*
 * Receives a stream info lookup's outcome for the AudioItem fixed at construction: a TrackInfo2
 * goes with that item to the activity's showTrackInfo, and two error codes record the url in
 * lastBadUrl.
 */
package com.ixlevan.usaflorida;

final class Radio97913StreamInfoListener implements StreamInfoTask.DataListener
{
    final Radio97913 activity;
    final AudioItem item;

    Radio97913StreamInfoListener(Radio97913 radio, AudioItem audioItem) {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        activity.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the url; every other code is ignored.
        if (code == -3 || code == -1) {
            activity.lastBadUrl = url;
        }
    }
}
