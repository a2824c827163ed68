/*
 * Lists the photos under the device's camera and pictures folders on a background thread, sorts
 * them newest first and hands them to the grid on the UI thread. Loading starts either straight
 * from onCreateView or later from onRequestPermissionsResult, once read access is granted. After
 * the adapter exists, the scroll listener grows it page by page. Both a tapped thumbnail and a
 * path returned by SocialPhotos end in openAdjust, which sends the absolute path to Adjust as
 * chosenPhoto.
 */
package com.dornetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obvotra.components.adapter.ImagesAdapter;
import com.obvotra.components.facebook.SocialPhotos;
import com.obvotra.components.fragments.BaseProgressFragment;
import com.obvotra.components.utils.AppUtils;
import com.obvotra.components.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Drawer group "Choose photo": a paged grid of the photos on the device (camera and pictures
 * folders, newest first) and a button for the social photos page. The chosen photo opens Adjust.
 */
public class PickPhotoFragment extends BaseProgressFragment {

	/**
	 * Thumbnail size in dp, also the grid's column width.
	 */
	private static final int thumbSize = 100;

	private GridView gridView;
	private View emptyView;
	/**
	 * Null until loadPhotos hands its list to the UI thread. The scroll listener checks for this.
	 * The click listener does not need to, because the grid has no items to tap before then.
	 */
	private ImagesAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.pick_photo, container, false);

		emptyView = rootView.findViewById(R.id.pick_photo_empty);
		gridView = (GridView) rootView.findViewById(R.id.pick_photo_grid);
		// setColumnWidth takes pixels, so the dp size is converted first. The thumbnails and the
		// columns then keep the same physical size on every screen density.
		gridView.setColumnWidth(AppUtils.dpToPx(getActivity(), thumbSize));

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's own file list, so the file is read from the
				// adapter and not from the view.
				openAdjust(adapter.getFile(position).getAbsolutePath());
			}
		});

		// The next page is shown once the last row of the current one comes into view.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// With 30 items loaded, 24 as the first visible item and 6 visible, 24 + 6 >= 30
				// and the next page loads. totalItemCount > 0 stops an empty grid from firing,
				// since 0 + 0 >= 0 would otherwise hold.
				if (adapter != null && !adapter.isExhausted() && totalItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount) {
					adapter.loadNextPage();
					// Without this notify the grid keeps the old count and never shows the added
					// page.
					adapter.notifyDataSetChanged();
				}
			}
		});

		rootView.findViewById(R.id.pick_photo_social).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 300 is the one onActivityResult checks for before reading
				// chosenPhoto.
				startActivityForResult(new Intent(getActivity(), SocialPhotos.class), 300);
			}
		});

		// Without the permission the grid is filled from onRequestPermissionsResult, which the
		// drawer activity forwards here.
		if (PermissionUtils.canReadExternalStorage(getActivity())) {
			loadPhotos();
		} else {
			PermissionUtils.requestReadStorage((AppCompatActivity) getActivity());
		}

		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The result can arrive after the fragment has left its activity. In that case nothing is
		// loaded and no dialog is shown.
		if (getActivity() == null) return;
		if (PermissionUtils.isPermissionGranted(grantResults)) {
			loadPhotos();
		} else {
			PermissionUtils.showReadRejectedDialog((AppCompatActivity) getActivity());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SocialPhotos returns the downloaded photo's path.
		if (requestCode == 300 && resultCode == Activity.RESULT_OK && data != null
				&& data.getStringExtra("chosenPhoto") != null) {
			openAdjust(data.getStringExtra("chosenPhoto"));
		}
	}

	private void openAdjust(String photoPath) {
		AppUtils.logDebug("PickPhotoFragment", "chosenPhoto: " + photoPath);
		// A photo has no banner audio: this also clears the previous banner's default audio.
		EditorSettings.getInstance(getActivity()).loadHdPreference(getActivity());
		Intent myIntent = new Intent(getActivity(), Adjust.class);
		myIntent.putExtra("type", "photo");
		myIntent.putExtra("chosenPhoto", photoPath);
		startActivity(myIntent);
	}

	/**
	 * Lists the photos off the UI thread, then shows them in the grid.
	 */
	private void loadPhotos() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<File> files = new ArrayList<File>();
				// Both folders append to one list. A folder that is missing or unreadable adds
				// nothing, because findPhotos stops when listFiles returns null.
				findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
				findPhotos(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
				Collections.sort(files, new Comparator<File>() {
					@Override
					public int compare(File a, File b) {
						// Comparing b before a gives descending order. If a was modified at 1000
						// and b at 2000, the result is positive, so a sorts after the newer b.
						return Long.compare(b.lastModified(), a.lastModified());
					}
				});
				AppUtils.logDebug("PickPhotoFragment", "photos found: " + files.size());

				Activity act = getActivity();
				// If the fragment was detached while the folders were being listed, the list is
				// dropped.
				if (act == null) return;
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// This is checked again because the fragment can detach between posting
						// this Runnable and running it.
						if (getActivity() == null) return;
						adapter = new ImagesAdapter(getActivity(), files, thumbSize);
						gridView.setAdapter(adapter);
						// The empty view shows only when neither folder held a matching file.
						emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		}).start();
	}

	/**
	 * Walks the tree depth first and adds files in listing order; the caller does the sorting. The
	 * name is lowercased first, so PHOTO.JPG matches as well.
	 */
	private static void findPhotos(File dir, List<File> files) {
		File[] contents = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (contents == null) return;
		for (File f : contents) {
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				// Hidden folders hold thumbnails and caches, not photos.
				if (!name.startsWith(".")) findPhotos(f, files);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				files.add(f);
			}
		}
	}
}
