/*
 * Asks the media server for the "image" listing; unlike the local loaders, the items it delivers
 * carry no content Uri.
 */
package com.norrezo.monrepertoire.media.loaders;

import android.content.Context;

/**
 * The user's photos on the media server.
 */
public class RemoteImageLoader extends BackgroundMediaLoader {

	public RemoteImageLoader(Context context, MediaLoadedListener listener) {
		super(context, listener);
	}

	@Override
	void load() throws Exception {
		loadServerMedia("image");
	}
}
