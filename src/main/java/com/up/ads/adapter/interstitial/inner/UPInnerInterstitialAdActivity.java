/*
 * Shows a full-screen in-house interstitial ad built from an InterstitialAdInfo, which is looked
 * up by the JSON passed in the "name" intent extra. onCreate reads the intent extras and then
 * copies the auto-close seconds, close-button side and click type from the AdItem. It then builds
 * the views with setupLayout, starts a per-second countdown that keeps the close button hidden,
 * tells the listener the ad was shown and logs a show event. Close clicks report the close and
 * finish the activity. Play clicks, and image clicks when the click type is 2, open the click URL
 * and log a click.
 */
package com.up.ads.adapter.interstitial.inner;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.up.ads.adapter.common.AdItem;
import com.up.ads.request.ClickReporter;
import com.up.ads.tool.DeviceInfoHelper;
import com.up.ads.tool.Helper;
import com.up.ads.tool.LogUtil;
import com.up.ads.tool.TrackingHelper;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UPInnerInterstitialAdActivity extends Activity implements View.OnClickListener {

    /**
     * Taken from adInfo in onCreate; it may stay null, so every listener call is guarded.
     */
    private InterstitialAdListener adListener = null;

    private ImageView closeButton, adImageView, playButton;
    private TextView closeCountdownText;
    /**
     * Remaining seconds before the close button appears; the timer decrements it, and a value of
     * zero or less means no countdown.
     */
    private long countdownSeconds;
    /**
     * While true, onBackPressed ignores the back key, so the user cannot leave before the
     * countdown ends.
     */
    private boolean countingDown;
    private int adType; //2:广告图片也可点击
    private String position; //关闭按钮位置，"left"为左侧

    private InterstitialAdInfo adInfo;
    private String placement;
    private String requestId;
    private String affJson;
    private AdItem adItem;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding the whole layout picks the image for the new orientation, and the countdown
        // text shows the current remaining value because countdownSeconds survives here.
        setupLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        try {
            String adInfoJson = getIntent().getStringExtra("name");
            placement = getIntent().getStringExtra("placement");
            affJson = getIntent().getStringExtra("affJson");
            requestId = getIntent().getStringExtra("requestId");
            LogUtil.info("互推插屏广告，配置" + countdownSeconds + "s后自动关闭");

            // A null result is thrown as an exception so the catch below logs it and finishes the
            // activity.
            adInfo = InterstitialAdInfo.get(adInfoJson);
            if (adInfo == null) {
                throw new IllegalArgumentException("adinfo is null");
            }

            adListener = adInfo.getListener();
            adItem = adInfo.getAdItem();
            // With no adItem the defaults stay in place: no countdown, close button on its default
            // side, and the image not clickable.
            if (adItem != null) {
                countdownSeconds = adItem.autoCloseSeconds;
                position = adItem.closePosition;
                adType = adItem.clickType;
            }
            // Must run after the adItem fields are copied, because setupLayout reads position,
            // adType and countdownSeconds.
            setupLayout();

            // For example, autoCloseSeconds 5 shows "5", then the ticks show 4, 3, 2 and 1, and
            // about five seconds in the close button replaces the text.
            if (countdownSeconds > 0) {
                countingDown = true;
                startAutoCloseTimer();
            }

            if (adListener != null) {
                adListener.onAdShown();
            }

            //展示成功，上报明细
            JSONArray offerArray = new JSONArray();
            JSONObject obj = new JSONObject();
            // Without an adItem the package is left out of the report.
            obj.put("__show_pkg", adItem != null ? adItem.packageName : null);
            obj.put("__show_order", 1);
            offerArray.put(obj);

            //上报成功的事件
            HashMap<String, String> params = new HashMap<String, String>();
            if (affJson != null) {
                // The affiliate JSON is URL-encoded as UTF-8 so it fits in a single parameter
                // value.
                params.put("__aff_info", URLEncoder.encode(affJson, "UTF-8"));
            }
            params.put("__ad_id", placement);
            params.put("__show_offer", offerArray.toString());
            params.put("__req_id", requestId);
            TrackingHelper.build().setKey("_NEW_INNER_SHOW").addParams(params).log();

        } catch (Throwable e) {
            LogUtil.error(e.getMessage());
            TrackingHelper.build().error("UPInnerInterstitialAdActivity onCreate: " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (countingDown) {
            return;
        }
        if (adListener != null) {
            adListener.onAdClosed();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        // View ids are resolved by resource name at run time; the two checks are separate ifs, and
        // the close branch calls finish without returning.
        if (viewId == Helper.getResId(this, "id", "ad_inner_close")) {
            if (adListener != null) {
                adListener.onAdClosed();
            }
            finish();
        }
        // The image view only reaches this branch when adType is 2, because only then is the
        // listener attached to it.
        if ((viewId == Helper.getResId(this, "id", "ad_inner_play")) ||
                (viewId == Helper.getResId(this, "id", "ad_inner_image"))) {

            if (adItem != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adItem.clickUrl));
                startActivity(intent);
                if (adItem.clickTrackUrls != null) {
                    ClickReporter.report(adItem.clickTrackUrls);
                }
            }

            if (adListener != null) {
                adListener.onAdClicked();
            }

            // Reporting errors are swallowed so they cannot disturb a click that has already been
            // handled.
            try {
                //上报点击事件
                HashMap<String, String> params = new HashMap<String, String>();
                if (affJson != null) {
                    params.put("__aff_info", URLEncoder.encode(affJson, "UTF-8"));
                }
                params.put("__ad_id", placement);
                params.put("__click_pkg", adItem != null ? adItem.packageName : null);
                params.put("__req_id", requestId);// 请求id
                TrackingHelper.build().setKey("_NEW_INNER_CLICK").addParams(params).log();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Schedules one tick 1000 ms later on the main thread; each tick that still has seconds left
     * schedules the next, forming a chain.
     */
    private void startAutoCloseTimer() {
        final Runnable autoCloseTimer = new Runnable() {
            public void run() {
                try {
                    // The decrement comes first, so a tick that starts with 1 reaches 0 and ends
                    // the countdown without rescheduling.
                    countdownSeconds --;
                    if (countdownSeconds > 0) {
                        countingDown = true;

                        closeCountdownText.setText(countdownSeconds + "");
                        startAutoCloseTimer();
                        return;
                    }
                    countingDown = false;
                    closeCountdownText.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                } catch (Throwable e) {
                    LogUtil.error(e.getMessage());
                    TrackingHelper.build().error("UPInnerInterstitialAdActivity autoClose: " + e.getMessage());
                }
            }
        };

        Helper.runOnMainThread(autoCloseTimer, 1000L);
    }

    private void setupLayout() {
        try {
            // setContentView replaces the whole view tree, so each call must look up the views and
            // set the listeners again.
            setContentView(Helper.getResId(this, "layout", "ad_activity_inner"));
            closeButton = findViewById(Helper.getResId(this, "id", "ad_inner_close"));
            closeCountdownText = findViewById(Helper.getResId(this, "id", "ad_inner_close_text"));
            adImageView = findViewById(Helper.getResId(this, "id", "ad_inner_image"));
            playButton = findViewById(Helper.getResId(this, "id", "ad_inner_play"));

            closeButton.setOnClickListener(this);
            playButton.setOnClickListener(this);

            if (adType == 2) {
                adImageView.setOnClickListener(this);
            }

            // The play icon and ad images are decoded from file paths held by adInfo.
            playButton.setImageBitmap(BitmapFactory.decodeFile(adInfo.getPlayIconPath()));

            // A result of "l" selects the landscape image; any other value selects the portrait
            // one.
            if (DeviceInfoHelper.getOrientation(this).equals("l")) {
                adImageView.setImageBitmap(BitmapFactory.decodeFile(adInfo.getLandscapeImagePath()));
            } else {
                adImageView.setImageBitmap(BitmapFactory.decodeFile(adInfo.getPortraitImagePath()));
            }

            // Moves both the close button and the countdown text to the left edge by swapping the
            // right-alignment rule for a left one.
            if ("left".equals(position)) {
                RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
                closeButtonParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                closeButton.setLayoutParams(closeButtonParams);

                RelativeLayout.LayoutParams countdownTextParams = (RelativeLayout.LayoutParams)closeCountdownText.getLayoutParams();
                countdownTextParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                countdownTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                closeCountdownText.setLayoutParams(countdownTextParams);
            }

            // Only one of the two controls is visible at a time: the countdown text while seconds
            // remain, otherwise the close button.
            if (countdownSeconds > 0) {
                closeCountdownText.setText(countdownSeconds + "");
                closeCountdownText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
            } else {
                closeCountdownText.setVisibility(View.GONE);
                closeButton.setVisibility(View.VISIBLE);
            }

        } catch (Throwable e) {
            LogUtil.error(e.getMessage());
            TrackingHelper.build().error("UPInnerInterstitialAdActivity layout: " + e.getMessage());
            finish();
        }
    }

}
