/*
 * Minimal activity that logs its creation and shows the activity_lib layout; it keeps no state.
 */
package com.dorratix.payment;

import android.app.Activity;
import android.os.Bundle;

public class LibActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Logger.out("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib);
    }
    
}
