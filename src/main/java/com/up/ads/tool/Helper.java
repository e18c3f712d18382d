/*
 * Provides shared plumbing: resource ids by name, posting to the main thread, one worker pool, and
 * a blocking HTTP call against the SDK server. ClickReporter, TrackingHelper and BaseProxy's
 * loader all queue on the same pool. http blocks, so callers run it from that pool.
 */
package com.up.ads.tool;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.up.ads.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Helper {

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so many reports queued
     * together run in parallel.
     */
    private static final ExecutorService workThreadPool = Executors.newCachedThreadPool();

    /**
     * 按名称查找资源 id，SDK 以 jar 发布，不能依赖 R 类。
     */
    public static int getResId(Context context, String type, String name) {
        // Returns 0 when no resource of that type and name exists in the host app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static void runOnMainThread(Runnable runnable, long delayMs) {
        // Even with a delay of 0, the runnable runs on a later pass of the main loop, never inside
        // this call.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static void runInWorkThreadPool(Runnable runnable) {
        workThreadPool.execute(runnable);
    }

    /**
     * Sends a GET, or a POST when body is not null, and returns the answer. A relative url is
     * taken from the SDK's server, BuildConfig.SERVER_URL.
     */
    public static byte[] http(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(BuildConfig.SERVER_URL), url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // A null body makes a GET; any body, even "", makes a JSON POST.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 is an error, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0, so testing > 0 ends the loop just as reaching the end does.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            // disconnect runs on success and on every exception.
            connection.disconnect();
        }
    }
}
