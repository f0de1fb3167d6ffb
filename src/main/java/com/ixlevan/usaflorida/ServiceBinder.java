package com.ixlevan.usaflorida;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Returned from onBind. The service is held weakly, so a client that keeps the binder does not
 * keep a destroyed service alive; get() then returns null.
 */
public class ServiceBinder<T> extends Binder
{
   public final WeakReference<T> serviceRef;

   public ServiceBinder(T service)
   {
      serviceRef = new WeakReference<T>(service);
   }
}
