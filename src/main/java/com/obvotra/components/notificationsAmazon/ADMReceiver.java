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
    this(ADMMessageHandler.class);
  }

  /**
   * Hands every ADM intent to the given handler, the app's own subclass of ADMMessageHandler.
   */
  protected ADMReceiver(Class<? extends ADMMessageHandler> handler) {
    super(handler);
    AppUtils.logInfo("RECEIVER", "entro al rec original");
  }

}
