/*
 * Sends one GET per click-tracking URL, each as its own task on the shared worker pool. It
 * therefore returns at once, the requests run independently, and a failed one is only logged.
 * Relative URLs resolve against the SDK server, as in Helper.http.
 */
package com.up.ads.request;

import com.up.ads.tool.Helper;
import com.up.ads.tool.LogUtil;

import java.util.List;

/**
 * 点击上报：每个点击监测地址请求一次。
 */
public class ClickReporter {

    public static void report(final List<String> clickTrackUrls) {
        for (final String url : clickTrackUrls) {
            Helper.runInWorkThreadPool(new Runnable() {
                @Override
                public void run() {
                    try {
                        Helper.http(url, null);
                    } catch (Throwable e) {
                        LogUtil.error("click report failed: " + e);
                    }
                }
            });
        }
    }
}
