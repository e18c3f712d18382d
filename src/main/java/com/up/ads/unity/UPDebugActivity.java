/*
 * Shows a single TextView whose text is BaseProxy.describePlacements for the Intent's type extra.
 * The text is computed once, when the screen is created, and is not refreshed while it stays open.
 */
package com.up.ads.unity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * 调试界面：列出广告位配置中 Intent 的 type 这类广告（reward 或 interstitial）的广告位，及其广告是否就绪。
 */
public class UPDebugActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(BaseProxy.describePlacements(getIntent().getStringExtra("type")));
        setContentView(textView);
    }
}
