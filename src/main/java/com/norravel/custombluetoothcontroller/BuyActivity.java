/*
 * Shows the premium screen and handles buying the one in-app product `premium` through Google Play
 * Billing. `onCreate` shows the stored premium flag at once, builds the billing client and starts
 * connecting. Once setup succeeds, it queries owned purchases and the product's details, and the
 * details enable the buy button, which launches the purchase flow. A completed purchase is handled
 * the same way whether it comes from the flow's update listener or from a purchase query: the flag
 * is stored, the button is replaced by the premium text with the order id, and the purchase is
 * acknowledged if it is not yet. `onResume` queries purchases again.
 */
package com.norravel.custombluetoothcontroller;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import com.google.common.collect.ImmutableList;

import java.util.List;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.StyleIds;
import res.ViewIds;

public class BuyActivity extends Activity implements BillingClientStateListener {
    private BillingClient billingClient;
    TextView titleView, premiumText;
    Button buyButton;
    SharedPreferences preferences;
    String theme;
    /**
     * `queryStarted` is set once a purchase query is submitted and cleared in `onResume`;
     * `connectStarted` limits reconnects after a disconnect to one.
     */
    boolean premium = false, queryStarted = false, connectStarted = false;
    /**
     * One id is used both to request product details and to pick matching purchases out of every
     * result list.
     */
    private final String productId = "premium";

