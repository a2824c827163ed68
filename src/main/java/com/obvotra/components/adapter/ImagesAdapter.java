package com.obvotra.components.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvotra.components.AppResources;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.image.ImageUtils;
import com.obvotra.components.utils.AppUtils;

import java.io.File;
import java.util.List;

/**
 * This represents the images adapter, an adapter for use in a grid or list, having a page size
 */

public class ImagesAdapter extends BaseAdapter { 

    /**
     * With an empty list, the constructor leaves inflater null and count at 0.
     */
    private LayoutInflater inflater = null; //layout inflater for the layout
    private Bitmap placeholderBitmap; //place holder bitmap image

    private int pageSize = 15; //the number of elements in a page
    private int count = 0; //number of elements

    private int page = 1; //the current page, defaults to 1

    private boolean hasMore = true; //does it have more pages

    private List<File> files; //list of the files

    private int thumbSize; //the size of the thumbnail image
    private int thumbPixels; //the size of the thumbnail in pixels

    private ImageViewHolder holder; //view holder for this

    /**
     * Constructor for the images adapter
     * @param a activity that calls this adapter
     * @param paths list of paths
     * @param s the thumbnail size
     */
    public ImagesAdapter(Activity a, List<File> paths, int s){
        if(paths.size()==0) {
            AppUtils.logError("ImagesAdapter", "No Files in List");
            files = paths;
        }
        else {
            inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            files = paths;
            // The first page shows at most pageSize files. For example, 40 files give a count of
            // 15.
            count = Math.min(pageSize, files.size());
            thumbSize = s;
            thumbPixels = AppUtils.dpToPx(a, thumbSize);
        }
    }

    /**
     * clears the adapter, removing all its files and the inflater
     */

    public void clear(){
        // files is the same list the caller passed in, so clearing it here empties the caller's
        // list too.
        files.clear();
        count = 0;
        inflater=null;
    }

    /**
     * checks if the last page retrieved less elements than the pagesize, meaning that there are no more pages
     * @return true if there are no more pages, false otherwise
     */

    public boolean isExhausted(){
        return !hasMore;
    }

    /**
     * load Next Page if it has more, change count page variables.
     */
    public void loadNextPage(){
        if(hasMore) {
            page += 1;
            // Each call grows the count by one page, capped at the list size. With 40 files, page
            // 2 gives 30; page 3 gives min(45, 40) = 40, and since 40 is not 45 paging stops. With
            // exactly 30 files, page 2 gives 30 and paging continues; page 3 then gives 30, which
            // ends paging without adding files.
            count = Math.min(page * pageSize, files.size());
            AppUtils.logDebug("ImagesAdapter", "list_size = " + count + ", curr_page: " + page);
            if (count != page * pageSize) hasMore = false;
        }

    }

    @Override
    /**
     * returns the count
     */
    public int getCount() {
        return count;
    }

    @Override
    /**
     * return the item in the given position
     */
    public Object getItem(int position) {
        return getFile(position);
    }

    /**
     * returns the file in the given position
     * @param position position of the file
     * @return given position file
     */
    public File getFile(int position){
        return files.get(position);
    }

    @Override
    /**
     * returns the item id
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    /**
     * creates and returns the view
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View current = convertView;
        if(current==null){
            // The frame and card are sized to a square of thumbPixels only when the view is
            // inflated; recycled views keep that size.
            current = inflater.inflate(AppResources.LayoutIds.fbgrid, parent, false);
            (current.findViewById(AppResources.IdRes.image_frame)).setLayoutParams(
                    new AbsListView.LayoutParams(thumbPixels, thumbPixels));
            (current.findViewById(AppResources.IdRes.card)).setLayoutParams(
                    new FrameLayout.LayoutParams(thumbPixels, thumbPixels));

            holder = new ImageViewHolder();
            holder.image = (ImageView) current.findViewById(AppResources.IdRes.image);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            current.setTag(holder);
        }
        else{
            holder = (ImageViewHolder) current.getTag();
        }

        File pathItem = getFile(position);
        if(pathItem!=null) {
            // The placeholder is loaded on first use and loaded again if its bitmap has been
            // recycled.
            if (placeholderBitmap == null || placeholderBitmap.isRecycled()) {
                placeholderBitmap = GlideHelper.loadBitmapResource(current.getContext(),
                        AppResources.DrawableRes.no_thumb);
            }
            ImageUtils.loadThumbnail(pathItem, holder.image, 300, placeholderBitmap, false);
        }
        else {
            GlideHelper.loadResourceThumb(current.getContext(),
                    AppResources.DrawableRes.no_thumb, holder.image);
        }
        return current;
    }

    private static class ImageViewHolder { 

        public ImageView image; 

    } 

}
