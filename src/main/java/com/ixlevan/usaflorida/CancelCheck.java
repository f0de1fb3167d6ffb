package com.ixlevan.usaflorida;

/**
 * A CancellableTask that only records the request; the load or save it is handed to checks it
 * between entries.
 */
public class CancelCheck implements CancellableTask {

  private volatile boolean cancelled;

  @Override
  public void cancel() {
    cancelled = true;
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }
}
