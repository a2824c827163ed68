package com.dornetec;

import com.obvotra.components.notifications.GcmBroadcastReceiver;

public class DorneTecBroadcastReceiver extends GcmBroadcastReceiver {

    /**
     * Points the inherited serviceClass at this app's DorneTecIntentService.
     */
    public DorneTecBroadcastReceiver() {
        serviceClass = DorneTecIntentService.class;
    }

}
