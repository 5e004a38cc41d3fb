/*
 * Shows the store's purchasable products under a header with the user's balance, and starts a
 * purchase when a product row is tapped. Each resume registers for balance changes, shows a
 * progress dialog and asks the billing base class to check support. onBillingChecked then shows an
 * error face or calls requestPurchaseItems, whose worker thread asks the server whether purchasing
 * is allowed, fetches the product list and hands it to the adapter on the UI thread. The list,
 * empty-message and not-allowed views are toggled by the setup methods. mProgressDialog also acts
 * as a "still waiting" flag that 60-second delayed checks read.
 */
package com.cynenia.phone.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.obririo.voip.purchases.AbstractBillingListActivity;
import com.obririo.voip.purchases.BillingRequest;
import com.obririo.voip.purchases.Transaction;
import com.obririo.voip.remote.RemoteServiceException;
import com.obririo.voip.remote.results.EmptyResult;
import com.obririo.voip.remote.results.GetStoreProductsResult;
import com.obririo.voip.utils.Utils;
import com.cynenia.phone.R;
import com.cynenia.phone.app.BalanceManager;
import com.cynenia.phone.purchases.StoreProductInfo;
import com.cynenia.phone.purchases.StoreProductsList;
import com.cynenia.phone.remote.ICyneniaSyncRemoteService;

import java.util.ArrayList;
import java.util.List;

