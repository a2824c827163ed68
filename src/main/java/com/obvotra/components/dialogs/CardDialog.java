package com.obvotra.components.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obvotra.components.R;
import com.obvotra.components.activities.BaseDrawerActivity;
import com.obvotra.components.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the names of a NamedItem list in a dialog anchored at the screen position of a clicked
 * view. onClick refills the adapter, registers the dialog with the owning activity and shows it.
 * Tapping a row dismisses the dialog and calls clear() on the item at that position.
 */
public class CardDialog extends Dialog implements android.view.View.OnClickListener {

    private ListView listView;
    private List<NamedItem> cards;
    private ArrayAdapter<String> adapter;

    public CardDialog(final Activity activity, final List<NamedItem> list_item_card) {

        super(activity, R.style.CardDialogTheme);
        setOwnerActivity(activity);
        cards = list_item_card;
        // The no-title feature has to be requested before setContentView.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_dialog);

        listView = (ListView) findViewById(R.id.card_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                AppUtils.logDebug("CardDialog", "Entro on Item Click, " + position);
                CardDialog.this.dismiss();
                // Indexes the constructor's list, which is the same list cards refers to, so row
                // positions match the names built in onClick.
                list_item_card.get(position).clear();
            }

        });

    }

    @Override
    public void onClick(View view) {

        // Rebuilt on every click, so the rows reflect the list's current contents.
        List<String> strings = new ArrayList<String>();

        for (int i = 0; i < cards.size(); i++) {
            strings.add(cards.get(i).getName());
        }

        // The owner activity must be a BaseDrawerActivity for the setCardDialog cast below.
        adapter = new ArrayAdapter<String>(getContext().getApplicationContext(), R.layout.list_item, strings);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        ((BaseDrawerActivity) getOwnerActivity()).setCardDialog(this);
        
        // getLocationOnScreen fills this array with the view's x and y.
        int[] pos = {0,0};
        view.getLocationOnScreen(pos);
        WindowManager.LayoutParams wmlp = this.getWindow().getAttributes();

        // With TOP|LEFT gravity, x and y are offsets from the top-left, so the dialog's corner
        // lands at the clicked view's corner.
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = pos[0];  //x position
        wmlp.y = pos[1];   //y position
        show();

    }
}