    /**
     * Receives the outcome of the purchase flow launched from the buy button.
     */
    private final PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if ((billingResult.getResponseCode() == BillingResponseCode.OK) && (purchases != null)) {
                for (Purchase purchase : purchases) {
                    // Only completed purchases of this product count; a pending purchase is
                    // skipped until it changes state and is reported again.
                    if (purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        preferences.edit().putBoolean("premium", true).apply();
                        premium = true;
                        final Purchase fp = purchase;
                        // View changes go through `runOnUiThread`, so they work whichever thread
                        // delivers this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buyButton.setVisibility(View.INVISIBLE);
                                premiumText.setVisibility(View.VISIBLE);
                                premiumText.setText(getString(StringIds.premium_active));
                                premiumText.append(getString(StringIds.order_info, fp.getOrderId()));
                            }
                        });
                        // Google Play refunds purchases that stay unacknowledged, so each one not
                        // yet acknowledged is acknowledged here.
                        if (!purchase.isAcknowledged()) {
                            AcknowledgePurchaseParams acknowledgeParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {}
                            };
                            billingClient.acknowledgePurchase(acknowledgeParams, listener);
                        }
                        Toast.makeText(getApplicationContext(), "Thank you for your purchase", Toast.LENGTH_LONG).show();
                        // Stops at the first matching purchase, so the thank-you toast appears
                        // once.
                        break;
                    }
                }
            } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            } else {
                // Any other non-OK response shows a failure toast; a user cancel shows nothing.
                Toast.makeText(getApplicationContext(), "Purchase failed", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onBillingServiceDisconnected() {
        // The first disconnect starts a new connection; `connectStarted` is never cleared, so
        // later disconnects are not retried.
        if (!connectStarted) {
            billingClient.startConnection(this);
            connectStarted = true;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            // The `onResume` query runs before the client is ready and does nothing, so purchases
            // are queried here once setup succeeds.
            queryPurchases();
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(
                                    ImmutableList.of(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                    .setProductId(productId)
                                                    .setProductType(BillingClient.ProductType.INAPP)
                                                    .build()))
                            .build();
            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                for (ProductDetails productDetails : productDetailsList) {
                                    if (productDetails.getProductId().equals(productId)) {
                                        // The button gets its active background and click handler
                                        // only after this product's details arrive, because the
                                        // purchase flow is built from those details.
                                        buyButton.setBackground(ContextCompat.getDrawable(BuyActivity.this, DrawableIds.buy_button_background));
                                        buyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ImmutableList<ProductDetailsParams> productDetailsParamsList =
                                                        ImmutableList.of(
                                                                ProductDetailsParams.newBuilder()
                                                                        .setProductDetails(productDetails)
                                                                        .build()
                                                        );
                                                BillingFlowParams billingFlowParams =
                                                        BillingFlowParams.newBuilder()
                                                                .setProductDetailsParamsList(productDetailsParamsList)
                                                                .build();
                                                // Only starting the flow is checked here; the
                                                // purchase result arrives later in
                                                // `purchaseListener`.
                                                BillingResult billingResult = billingClient.launchBillingFlow(BuyActivity.this, billingFlowParams);
                                                if (!(billingResult.getResponseCode() == BillingResponseCode.OK)) {
                                                    Toast.makeText(getApplicationContext(), "Purchase failed", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }
                    });

        } else {
            Toast.makeText(this, "Failed to start in-app billing", Toast.LENGTH_LONG).show();
        }
    }

    int dpToPx(int dp) {
        // Scales by the screen's horizontal physical dpi over 160 (`DENSITY_DEFAULT`); for
        // example, xdpi 320 turns 5 dp into 10 px.
        return Math.round(dp*(getResources().getDisplayMetrics().xdpi/DisplayMetrics.DENSITY_DEFAULT));
    }

    void queryPurchases() {
        // Does nothing while the client is not connected.
        if (billingClient.isReady()) {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                    .build();
            // Returns the in-app purchases the account owns, so premium is restored from Play even
            // when the stored flag is false.
            billingClient.queryPurchasesAsync(
                    params,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, @NonNull List<Purchase> purchases) {
                            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                for (Purchase purchase : purchases) {
                                    if (purchase.getProducts().contains(productId) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        preferences.edit().putBoolean("premium", true).apply();
                                        premium = true;
                                        final Purchase fp = purchase;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                buyButton.setVisibility(View.INVISIBLE);
                                                premiumText.setVisibility(View.VISIBLE);
                                                premiumText.setText(getString(StringIds.premium_active));
                                                premiumText.append(getString(StringIds.order_info, fp.getOrderId()));
                                            }
                                        });
                                        if (!purchase.isAcknowledged()) {
                                            AcknowledgePurchaseParams acknowledgeParams =
                                                    AcknowledgePurchaseParams.newBuilder()
                                                            .setPurchaseToken(purchase.getPurchaseToken())
                                                            .build();
                                            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {}
                                            };
                                            billingClient.acknowledgePurchase(acknowledgeParams, listener);
                                        }
                                        // Stops after the first matching purchase.
                                        break;
                                    }
                                }
                            }
                        }
                    }
            );
            queryStarted = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored flag shows premium before Play answers; the order id is added only once a
        // purchase is found.
        premium = preferences.getBoolean("premium", false);
        theme = preferences.getString("theme", "green");
        // "green" is the default theme; "dark" selects the dark style and any other value the
        // default style.
        setTheme(theme.equals("green") ? StyleIds.theme_green : theme.equals("dark") ? StyleIds.theme_dark :StyleIds.theme_default);
        setContentView(LayoutIds.activity_buy);
        titleView = findViewById(ViewIds.title_text);
        premiumText = findViewById(ViewIds.premium_text);
        buyButton = findViewById(ViewIds.buy_button);
        // The 5 dp spacing is converted to pixels before it is passed to `Utils.buildBulletText`.
        int px = dpToPx(5);
        titleView.setText(Utils.buildBulletText(getString(StringIds.premium_features), px));
        if (premium) {
            buyButton.setVisibility(View.INVISIBLE);
            premiumText.setVisibility(View.VISIBLE);
            premiumText.setText(getString(StringIds.premium_active));
        }
        // The billing client builder requires pending purchases to be enabled; this covers
        // one-time products.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        billingClient = BillingClient.newBuilder(this).setListener(purchaseListener).enablePendingPurchases(pendingPurchasesParams).build();
        // FEATURE_NOT_SUPPORTED here means the installed Play Store is too old for the billing client
        BillingResult billingResult = billingClient.isFeatureSupported("fff");
        // When the check reports anything other than FEATURE_NOT_SUPPORTED, connecting starts and
        // the result arrives in `onBillingSetupFinished`.
        if (billingResult.getResponseCode() != BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            billingClient.startConnection(this);
        } else {
            Toast.makeText(getApplicationContext(), "Your Play Store version is not supported", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queries again each time the screen returns, so a purchase made meanwhile is picked up.
        queryStarted = false;
        queryPurchases();
    }
}
