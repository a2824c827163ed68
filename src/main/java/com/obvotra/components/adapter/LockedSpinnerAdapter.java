package com.obvotra.components.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvotra.components.AppResources;

/**
 * This represents the locked spinner adapter, which shows a lock on each item whose lock flag is on
 */
public class LockedSpinnerAdapter extends ArrayAdapter<String> {
	LayoutInflater inflater = null;
	String[] items = null;
	/**
	 * May be null (the constructor without locks) or shorter than items; any position without an
	 * entry counts as unlocked.
	 */
	boolean[] locks = null;
	int textSize = 18;
	boolean disabled;

	/**
	 * Constructor for the spinner adapter
	 * @param context context that creates the spinner
	 * @param str_list list of items
	 * @param locks_list list of locks for the items
	 * @param inf layout inflater for the items layout
	 */
	public LockedSpinnerAdapter(Context context, String[] str_list, boolean[] locks_list,
								LayoutInflater inf) {
		// The layout given to the superclass is the same one getRowView inflates itself for both
		// the closed view and the drop-down.
		super(context, AppResources.LayoutIds.spinner_locktext_adapter, str_list);
		inflater = inf;
		items = str_list;
		locks = locks_list;		
		disabled = false;
	}

	/**
	 * Constructor for the spinner adapter without locks
	 * @param context context that creates the spinner
	 * @param str_list list of items
	 * @param inflr layout inflater for the items layout
	 */
	public LockedSpinnerAdapter(Context context, String[] str_list, LayoutInflater inflr) {
		this(context, str_list, null, inflr);		
	}

	/**
	 * set the spinner enabled or disabled
	 * @param disable enable or disable
	 */
	public void setDisabled(boolean disable) {
		// Only changes the text color (dark gray instead of white); it does not stop items from
		// being selected.
		disabled = disable;
	}

	/**
	 * set the spinner text in a given size
	 * @param size text size in sp
	 */
	public void setTextSize(int size) {
		// Applied through TextView.setTextSize(float), which takes sp. The default is 18.
		textSize = size;
	}

	@Override
	/**
	 * get the view for the drop down
	 */
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return getRowView(position, cnvtView, prnt);
	}

	@Override
	/**
	 * creates a view and returns it
	 */
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return getRowView(pos, cnvtView, prnt);
	}

	/**
	 * gets a row for a spinner item
	 * @param position position of the item
	 * @param convertView view being passed
	 * @param parent original parent viewgroup
	 * @return the inflated layout for the spinner item
	 */
	public View getRowView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = this.inflater;
		// A new row is inflated on every call and convertView is ignored. This is why the lock
		// icon only ever needs to be made visible: a fresh row starts with the layout's default
		// visibility.
		View mySpinner = (View)inflater.inflate(
				AppResources.LayoutIds.spinner_locktext_adapter, parent, false);
		TextView main_text = (TextView)mySpinner.findViewById(
				AppResources.IdRes.text_main_seen);
		main_text.setText(items[position]);
		main_text.setTextSize(textSize);
		if(!disabled) {
			main_text.setTextColor(mySpinner.getResources().getColor(AppResources.ColorRes.white));
		} else {
			main_text.setTextColor(mySpinner.getResources().getColor(AppResources.ColorRes.darkgray));
		}

		// Each part guards the next: no lock array, a position past its end, or a false entry
		// leaves the lock icon as in the layout.
		if(locks != null && position<locks.length && locks[position])
			mySpinner.findViewById(AppResources.IdRes.lock_opt).setVisibility(View.VISIBLE);

		return mySpinner;
	}

}
