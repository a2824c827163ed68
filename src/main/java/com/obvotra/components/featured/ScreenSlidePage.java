/*
 * Shows user creations one per page in a ViewPager, starting at the position passed in the "id"
 * extra. The pager adapter is created from the adapter returned by
 * UserCreationsAdapter.getInstance and is cleared in onDestroy. The arrow images step one page
 * back or forward. Tapping the pager toggles both arrows between hidden and visible with an
 * animation.
 */
package com.obvotra.components.featured;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.obvotra.components.AppResources;
import com.obvotra.components.activities.BaseActivity;
import com.obvotra.components.utils.AppUtils;

public class ScreenSlidePage extends BaseActivity {

	CreationsPagerAdapter pagerAdapter;
	ViewPager pager;
	ImageView leftArrow;
	ImageView rightArrow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.LayoutIds.viewpager);

		AppUtils.setActionBarTitle(this, getString(AppResources.StringIds.users_creations), AppResources.IdRes.usercreationpreview_header);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent p = getIntent();
		// Treated as a pager position, not an item id; getExtras must be non-null, and a missing
		// key reads as 0.
		int position = p.getExtras().getInt("id");

		UserCreationsAdapter imageAdapter =  UserCreationsAdapter.getInstance(this, null, false);

		pagerAdapter = CreationsPagerAdapter.createInstance(this.getSupportFragmentManager(), imageAdapter);
		AppUtils.logDebug("ScreenSlidePage", "After new AdapterPage");

		pager = (ViewPager) findViewById(AppResources.IdRes.pager);

		pager.setAdapter(pagerAdapter);
		AppUtils.logDebug("ScreenSlidePage", "After set AdapterPage");

		// Called before setCurrentItem so that the pager sees the current count when it positions
		// itself on the requested page.
		pagerAdapter.notifyDataSetChanged();
		AppUtils.logDebug("ScreenSlidePage", "After notifyDataSetChanged");

		pager.setCurrentItem(position);
		AppUtils.logDebug("ScreenSlidePage", "After setCurrentItem");

		leftArrow = (ImageView) findViewById(AppResources.IdRes.left_arrow);
		rightArrow = (ImageView) findViewById(AppResources.IdRes.right_arrow);

		leftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int position = pager.getCurrentItem();
				// Guards the lower end so the left arrow never asks for page -1.
				if(position != 0){
					pager.setCurrentItem(--position);
				}
			}
		});

		rightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
                // No upper check here; ViewPager clamps the index to the last page, so a tap on
                // the last page keeps it in place.
                pager.setCurrentItem(++position);

			}
		});

		// Each arrow is toggled on its own visibility, so both stay in step only as long as they
		// start in the same state.
		pager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(leftArrow.getVisibility() == View.VISIBLE){
					Animation out = AnimationUtils.makeOutAnimation(getBaseContext(), true);
					leftArrow.startAnimation(out);
					leftArrow.setVisibility(View.INVISIBLE);
				}
				else{
					Animation in = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
					leftArrow.startAnimation(in);
					leftArrow.setVisibility(View.VISIBLE);
				}

				if(rightArrow.getVisibility() == View.VISIBLE){
					Animation out = AnimationUtils.makeOutAnimation(getBaseContext(), true);
					rightArrow.startAnimation(out);
					rightArrow.setVisibility(View.INVISIBLE);
				}
				else{
					Animation in = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
					rightArrow.startAnimation(in);
					rightArrow.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cleared through the adapter before the field is dropped, so the next ScreenSlidePage
		// creates a fresh instance through createInstance.
		pagerAdapter.clearInstance();
		pagerAdapter = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		 	// The action bar's up button behaves exactly like the back button.
		 	case android.R.id.home:
                onBackPressed();
                return true;
		}
        return super.onOptionsItemSelected(item);
	}

}
