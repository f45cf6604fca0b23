package com.zalbebex.android.musicmate.activities;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.zalbebex.android.musicmate.App;
import com.zalbebex.android.musicmate.R;

/**
 * Base of the screens that can sell the unlock key. Owning the key, or buying it, ends limited
 * mode.
 */
public abstract class BillingActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    protected BillingProcessor mBilling;
    protected AlertDialog mAlertDialog;

    /**
     * Connects to the store's billing service; onBillingInitialized follows once it answers.
     */
    protected void initBilling() {
        if (mBilling == null) {
            mBilling = BillingProcessor.newBillingProcessor(this,
                    getString(R.string.billing_license_key), this);
        }
        if (!mBilling.isInitialized()) {
            mBilling.initialize();
        }
    }

    /**
     * Starts the purchase of the unlock key when the store is ready and sells one-time products.
     */
    public void buyKey() {
        if (mBilling != null && mBilling.isInitialized() && mBilling.isOneTimePurchaseSupported()) {
            mBilling.purchase(this, getString(R.string.billing_unlock_sku));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        if (mBilling == null || !mBilling.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBillingError(int errorCode, @Nullable final Throwable error) {
    }

    @Override
    public void onBillingInitialized() {
        mBilling.loadOwnedPurchasesFromGoogle();
        unlockIfOwned();
    }

    @Override
    public void onProductPurchased(@NonNull final String productId, @Nullable final TransactionDetails details) {
        if (productId.equals(getString(R.string.billing_unlock_sku))) {
            App.isLimited = false;
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        unlockIfOwned();
    }

    /**
     * Ends limited mode when the store says this account owns the unlock key.
     */
    private void unlockIfOwned() {
        if (mBilling.isPurchased(getString(R.string.billing_unlock_sku))) {
            App.isLimited = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if (mBilling != null) {
            mBilling.release();
        }
        super.onDestroy();
    }
}
