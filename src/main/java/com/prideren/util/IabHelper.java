/*
 * Wraps the billing AIDL service. startSetup binds it, and the connection callback checks that
 * subscriptions are supported and marks the helper as set up; only after that may
 * queryInventoryAsync and launchSubscriptionPurchaseFlow run. A single slot, mAsyncOperation,
 * allows one such operation at a time. The query frees it when its posted work starts, and the
 * purchase flow frees it when handleActivityResult takes the result or when launching fails.
 * Response bundles are read through getResponseCode and turned into IabResult values, with
 * negative codes for this helper's own failures.
 */
package com.prideren.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's client for Google Play's in-app billing service (version 3 interface). It binds the
 * service, reads product listings and owned purchases, and starts the subscription purchase flow.
 * Listeners are called on the main thread, after the call that started the operation has returned;
 * none is called after dispose.
 */
public class IabHelper {
    /**
     * Codes returned by the service. Only these three are named here; any other service code is
     * passed through unchanged in the IabResult.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // This helper's own failures. The service's codes are never negative.
    static final int RESULT_REMOTE_EXCEPTION = -1;
    static final int RESULT_BAD_RESPONSE = -2;
    static final int RESULT_SEND_INTENT_FAILED = -3;

    /**
     * Every service call asks for version 3 of the billing API.
     */
    private static final int API_VERSION = 3;
    /**
     * Item types the service expects. Subscriptions are always read; in-app products are read only
     * on request.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private final Context mContext;
    /**
     * Posting through this handler runs every listener call on the UI thread, after the method
     * that started the operation has returned.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    private ServiceConnection mServiceConn;
    /**
     * Set when the service connects and cleared when it disconnects. service() turns null here
     * into a RemoteException, so callers handle it like a failed call.
     */
    private IInAppBillingService mService;
    /**
     * True only after subscriptions were confirmed as supported; checkSetupDone guards the public
     * operations with it.
     */
    private boolean mSetupDone;
    /**
     * Once set it is never cleared, and every posted listener call checks it.
     */
    private boolean mDisposed;
    /** Name of the async operation in progress, or null. */
    private String mAsyncOperation;
    /**
     * Request code of the launched purchase; handleActivityResult ignores results with any other
     * code.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow is waiting for its activity result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is kept so that the service binding does not hold on to an
        // activity.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /** Binds the billing service and checks that it supports subscriptions. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A helper can be set up only once; after dispose, a new IabHelper is needed.
        if (mServiceConn != null || mDisposed) {
            throw new IllegalStateException("IabHelper is already set up or disposed.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The interface is stored even on a reconnect, so later calls use the new binder.
                mService = IInAppBillingService.Stub.asInterface(binder);
                // A reconnect after the service restarted does not report setup again.
                if (mDisposed || mSetupDone) {
                    return;
                }
                IabResult result = checkSubscriptionsSupported();
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // bindService needs an explicit intent, and setPackage pins it to the Play Store package.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // On success the connection callback above reports the result.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // bindService returned false, so no service was bound. The failure is posted rather
            // than called directly, so the listener never runs inside startSetup.
            final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDisposed) {
                        listener.onIabSetupFinished(result);
                    }
                }
            });
        }
    }

    private IabResult checkSubscriptionsSupported() {
        try {
            // The answer covers subscriptions only. Any non-zero answer, such as 3 for billing
            // unavailable, is passed to the listener as the result code, and setup stays
            // incomplete.
            int response = service().isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Subscriptions are not available.");
            }
        } catch (RemoteException e) {
            return new IabResult(RESULT_REMOTE_EXCEPTION, "Billing service unavailable: " + e.getMessage());
        }
        // Only this path sets mSetupDone, which also stops later reconnects from reporting setup
        // again.
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    /**
     * Reads the owned subscriptions and, if querySkuDetails, the listings of those and of
     * moreSubsSkus. In-app products are read only if moreItemSkus is not null.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The setup state is checked and the busy slot taken before anything is posted, so a
        // second query started in the same turn throws.
        checkSetupDone("query inventory");
        flagStartAsync("inventory query");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                // The slot is freed as the posted work begins; the service calls below then run
                // synchronously inside this runnable.
                flagEndAsync();
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Subscriptions are read first. In-app items are read only if that succeeded,
                    // and both fill the same Inventory.
                    result = queryItems(inventory, ITEM_TYPE_SUBS, querySkuDetails, moreSubsSkus);
                    if (result.isSuccess() && moreItemSkus != null) {
                        result = queryItems(inventory, ITEM_TYPE_INAPP, querySkuDetails, moreItemSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(RESULT_REMOTE_EXCEPTION, "Billing service unavailable: " + e.getMessage());
                } catch (JSONException e) {
                    result = new IabResult(RESULT_BAD_RESPONSE, "Bad JSON from billing service: " + e.getMessage());
                }
                logDebug("Inventory query finished: " + result);
                // The inventory is passed only on success, so a partly filled one is dropped.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
            }
        });
    }

    private IabResult queryItems(Inventory inventory, String itemType, boolean querySkuDetails, List<String> moreSkus)
            throws RemoteException, JSONException {
        String packageName = mContext.getPackageName();
        ArrayList<String> skus = new ArrayList<>();
        // getPurchases can return results in pages. The loop asks for the next page with the
        // continuation token until none is returned, collecting the SKU of each owned purchase.
        String continuationToken = null;
        do {
            Bundle owned = service().getPurchases(API_VERSION, packageName, itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Could not read owned " + itemType + " items.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (dataList == null) {
                return new IabResult(RESULT_BAD_RESPONSE, "Owned " + itemType + " items are missing from the response.");
            }
            for (String data : dataList) {
                // A JSONException from parsing ends the whole query, and queryInventoryAsync
                // reports it as RESULT_BAD_RESPONSE.
                Purchase purchase = new Purchase(data);
                inventory.addPurchase(purchase);
                skus.add(purchase.getSku());
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        // Extra SKUs are merged without duplicates: owned [a] plus moreSkus [a, b] gives [a, b],
        // so each listing is requested once.
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With no SKUs, the details call is skipped entirely.
        if (querySkuDetails && !skus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service().getSkuDetails(API_VERSION, packageName, itemType, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Could not read " + itemType + " details.");
            }
            ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
            if (detailsList == null) {
                return new IabResult(RESULT_BAD_RESPONSE, "Details are missing from the response.");
            }
            for (String json : detailsList) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read.");
    }

    /**
     * Asks the service for the buy intent of the subscription and starts it; the result arrives
     * through the activity's onActivityResult, which must pass it to handleActivityResult. If the
     * service refuses the sale, the listener gets a failure and nothing is bought.
     */
    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Throws IllegalStateException before setup, and IabAsyncInProgressException while another
        // operation holds the slot.
        checkSetupDone("launch purchase flow");
        flagStartAsync("purchase of " + sku);
        IabResult failure;
        try {
            Bundle buy = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = getResponseCode(buy);
            // A success code without a BUY_INTENT is treated as a bad response.
            PendingIntent buyIntent = response == BILLING_RESPONSE_RESULT_OK ? (PendingIntent) buy.getParcelable("BUY_INTENT") : null;
            if (buyIntent != null) {
                // The code and listener are stored before the intent starts, so
                // handleActivityResult can match the result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The flags and the fill-in Intent are empty; the request code is what routes the
                // result back to onActivityResult.
                act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? RESULT_BAD_RESPONSE : response,
                    "Unable to buy " + sku + ".");
        } catch (RemoteException e) {
            failure = new IabResult(RESULT_REMOTE_EXCEPTION, "Billing service unavailable: " + e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            // The stored listener is cleared, so a later result with this code is not taken for
            // this purchase.
            mPurchaseListener = null;
            failure = new IabResult(RESULT_SEND_INTENT_FAILED, "Could not start the purchase of " + sku + ".");
        }
        // Each failure path frees the slot and reports through the handler, so the listener still
        // runs after this method returns.
        flagEndAsync();
        postPurchaseFinished(listener, failure, null);
    }

