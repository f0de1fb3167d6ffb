package com.ixlevan.usaflorida;

import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's info in the background: StreamInfoTask for a live stream,
 * AssetMetadataTask and StreamMetadataTask for the tags of a file. A station keeps the running task
 * so that it can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
