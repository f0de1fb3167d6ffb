/*
 * Checks the launcher's station list against a fixed table of station numbers: the adapter has one
 * row per entry, each row shows the string resource Radio<number>_activity_title, and a click on
 * it starts the activity class Radio<number> in MainActivity's package. The rows are created and
 * bound directly on the adapter, so no layout pass is needed.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
   /**
    * Fifty entries in list order: position i must be station STATIONS[i], and numbers missing from
    * the run have no row.
    */
   private static final int[] STATIONS = {
      97912, 97913, 97915, 97916, 97917, 97918, 97919, 97920, 97921, 97922,
      97923, 97924, 97925, 97926, 97927, 97929, 97930, 97931, 97932, 97934,
      97935, 97936, 97937, 97938, 97939, 97940, 97941, 97942, 97943, 97944,
      97945, 97946, 97947, 97948, 97949, 97950, 97951, 97952, 97953, 97955,
      97956, 97957, 97958, 97959, 97960, 97961, 97962, 97964, 97965, 97966
   };

   /**
    * Each row shows its station's title, and a tap on it starts that station's activity.
    */
   @Test
   public void listsEveryStationAndStartsTheTappedOne()
   {
      MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
      RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
      RecyclerView.Adapter adapter = list.getAdapter();

      assertEquals(STATIONS.length, adapter.getItemCount());

      for (int position = 0; position < STATIONS.length; position++)
      {
         String station = "Radio" + STATIONS[position];
         // A missing resource gives 0 here, and getString(0) then throws, which fails the test.
         int titleId = launcher.getResources().getIdentifier(station + "_activity_title", "string",
            launcher.getPackageName());

         RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
         adapter.bindViewHolder(row, position);
         assertEquals(launcher.getString(titleId), ((TextView) row.itemView).getText().toString());

         row.itemView.performClick();
         // getNextStartedActivity removes the intent it returns, so each pass sees only the
         // activity its own click started.
         Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
         assertEquals(MainActivity.class.getPackage().getName() + "." + station,
            started.getComponent().getClassName());
      }
   }
}
