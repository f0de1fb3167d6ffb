package com.ixlevan.usaflorida;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page of a live stream's server and reads it into a TrackInfo2. The page is
 * "7.html" taken relative to the stream URL, so a stream at a server's root has its status at
 * http://host:port/7.html. Its body holds seven comma separated fields:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * Example: &lt;html&gt;&lt;body&gt;2,1,5,100,2,64,Artist - Song&lt;/body&gt;&lt;/html&gt;
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo2>
{
   /**
    * The server answered, but not with a status page.
    */
   private static final int ERROR_NOT_STATUS_PAGE = -1;

   /**
    * The page could not be fetched (no connection, a bad URL, a read that failed); trying again
    * later may work.
    */
   private static final int ERROR_NOT_FETCHED = -2;

   /**
    * The server answered with an HTTP error: it has no status page there.
    */
   private static final int ERROR_NO_STATUS_PAGE = -3;

   /**
    * Receives the result on the main thread. On failure onError comes first, with the stream URL
    * that was asked and the code (-1 not a status page, -2 not fetched, -3 no status page there),
    * then onTrackInfo with null.
    */
   public interface DataListener
   {
      void onTrackInfo(TrackInfo2 info);

      void onError(String url, int code);
   }

   /**
    * A status page is a few hundred bytes; reading stops here, so a server that answers with
    * audio instead does not keep the task busy.
    */
   private static final int MAX_PAGE_LENGTH = 8192;

   private static final int TIMEOUT_MS = 10000;

   private final DataListener listener;

   private String url;
   private int errorCode;

   public StreamInfoTask(DataListener listener)
   {
      this.listener = listener;
   }

   @Override
   protected TrackInfo2 doInBackground(String... urls)
   {
      url = urls[0];

      String page;

      try
      {
         HttpURLConnection connection =
            (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();

         try
         {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast server answers a client that does not name itself a browser with the
            // stream rather than the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
               errorCode = ERROR_NO_STATUS_PAGE;
               return null;
            }

            page = readPage(connection);
         }
         finally
         {
            connection.disconnect();
         }
      }
      catch (IOException e)
      {
         errorCode = ERROR_NOT_FETCHED;
         return null;
      }

      TrackInfo2 info = parse(page);

      if (info == null)
      {
         errorCode = ERROR_NOT_STATUS_PAGE;
      }

      return info;
   }

   @Override
   protected void onPostExecute(TrackInfo2 info)
   {
      if (info == null)
      {
         listener.onError(url, errorCode);
      }

      listener.onTrackInfo(info);
   }

   private static String readPage(HttpURLConnection connection) throws IOException
   {
      StringBuilder page = new StringBuilder();
      char[] buffer = new char[1024];

      Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");

      try
      {
         int count;

         while ((page.length() < MAX_PAGE_LENGTH) && ((count = reader.read(buffer)) != -1))
         {
            page.append(buffer, 0, count);
         }
      }
      finally
      {
         reader.close();
      }

      return page.toString();
   }

   /**
    * Reads the seven fields between &lt;body&gt; and &lt;/body&gt;; the song title is the rest of
    * the body after the sixth comma, so it may hold commas itself. Null when the page is not a
    * status page.
    */
   private static TrackInfo2 parse(String page)
   {
      String lower = page.toLowerCase(Locale.US);

      int start = lower.indexOf("<body>");
      int end = lower.indexOf("</body>");

      if ((start < 0) || (end < start))
      {
         return null;
      }

      String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);

      if (fields.length < 7)
      {
         return null;
      }

      try
      {
         return new TrackInfo2(
            Integer.parseInt(fields[0].trim()),
            Integer.parseInt(fields[1].trim()),
            Integer.parseInt(fields[2].trim()),
            Integer.parseInt(fields[3].trim()),
            Integer.parseInt(fields[4].trim()),
            Integer.parseInt(fields[5].trim()),
            fields[6].trim());
      }
      catch (NumberFormatException e)
      {
         return null;
      }
   }
}