public class StoreProductsActivity extends AbstractBillingListActivity
        implements BalanceManager.IBalanceChangeListener {

    /**
     * Injected; this activity listens to it only between onResume and onPause.
     */
    @Inject
    private BalanceManager mBalanceManager;

    /**
     * Null whenever no dialog is shown; the delayed timeout runnables treat a non-null value as
     * "the work has not finished".
     */
    private ProgressDialog mProgressDialog = null;
    private View mListView, mEmptyView;
    private TextView mPurchaseNotAllowedView;
    /**
     * Worker thread currently talking to the server, or null; the dialog's cancel listener
     * interrupts it. Written from worker threads as well as the UI thread.
     */
    private Thread requestThread = null;

    /**
     * List adapter over StoreProductInfo items that reuses row views through a StoreProductViews
     * holder kept in each row's tag.
     */
    private static class ProductsAdapter extends BaseAdapter {
        private Context ctx_;

        private List<StoreProductInfo> items_ = new ArrayList<>();
        private LayoutInflater inflater_;

        ProductsAdapter(Context ctx) {
            ctx_ = ctx;
            inflater_ = (LayoutInflater) ctx_.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            items_.clear();
            notifyDataSetChanged();
        }

        /**
         * A null list is ignored; items are appended rather than replacing the old ones, so
         * callers clear first when reloading.
         */
        public void addItems(List<StoreProductInfo> newItems) {
            if (newItems != null) {
                items_.addAll(newItems);
                notifyDataSetChanged();
            }
        }

        public boolean hasContent() {
            return getCount() > 0;
        }

        @Override
        public int getCount() {
            return items_.size();
        }

        @Override
        public Object getItem(int i) {
            return items_.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports -1; clicks identify the product through the row's view tag, not
            // this id.
            return -1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            StoreProductInfo curItemInfo = items_.get(i);
            // A row is inflated only when no recycled view is passed in; the holder is attached
            // once so bindView can reach the text views without looking them up again.
            if (view == null) {
                view = inflater_.inflate(R.layout.sp_list_item, viewGroup, false);
                StoreProductViews views = new StoreProductViews();
                views.productNameView = (TextView) view.findViewById(R.id.product_name);
                views.productPriceView = (TextView) view.findViewById(R.id.product_price);
                view.setTag(views);
            }

            bindView(view, curItemInfo);

            return view;
        }

        private void bindView(View view, StoreProductInfo itemInfo) {
            StoreProductViews views = (StoreProductViews) view.getTag();

            views.productNameView.setText(itemInfo.getTitle());
            // Kept on the holder so onListItemClick can tell which product the tapped row shows.
            views.productId = itemInfo.getId();

            // The price string is split on a space into amount and currency, e.g. "4.99 USD" gives
            // 4.99 and "USD", which the formatter turns into a localized money string.
            String[] stringParts = itemInfo.getPrice().split(" ");
            views.productPriceView.setText(Utils.getLocalizedMoneyString(Double.parseDouble(stringParts[0]), stringParts[1]));
        }
    }

    private ProductsAdapter mAdapter;

    private TextView mBalanceHeader;
    private String emptyBalanceString;
    private String notEmptyBalanceString;

    /**
     * Per-row holder stored as the view tag: the bound product id plus the two text views.
     */
    private static class StoreProductViews {
        String productId;
        TextView productNameView;
        TextView productPriceView;
    }

    /**
     * Its calls are made synchronously from the worker threads below and block until the server
     * replies.
     */
    @Inject
    private ICyneniaSyncRemoteService mServer;

    // ////////////////////////////
    // Interface methods
    // ////////////////////////////

    public static void launchStoreProductsActivity(Context ctx) {
        Intent lintent = new Intent(ctx, StoreProductsActivity.class);
        ctx.startActivity(lintent);
    }

    // ////////////////////////////
    // Internal implementation
    // ////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sp_store_products_page);

        mAdapter = new ProductsAdapter(this);
        setListAdapter(mAdapter);

        mListView = findViewById(android.R.id.list);
        mEmptyView = findViewById(R.id.is_empty_message);
        mPurchaseNotAllowedView = (TextView) findViewById(R.id.is_purchase_not_allowed_message);
        mBalanceHeader = (TextView) findViewById(R.id.balance_header);
        // Tapping the header asks for a fresh balance; the new value comes back through
        // onBalanceChanged.
        mBalanceHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBalanceManager.requestBalanceNoWait();
            }
        });
        // Loaded once; the non-empty string is a format pattern that takes the formatted balance.
        emptyBalanceString = getString(R.string.sp_balance_empty);
        notEmptyBalanceString = getString(R.string.sp_current_balance);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the request so the balance it produces is delivered to this activity.
        mBalanceManager.addListener(this);
        mBalanceManager.requestBalanceNoWait();

        setupBalanceHeader();
        // Stays up until onBillingChecked hides it.
        showProgressDialog(R.string.msg_checking_status);
        checkBillingSupported();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBalanceManager.removeListener(this);
        // Hiding also nulls mProgressDialog, so a pending timeout check finds nothing to report.
        hideProgressDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps the newest intent as the one getIntent returns.
        setIntent(intent);
    }

    @Override
    protected void onListItemClick(ListView lv, View v, int position, final long id) {
        // The product comes from the row's holder, since the item id passed in is always -1.
        final String productId = ((StoreProductViews) v.getTag()).productId;

        showProgressDialog(R.string.msg_retrieving_products);
        // Timeout: if the dialog is still showing after 60000 ms, the remote error face replaces
        // the list.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // if we successfully handled purchase, progress holder will be null
                if (mProgressDialog != null) {
                    setupPurchaseNotAllowedFace(getResources().getString(R.string.msg_remote_error));
                }
            }
        }, 60000);

        requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks whether purchasing is allowed up to 5 times back to back; the first success
                // starts the purchase from this worker thread.
                int iteration = 0;
                while (iteration < 5) {
                    EmptyResult res = getPurchaseAllowedNoThrow();
                    if (res.isSuccess()) {
                        // Cleared before handing off to requestPurchase, so cancelling the dialog
                        // afterwards interrupts nothing.
                        requestThread = null;
                        requestPurchase(productId);
                        return;
                    }
                    ++iteration;
                }
                // After five failed checks the error face is shown, which also hides the dialog.
                setupPurchaseNotAllowedFace(getResources().getString(R.string.msg_remote_error));
            }
        });
        requestThread.start();
    }

    // ///////////////////////
    // Internal implementation
    // ///////////////////////
    private void requestPurchaseItems() {
        // Posted to the UI thread whichever thread calls this: drops old items and shows the empty
        // message while loading.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.clear();
                mListView.setVisibility(View.GONE);
                mPurchaseNotAllowedView.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);

                showProgressDialog(R.string.msg_retrieving_products);
            }
        });

        Handler handler = new Handler(Looper.getMainLooper());
        // Same 60-second timeout as for purchases: a dialog still set means the load never
        // completed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // if the products were loaded, progress holder will be null
                if (mProgressDialog != null) {
                    setupPurchaseNotAllowedFace(getResources().getString(R.string.msg_remote_error));
                }
            }
        }, 60000);

        requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One check only here, unlike the five tries made before a purchase.
                    EmptyResult res = getPurchaseAllowedNoThrow();
                    if (! res.isSuccess()) {
                        setupPurchaseNotAllowedFace(getResources().getString(R.string.msg_remote_error));
                        return;
                    }

                    // A null result is shown as an empty list rather than as an error.
                    GetStoreProductsResult productsRes = mServer.getStoreProducts();
                    StoreProductsList productsList =
                            productsRes != null
                                    ? StoreProductsList.fromGsonString(productsRes.getProductsListStr())
                                    : StoreProductsList.createEmptyList();

                    setupPurchaseList(productsList);
                    // Hiding nulls mProgressDialog, which tells the timeout check that the load
                    // completed.
                    hideProgressDialog();
                } catch (RemoteServiceException rse) {
                    setupPurchaseNotAllowedFace(getResources().getString(R.string.msg_remote_error));
                }
                requestThread = null;
            }
        });
        requestThread.start();
    }

    /**
     * Shows the error text in place of the list and hides the dialog; skipped once the activity is
     * finishing, so late worker results do not touch views.
     */
    private void setupPurchaseNotAllowedFace(final String errorString) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mListView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                    mPurchaseNotAllowedView.setVisibility(View.VISIBLE);
                    mPurchaseNotAllowedView.setText(errorString);
                    hideProgressDialog();
                }
            }
        });
    }

    private void setupBalanceHeader() {
        // An empty balance gets fixed text at 16sp; otherwise the formatted balance is filled into
        // the pattern at 18sp.
        if (mBalanceManager.isEmpty()) {
            mBalanceHeader.setTextSize(16);
            mBalanceHeader.setText(emptyBalanceString);
        } else {
            mBalanceHeader.setTextSize(18);

            mBalanceHeader.setText(String.format(notEmptyBalanceString, mBalanceManager.getFormattedBalanceStr()));
        }
    }

    /**
     * Appends to the adapter, relying on requestPurchaseItems having cleared it before the load.
     */
    private void setupPurchaseList(final StoreProductsList list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    mPurchaseNotAllowedView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mAdapter.addItems(list.getProductsList());
                }
            }
        });


    }

    /**
     * Creates a new dialog on every call and points the field at it; cancelling that dialog closes
     * the activity.
     */
    private void showProgressDialog(final int phrase) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(StoreProductsActivity.this, 0);
                mProgressDialog.setMessage(getResources().getString(phrase));
                mProgressDialog.setCancelable(true);
                // Cancelable, so back dismisses the dialog, finishes the activity and interrupts
                // any running worker thread.
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mProgressDialog.dismiss();
                        StoreProductsActivity.this.finish();

                        try {
                            if (requestThread != null) {
                                requestThread.interrupt();
                            }
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                mProgressDialog.show();
            }
        });
    }

    /**
     * Dismisses and nulls the field on the UI thread; the null is what the timeout checks and the
     * purchase check look for.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * Turns a RemoteServiceException into an EmptyResult carrying its code and message, so callers
     * only test isSuccess.
     */
    private EmptyResult getPurchaseAllowedNoThrow() {
        EmptyResult res;
        try {
            res = mServer.getPurchaseAllowed();
        } catch (RemoteServiceException rse) {
            res = new EmptyResult(rse.getResultCode(), rse.getResultMessage());
        }

        return res;
    }

    ///////////////////////////////
    // Event implementation
    ///////////////////////////////

    @Override
    public void onBillingChecked(boolean supported) {
        // The billing-check dialog is hidden first; each branch then shows its own face or loading
        // dialog.
        hideProgressDialog();
        if (!supported) {
            setupPurchaseNotAllowedFace(getResources().getString(R.string.msg_billing_unsupported));
        } else {
            requestPurchaseItems();
        }
    }

    /**
     * Subscription checks need no handling on this screen.
     */
    @Override
    public void onSubscriptionChecked(boolean supported) {
    }

    @Override
    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState purchaseState) {

    }

    @Override
    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode requestResult) {
        // RESULT_OK closes the screen, a user cancel leaves it as is, and every other code shows a
        // toast and keeps the list.
        hideProgressDialog();
        switch (requestResult) {
            case RESULT_OK: {
                finish();
                break;
            }
            case RESULT_USER_CANCELED: {
                break;
            }
            case RESULT_ITEM_UNAVAILABLE: {
                Toast toast = Toast.makeText(this, R.string.msg_item_unavailable, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            case RESULT_SERVICE_UNAVAILABLE: {
                Toast toast = Toast.makeText(this, R.string.msg_no_connection, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
            default: {
                Toast toast = Toast.makeText(this, R.string.msg_unknown_reason, Toast.LENGTH_LONG);
                toast.show();
                break;
            }
        }
    }

    @Override
    public void onBalanceChanged() {
        // Balance callbacks may arrive off the UI thread, so the header update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupBalanceHeader();
            }
        });
    }
}
