package com.ixlevan.usaflorida;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the station screens. onCreate sets the screen's content and, when the screen enables it,
 * its toolbar (layout/toolbar, id toolbar) as the action bar, with Up shown when the parent is
 * reachable. Up then returns to the first of getParentClassNamesArray() that names an activity of
 * this app.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
   /**
    * Decides whether a screen's parent can be reached through Up. It keeps no state, so one checker
    * can serve every instance of a screen.
    */
   public static class ParentChecker
   {
      /**
       * True in the material navigation style, the one with Up in the toolbar, when the activity
       * names a parent that this app declares.
       */
      public boolean isReachable(AndromoActivity activity, String navigationStyle)
      {
         return ("material".equals(navigationStyle)) &&
            (activity.getSupportParentActivityIntent() != null);
      }
   }

   /**
    * The URL of the last live stream whose server had no status page; the screens' isNewHtml
    * compares with it, so that page is not fetched again.
    */
   volatile String lastBadUrl;

   /*
    * What the track info dialog shows; the track info listeners that several screens share fill
    * these in before they show the dialog.
    */
   String trackInfoTitle;
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;

   /**
    * The running track info task and the track it reads; both are cleared once the dialog shows,
    * so a finished read is not saved as one still running.
    */
   TrackInfoTask infoTask;
   AudioItem pendingItem;

   /**
    * Shows the track info dialog for item; info null or TrackInfo2.empty() shows no stream status.
    */
   abstract void showTrackInfo(AudioItem item, TrackInfo2 info);

   /**
    * Sets the screen's layout with setContentView(int).
    */
   protected abstract void setContentView();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isParentReachable();

   /**
    * Class names of the activities that Up may return to, in order of preference.
    */
   public abstract String[] getParentClassNamesArray();

   /**
    * Called once the screen is created, with the toolbar's swatch colour and the text colour on it.
    * The toolbar shows no image to take a swatch from, so both are -1: the screen takes its colours
    * from the toolbar theme.
    */
   protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

   /*
    * Every screen declares these four; the app has no analytics, custom window colour or detail
    * screens, so nothing here reads them.
    */
   protected abstract String getActivityTitleForAnalytics();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract boolean getHandleCustomWindowColor();

   protected abstract boolean isDetailActivity();

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView();

      if (isToolbarEnabled())
      {
         setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
         getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      onToolbarSwatchReady(-1, -1);
   }

   /**
    * Called when the ad service is ready after the screen was created, so the screen can load the
    * ads it could not load in onCreate. The AdManager in stubs/ shows no ads and is never late, so
    * nothing calls it there.
    */
   public void onDelayedAdLoad()
   {
   }

   protected void setToolbarTitle(int titleResId)
   {
      setTitle(titleResId);
   }

   /**
    * Ends a screen's onCreateOptionsMenu after the screen has inflated its items into menu with
    * inflater. The app has no items of its own to add, so addAppItems is false in every screen.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems)
   {
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * The first of getParentClassNamesArray() that names an activity of this app, or null when none
    * does.
    */
   @Override
   public Intent getSupportParentActivityIntent()
   {
      for (String className : getParentClassNamesArray())
      {
         Intent intent = new Intent().setClassName(this, className);

         if (intent.resolveActivity(getPackageManager()) != null)
         {
            return intent;
         }
      }

      return null;
   }

   /**
    * Up: the parent comes to the front again, and the screens above it, this one included, close.
    */
   @Override
   public boolean onSupportNavigateUp()
   {
      startActivity(getSupportParentActivityIntent()
         .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
      finish();

      return true;
   }
}
