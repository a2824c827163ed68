/*
 * Supplies the rows of an ExpandableListView drawer from a list of DrawerItem groups and their
 * DrawerChildItem children. Each group row is one layout holding three stacked sections (user
 * spinner, header, normal item), and getGroupView shows one and hides the others according to the
 * item. Counters are read from the default SharedPreferences under "<key>_count", where the key is
 * groupKeys at the group's position or the child's id. Groups are matched to groupKeys by
 * position, so the two arrays must line up for counters to appear. refreshFavorites redraws the
 * visible row whose key is "favs" by running getGroupView on it again.
 */
package com.obvotra.components.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obvotra.components.AppResources;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable Adapter for the custom views in the drawer
 */
public class ExpandableDrawerAdapter extends ArrayAdapter<DrawerItem> implements ExpandableListAdapter{
	/**
	 * The application context is kept, not the one passed in, and it is used for inflating,
	 * resources and preferences.
	 */
	private Context context; //context
	int layoutResId; //the view layout
	/**
	 * Indexed by group position; each entry prefixes a "_count" preference key, and "free",
	 * "nonfree" and "favs" get extra handling below.
	 */
	String[] groupKeys; //keys for the group
	List<DrawerItem> items; //drawer items list

	/**
	 * creates the drawer adapter
	 * @param context application context
	 * @param layoutResourceID layout to use
	 * @param listItems list items for the drawer
	 * @param groupListPositionString keys for the group
	 */
	public ExpandableDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems, String[] groupListPositionString) { 
		// The same list goes to ArrayAdapter and to items, so both see the same groups.
		super(context.getApplicationContext(), layoutResourceID, listItems); 
		this.context = context.getApplicationContext();     
		this.items = listItems; 
		this.layoutResId = layoutResourceID;
		this.groupKeys = groupListPositionString;
		AppUtils.logSilent("ExpandListAdapter", "gpls.length CREATE: " + groupListPositionString.length);
		for(String s: groupListPositionString) {
			AppUtils.logSilent("ExpandListAdapter", "gpls CREATE: " + s);
		}
	} 

	/**
	 * ViewHolder to save the views
	 */
	private static class DrawerViewHolder { 
		/**
		 * Filled once when a row is inflated and stored as the row's tag, so reused rows skip the
		 * findViewById lookups.
		 */
		TextView title; 
		TextView headerTitle; 
		ImageView icon; 
		LinearLayout headerLayout;
		LinearLayout itemLayout; 
		LinearLayout spinnerLayout;
		Spinner spinner;
		ImageView expandIcon; 
		TextView newsCount;
		View divider; 
		View rowView; 
	} 

	@Override
	/**
	 * returns the number of groups in the drawer
	 */
	public int getGroupCount() {
		// Every DrawerItem is a group, headers and the spinner item included.
		return items.size();
	} 

	@Override
	/**
	 * returns the number of children in a group
	 */
	public int getChildrenCount(int group_pos) { 
		ArrayList<DrawerChildItem> chList = items.get(group_pos).getChildren(); 
		// A null children list counts as zero children, which makes the group a plain leaf.
		return (chList == null) ? 0 : chList.size(); 
	} 

	@Override
	/**
	 * returns the group in a position
	 */
	public Object getGroup(int group_pos) { 
		return items.get(group_pos); 
	} 

	@Override
	/**
	 * returns a group's child at a given position
	 */
	public Object getChild(int group_pos, int child_pos) { 
		ArrayList<DrawerChildItem> chList = items.get(group_pos).getChildren(); 
		// Returns null for a childless group; otherwise child_pos must be within the list or get
		// throws.
		return (chList == null) ? null : items.get(group_pos).getChildren().get(child_pos); 
	} 

	@Override
	/**
	 * returns the group id
	 */
	public long getGroupId(int group_pos) {
		// Ids are plain positions; child ids repeat across groups, and the combined ids below tell
		// them apart.
		return group_pos;
	} 

	@Override
	/**
	 * returns a group's child id
	 */
	public long getChildId(int group_pos, int child_pos) {
		return child_pos;
	}

	@Override
	@SuppressLint("NewApi")
	/**
	 * returns the group view
	 */
	public View getGroupView(int group_pos, boolean isExpanded, View cnvtView, ViewGroup prnt) { 

		AppUtils.logSilent("GroupPosition", ""+group_pos);
		DrawerViewHolder holder;
		// A reused convertView must carry a DrawerViewHolder tag set by this method.
		View rowView = cnvtView; 
		if(rowView == null) { 
			LayoutInflater inflater = LayoutInflater.from(context);
			holder = new DrawerViewHolder();
			rowView = inflater.inflate(layoutResId, prnt, false); 
			holder.rowView = (View)rowView.findViewById(AppResources.IdRes.custom_drawer_item); 
			holder.title = (TextView)rowView.findViewById(AppResources.IdRes.drawer_itemName); 
			holder.icon = (ImageView)rowView.findViewById(AppResources.IdRes.drawer_icon); 
			holder.spinner = (Spinner)rowView.findViewById(AppResources.IdRes.drawerSpinner); 
			holder.headerTitle = (TextView)rowView.findViewById(AppResources.IdRes.drawerTitle); 
			holder.divider =(View)rowView.findViewById(AppResources.IdRes.drawerTitle_divider); 
			holder.expandIcon = (ImageView)rowView.findViewById(AppResources.IdRes.drawer_icon_expand); 	
			holder.newsCount = (TextView) rowView.findViewById(AppResources.IdRes.drawer_icon_news);
			holder.headerLayout = (LinearLayout)rowView.findViewById(AppResources.IdRes.headerLayout);
			holder.itemLayout = (LinearLayout)rowView.findViewById(AppResources.IdRes.itemLayout); 
			holder.spinnerLayout = (LinearLayout)rowView.findViewById(AppResources.IdRes.spinnerLayout); 

			rowView.setTag(holder);
		} else {
			holder = (DrawerViewHolder) rowView.getTag(); 
		} 

		View groupDivider = (View)rowView.findViewById(AppResources.IdRes.group_divider);
		// No divider under the last group or above a header: with 5 groups, group 4 hides it, and
		// group 1 hides it if group 2 has a title. The first test short-circuits, so items.get is
		// never called past the end.
		if(group_pos == getGroupCount()-1 || items.get(group_pos+1).getTitle() != null) {
			groupDivider.setVisibility(View.GONE);
		} else {
			groupDivider.setVisibility(View.VISIBLE);
		}
		DrawerItem dItem = (DrawerItem) this.getGroup(group_pos);
		// Reset on every bind, because a reused row may have been disabled as a header.
		holder.rowView.setEnabled(true);

		// Checked in order: the spinner flag first, then a non-null title marks a header, and
		// anything else is a normal item.
		if(dItem.isUserSpinner()) {//Spinner with users
			holder.headerLayout.setVisibility(View.INVISIBLE); 
			holder.itemLayout.setVisibility(View.INVISIBLE); 
			holder.spinnerLayout.setVisibility(View.VISIBLE);

			List<SpinnerItem> userList = new ArrayList<SpinnerItem>();

			UserSpinnerAdapter swadapter = new UserSpinnerAdapter(context, AppResources.LayoutIds.custom_spinner_item, userList);
			holder.spinner.setAdapter(swadapter);
			// A new adapter and listener are set each time this row is bound.
			holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Toast.makeText(context, "User Changed", Toast.LENGTH_SHORT).show();
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});


		} else if(dItem.getTitle() != null){  //Setting the header for the drawer
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.itemLayout.setVisibility(View.INVISIBLE);  
			holder.spinnerLayout.setVisibility(View.INVISIBLE);

			holder.headerTitle.setText( dItem.getTitle() ); 
			// Header rows are disabled.
			holder.rowView.setEnabled(false);
			// A background id of 0 falls back to the default divider colour.
			if(dItem.getBackgroundResId() != 0) {
				holder.divider.setBackgroundResource(dItem.getBackgroundResId());
			} else {
				holder.divider.setBackgroundResource(AppResources.ColorRes.drawer_title_divider);
			}
		} else {  //normal view
			holder.headerLayout.setVisibility(View.INVISIBLE);
			holder.spinnerLayout.setVisibility(View.INVISIBLE);
			holder.itemLayout.setVisibility(View.VISIBLE); 

			//Setting the icon and text

			holder.title.setText( dItem.getName() );  
			// An icon id of -10000 hides the icon and instead indents the title by 12dp.
			if(dItem.getIconResId() != -10000) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(ContextCompat.getDrawable(context, dItem.getIconResId()));
				holder.title.setPadding(0, 0, 0, 0);

			} else {
				holder.icon.setVisibility(View.GONE);
				holder.title.setPadding(AppUtils.dpToPx(context, 12), 0, 0, 0);
			}

			// Only childless groups show a news counter.
			if(dItem.getChildren() == null){  //items without children are simple and do not expand or collapse
				holder.expandIcon.setVisibility(View.INVISIBLE);

				AppUtils.logSilent("ExpandListAdapter", ""+group_pos);
				AppUtils.logSilent("ExpandListAdapter", "gpls.length: " + groupKeys.length);

				// Groups past the end of groupKeys get no counter: with 3 keys, group 5 keeps it
				// hidden.
				if(groupKeys.length > group_pos && group_pos >= 0) { //news counter
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					AppUtils.logSilent("ExpandListAdapter", groupKeys[group_pos]);
					// For the key "favs" this reads "favs_count", which defaults to 0 and so stays
					// hidden when absent.
					int count = prefs.getInt(groupKeys[group_pos]+"_count", 0);
					AppUtils.logSilent("ExpandListItem", "count = "+count+", groupPosition:"+group_pos);

					if(count>0) {
						SpannableString s = new SpannableString(Integer.toString(count));
						holder.newsCount.setVisibility(View.VISIBLE);
						holder.newsCount.setBackgroundResource(AppResources.ColorRes.transparent);
						holder.newsCount.setTextColor(context.getResources().getColor(AppResources.ColorRes.list_count_number_color));
						holder.newsCount.setText(s);

						// For "nonfree" and "free", a positive premium_count or news_count makes
						// the number bold, 16sp and in the selected colour; otherwise it is drawn
						// at 14sp.
						if(groupKeys[group_pos].equals("nonfree")) {
							int premium_new_count = prefs.getInt("premium_count", 0);
							if(premium_new_count>0) {
								s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								holder.newsCount.setTextSize(16);
								holder.newsCount.setTextColor(context.getResources().getColor(AppResources.ColorRes.selected_count_number_color));
							}
							else {
								holder.newsCount.setTextSize(14);
								s.removeSpan(Typeface.BOLD);
							}
						}
						else if(groupKeys[group_pos].equals("free")) {
							int new_count = prefs.getInt("news_count", 0);
							if(new_count>0) {
								s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								holder.newsCount.setTextSize(16);
								holder.newsCount.setTextColor(context.getResources().getColor(AppResources.ColorRes.selected_count_number_color));

							}
							else {
								holder.newsCount.setTextSize(14);
								s.removeSpan(Typeface.BOLD);

							}
						} else {
							holder.newsCount.setTextSize(14);
						}
					}			
					else {
						holder.newsCount.setVisibility(View.INVISIBLE);
					} 
				} else {
					holder.newsCount.setVisibility(View.INVISIBLE);
				}  
			} else {  //items with children can expand or collapse
				holder.expandIcon.setVisibility(View.VISIBLE);
				holder.newsCount.setVisibility(View.INVISIBLE);
				// The expand icon follows isExpanded, which the list passes in.
				if(!isExpanded) {
					holder.expandIcon.setBackgroundResource(AppResources.DrawableRes.ic_action_expand);
				} else {
					holder.expandIcon.setBackgroundResource(AppResources.DrawableRes.ic_action_collapse);
				} 
			}  
		}

		// prnt must be an ExpandableListView. This step runs last, so its count colour overrides
		// any colour set above, and Jelly Bean decides between setBackgroundDrawable and
		// setBackground.
		if(((ExpandableListView) prnt).isItemChecked(group_pos)){ //select the selected items
			if (AppConfig.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				rowView.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.drawer_selected)));
			} else {
				rowView.setBackground(new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.drawer_selected)));
			} 
			holder.newsCount.setTextColor(context.getResources().getColor(AppResources.ColorRes.selected_count_number_color));
		} else {
			if (AppConfig.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				rowView.setBackgroundDrawable(null);
			} else {
				rowView.setBackground(null);
			} 
			holder.newsCount.setTextColor(context.getResources().getColor(AppResources.ColorRes.list_count_number_color));
		}
		return rowView; 
	} 

	@Override
	@SuppressLint("NewApi")
	/**
	 * get the view of a group's child
	 */
	public View getChildView(int group_pos, int child_pos, boolean is_last_child, View cnvtView, ViewGroup prnt) { 

		// Only called for existing children, so getChild does not return null here.
		final DrawerChildItem child = (DrawerChildItem) getChild(group_pos, child_pos); 
		View rowView = cnvtView;
		if (rowView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			rowView = infalInflater.inflate(AppResources.LayoutIds.expandlist_child_item, null);
		}

		rowView.findViewById(AppResources.IdRes.expandlist_child_item).setBackgroundColor(context.getResources().getColor(AppResources.ColorRes.drawer_child_color));
		View divider = rowView.findViewById(AppResources.IdRes.child_divider);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 1));
		// The last child's divider has no margins, while the others get 20dp left, 1dp top and
		// 16dp right.
		if (child_pos == getChildrenCount(group_pos) - 1) {
			params.setMargins(AppUtils.dpToPx(context, 0), AppUtils.dpToPx(context, 0), AppUtils.dpToPx(context, 0), AppUtils.dpToPx(context, 0));
		} else {
			params.setMargins(AppUtils.dpToPx(context, 20), AppUtils.dpToPx(context, 1), AppUtils.dpToPx(context, 16), AppUtils.dpToPx(context, 0));
		}
		divider.setLayoutParams(params);

		TextView txtListChild = (TextView) rowView.findViewById(AppResources.IdRes.tvChild); 
		txtListChild.setText(child.getName().toString());
		// The child's tag rides on the text view so click handlers can read it.
		txtListChild.setTag(child.getTag());

		ImageView icon = (ImageView) rowView.findViewById(AppResources.IdRes.drawer_child_icon);

		// Only positive resource ids show an icon; 0 or below hides it.
		if(child.getIconResId()>0){
			icon.setVisibility(View.VISIBLE);
			icon.setBackgroundResource(child.getIconResId());
		} else {
			icon.setVisibility(View.GONE);
		}

		TextView number_total = (TextView) rowView.findViewById(AppResources.IdRes.child_icon_number);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Child counters use the child's id plus "_count", defaulting to 0.
		int count = prefs.getInt(child.getId()+"_count", 0);

		if(count>0) {
			number_total.setVisibility(View.VISIBLE);
			number_total.setText(Integer.toString(count));
		}
		else {
			number_total.setVisibility(View.INVISIBLE);
		} 

		// Selection is read from the list's checked state at position child_pos + 100.
		if(((ExpandableListView) prnt).isItemChecked(child_pos+100)){
			if (AppConfig.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				rowView.setBackgroundColor(context.getResources().getColor(AppResources.ColorRes.drawer_selected));
			} else {
				rowView.setBackground(new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.drawer_selected)));
			}
			number_total.setTextColor(context.getResources().getColor(AppResources.ColorRes.selected_count_number_color));
		} else {
			// Unselected rows are repainted with the child colour, because a reused view may still
			// show the selected colour.
			if (AppConfig.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
				rowView.setBackgroundColor(context.getResources().getColor(AppResources.ColorRes.drawer_child_color));
			} else {
				rowView.setBackground(new ColorDrawable(context.getResources().getColor(AppResources.ColorRes.drawer_child_color)));
			}
			number_total.setTextColor(context.getResources().getColor(AppResources.ColorRes.list_count_number_color));
		}
		return rowView; 
	} 

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected.
		return true;
	}

	@Override
	/**
	 * define what happens when a group is expanded: nothing
	 */
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	/**
	 * define what happens when a group is collapsed: nothing
	 */
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	/**
	 * get the child id on a group , given a position
	 */
	public long getCombinedChildId(long groupId, long childId) {
		// With group 2 and child 3 the result is 20003.
		return 10000L * groupId + childId;
	}

	@Override
	/**
	 * get the group id, given a position
	 */
	public long getCombinedGroupId(long groupId) {
		return 10000L * groupId;
	}

	/**
	 * refresh the favorites number, update the view given the parent
	 * @param parent parent expandable list view
	 */
	public void refreshFavorites(ExpandableListView parent) {
		// Every key equal to "favs" is handled, and its group index is converted to a flat
		// position and then to a visible child index.
		for(int i=0; i<groupKeys.length; i++) {
			if(groupKeys[i].equals("favs")) {
				int flatPos = parent.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i));
				View rowView = parent.getChildAt(flatPos - parent.getFirstVisiblePosition());
				// The row is null when it is scrolled off screen, and then it is skipped;
				// otherwise it is rebound in place as collapsed.
				if(rowView != null)
					getGroupView(i, false, rowView, parent);
			}
		}
	}
}
