package com.ixlevan.usaflorida;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the stations' radio servers, which this machine cannot reach. It serves, for each
 * station Radio979xx, on http://localhost:8979/Radio979xx/ :
 * <ul>
 * <li>stream: the station's live stream, an endless WAV tone sent at its playing speed; each open
 * connection counts as a listener, up to the station's listener limit;</li>
 * <li>7.html: the status page of a Shoutcast server, as StreamInfoTask reads it:
 * &lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,song&lt;/body&gt;&lt;/html&gt;,
 * taken from the listeners this server counts and from the station's tone;</li>
 * <li>stream.pls and stream.m3u: playlist files naming the stream, as PlaylistExpander fetches;</li>
 * <li>track.wav: a short audio file, for the download, cache and ringtone jobs.</li>
 * </ul>
 * It needs only the JDK. Start it from the project folder with:
 * java stubs/com/ixlevan/usaflorida/StubRadioServer.java
 */
public class StubRadioServer
{
   public static final int PORT = 8979;

   /**
    * Unsigned 8 bit mono PCM at 8000 samples a second: 64 kbit/s.
    */
   private static final int SAMPLE_RATE = 8000;
   private static final int BITRATE = SAMPLE_RATE * 8 / 1000;

   private static final int TRACK_SECONDS = 2;
   private static final int MAX_LISTENERS = 32;

   /**
    * The stations with a live stream: Radio97912 to Radio97966 but these.
    */
   private static final int[] NO_STATION = { 97914, 97928, 97933, 97954, 97963 };

   /**
    * A station's tone and the listeners of its stream.
    */
   private static final class Station
   {
      final String name;
      final int frequency;

      int currentListeners;
      int peakListeners;
      final Map<InetAddress, Integer> listenersByAddress = new HashMap<InetAddress, Integer>();

      Station(String name, int frequency)
      {
         this.name = name;
         this.frequency = frequency;
      }

      String getSongTitle()
      {
         return name + " tone " + frequency + " Hz";
      }
   }

   private final Map<String, Station> stations = new HashMap<String, Station>();
   private final HttpServer server;
   private final ExecutorService executor = Executors.newCachedThreadPool();

   /**
    * port 0 takes any free port; getPort() then tells which.
    */
   public StubRadioServer(int port) throws IOException
   {
      int frequency = 220;

      for (int number = 97912; number <= 97966; number++)
      {
         if (!isStation(number))
         {
            continue;
         }

         String name = "Radio" + number;
         stations.put(name, new Station(name, frequency));
         frequency += 10;
      }

      server = HttpServer.create(
         new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", new HttpHandler()
      {
         @Override
         public void handle(HttpExchange exchange) throws IOException
         {
            try
            {
               serve(exchange);
            }
            finally
            {
               exchange.close();
            }
         }
      });
      // Each stream keeps its thread for as long as its listener stays.
      server.setExecutor(executor);
   }

   private static boolean isStation(int number)
   {
      for (int missing : NO_STATION)
      {
         if (missing == number)
         {
            return false;
         }
      }

      return true;
   }

   public void start()
   {
      server.start();
   }

   public void stop()
   {
      server.stop(0);
      executor.shutdownNow();
   }

   public int getPort()
   {
      return server.getAddress().getPort();
   }

   private String getStreamUrl(Station station)
   {
      return "http://localhost:" + getPort() + "/" + station.name + "/stream";
   }

