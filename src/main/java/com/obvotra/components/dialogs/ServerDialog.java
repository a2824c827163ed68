/*
 * Builds, without showing, a dialog that lists each configured render host URL as a radio button
 * in a RadioGroup. One host is preselected from AppConfig. OK saves the chosen host through
 * ServerManager and then runs the caller's runnable, while Cancel only closes the dialog.
 */
package com.obvotra.components.dialogs;

import android.app.Activity;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.obvotra.components.R;
import com.obvotra.components.download.ServerManager;
import com.obvotra.components.utils.AppConfig;
import com.obvotra.components.utils.AppUtils;

public class ServerDialog{

    public static CustomDialog create(final Activity activity, final Runnable runnable) {

        String title = activity.getString(R.string.choose_server);

        RadioButton[] rb  = new RadioButton[AppConfig.renderHostUrls.length];

        final RadioGroup rg = new RadioGroup(activity);

        for(int i=0; i<AppConfig.renderHostUrls.length;i++){
            rb[i]  = new RadioButton(activity);

            rb[i].setText(AppConfig.renderHostUrls[i]);

            rb[i].setTextColor(activity.getResources().getColor(R.color.white));
            rg.addView(rb[i]);
        }

        // no server chosen yet: select the first host
        if(!AppConfig.renderServerForced){
            ((RadioButton)rg.getChildAt(0)).setChecked(true);
            AppConfig.renderEndpointKey = AppConfig.renderHostUrls[0];
        }else{
            // If no host text equals the stored key, nothing is checked and OK will show the
            // toast.
            for (int i=0; i < AppConfig.renderHostUrls.length; i++){
                if(rb[i].getText().equals(AppConfig.renderEndpointKey)) {
                    ((RadioButton) rg.getChildAt(i)).setChecked(true);
                }
            }
        }

        String r_text = activity.getString(R.string.ok);
        String r2_text = activity.getString(R.string.cancel);
        String r3_text = "";

        final CustomDialog dialog = new CustomDialog(activity, title, rg, r_text, r2_text, r3_text, 1, null, 0);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                int id = rg.getCheckedRadioButtonId();
                // RadioGroup returns -1 when no button is checked.
                if(id == -1){
                    Toast.makeText(activity, R.string.select_server_first, Toast.LENGTH_LONG).show();
                }else{
                    int count = rg.getChildCount();
                    // Rows were added in array order, so child i matches renderHostUrls[i]; the
                    // third argument is true for every host except the first.
                    for(int i=0;i<count;i++){

                        RadioButton check_rb=(RadioButton)rg.getChildAt(i);
                        AppUtils.logDebug("ServerDialog", i + " checked " + check_rb.isChecked() + " getid " + check_rb.getId() + " id " + id);

                        if(check_rb.isChecked() && check_rb.getId()==id){
                            AppUtils.logDebug("ServerDialog", AppConfig.renderHostUrls[i]);
                            ServerManager.setServer(AppConfig.renderHostUrls[i], "RENDER", i>0);
                        }
                    }
                    // The caller's runnable runs only after a host was chosen, but the dialog
                    // closes in both branches.
                    runnable.run();
                }

                if (dialog != null)
                    dialog.dismiss();
            }};
        Runnable r2 = new Runnable() {

            @Override
            public void run() {
                if (dialog != null)
                    dialog.dismiss();
            }};
        dialog.setFirstButtonAction(r);
        dialog.setSecondButtonAction(r2);
        return dialog;
    }
}
