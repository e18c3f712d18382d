/*
 * Bridges the ad SDK to a Cocos2d-x JavaScript game: JS calls these static methods, and replies go
 * back as JS source evaluated through Cocos2dxJavascriptJavaBridge. Potentially slow SDK calls run
 * on Helper's worker pool. Replies are posted to the Cocos GL thread when the current activity is
 * a Cocos2dxActivity, and are otherwise evaluated on the calling thread. The game activity is
 * found lazily by tryToGetGameActivity, first by reflection on Cocos2dxActivity static fields and
 * then through getCurrentActivity; that activity's resume and pause events drive
 * onApplicationFocus. initSDKByZone binds the SDK to polyProxyCallback, which forwards SDK events
 * to the JS function set by setInvokeDelegate.
 */
package com.up.ads.cocosjs;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.up.ads.UPAdsSdk;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.tool.Helper;
import com.up.ads.unity.BaseProxy;
import com.up.ads.unity.PolyProxyCallback;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * Cocos JS 接口代理类。
 */
public class JsProxy extends BaseProxy {

    /**
     * JS 回调方法名，
     * 在 setInvokeDelegate() 中赋值。
     */
    private static String jsCallback;

    /**
     * 是否有效的 JS 回调
     */
    private static boolean isJsCallbackValid;

    /**
     * 是否已调用 initSDKByZone()
     */
    private static boolean hasInited = false;

    /**
     * A repeat call with an activity present only answers the callback with 'true', on the GL
     * thread when possible. The first successful call finds the activity, binds the SDK to
     * polyProxyCallback and answers 'true' directly on the calling thread. With no activity it
     * answers 'false'.
     */
    public static void initSDKByZone(int nZoneId, String callback){

        if (hasInited && getActivity()!= null){
            unityLogi("PolyProxy ===>", "initSDKByZone has be called, need not to be called again!");
            Activity activity = getActivity();
            if(activity instanceof Cocos2dxActivity){
                ((Cocos2dxActivity)activity).runOnGLThread(new Runnable(){
                    @Override
                    public void run(){
                        try{
                            Cocos2dxJavascriptJavaBridge.evalString(callback + "('true');");
                        }catch (Throwable e){e.printStackTrace();}
                    }
                });
            } else{
                try{
                    Cocos2dxJavascriptJavaBridge.evalString(callback + "('true');");
                }catch (Throwable e){e.printStackTrace();}
            }


            return;
        }

        unityLogi("PolyProxy ===>", "iniSDK, sGameObjectName :" + nZoneId + "，callback " +callback);

        tryToGetGameActivity();
        Activity activity = getActivity();
        if(activity != null){
            bindSDKWithPolyProxyCallback(activity, nZoneId, polyProxyCallback);
            setGameEngineType(22);
            setApplicationDefaultFoucus(true);
            Cocos2dxJavascriptJavaBridge.evalString(callback + "('true');");


            // Set only after a successful bind, so a call that found no activity can be retried
            // later.
            hasInited = true;
        }else{
            Cocos2dxJavascriptJavaBridge.evalString(callback + "('false');");
        }

    }

