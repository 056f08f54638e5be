package com.mivorio.dev794332.app946720;

import android.os.AsyncTask;

/**
 * A screen's pending track-info fetch (MetadataFetchTask, AssetInfoTask or FileInfoTask): it works
 * in the background and hands its result to the screen's callback on the main thread; once
 * cancelled it hands nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
