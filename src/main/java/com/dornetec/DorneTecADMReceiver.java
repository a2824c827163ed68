package com.dornetec;

import com.obvotra.components.notificationsAmazon.ADMReceiver;

/**
 * Hands the ADM intents to this app's DorneTecADMMessageHandler. All handling comes from ADMReceiver.
 */
public class DorneTecADMReceiver extends ADMReceiver{

    public DorneTecADMReceiver() {
        super(DorneTecADMMessageHandler.class);
    }

}
