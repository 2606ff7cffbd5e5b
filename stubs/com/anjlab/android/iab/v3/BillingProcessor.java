// Stand-in for the in-app billing library's BillingProcessor: billing is always available, nothing
// is purchased unless a test marks it so, and initialization is reported from the main looper.
package com.anjlab.android.iab.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BillingProcessor {
    private static final Set<String> purchased = ConcurrentHashMap.newKeySet();

    private IBillingHandler handler;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        /** purchase history restored */
        void a();

        void onBillingError(int errorCode, Throwable error);

        /** billing initialized */
        void b();
    }

    public BillingProcessor(Context context, String licenseKey, IBillingHandler billingHandler) {
        Log.i("BillingProcessor", "created");
        handler = billingHandler;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.b();
                }
            }
        });
    }

    public static boolean isIabServiceAvailable(Context context) {
        return true;
    }

    /** For tests only: marks a product as bought, or as not bought again. */
    public static void setPurchased(String productId, boolean bought) {
        if (bought) {
            purchased.add(productId);
        } else {
            purchased.remove(productId);
        }
    }

    /** is purchased */
    public boolean a(String productId) {
        boolean bought = purchased.contains(productId);
        Log.i("BillingProcessor", "isPurchased " + productId + ": " + bought);
        return bought;
    }

    /** release; the handler hears nothing more */
    public void c() {
        Log.i("BillingProcessor", "release");
        handler = null;
    }
}
