package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quatavia.musicshaker.billing.Inventory;
import com.quatavia.musicshaker.billing.Purchase;
import com.quatavia.musicshaker.billing.SkuDetails;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing (a billing service, not rebuilt here; README:
 * stubs/). It answers unpaid: each product of its catalogue has details, nothing is purchased,
 * and every purchase ends unpaid. Only a test may record a purchase (recordPurchase).
 */
public class PlayStore {

    public interface SetupListener {
        void onSetupFinished(boolean success);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean bought);
    }

    /** The products the store sells: id, title, price. */
    private static final String[][] CATALOGUE = {
        { "sm_wave_over", "Wave over", "0.99" },
        { "sm_pocket", "Pocket", "0.99" },
        { "sm_hammer", "Hammer", "0.99" },
        { "sm_custom", "Custom", "0.99" },
        { "all_features", "All sensor modes", "2.99" },
    };

    private static final Set<String> purchases = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public PlayStore(Context context) {
    }

    /** For tests only: the user owns this product. */
    public static void recordPurchase(String sku) {
        purchases.add(sku);
    }

    /** For tests only: the user owns nothing. */
    public static void clearPurchases() {
        purchases.clear();
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(true);
            }
        });
    }

    /** The details of the products asked for that the store sells, and the ones owned. */
    public Inventory queryInventory(List<String> skus) {
        Inventory inventory = new Inventory();
        for (String[] product : CATALOGUE) {
            if (skus.contains(product[0])) {
                inventory.addSkuDetails(new SkuDetails(product[0], product[1], product[2]));
                if (purchases.contains(product[0])) {
                    inventory.addPurchase(product[0], new Purchase());
                }
            }
        }
        return inventory;
    }

    /** The purchase flow: here it ends unpaid. */
    public void launchPurchaseFlow(Activity activity, final String sku, final PurchaseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(sku, false);
            }
        });
    }
}
