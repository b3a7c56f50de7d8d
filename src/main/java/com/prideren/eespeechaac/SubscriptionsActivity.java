/*
 * Shows the app's two subscription products with price and purchase state, and starts a purchase
 * when one is tapped. onCreate builds an IabHelper and starts its asynchronous setup. When setup
 * succeeds, loadSubscriptions queries the inventory for both SKUs, adds rows, and saves a per-SKU
 * flag in the "EES" shared preferences. A tapped row starts the purchase flow, and its result
 * returns through onActivityResult to the helper, which calls the purchase listener. After dispose
 * the helper field is null, and every billing method checks for that and then does nothing.
 */
package com.prideren.eespeechaac;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prideren.common.EESSubscription;
import com.prideren.common.IRecyclerViewItemListener;
import com.prideren.util.IabHelper;
import com.prideren.util.IabResult;
import com.prideren.util.Inventory;
import com.prideren.util.Purchase;
import com.prideren.util.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsActivity extends AppCompatActivity implements IRecyclerViewItemListener {


    /**
     * Set to null by dispose after a setup or query failure, or on destroy. Each method checks it
     * before use.
     */
    IabHelper iabHelper;
    private List<EESSubscription> subscriptions;
    private List<Purchase> purchases;
    private IAPAdapter iapAdapter;
    private LinearLayoutManager linearLayoutManager;

    /**
     * These two SKU ids are queried, matched against purchase results, and used as keys in shared
     * preferences.
     */
    private static final String monthlySubscription = "com.prideren.eespeechaac.monthly";
    private static final String annuallySubscription = "com.prideren.eespeechaac.annually";


    /**
     * Passed to the purchase flow. handleActivityResult uses it to recognize the flow's result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = 10001;

    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriptions);

        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        // Helper debug output uses the tag "TEST", the same tag this class logs under.
        iabHelper.enableDebugLogging(true, "TEST");
        iabSetup();

        subscriptions = new ArrayList<>();
        purchases = new ArrayList<>();

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView = findViewById(R.id.recyclerSubscriptions);
        recyclerView.setLayoutManager(linearLayoutManager);
        iapAdapter = new IAPAdapter(this, subscriptions, this);

        recyclerView.setAdapter(iapAdapter);

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //Lets set up our in app billing
    private void iabSetup() {
        if (iabHelper != null) {
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult iabResult) {
                    //If setup fails, then dispose
                    if (iabResult.isFailure()) {
                        Log.d("TEST", "Problem setting up In-app Billing: " + iabResult);
                        // After a failed setup the helper is disposed and nulled, so
                        // loadSubscriptions and purchases are skipped.
                        dispose();
                    }
                    if (iabResult.isSuccess()) {
                        Log.d("TEST", "In-app Billing Setup Successful ");
                        loadSubscriptions();
                    }

                }
            });
        }
    }

    private void loadSubscriptions() {
        if (iabHelper != null) {
            try {
                final ArrayList<String> skuRequestList = new ArrayList<>();
                skuRequestList.add(monthlySubscription);
                skuRequestList.add(annuallySubscription);


                // true asks for SKU details. null adds no in-app item SKUs, and skuRequestList is
                // queried as subscription SKUs.
                iabHelper.queryInventoryAsync(true, null, skuRequestList, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                        if (iabResult.isFailure()) {
                            Log.d("TEST", "Problem querying inventory: " + iabResult);
                            dispose();
                            return;
                        }

                        // Iterating the request list rather than the inventory keeps rows in a
                        // fixed order, monthly then annual. A SKU the store returns no details for
                        // gets no row.
                        for (String skuRequest : skuRequestList) {
                            final SkuDetails skuDetails = inventory.getSkuDetails(skuRequest);
                            if (skuDetails != null) {
                                //Lets populate in-app-item/subscription details
                                EESSubscription subscription = new EESSubscription();
                                subscription.title = skuDetails.getDescription();
                                subscription.price = skuDetails.getPrice();
                                subscription.skuId = skuRequest;

                                final Purchase purchase = inventory.getPurchase(skuRequest);

                                SharedPreferences settings = getSharedPreferences("EES", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // An auto-renewing purchase counts as purchased. A purchase that
                                // no longer auto-renews is shown as not purchased, and its
                                // purchase time in milliseconds is saved under the SKU plus
                                // "Date", e.g. "com.prideren.eespeechaac.monthlyDate".
                                if (purchase != null) {
                                    subscription.isPurchased = true;

                                    if(!purchase.isAutoRenewing()){
                                        subscription.isPurchased = false;

                                        long purchaseTimeInMillis = purchase.getPurchaseTime();
                                        editor.putLong(skuRequest + "Date", purchaseTimeInMillis);
                                    }
                                } else {
                                    subscription.isPurchased = false;
                                }
                                // The purchased flag is stored under the bare SKU id. commit
                                // writes it synchronously before the row is added.
                                editor.putBoolean(skuRequest, subscription.isPurchased);
                                editor.commit();
                                subscriptions.add(subscription);
                                iapAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                });

            } catch (IabHelper.IabAsyncInProgressException e) {

                //Thrown when another async operation is still in progress
                Log.e("TEST", "EXCEPTION:" + e.getMessage());
            }
        }
    }

    private void purchaseSubscription(final String subscription) {
        if (iabHelper != null) {

            try {
                // The final argument is the developer payload string sent with the purchase
                // request.
                iabHelper.launchSubscriptionPurchaseFlow(SubscriptionsActivity.this, subscription, REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult iabResult, Purchase purchase) {
                        // On failure the purchase object is not used, and rows and preferences
                        // stay unchanged.
                        if (iabResult.isFailure()) {
                            Log.e("TEST", "Error purchasing: " + iabResult);
                            return;
                        } else if (purchase.getSku().equals(monthlySubscription)) {
                            Log.e("TEST", "Thank you for upgrading to premium!");
                            Toast.makeText(SubscriptionsActivity.this, "Purchase successful, Thank you for purchasing the monthly subscription!", Toast.LENGTH_LONG).show();
                        }
                        if (purchase.getSku().equals(annuallySubscription)) {
                            Log.e("TEST", "Thank you for upgrading to premium!");
                            Toast.makeText(SubscriptionsActivity.this, "Purchase successful, Thank you for purchasing the yearly subscription!", Toast.LENGTH_LONG).show();
                        }

                        for (EESSubscription iabSubscription : subscriptions) {
                            if (iabSubscription.skuId == subscription) {
                                iabSubscription.isPurchased = true;
                                iapAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, "eespeechaacchat");
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Repeated calls only set the field to null again. Any later call that checks iabHelper then
     * does nothing.
     */
    void dispose() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            }
        }
        iabHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow's result reaches its listener only through the helper.
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the billing helper when the activity is destroyed.
        dispose();
    }

    @Override
    public void onItemClick(View view, int position) {
        // Rows are in skuRequestList order, so the position maps straight to a subscription and
        // its SKU.
        EESSubscription subscription = subscriptions.get(position);
        purchaseSubscription(subscription.skuId);
    }
}
