/*
 * Keeps two maps of marks keyed by media id: loadedMarks, read once from the state handler when an
 * id is first added, and marks, which taps and select all or none change. getView draws each tile
 * from marks, hasChanges compares the two maps for the items shown, and saveMediaStates writes
 * marks back through the handler and then saves. Every item must go through addImage before the
 * grid asks for its view, since isMarked expects an entry for each shown id.
 */
package com.norrezo.monrepertoire.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrezo.monrepertoire.media.MediaBackupStateHandler;
import com.syncclient.core.media.MediaItem;
import com.syncclient.core.media.MediaStateHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The grid of the device's media: a tile per item (a coloured placeholder with the item's name)
 * and a check box showing whether it is marked for backup. Tapping a tile toggles its mark. The
 * marks are changed in the state handler only by saveMediaStates().
 */
public class GalleryAdapter extends BaseAdapter {

	/** Column width of the screen_gallery grid, in dp. */
	private static final int COLUMN_WIDTH_DP = 100;

	private final Context context;
	private final MediaStateHandler stateHandler;
	/**
	 * The items shown, in grid order; removeAllItem clears this list but not the marks.
	 */
	private final List<MediaItem> items = new ArrayList<MediaItem>();
	/** The marks as the state handler had them when each item was first added. */
	private final Hashtable<String, Boolean> loadedMarks = new Hashtable<String, Boolean>();
	/** The marks as the user sets them. */
	private final Hashtable<String, Boolean> marks = new Hashtable<String, Boolean>();
	private int tileSize;

	public GalleryAdapter(Context context, int width) {
		this(context, width, MediaBackupStateHandler.getInstance(context));
	}

	/**
	 * Takes the state handler as a parameter so RestoreGalleryAdapter can supply another one.
	 */
	protected GalleryAdapter(Context context, int width, MediaStateHandler stateHandler) {
		this.context = context;
		this.stateHandler = stateHandler;
		setViewWidth(width);
	}

	public void addImage(MediaItem media) {
		items.add(media);
		// An id seen before, for example after removeAllItem and a reload, keeps the mark the user
		// set rather than reading the handler again.
		if (!loadedMarks.containsKey(media.getId())) {
			boolean marked = stateHandler.isMarkedForSync(media);
			loadedMarks.put(media.getId(), marked);
			marks.put(media.getId(), marked);
		}
	}

	public void removeAllItem() {
		items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private boolean isMarked(int position) {
		return marks.get(items.get(position).getId()).booleanValue();
	}

	/** True when a shown item's mark differs from the one it had when loaded. */
	public boolean hasChanges() {
		for (MediaItem media : items) {
			// Only items currently shown are compared; marks left from items removed by
			// removeAllItem do not count.
			if (!marks.get(media.getId()).equals(loadedMarks.get(media.getId()))) return true;
		}
		return false;
	}

	/** Hands the shown items' marks to the state handler and saves them. */
	public void saveMediaStates() {
		for (MediaItem media : items) {
			// Every shown item is written, changed or not, and saveStates runs once after the
			// loop.
			if (marks.get(media.getId()).booleanValue()) stateHandler.markMediaForSync(media, false);
			else stateHandler.unmarkMediaForSync(media, false);
		}
		stateHandler.saveStates();
	}

	/** The grid fits as many columns of COLUMN_WIDTH_DP as the width holds; tiles are square. */
	public void setViewWidth(int width) {
		int column = (int) (COLUMN_WIDTH_DP * context.getResources().getDisplayMetrics().density);
		// Columns are width divided by the column size in px, at least 1, and tiles share the
		// width evenly. For width 1080 at density 3.0, the column is 300 px, 1080 / 300 gives 3
		// columns, and tiles are 360 px. A width of 0 gives a tile size of 0.
		tileSize = width / Math.max(1, width / Math.max(1, column));
		notifyDataSetChanged();
	}

	public void selectAll() {
		setAll(true);
	}

	public void selectNone() {
		setAll(false);
	}

	private void setAll(boolean marked) {
		for (MediaItem media : items) {
			marks.put(media.getId(), marked);
		}
		// Redraws so the check boxes show the new marks.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout tile = (FrameLayout) convertView;
		// A recycled tile already has its three children in this order, which the index casts
		// below rely on: image 0, name 1, check box 2.
		if (tile == null) {
			tile = new FrameLayout(context);
			tile.addView(new ImageView(context));
			TextView name = new TextView(context);
			name.setGravity(Gravity.BOTTOM);
			name.setTextColor(Color.WHITE);
			tile.addView(name);
			CheckBox check = new CheckBox(context);
			// The tile takes the taps.
			check.setClickable(false);
			check.setFocusable(false);
			tile.addView(check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			tile.setOnClickListener(onTileClickListener);
		}
		// Set on every call, since setViewWidth can change tileSize after tiles were made.
		tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileSize));
		MediaItem media = items.get(position);
		// A null MIME type counts as not a video; the colour is the only difference between the
		// two kinds.
		boolean isVideo = media.getMimeType() != null && media.getMimeType().startsWith("video");
		((ImageView) tile.getChildAt(0)).setImageDrawable(new ColorDrawable(isVideo ? 0xFF37474F : 0xFF546E7A));
		((TextView) tile.getChildAt(1)).setText(media.getName());
		((CheckBox) tile.getChildAt(2)).setChecked(isMarked(position));
		// The position lets the one shared click listener find the item behind a recycled tile.
		tile.setTag(Integer.valueOf(position));
		return tile;
	}

	private final View.OnClickListener onTileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View tile) {
			String id = items.get(((Integer) tile.getTag()).intValue()).getId();
			// Changes only the in-memory mark; nothing reaches the state handler until
			// saveMediaStates.
			marks.put(id, !marks.get(id).booleanValue());
			notifyDataSetChanged();
		}
	};
}
