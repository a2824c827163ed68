package com.dornetec;

import com.obvotra.components.notificationsAmazon.ADMReceiver;

/**
 * Adds no behaviour of its own. All handling comes from ADMReceiver.
 */
public class DorneTecADMReceiver extends ADMReceiver{

}
