/*
 * Subclasses ADMMessageHandler so that both constructors, after calling super, set the inherited
 * activity field to Main.
 */
package com.dornetec;

import com.obvotra.components.notificationsAmazon.ADMMessageHandler;

public class DorneTecADMMessageHandler extends ADMMessageHandler {

    public DorneTecADMMessageHandler(String arg0) {
        super(arg0);
        activity = Main.class;

    }

    public DorneTecADMMessageHandler() {
        // The no-argument form passes an empty string where the other constructor passes its
        // argument.
        super("");
        activity = Main.class;

    }

}
