/*
 * Draws SpinnerItem entries as rows with an icon, a name and an email. The closed spinner and its
 * dropdown share one row builder, and a holder stored in each row's tag avoids repeated view
 * lookups.
 */
package com.obvotra.components.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvotra.components.AppResources;

import java.util.List;

public class UserSpinnerAdapter extends ArrayAdapter<SpinnerItem>{

	Context context; 
	int layoutResId; 
	List<SpinnerItem> items;

	public UserSpinnerAdapter(Context context, int layoutResourceID, List<SpinnerItem> spinnerDataList) { 
		super(context, layoutResourceID, spinnerDataList);         
		this.context = context;
		this.layoutResId = layoutResourceID;         
		this.items = spinnerDataList;     
	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return getRowView(position, cnvtView, prnt);
	}

	@Override     
	public View getView(int pos, View cnvtView, ViewGroup prnt) {         
		return getRowView(pos, cnvtView, prnt);     
	}      

	/**
	 * Both getView and getDropDownView land here. A convertView passed in must carry a
	 * UserViewHolder tag set by this method.
	 */
	public View getRowView(int pos, View cnvtView, ViewGroup prnt) {
		UserViewHolder holder;
		View rowView = cnvtView;
		if(rowView==null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(layoutResId, prnt, false);  

			holder = new UserViewHolder();  
			holder.icon = (ImageView)rowView.findViewById(AppResources.IdRes.left_pic);
			holder.name = (TextView)rowView.findViewById(AppResources.IdRes.text_main_name);  
			holder.email =(TextView)rowView.findViewById(AppResources.IdRes.sub_text_email);  
			rowView.setTag(holder);  
		} else {
			holder = (UserViewHolder) rowView.getTag();   
		}
		// pos indexes the list given to the constructor, and the icon id must resolve to a
		// drawable for ContextCompat.
		SpinnerItem hero = items.get(pos); 

		holder.icon.setImageDrawable(ContextCompat.getDrawable(context, hero.getIconResId()));
		holder.name.setText(hero.getName()); 
		holder.email.setText(hero.getEmail());  
		return rowView;     
	}    


	private static class UserViewHolder    
	{  
		ImageView icon;
		TextView name;     
		TextView email;
	}  

}
