/*
 * Screen with a subscribe button that asks the server to validate the subscription for the
 * "android" platform. A click shows progress and makes the async call; on success the account
 * status is force-refreshed and the screen hides progress and closes. A remote exception or any
 * other throwable hides the progress and toasts its message, leaving the screen open. Progress is
 * also hidden whenever the screen pauses.
 */
package com.cynenia.phone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.remote.IAsyncRemoteService;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.ui.base.BaseActivity;
import com.cynenia.phone.R;
import com.cynenia.phone.app.account.CyneniaAccountManager;
import com.cynenia.phone.remote.ICyneniaAsyncRemoteService;
import com.cynenia.phone.remote.results.ValidateSubscriptionResult;

public class SubscriptionActivity extends BaseActivity {
    
    @Inject
    private ICyneniaAsyncRemoteService mServer;
    
    @Inject
    private CyneniaAccountManager mAccountManager;
    
    
    public static void startSubscriptionActivity(Context ctx) {
        Intent subscriptionIntent = new Intent(ctx, SubscriptionActivity.class);
        ctx.startActivity(subscriptionIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_page);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Drops a progress indicator left from an unfinished request when the screen goes to the
        // background.
        hideProgress();
    }

    /**
     * The View argument is ignored; it only fits the click-handler signature.
     */
    public void onSubscribeButtonClicked(View ignore) {
        showProgress(R.string.prg_default);
        mServer.validateSubscription("android", new IAsyncRemoteService.IRemoteServiceCallback<ValidateSubscriptionResult>() {

            @Override
            public void onRequestCompleted(ValidateSubscriptionResult result) {
                // Account refresh is requested before the screen closes so the new subscription
                // shows up in account state.
                refreshAccountStatus();
                // The callback may run off the UI thread, so closing is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        finish();
                    }
                });
            }
            
            @Override
            public void onRemoteServiceException(RemoteServiceException rse) {
                hideProgress();
                // Shows the server's result message; the screen stays open for another try.
                showError(rse.getResultMessage());
            }
            
            @Override
            public void onThrowable(Throwable t) {
                hideProgress();
                showError(t.getMessage());
            }
            
        });
        
    }
    
    private void refreshAccountStatus() {
        mAccountManager.forceRefreshAccountStatus();
    }
    
    /**
     * Posted to the UI thread because it is called from the async callbacks.
     */
    private void showError(final String error) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(SubscriptionActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
