/*
 * Stand-in for the Cocos2d-x engine's game activity, which no registry serves. It does only what
 * the SDK uses: keeps the running game activity in sContext and runs GL-thread work at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    private static Cocos2dxActivity sContext = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs the work at once on the caller's thread, unlike Cocos2d-x, which queues it for the
        // GL thread.
        runnable.run();
    }
}
