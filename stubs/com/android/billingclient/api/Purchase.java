// Stand-in for the Play Billing Library's Purchase (com.android.billingclient.api): one purchase held by
// the stand-in store of BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final ArrayList<String> products = new ArrayList<>();
    private final int purchaseState;
    private final String purchaseToken = UUID.randomUUID().toString();
    private volatile boolean acknowledged;

    /**
     * The library parses an unchanging Purchase from JSON and a signature; here a sku, a state and
     * a random token, and acknowledge() flips it.
     */
    Purchase(String sku, int purchaseState) {
        this.products.add(sku);
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    void acknowledge() {
        acknowledged = true;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return new ArrayList<>(products);
    }

    public ArrayList<String> getSkus() {
        return new ArrayList<>(products);
    }
}
