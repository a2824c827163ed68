/*
 * Reads the stored purchases JSON from the default SharedPreferences while holding a static lock.
 */
package com.obvotra.components.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvotra.components.utils.AppUtils;

/**
 * provides methods to safely read purchases json
 * 提供方法来安全读取当前的json
 */

public class PurchaseStore {

    /**
     * A single lock shared by every call in the process.
     */
    private static Object LOCK = new Object();


    public static String getPurchasesJson(Context context) {
        AppUtils.logSilent("BuyItem","getPurchasesJSON");
        synchronized (LOCK) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // With no stored value, this returns JSON whose "data" array is empty.
            return settings.getString("purchases_JSON", "{ \"data\":[ ] }");
        }
    }

}
