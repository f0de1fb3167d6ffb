package com.ixlevan.usaflorida;

/**
 * The status of a live stream's server, as StreamInfoTask reads it from the server's status page.
 * online is 0 while the server has no source, any other value while it is on the air.
 */
public class TrackInfo2
{
   private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

   public final int currentListeners;
   public final int online;
   public final int peakListeners;
   public final int maxListeners;
   public final int uniqueListeners;
   public final int bitrate;
   private final String songTitle;

   /**
    * The arguments come in the order of the fields on the status page.
    */
   TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle)
   {
      this.currentListeners = currentListeners;
      this.online = online;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
   }

   /**
    * The one instance that stands for "no stream info"; the stations compare against it by
    * reference.
    */
   public static TrackInfo2 empty()
   {
      return EMPTY;
   }

   /**
    * The title of the song on the air; empty when the server names none.
    */
   public String getSongTitle()
   {
      return songTitle;
   }
}
