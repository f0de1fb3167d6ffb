/*
 * Checks NetworkState.isDownloadAllowed against the active network that Robolectric's
 * ConnectivityManager shadow reports: a connected mobile network allows downloads, and having no
 * active network forbids them.
 */
package com.ixlevan.usaflorida;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest
{
   private static void setActiveNetwork(int type)
   {
      ConnectivityManager connectivityManager = (ConnectivityManager)
         RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

      // A negative type means no network at all, a null active network rather than a disconnected
      // one; any other type is reported as connected.
      NetworkInfo info = (type < 0) ? null :
         ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
            NetworkInfo.State.CONNECTED);

      Shadows.shadowOf(connectivityManager).setActiveNetworkInfo(info);
   }

   /**
    * Downloads go ahead on any connected network.
    */
   @Test
   public void downloadsNeedAnyNetwork()
   {
      setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
      assertTrue(NetworkState.isDownloadAllowed());

      setActiveNetwork(-1);
      assertFalse(NetworkState.isDownloadAllowed());
   }
}
