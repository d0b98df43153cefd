/*
 * Keeps the most recently created instance in a static field that getInstance returns, null until
 * onCreate has run. Once creation completes it starts InformationActivity as its first child under
 * the id "InformationActivity", and BaseActivityGroup handles back, menus and results.
 */
package com.pelsavan.wideovox.ui.activityGroup;

import android.content.Intent;
import android.os.Bundle;

import com.pelsavan.wideovox.ui.activity.InformationActivity;

public class InformationActivityGroup extends BaseActivityGroup {
    /** Instance singleton */
    protected static InformationActivityGroup                    instance                = null;

    public static InformationActivityGroup getInstance() {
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
        Intent intent = new Intent(this, InformationActivity.class);
        startChildActivity("InformationActivity", intent);
    }
}
