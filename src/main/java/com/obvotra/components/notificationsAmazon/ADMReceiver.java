package com.obvotra.components.notificationsAmazon;

import com.amazon.device.messaging.ADMMessageReceiver;
import com.obvotra.components.utils.AppUtils;

/**
 * BroadcastReceiver for ADM Messenger intents.
 */
public class ADMReceiver extends ADMMessageReceiver {

  /**
   * Constructs a new ADMReceiver.
   */
  public ADMReceiver() {
    // Hands every ADM intent to ADMMessageHandler, which the base class runs for each event.
    super(ADMMessageHandler.class);
    AppUtils.logInfo("RECEIVER", "entro al rec original");
  }

}
