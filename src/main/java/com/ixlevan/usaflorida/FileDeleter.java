package com.ixlevan.usaflorida;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them went.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface DeleteCallback {
    void onDeleteResult(boolean result);
  }

  private final DeleteCallback callback;

  public FileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean result = true;
    for (String path : paths) {
      result &= new File(path).delete();
    }
    return result;
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onDeleteResult(result);
  }
}
