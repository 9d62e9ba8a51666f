package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in (stubs/) for the store's billing service, which the host binds for the app's
 * "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: sku details carry a
 * price, but a buy intent is refused (response code 1, no BUY_INTENT) and consuming answers "not
 * owned". Only a test's own call to sellNextPurchase() makes the next buy intent sell.
 */
public class StoreBillingService extends IInAppBillingService.Stub {

    public static final String PRICE = "0,99 €";

    private final Context context;
    private final Set<String> ownedTokens = new HashSet<>();
    private boolean sellNext;
    private String lastPurchaseData;

    public StoreBillingService(Context context) {
        this.context = context;
    }

    /** For a test only: the next buy intent sells. */
    public void sellNextPurchase() {
        sellNext = true;
    }

    /** The result the store's buy screen hands back after the sold purchase. */
    public Intent purchaseResult() {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", lastPurchaseData)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add(json("productId", sku, "type", type, "price", PRICE));
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!sellNext) {
            result.putInt("RESPONSE_CODE", 1);
            return result;
        }
        sellNext = false;
        String token = "token-" + sku + "-" + System.nanoTime();
        ownedTokens.add(token);
        lastPurchaseData = json("packageName", packageName, "productId", sku, "purchaseToken", token, "developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", 0);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedTokens.remove(purchaseToken) ? 0 : 8;
    }

    private static String json(String... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object.toString();
    }
}
