/*
 * Builds a dialog with an optional title and image, a caller-supplied content view, and up to
 * three buttons below it, all inside a scroll view. The constructor creates the whole view tree
 * and leaves every button hidden. A button appears only after its setXButtonAction is given a
 * Runnable. Classes in this package and subclasses reach the buttons through the protected fields,
 * for example to change text or visibility later.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvotra.components.R;
import com.obvotra.components.image.GlideHelper;
import com.obvotra.components.utils.AppUtils;

public class CustomDialog extends Dialog {

	/**
	 * Created in the constructor, so these are non-null once construction finishes.
	 */
	protected Button firstButton;
	protected Button secondButton;
	protected Button thirdButton;

	/**
	 * create a dialog with title, content and buttons
	 * 创建一个带有标题，正文和按钮的Dialog对话框
	 * @param mContext
	 * @param title
	 * @param content
	 * @param r_text
	 * @param r2_text
	 * @param r3_text
	 * @param buttonOrientation
	 * @param thumb_url 图片地址
	 * @param ok_icon   res
	 */
	public CustomDialog(Activity mContext, String title, View content, String r_text,
                        String r2_text, String r3_text, int buttonOrientation,
                        String thumb_url, int ok_icon){
		super(mContext);
		setOwnerActivity(mContext);
		// The no-title feature has to be requested before setContentView.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);


		AppUtils.logDebug("AppCustomDialog", "title: " + title);
		// A null or empty title hides the whole title frame.
		if(title == null || title.equals("")){
			findViewById(R.id.titledialog_frame).setVisibility(View.GONE);
		}else{
			TextView title_dialog = (TextView) findViewById(R.id.title_dialog);
			title_dialog.setText(title);
		}

		ScrollView scroll = (ScrollView) findViewById(R.id.scroll_content);
		// Cleared so that ll_content, added at the end, is the scroll view's only child.
		scroll.removeAllViews();

		AppUtils.logDebug("AppCustomDialog", "thumb_url: " + thumb_url);
		if(thumb_url != null && !thumb_url.equals("")){
			ImageView icon_image = ((ImageView) findViewById(R.id.icon));
			try {
                // A numeric string is treated as a drawable resource id; any other string goes to
                // the catch and loads as a URL, with no_thumb as placeholder.
                int icon = Integer.parseInt(thumb_url);
                GlideHelper.loadResourceThumb(getContext(), icon, icon_image);
                icon_image.setVisibility(View.VISIBLE);
            }catch (NumberFormatException e){
                GlideHelper.loadImageUrlWithPlaceholder(getContext(), thumb_url, icon_image, R.drawable.no_thumb);
                icon_image.setVisibility(View.VISIBLE);
            }
		}

		LinearLayout ll_content = new LinearLayout(mContext);
		LinearLayout.LayoutParams ll_content_p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ll_content_p.gravity = Gravity.CENTER;
		ll_content.setLayoutParams(ll_content_p);
		ll_content.setOrientation(LinearLayout.VERTICAL);
		ll_content.setGravity(Gravity.CENTER);
		// The content view is added before the button row, so it sits above the buttons.
		ll_content.addView(content);

		LinearLayout ll_buttons = new LinearLayout(mContext);
		LinearLayout.LayoutParams ll_buttons_p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ll_buttons_p.gravity = Gravity.BOTTOM;

		ll_buttons.setGravity(Gravity.CENTER);
		// The value is passed straight to LinearLayout, where 0 is HORIZONTAL and 1 is VERTICAL.
		ll_buttons.setOrientation(buttonOrientation);
		ll_buttons.setLayoutParams(ll_buttons_p);

		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams params2;

		// A non-zero (vertical) orientation gives full-width 40dp buttons; 0 gives fixed 140dp by
		// 40dp buttons side by side.
		if (buttonOrientation != 0) {
			//设置垂直
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					AppUtils.dpToPx(mContext, 40));
			params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					AppUtils.dpToPx(mContext, 40));
		} else {
			//水平
			params = new LinearLayout.LayoutParams(AppUtils.dpToPx(mContext, 140),
					AppUtils.dpToPx(mContext, 40));
			params2 = new LinearLayout.LayoutParams(AppUtils.dpToPx(mContext, 140),
					AppUtils.dpToPx(mContext, 40));
		}

		params.setMargins(AppUtils.dpToPx(mContext, 3), AppUtils.dpToPx(mContext, 3),
				AppUtils.dpToPx(mContext, 3), AppUtils.dpToPx(mContext, 3));
		params2.setMargins(AppUtils.dpToPx(mContext, 3), 0,
				AppUtils.dpToPx(mContext, 3), 0);

		firstButton = new Button(mContext);
		firstButton.setPadding(AppUtils.dpToPx(mContext, 10), 0, AppUtils.dpToPx(mContext, 10), 0);
		firstButton.setGravity(Gravity.CENTER);
		firstButton.setTextColor(mContext.getResources().getColor(R.color.white));
		firstButton.setBackgroundResource(R.drawable.button_draw);
		firstButton.setLayoutParams(params);

		secondButton = new Button(mContext);
		secondButton.setPadding(AppUtils.dpToPx(mContext, 10), 0, AppUtils.dpToPx(mContext, 10), 0);
		secondButton.setGravity(Gravity.CENTER);
		secondButton.setTextColor(mContext.getResources().getColor(R.color.white));
		secondButton.setBackgroundResource(R.drawable.button_draw);
		secondButton.setLayoutParams(params);

		thirdButton = new Button(mContext);
		thirdButton.setPadding(AppUtils.dpToPx(mContext, 10), 0, AppUtils.dpToPx(mContext, 10), 0);
		thirdButton.setGravity(Gravity.CENTER);
		thirdButton.setTextColor(mContext.getResources().getColor(R.color.white));
		thirdButton.setBackgroundResource(R.drawable.button_draw);
		thirdButton.setLayoutParams(params);

		firstButton.setText(r_text);
		// Hidden buttons take no space, so unused actions leave no gaps.
		firstButton.setVisibility(View.GONE);
		secondButton.setText(r2_text);
		secondButton.setVisibility(View.GONE);
		thirdButton.setText(r3_text);
		thirdButton.setVisibility(View.GONE);

		// Added in reverse order: in a horizontal row the first button is rightmost, and in a
		// vertical stack it is at the bottom.
		ll_buttons.addView(thirdButton);
		ll_buttons.addView(secondButton);
		ll_buttons.addView(firstButton);

		ll_content.addView(ll_buttons);

		scroll.addView(ll_content);
	}


	/**
	 * Replaces any earlier listener and makes the button visible.
	 */
	public void setFirstButtonAction(final Runnable r){
		firstButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				r.run();
			}
		});
		firstButton.setVisibility(View.VISIBLE);
	}

	public void setSecondButtonAction(final Runnable r2){
		secondButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                r2.run();
			}
		});
		secondButton.setVisibility(View.VISIBLE);
	}

	public void setThirdButtonAction(final Runnable r3){
		thirdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                r3.run();
			}
		});
		thirdButton.setVisibility(View.VISIBLE);
	}

}
