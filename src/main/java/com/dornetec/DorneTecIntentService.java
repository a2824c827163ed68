/*
 * Subclasses GcmIntentService and sets the inherited serviceClass field to Main on construction.
 */
package com.dornetec;

import com.obvotra.components.notifications.GcmIntentService;

public class DorneTecIntentService extends GcmIntentService {

    public DorneTecIntentService() {
        serviceClass = Main.class;

    }

}
