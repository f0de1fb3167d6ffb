/*
 * Hands a stream lookup's TrackInfo2 to Radio97926.showTrackInfo with the item it belongs to.
 */
package com.ixlevan.usaflorida;

final class Radio97926StreamInfoListener implements StreamInfoTask.DataListener {
	final Radio97926 radio;
    final AudioItem item;
    Radio97926StreamInfoListener(Radio97926 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }    

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
    	radio.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the URL in lastBadUrl; any other error code leaves it as it
        // was.
        if(errorCode == -3 || errorCode == -1)
        {
            radio.lastBadUrl = url;
        }
    }

}
