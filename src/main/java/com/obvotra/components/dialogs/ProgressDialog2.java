/*
 * Builds a title-less progress window from a layout resource, showing a message given as a string
 * resource id and a cancel button whose click handling is supplied by the caller. Because
 * setCancelable(false) is set, back presses and outside taps do not close it.
 */
package com.obvotra.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obvotra.components.R;

/**
 * A non-cancelable progress dialog that shows a message
 * and a cancel button.
 */
public class ProgressDialog2 extends Dialog
{

	public ProgressDialog2(Context context,
                            int theme,
                            int text,
                            boolean show_progress_icon,
                            View.OnClickListener onClickListener)
	{
		super(context, theme);
		// Android requires window features to be requested before setContentView, otherwise it
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
  		setContentView(R.layout.progress_layout);
  		setCancelable(false);

  		((TextView)findViewById(R.id.text)).setText(text);
  		findViewById(R.id.cancel_button).setOnClickListener(onClickListener);

        ((Button)findViewById(R.id.cancel_button)).setTextColor(context.getResources().getColor(R.color.white));
	}
}