    /**
     * 调用js方法
     */
    private static void callJsFunctionWithString(String functionName, final String params, int nPushTimes){
        try{
            // Builds a call whose first argument is the call id; for example, functionName
            // "onCheck", nPushTimes 3 and params "true" give onCheck('3', 'true');.
            final String callstr = functionName + "('" + nPushTimes + "', '" + params + "');";
            Activity activity = getActivity();
            if(activity != null && activity instanceof Cocos2dxActivity){
                ((Cocos2dxActivity)activity).runOnGLThread(new Runnable(){
                    @Override
                    public void run(){
                        try{
                            Cocos2dxJavascriptJavaBridge.evalString(callstr);
                        }catch (Throwable e){e.printStackTrace();}
                    }
                });
            } else{
                try{
                    Cocos2dxJavascriptJavaBridge.evalString(callstr);
                }catch (Throwable e){e.printStackTrace();}
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Readiness is checked on a worker thread and delivered to the jsCallback parameter, which
     * shadows the static field, as callback('placeId', 'true'|'false'). A null callback means no
     * reply is sent.
     */
    protected static void isInterstitialReadyForJs(final String cpPlaceId, final String jsCallback){
        Helper.runInWorkThreadPool(new Runnable(){
            @Override
            public void run(){
                unityLogi("PolyProxy ===>", "call isInterstitialReadyForJs(" + cpPlaceId + ")");
                final boolean isReady = BaseProxy.isInterstitialReady(cpPlaceId);

                Activity activity = getActivity();
                if(activity != null && activity instanceof Cocos2dxActivity){
                    ((Cocos2dxActivity)activity).runOnGLThread(new Runnable(){
                        @Override
                        public void run(){
                            try{
                                if (jsCallback == null){
                                    return ;
                                }
                                Cocos2dxJavascriptJavaBridge.evalString(jsCallback + "('" + cpPlaceId + "', '" + isReady+ "');");
                            }catch (Throwable e){e.printStackTrace();}
                        }
                    });
                } else{
                    try{
                        if (jsCallback == null){
                            return ;
                        }
                        Cocos2dxJavascriptJavaBridge.evalString(jsCallback + "('" + cpPlaceId + "', '" + isReady+ "');");
                    }catch (Throwable e){e.printStackTrace();}
                }
            }
        });
    }


    /**
     * Only starts the show on the worker pool and sends no direct reply to JS.
     */
    protected static void showInterstitialForJs(final String cpPlaceId){
        Helper.runInWorkThreadPool(new Runnable(){
            @Override
            public void run(){
                unityLogi("PolyProxy ===>", "call showInterstitialForJs()");
                BaseProxy.showInterstitial(cpPlaceId);
            }
        });
    }


    protected static void showRewardDebugActivity(){
        Helper.runInWorkThreadPool(new Runnable(){
            @Override
            public void run(){
                unityLogi("PolyProxy ===>", "call showVideoDebugActivity()");
                BaseProxy.showVideoDebugActivity();
            }
        });
    }

    protected static void showInterstitialDebugActivityForJs(){
        Helper.runInWorkThreadPool(new Runnable(){
            @Override
            public void run(){
                unityLogi("PolyProxy ===>", "call showInterstitialDebugActivity()");
                BaseProxy.showInterstitialDebugActivity();
            }
        });
    }


    /**
     * Unlike most methods here it runs on the caller's thread; without an activity the customer id
     * is logged as failed and dropped.
     */
    protected static void setCustomerIdForJs(final String customerId){
        tryToGetGameActivity();
        Activity activity = getActivity();
        if(activity == null){
            unityLogi("PolyProxy ===>", "Fail to Call setCustomerIdForJs, because of the activity object is not got.");
            return;
        }
        UPAdsSdk.setCustomerId(customerId);
    }

    protected static void initAbtConfigJsonForJs(final String gameAccountId,
                                                 final boolean completeTask,
                                                 final int isPaid,
                                                 final String promotionChannelName,
                                                 final String gender,
                                                 final int age,
                                                 final String tags){
        Helper.runInWorkThreadPool(new Runnable(){
            @Override
            public void run() {
                unityLogi("PolyProxy ===>", "call initAbtConfigJson()");
                BaseProxy.initAbtConfigJson(gameAccountId, completeTask, isPaid, promotionChannelName, gender, age, tags);
            }
        });
    }

    /**
     * Without an activity no reply is ever sent. Otherwise the SDK's answer reaches JS through
     * callJsFunctionWithString, for example callback('7', 'false') for callid 7.
     */
    protected static void isEuropeanUnionUser(final String callback, final int callid){
        tryToGetGameActivity();
        Activity activity = getActivity();
        if(activity == null){
            unityLogi("PolyProxy ===>", "Fail to Call isEuropeanUnionUser, because of the activity object is not got.");
            return;
        }
        UPAdsSdk.isEuropeanUnionUser(activity.getApplicationContext(), new UPAdsSdk.UPEuropeanUnionUserCheckCallBack() {
            @Override
            public void isEuropeanUnionUser(boolean isEuropeanUnionUser) {
                try{
                    callJsFunctionWithString(callback,  isEuropeanUnionUser+"", callid);
                    Log.i("===>", "isEuropeanUnionUser finish:"+isEuropeanUnionUser);
                }catch (Throwable e){e.printStackTrace();}
            }
        });
    }

    /**
     * JS codes map as 1 to accepted, 2 to defined, and any other value to unknown.
     */
    protected static void updateAccessPrivacyInfoStatus(int accessPrivacyInfo){
        tryToGetGameActivity();
        Activity activity = getActivity();
        if(activity == null){
            unityLogi("PolyProxy ===>", "Fail to Call updateAccessPrivacyInfoStatus, because of the activity object is not got.");
            return;
        }
        if(accessPrivacyInfo == 1){
            UPAdsSdk.updateAccessPrivacyInfoStatus(activity.getApplicationContext(), AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
        }
        else if(accessPrivacyInfo == 2){
            UPAdsSdk.updateAccessPrivacyInfoStatus(activity.getApplicationContext(), AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined);
        }
        else{
            UPAdsSdk.updateAccessPrivacyInfoStatus(activity.getApplicationContext(), AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusUnkown);
        }
    }

    /**
     * Inverse of the mapping in updateAccessPrivacyInfoStatus; both unknown and a missing activity
     * return 0, so JS cannot tell the two apart.
     */
    protected static int getAccessPrivacyInfoStatus(){
        tryToGetGameActivity();
        Activity activity = getActivity();
        if(activity == null){
            unityLogi("PolyProxy ===>", "Fail to Call getAccessPrivacyInfoStatus, because of the activity object is not got.");
            return 0;
        }

        AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status = UPAdsSdk.getAccessPrivacyInfoStatus(activity);
        if(status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted){
            return 1;
        }
        else if(status == AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusDefined){
            return 2;
        }
        else{
            return 0;
        }
    }

    /**
     * Unlike isEuropeanUnionUser, a missing activity still gets an immediate "0" reply. Otherwise
     * the reply is "1" or "2" from the SDK callback, and an exception during the call is logged
     * with no reply.
     */
    protected static void notifyAccessPrivacyInfoStatus(final String callback, final int callid){
        tryToGetGameActivity();
        Activity activity = getActivity();
        if(activity == null){
            Log.i("PolyProxy ===>", "Fail to Call notifyAccessPrivacyInfoStatus, because of the activity object is not got.");
            callJsFunctionWithString(callback,  "0", callid);
            return;
        }

        Log.i("PolyProxy ===>", "goto notifyAccessPrivacyInfoStatus().");
        try{
            UPAdsSdk.notifyAccessPrivacyInfoStatus(activity.getApplicationContext(), new UPAdsSdk.UPAccessPrivacyInfoStatusCallBack() {
                @Override
                public void onAccessPrivacyInfoAccepted() {
                    callJsFunctionWithString(callback,  "1", callid);
                }

                @Override
                public void onAccessPrivacyInfoDefined() {
                    callJsFunctionWithString(callback,  "2", callid);
                }
            });
        }
        catch (Exception e){
            Log.i("PolyProxy ===>", "goto notifyAccessPrivacyInfoStatus(), Exception: " + e);
            e.printStackTrace();
        }
    }


    /**
     * 转义字符串，使其可安全放入 JS 单引号字符串中
     */
    private static String escapeJsString(String value){
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again; for example it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //        回调接口
    //
    //      说明：每次调用 JS 回调前，都要优先检测 isJsCallbackValid
    //
    ///////////////////////////////////////////////////////////////////////////////////////
    private static PolyProxyCallback polyProxyCallback = new PolyProxyCallback() {

        // Each SDK event becomes one string argument to the JS delegate, sent on the GL thread
        // when the activity is a Cocos2dxActivity.
        @Override
        public void invokeUnitySendMessage(String strCallName, String strValue, String strCpAdsID) {
            // Events that arrive before setInvokeDelegate has set a name are dropped.
            if(!isJsCallbackValid){
                return;
            }
            try{
                if(strCpAdsID == null){
                    // A null ad id is sent as an empty field rather than the text "null".
                    strCpAdsID = "";
                }

                // For example, event "onLoaded" for id "p1" with message "ok" gives
                // callname:onLoaded,cpadsid:p1,message:ok, which is escaped as a whole into one
                // quoted JS argument.
                final String jsontext = "callname:" + strCallName + ",cpadsid:" + strCpAdsID + ",message:" + strValue;
                Activity activity = getActivity();
                if(activity != null && activity instanceof Cocos2dxActivity){
                    ((Cocos2dxActivity)activity).runOnGLThread(new Runnable(){
                        @Override
                        public void run(){
                            try{
                                // Online reporting of the sent message happens only when enabled.
                                // In the GL branch the local log line is always written, while in
                                // the direct branch below it is written only when reporting is
                                // enabled.
                                if(isReportOnlineEnable()){
                                    reportIvokePluginMethodSend("CocosJs Send Message :" + jsontext);
                                }
                                Cocos2dxJavascriptJavaBridge.evalString(jsCallback + "('" + escapeJsString(jsontext) + "');");
                                unityLogi("PolyProxy ===>", "invokeCocosJsSendMessage :" + jsontext);
                            }catch (Throwable e){e.printStackTrace();}
                        }
                    });
                } else{
                    try{
                        if(isReportOnlineEnable()){
                            reportIvokePluginMethodSend("CocosJs Send Message :" + jsontext);
                            unityLogi("PolyProxy ===>", "invokeCocosJsSendMessage :" + jsontext);
                        }
                        Cocos2dxJavascriptJavaBridge.evalString(jsCallback + "('" + escapeJsString(jsontext) + "');");
                    }catch (Throwable e){e.printStackTrace();}
                }
            }catch (Throwable e){e.printStackTrace();}
        }
    };


    public static void setInvokeDelegate(String strCallback){
        // A null name is ignored and the same name is not reassigned; once set, the callback stays
        // marked valid.
        if(strCallback != null && !strCallback.equals(jsCallback)){//回调名有变化时更新
            jsCallback = strCallback;
            isJsCallbackValid = true;
        }
    }

    /**
     * Looks for the running Cocos2dxActivity by reflection. It first reads the static sContext
     * field, then scans the declared fields for the first one typed Activity or Cocos2dxActivity.
     * get(null) only works for a static field; any reflection error, such as a missing field, is
     * caught and leaves the activity unset.
     */
    private static void findCocosActivity(){
        try{
            unityLogi("PolyProxy ===>", "try to load Cocos2dxActivity class");
            Class classAct = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            if(classAct != null){
                unityLogi("PolyProxy ===>", "try to get cocos2dxActivity's sContext field");
                Field contextField = classAct.getDeclaredField("sContext");
                contextField.setAccessible(true);
                Object activity = contextField.get(null);
                if(activity != null && activity instanceof Cocos2dxActivity){
                    unityLogi("PolyProxy ===>", "find the currentActivity is org.cocos2dx.lib.Cocos2dxActivity");
                    setActivity((Cocos2dxActivity)activity);
                    return;
                }
                unityLogi("PolyProxy ===>", "will find the currentActivity in all fields.");
                Field[] allFields = classAct.getDeclaredFields();
                if(allFields != null){
                    for(Field field : allFields){
                        String strTypeName = field.getType().getName();
                        unityLogi("PolyProxy ===>", strTypeName);
                        if(strTypeName.equals("android.app.Activity") || strTypeName.equals("org.cocos2dx.lib.Cocos2dxActivity")){
                            field.setAccessible(true);
                            Object fieldActivity = field.get(null);
                            if(fieldActivity != null && fieldActivity instanceof Cocos2dxActivity){
                                unityLogi("PolyProxy ===>", "find the currentActivity");
                                setActivity((Cocos2dxActivity)fieldActivity);
                            }
                            unityLogi("PolyProxy ===>", "has found the currentActivity");
                            // The scan stops at the first field of a matching type even when its
                            // value is null or not a Cocos2dxActivity.
                            break;
                        }
                    }
                }
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Returns at once when an activity is already cached, so the lifecycle callbacks below are
     * registered only by the call that first finds one.
     */
    private static void tryToGetGameActivity(){
        if(getActivity() != null){
            //已有 Activity，无需再获取
            return ;
        }

        //尝试获取 Activity 并处理 Application 生命周期
        findCocosActivity();

        Activity activity = getActivity();
        if(activity == null){
            //若 cocos2d-x 没有开放获取Activity 的接口，可以通过下面接口来获得。（比较方便）
            activity = getCurrentActivity();
            if(activity != null){
                setActivity(activity);
            }
        }

        //若已获取到 Activity，则使用 Activity 去监听 Application 的 onResume()、onPause() 生命周期回调。
        if(activity != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks(){
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity){
                    // Compares against the cached activity at event time, so only the game
                    // activity's resume and pause change focus; other activities, such as an ad
                    // screen, are ignored.
                    if(activity == getActivity()){
                        onApplicationFocus(true);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity){
                    if(activity == getActivity()){
                        onApplicationFocus(false);
                    }
                }

                @Override
                public void onActivityStopped(Activity activity){
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState){
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });

        }
    }

}