    /**
     * Takes the result of the purchase flow. Returns false if it is not the one this helper waits
     * for, so the activity can handle it itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Either nothing is pending or the code belongs to another request, so the activity keeps
        // the result.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and slot are cleared before the result is examined, so each purchase flow
        // reports at most once and a new operation may start.
        mPurchaseListener = null;
        flagEndAsync();

        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // Without a data intent the response is a bad response; otherwise getResponseCode reads
        // the extras.
        int response = data == null ? RESULT_BAD_RESPONSE : getResponseCode(data.getExtras());
        Purchase purchase = null;
        IabResult result;
        // Order matters here. A non-OK activity result is reported as a cancel (code 1) even if
        // the extras carry another code. Only after that is the service response checked, and only
        // a success code leads to parsing the purchase.
        if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
            } catch (JSONException e) {
                result = new IabResult(RESULT_BAD_RESPONSE, "Bad purchase data: " + e.getMessage());
            }
        }
        postPurchaseFinished(listener, result, purchase);
        return true;
    }

    /**
     * Releases the service. If an operation was still in progress, the helper is released anyway,
     * that operation's listener will not be called, and IabAsyncInProgressException says so.
     */
    public void dispose() throws IabAsyncInProgressException {
        // The pending operation's name is saved before the state is reset, so the exception can
        // still name it after the service is unbound.
        String pending = mAsyncOperation;
        mDisposed = true;
        mSetupDone = false;
        mAsyncOperation = null;
        mPurchaseListener = null;
        // Unbinding happens only if startSetup created a connection; a dispose without setup just
        // marks the helper as disposed.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        if (pending != null) {
            throw new IabAsyncInProgressException("Disposed while " + pending + " was in progress.");
        }
    }

    private void postPurchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result,
                                      final Purchase purchase) {
        logDebug("Purchase finished: " + result);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A dispose between posting and running drops the result.
                if (!mDisposed) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * A missing code is read as success; each caller still requires the data it asked for.
     */
    private static int getResponseCode(Bundle b) {
        // A null bundle counts as a bad response.
        if (b == null) {
            return RESULT_BAD_RESPONSE;
        }
        Object code = b.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // A code that is not a number also counts as a bad response: an Integer 7 gives 7, while a
        // String gives -2.
        return code instanceof Number ? ((Number) code).intValue() : RESULT_BAD_RESPONSE;
    }

    /**
     * Turns a lost connection into the same RemoteException that service calls throw, so each
     * caller has one failure path.
     */
    private IInAppBillingService service() throws RemoteException {
        if (mService == null) {
            throw new RemoteException("not connected");
        }
        return mService;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IabHelper is not set up, cannot " + operation + ".");
        }
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // One operation at a time: starting a purchase while an inventory query is still queued
        // throws, and the query is left as it was.
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Cannot start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting " + operation + ".");
    }

    private void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Thrown when an operation is started, or the helper disposed, while another is in progress. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
