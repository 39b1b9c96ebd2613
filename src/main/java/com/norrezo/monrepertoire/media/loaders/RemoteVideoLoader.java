/*
 * Asks the media server for the "video" listing; unlike the local loaders, the items it delivers
 * carry no content Uri.
 */
package com.norrezo.monrepertoire.media.loaders;

import android.content.Context;

/**
 * The user's videos on the media server.
 */
public class RemoteVideoLoader extends BackgroundMediaLoader {

	public RemoteVideoLoader(Context context, MediaLoadedListener listener) {
		super(context, listener);
	}

	@Override
	void load() throws Exception {
		loadServerMedia("video");
	}
}
