package com.ixlevan.usaflorida;

/**
 * Work that another thread may ask to stop. The worker polls isCancelled between its steps.
 */
public interface CancellableTask {

  void cancel();

  boolean isCancelled();
}
