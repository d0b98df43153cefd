/*
 * Keeps the most recently created instance in a static field that getInstance returns, null until
 * onCreate has run. Once creation completes it starts AccountActivity as its first child under the
 * id "AccountActivity", and BaseActivityGroup handles back, menus and results.
 */
package com.pelsavan.wideovox.ui.activityGroup;

import android.content.Intent;
import android.os.Bundle;

import com.pelsavan.wideovox.ui.activity.AccountActivity;

public class AccountActivityGroup extends BaseActivityGroup {
    /** Instance singleton */
    protected static AccountActivityGroup                    instance                = null;

    public static AccountActivityGroup getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Intent intent = new Intent(this, AccountActivity.class);
        startChildActivity("AccountActivity", intent);
    }
}