   /**
    * Paths are /Radio979xx/ followed by one of the file names above; anything else is 404.
    */
   private void serve(HttpExchange exchange) throws IOException
   {
      String[] parts = exchange.getRequestURI().getPath().split("/");
      Station station = (parts.length == 3) ? stations.get(parts[1]) : null;
      String file = (station != null) ? parts[2] : "";

      if ("stream".equals(file))
      {
         serveStream(exchange, station);
      }
      else if ("7.html".equals(file))
      {
         String page;

         synchronized (station)
         {
            page = "<html><body>" + station.currentListeners + ",1," + station.peakListeners +
               "," + MAX_LISTENERS + "," + station.listenersByAddress.size() + "," + BITRATE +
               "," + station.getSongTitle() + "</body></html>";
         }

         send(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
      }
      else if ("stream.pls".equals(file))
      {
         String playlist = "[playlist]\nNumberOfEntries=1\nFile1=" + getStreamUrl(station) +
            "\nTitle1=" + station.name + "\nLength1=-1\nVersion=2\n";

         send(exchange, "audio/x-scpls", playlist.getBytes(StandardCharsets.UTF_8));
      }
      else if ("stream.m3u".equals(file))
      {
         String playlist = "#EXTM3U\n" + getStreamUrl(station) + "\n";

         send(exchange, "audio/x-mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
      }
      else if ("track.wav".equals(file))
      {
         int length = SAMPLE_RATE * TRACK_SECONDS;
         byte[] wav = new byte[44 + length];

         writeWavHeader(wav, length);
         writeTone(wav, 44, length, station.frequency, 0);
         send(exchange, "audio/x-wav", wav);
      }
      else
      {
         exchange.sendResponseHeaders(404, -1);
      }
   }

   private static void send(HttpExchange exchange, String contentType, byte[] body)
      throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(200, body.length);

      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
   }

   /**
    * Sends the tone a tenth of a second at a time until the listener goes away or the server
    * stops. A station with all its listener places taken answers 503.
    */
   private void serveStream(HttpExchange exchange, Station station) throws IOException
   {
      InetAddress address = exchange.getRemoteAddress().getAddress();

      synchronized (station)
      {
         if (station.currentListeners >= MAX_LISTENERS)
         {
            exchange.sendResponseHeaders(503, -1);
            return;
         }

         station.currentListeners++;
         station.peakListeners = Math.max(station.peakListeners, station.currentListeners);

         Integer count = station.listenersByAddress.get(address);
         station.listenersByAddress.put(address, (count == null) ? 1 : count + 1);
      }

      try
      {
         exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
         exchange.sendResponseHeaders(200, 0);

         OutputStream out = exchange.getResponseBody();

         // A WAV header of the largest length stands for a stream without end.
         byte[] header = new byte[44];
         writeWavHeader(header, 0x7FFFFFFF - 36);
         out.write(header);

         byte[] chunk = new byte[SAMPLE_RATE / 10];
         long position = 0;

         while (!Thread.currentThread().isInterrupted())
         {
            writeTone(chunk, 0, chunk.length, station.frequency, position);
            position += chunk.length;
            out.write(chunk);
            out.flush();
            Thread.sleep(100);
         }
      }
      catch (IOException | InterruptedException e)
      {
         // The listener closed the connection, or the server stops.
      }
      finally
      {
         synchronized (station)
         {
            station.currentListeners--;

            int count = station.listenersByAddress.get(address);

            if (count == 1)
            {
               station.listenersByAddress.remove(address);
            }
            else
            {
               station.listenersByAddress.put(address, count - 1);
            }
         }
      }
   }

   private static void writeWavHeader(byte[] header, int dataLength)
   {
      writeAscii(header, 0, "RIFF");
      writeInt(header, 4, dataLength + 36);
      writeAscii(header, 8, "WAVEfmt ");
      writeInt(header, 16, 16);
      // PCM, one channel.
      writeShort(header, 20, 1);
      writeShort(header, 22, 1);
      writeInt(header, 24, SAMPLE_RATE);
      writeInt(header, 28, SAMPLE_RATE);
      // One byte a sample, 8 bits.
      writeShort(header, 32, 1);
      writeShort(header, 34, 8);
      writeAscii(header, 36, "data");
      writeInt(header, 40, dataLength);
   }

   /**
    * Fills length bytes from offset with a sine tone, starting at sample number position.
    */
   private static void writeTone(byte[] buffer, int offset, int length, int frequency,
      long position)
   {
      for (int i = 0; i < length; i++)
      {
         double t = (double) (position + i) / SAMPLE_RATE;
         buffer[offset + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * t));
      }
   }

   private static void writeAscii(byte[] buffer, int offset, String text)
   {
      for (int i = 0; i < text.length(); i++)
      {
         buffer[offset + i] = (byte) text.charAt(i);
      }
   }

   private static void writeInt(byte[] buffer, int offset, int value)
   {
      writeShort(buffer, offset, value & 0xFFFF);
      writeShort(buffer, offset + 2, value >>> 16);
   }

   private static void writeShort(byte[] buffer, int offset, int value)
   {
      buffer[offset] = (byte) value;
      buffer[offset + 1] = (byte) (value >>> 8);
   }

   public static void main(String[] args) throws IOException
   {
      StubRadioServer radioServer = new StubRadioServer(PORT);
      radioServer.start();
      System.out.println("Stub radio server on http://localhost:" + PORT +
         "/Radio979xx/ (stream, 7.html, stream.pls, stream.m3u, track.wav)");
   }
}
