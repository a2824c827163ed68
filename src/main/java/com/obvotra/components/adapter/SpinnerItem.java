/*
 * Holds one spinner row's icon resource id, name and e-mail. All three are set once in the
 * constructor, and each getter simply returns its field.
 */
package com.obvotra.components.adapter;

/**
 * One user account row of the drawer's user spinner: icon, name and e-mail.
 */
public class SpinnerItem {

    private final int iconResId;
    private final String name;
    private final String email;

    public SpinnerItem(int iconResId, String name, String email) {
        this.iconResId = iconResId;
        this.name = name;
        this.email = email;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
