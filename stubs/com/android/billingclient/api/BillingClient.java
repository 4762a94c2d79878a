// Stand-in for the Play Billing Library's BillingClient (com.android.billingclient.api). There is no Play
// store here: the connection always succeeds, every product is offered at one catalogue price, and the
// purchase flow is cancelled unless a test has staged a purchase through BillingClient.Testing. Answers
// are delivered on the main looper, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    /** Price of every product in this stand-in's catalogue, in US dollar micros. */
    private static final long PRICE_MICROS = 2_990_000L;

    /** Purchases the account owns (the store's side, shared by every client). */
    private static final List<Purchase> owned = new ArrayList<>();
    /** Purchases a test has staged: sku to the state the next billing flow for it ends in. */
    private static final Map<String, Integer> staged = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /** Test-only calls: nothing in the app calls these, so only a test can make the store report a purchase. */
    public static final class Testing {
        private Testing() {
        }

        /** The next billing flow for sku ends with a purchase in purchaseState (Purchase.PurchaseState). */
        public static void setPurchase(String sku, int purchaseState) {
            synchronized (owned) {
                staged.put(sku, purchaseState);
            }
        }

        /** The account already owns sku, so queryPurchasesAsync returns it. */
        public static void addOwnedPurchase(String sku, int purchaseState) {
            synchronized (owned) {
                owned.add(new Purchase(sku, purchaseState));
            }
        }

        /** Forgets staged and owned purchases: the store answers unpaid again. */
        public static void reset() {
            synchronized (owned) {
                staged.clear();
                owned.clear();
            }
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance("USD"));
        String price = format.format(PRICE_MICROS / 1_000_000.0);
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type, price));
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> purchases;
        synchronized (owned) {
            purchases = new ArrayList<>(owned);
        }
        post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No product given");
        }
        String sku = params.skuDetails.getSku();
        Integer state;
        final Purchase purchase;
        synchronized (owned) {
            state = staged.remove(sku);
            if (state != null) {
                purchase = new Purchase(sku, state);
                owned.add(purchase);
            } else {
                purchase = null;
            }
        }
        if (purchase == null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            final List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        Purchase found = null;
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    found = purchase;
                }
            }
        }
        final BillingResult result;
        if (found == null) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        } else {
            found.acknowledge();
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
    }
}
