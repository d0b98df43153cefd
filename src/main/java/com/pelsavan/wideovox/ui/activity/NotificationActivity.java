/*
 * Reads the "message" and "url" extras when created, and on resume hands a non-empty url to the
 * Router.
 */
package com.pelsavan.wideovox.ui.activity;

import android.os.Bundle;

import com.pelsavan.wideovox.R;
import com.pelsavan.wideovox.core.BaseActivity;
import com.pelsavan.wideovox.router.core.BaseRoute;
import com.pelsavan.wideovox.router.core.Router;

public class NotificationActivity extends BaseActivity {

	private String message;
	private String url;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_notification);
        
        this.message = this.getIntent().getStringExtra("message");
        this.url = this.getIntent().getStringExtra("url");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the matched route is processed again each time the screen
        // returns to the front; an unmatched url does nothing.
        if (this.url != null && !this.url.isEmpty()) {
        	BaseRoute route = Router.getInstance().match(this.url);
        	if (route != null) {
        		route.process(this);
        	}
        }
    }
    
}
