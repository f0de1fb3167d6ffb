package com.ixlevan.usaflorida;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric as a device on mobile data would: the launcher starts from the
 * manifest's LAUNCHER entry, the stub radio server serves the stations, the bound services are
 * handed to the screens that bind them, and every service the code starts gets its intent.
 * Background tasks run on the main thread, so each step settles before the next.
 */
final class AppHost
{
   final Application app = RuntimeEnvironment.getApplication();
   final List<String> startedActions = new ArrayList<>();
   final ServiceController<AudioService> audio;
   final ServiceController<AudioCacheService> cache;
   StubRadioServer server;
   private final List<Intent> binds = new ArrayList<>();
   private ActivityController<? extends Activity> controller;
   private int startId;

   AppHost() throws Exception
   {
      server = startServer();
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
         .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
      audio = Robolectric.buildService(AudioService.class).create();
      cache = Robolectric.buildService(AudioCacheService.class).create();
      binds.add(new Intent("com.ixlevan.usaflorida.audio.action.START", null, app,
         AudioService.class));
      binds.add(new Intent(app, AudioCacheService.class));
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds.get(0),
         new ComponentName(app, AudioService.class), new ServiceBinder<>(audio.get()));
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(binds.get(1),
         new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache.get()));
   }

   /**
    * The track arrays name the stub server's own port; another run on this machine may hold it
    * for a while.
    */
   static StubRadioServer startServer() throws Exception
   {
      for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(100))
      {
         try
         {
            StubRadioServer server = new StubRadioServer(StubRadioServer.PORT);
            server.start();
            return server;
         }
         catch (BindException e)
         {
            if (System.currentTimeMillis() > end)
            {
               throw e;
            }
         }
      }
   }

   static String url(String station, String file)
   {
      return "http://localhost:" + StubRadioServer.PORT + "/" + station + "/" + file;
   }

   /**
    * Everything is destroyed, so that no receiver stays with the local broadcast manager, which
    * outlives a test.
    */
   void shutdown()
   {
      close();
      audio.destroy();
      cache.destroy();
      server.stop();
      AudioCacheService.registerCacheMap("audio_cache.dat", null);
   }

   /**
    * Does the host's part until nothing is left to do: the main looper runs, and each service the
    * code started gets its intent (the bound ones through onStartCommand, the IntentServices on
    * this thread).
    */
   void settle() throws Exception
   {
      for (;;)
      {
         shadowOf(Looper.getMainLooper()).idle();
         Intent intent = shadowOf(app).getNextStartedService();

         if (intent == null)
         {
            return;
         }

         // Robolectric lists a bind among the started services.
         if (intent.filterEquals(binds.get(0)) || intent.filterEquals(binds.get(1)))
         {
            continue;
         }

         startedActions.add(intent.getAction());
         String name = intent.getComponent().getClassName();

         if (name.equals(AudioService.class.getName()))
         {
            audio.get().onStartCommand(intent, 0, ++startId);
         }
         else if (name.equals(AudioCacheService.class.getName()))
         {
            cache.get().onStartCommand(intent, 0, ++startId);
         }
         else
         {
            ServiceController<? extends Service> service = Robolectric.buildService(
               Class.forName(name).asSubclass(Service.class), intent).create();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service.get(), intent);
            service.destroy();
         }
      }
   }

   /**
    * Starts the activity that the manifest names for MAIN and LAUNCHER.
    */
   Activity launch() throws Exception
   {
      Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
         .setPackage(app.getPackageName());
      String name = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;

      return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main)
         .setup().get();
   }

   /**
    * Opens a station from the launcher by a tap on the title it lists it by; its streams are
    * known to the media player shadow.
    */
   Activity open(String title) throws Exception
   {
      Activity launcher = launch();

      for (int position = 0; position < rowCount(launcher); position++)
      {
         View row = row(launcher, position).itemView;

         if (title.equals(((TextView) row).getText().toString()))
         {
            row.performClick();
         }
      }

      Intent intent = shadowOf(launcher).getNextStartedActivity();
      String station = intent.getComponent().getShortClassName().substring(1);

      for (String file : new String[] { "stream", "track.wav" })
      {
         ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(station, file)),
            new ShadowMediaPlayer.MediaInfo(60000, 0));
      }

      controller = Robolectric.buildActivity(
         Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
         .setup();
      settle();

      return controller.get();
   }

   /**
    * The open station after a rotation. Robolectric keeps an activity's managed dialogs apart from
    * the framework's, so it neither saves nor restores them on recreate: as Android does, the
    * dialogs showing on the old screen are dismissed, and the new screen shows the same ids,
    * creating and preparing them from the state it kept.
    */
   Activity rotate() throws Exception
   {
      Activity old = controller.get();
      List<Integer> showing = new ArrayList<>();
      controller.recreate();

      for (int id = 0; id < 10; id++)
      {
         Dialog dialog = shadowOf(old).getDialogById(id);

         if (dialog != null && dialog.isShowing())
         {
            dialog.dismiss();
            showing.add(id);
         }
      }

      for (int id : showing)
      {
         controller.get().showDialog(id);
      }
      settle();

      return controller.get();
   }

   void close()
   {
      if (controller != null)
      {
         controller.pause().stop().destroy();
         controller = null;
      }
   }

   static int rowCount(Activity activity)
   {
      return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
   }

   /**
    * A row of the screen's list, laid out afresh so that it shows the adapter's data now.
    */
   static RecyclerView.ViewHolder row(Activity activity, int position)
   {
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
         View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 4000);
      return list.findViewHolderForAdapterPosition(position);
   }
}
