package com.ixlevan.usaflorida;

final class Radio97942StreamInfoListener
  implements StreamInfoTask.DataListener
{
  final Radio97942 this$0;
  final AudioItem val$item;

  Radio97942StreamInfoListener(Radio97942 paramRadio97942, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio97942;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 paramTrackInfo2)
  {
    this.this$0.showTrackInfo(this.val$item, paramTrackInfo2);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the text in lastBadHtml; other warnings are dropped.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
