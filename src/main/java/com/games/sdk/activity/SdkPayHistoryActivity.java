/*
 * Loads the user's payment history with AccountService.getPayHistory behind a wait screen. On
 * success show rebuilds a vertical list with one text row per payment, or a single empty-state
 * row. Failures show a toast and an expired token goes to authFailHandler.
 */
package com.games.sdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.entity.PayHistory;
import com.games.sdk.base.entity.PayHistoryInfoDetail;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;

/**
 * Payment history (person center row 4): the user's payments from the server, one row each.
 */
public class SdkPayHistoryActivity extends SdkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_pay_history);
        initializeToolbar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_pay_history_title));

        setWaitScreen(true);
        AccountService.getInstance().getPayHistory(new RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                setWaitScreen(false);
                // getPayHistory's handler has already turned the server data into a PayHistory
                // with Gson, so the cast matches what success receives.
                show((PayHistory) data);
            }

            @Override
            public void fail(String code, String msg) {
                setWaitScreen(false);
                SdkUtils.showToast(SdkPayHistoryActivity.this, TextUtils.isEmpty(msg) ? code : msg);
            }

            @Override
            public void exception(Exception e) {
                setWaitScreen(false);
                SdkUtils.showToast(SdkPayHistoryActivity.this, getString(R.string.sdk_common_net_exception));
            }

            @Override
            public void oAuthFail() {
                authFailHandler();
            }
        });
    }

    void show(PayHistory history) {
        // The answer can arrive after the screen is gone, and the rows are not drawn in that case.
        if (isPageClose()) {
            return;
        }
        LinearLayout list = (LinearLayout) findViewById(R.id.sdk_pay_history_list);
        // Earlier rows are cleared, so calling show again replaces the list instead of appending
        // to it.
        list.removeAllViews();
        // A null history, a null list and an empty list all give the same single empty-state row.
        if (history == null || history.historyList == null || history.historyList.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.sdk_pay_history_empty);
            list.addView(empty);
            return;
        }
        for (PayHistoryInfoDetail item : history.historyList) {
            TextView row = new TextView(this);
            row.setPadding(0, 16, 0, 16);
            // Each row has two lines, date, product and amount with currency, then order id and
            // status; for example "2020-01-01  p1  0.99 USD" over "o1  paid". Coins are not shown.
            row.setText(item.create_time + "  " + item.product_id + "  " + item.amount + " " + item.currency
                    + "\n" + item.order_id + "  " + item.status);
            list.addView(row);
        }
    }
}
