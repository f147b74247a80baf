/*
 * Wraps the Play Billing client to query in-app purchase history and to launch purchase flows from
 * one activity. Both operations pass a job to getClient, which builds and connects the client on
 * first use and then runs the job. A single _processing flag allows only one operation at a time,
 * and starting a second one throws. Successful history results and purchase updates become product
 * id arrays delivered to the listener on the UI thread. The flag is cleared when the response,
 * update or error arrives.
 */
package com.dradetia.wigglegram.app;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PaymentManager implements PurchasesUpdatedListener {
    private final String TAG = PaymentManager.class.getName();

    private final Activity _activity;
    private final PaymentManagerListener _listener;
    private BillingClient _client;
    /**
     * Set when loadHistory or buy starts. Cleared in the history response, onPurchasesUpdated, or
     * a job's onError.
     */
    private boolean _processing;

    public interface PaymentManagerListener {
        void onReloadPayments(String[] ids);
    }

    public PaymentManager(Activity activity, PaymentManagerListener listener) {
        if (activity == null)
            throw new NullPointerException("activity");
        if (listener == null)
            throw new NullPointerException("listener");

        _activity = activity;
        _listener = listener;
    }

    public boolean isProcessing() {
        return _processing;
    }

    public void loadHistory() {
        if (_processing)
            throw new IllegalStateException("Is processing now.");

        _processing = true;
        getClient(new ClientJob() {
            @Override
            public void onReady() {
                _client.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                        Log.d(TAG, "Received purchase history, response code = " + responseCode);

                        if (responseCode == BillingClient.BillingResponse.OK) {
                            fireOnReloadPayments(purchases);
                        }

                        // Cleared for every response code, so a failed query ends without a
                        // listener call.
                        _processing = false;
                    }
                });
            }

            @Override
            public void onError() {
                _processing = false;
            }
        });
    }

    public void buy(final String productId) {
        if (_processing)
            throw new IllegalStateException("Is processing now.");

        _processing = true;
        getClient(new ClientJob() {
            @Override
            public void onReady() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(productId)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

                // _processing stays set until onPurchasesUpdated arrives, because this object is
                // the client's purchase listener.
                _client.launchBillingFlow(_activity, flowParams);
            }

            @Override
            public void onError() {
                _processing = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated, code = " + responseCode);

        if (responseCode == BillingClient.BillingResponse.OK) {
            fireOnReloadPayments(purchases);
        }

        // Non-OK codes, such as a cancelled purchase, skip the listener but still release the
        // flag.
        _processing = false;
    }

    private void getClient(final ClientJob job) {
        // The first call creates the client with this object as purchase listener and connects;
        // the job runs from the setup callback.
        if (_client == null) {
            _client = BillingClient.newBuilder(_activity).setListener(this).build();
            _client.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int responseCode) {
                    if (responseCode == BillingClient.BillingResponse.OK) {
                        job.onReady();
                    }
                    else {
                        Log.e(TAG, "Can not connect to billing service, code = " + responseCode);
                        job.onError();
                    }
                }

                // A disconnect is not handled here. Because _client is never reset, later calls
                // find isReady false and fail through onError.
                @Override
                public void onBillingServiceDisconnected() {
                    // NOP
                }
            });
        }
        else if (_client.isReady()) {
            job.onReady();
        }
        else {
            Log.e(TAG, "Client is not ready.");
            job.onError();
        }
    }

    /**
     * A null list yields an empty array. Otherwise the SKUs come out in list order, one per
     * purchase, duplicates included.
     */
    private String[] getPurchasesIds(List<Purchase> purchases) {
        Collection<String> ids = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                ids.add(purchase.getSku());
            }
        }

        String[] array = new String[ids.size()];
        ids.toArray(array);
        return array;
    }

    private void fireOnReloadPayments(final List<Purchase> purchases) {
        // The purchase list is captured and converted to ids on the UI thread, just before the
        // listener is called.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _listener.onReloadPayments(getPurchasesIds(purchases));
            }
        });
    }

    private interface ClientJob {
        void onReady();
        void onError();
    }
}
