/*
 * Connects an app to a remote payment service through Android service binding, using one lazily
 * created shared instance. The static init checks its arguments, starts logging and stores the
 * credentials, then asks PackageUpdateManager to verify the installed version; the service is
 * bound only if that check succeeds. When the connection arrives, the binder is wrapped and an
 * init request carrying the credentials is submitted, and then any request queued by reConnect
 * runs. getService returns the current interface, which is null until connected and again after a
 * disconnect.
 */
package com.brarofen.wandoujiapaymentplugin;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brarofen.payment.IWandoujiaPaymentService;
import com.brarofen.wandoujiapaymentplugin.utils.LogInfo;
import com.brarofen.wandoujiapaymentplugin.utils.PackageUpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WandoujiaPayment {
    private static final String TAG = "wandoujiaPayment";
    
    private static WandoujiaPayment sInstance = null;
    private static Object lock = new Object();
    
    private static final String WANDOUJIA_PAYMENT_REMOTE_SERVICE_ACTION = "com.brarofen.payment.IWandoujiaPaymentService";
    
    private static final String RESOUCE_NAME_P3_NORMAL = "p3";
    private static final String RESOUCE_NAME_P3_FOR_LOCAL_GAMES = "p4local";
    private String mResourceName = RESOUCE_NAME_P3_NORMAL;
    
    private IWandoujiaPaymentService mWandoujiaPaymentService;
    
    private Context mContext;
    private boolean mMandatoryLogin;
    private String mAppKeyId;
    private String mSecretKey;
    
    private WandoujiaPayment() {
        
    }

    /**
     * Init the platform plugin for an application; it can later be accessed by calling
     * getInstance() or getService(). </br>
     * </br>
     * This method verifies the version of wandoujia.apk in this device and, on success,
     * binds the remote payment service to the application context.
     * 
     * @param context
     * @param appKeyId given by wandoujia's platform
     * @param secretKey given by wandoujia's platform
     * @param mandatoryLogin whether login is mandatory
     */
    public static void init(Context context, final String appKeyId, final String secretKey, boolean mandatoryLogin) {
        // Returns early without creating or configuring the instance, so getService keeps
        // returning null; when the secret is non-empty, asterisks are logged in its place.
        if (context == null || TextUtils.isEmpty(appKeyId) || TextUtils.isEmpty(secretKey)) {
            Log.e(TAG, "init error: params missed.");
            Log.e(TAG, "context is:" + context + "; appKeyId: " + appKeyId + ": secretKey: "
                    + (TextUtils.isEmpty(secretKey) ? secretKey : "******"));
            return;
        }
        // LogInfo is set up with the key before the first event is sent and before the version
        // check starts.
        LogInfo.init(context, appKeyId);
        LogInfo.send("plugin.init");
        getInstance().initInternal(context, appKeyId, secretKey, mandatoryLogin);
    

    }
    /**
     * Init with mandatory-login as default setup
     * 
     * @param context
     * @param appKeyId
     * @param secretKey
     */
    public static void init(Context context, final String appKeyId, final String secretKey) {
        init(context, appKeyId, secretKey, true);
    }

    /**
     * Before init this returns "p3", the field's initial value.
     */
    public static String getDownloadResourceName() {
        return getInstance().mResourceName;
    }
    
    private void initInternal(Context context, final String appKeyId, final String secretKey, boolean mandatoryLogin) {
        // Only the application context is kept, so the stored context is never the Activity or
        // other component passed in.
        mContext = context.getApplicationContext();
        mAppKeyId = appKeyId;
        mSecretKey = secretKey;
        mMandatoryLogin = mandatoryLogin;
        // For example, init(ctx, id, key) passes true and gives "p3", while mandatoryLogin false
        // gives "p4local"; the same name is passed to the version check.
        mResourceName = mandatoryLogin ? RESOUCE_NAME_P3_NORMAL : RESOUCE_NAME_P3_FOR_LOCAL_GAMES;
        PackageUpdateManager.getInstance(context).verifyVersion(new PackageUpdateManager.PackageUpdateListener() {
            @Override
            public void onSuccess() {
                // This is the only place init leads to binding; on failure nothing is bound.
                bindRemoteService();
            }

            @Override
            public void onFailure() {
                Log.i(TAG, "Wandoujia has not been update to the right version!");
            }
        }, mResourceName, false);
    }
    
    private synchronized void bindRemoteService() {
        Intent serviceIntent = new Intent(WANDOUJIA_PAYMENT_REMOTE_SERVICE_ACTION);
        // The intent is limited to the package name reported by PackageUpdateManager, and
        // BIND_AUTO_CREATE starts the service if it is not running. This needs mContext, which
        // init sets.
        serviceIntent.setPackage(PackageUpdateManager.getInstance(mContext).getPackageName());
        mContext.bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE); 
    }
    
    /**
     * A task to run once, after the next connection has submitted the init request.
     */
    private Runnable mPendingRequest;
    public void reConnect(Runnable runnable) {
        // This replaces any earlier pending task, so only the most recent one runs.
        mPendingRequest = runnable;
        bindRemoteService();
    }
    /**
     * Unbinds the remote payment service.
     */
    public void unbindRemoteService() {
        Log.w(TAG, "unbindRemoteService");
        mContext.unbindService(mConnection);
    }
    
    public static WandoujiaPayment getInstance() {
        if (sInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (lock) {
                if (sInstance == null) {
                    sInstance = new WandoujiaPayment();
                }
            }
        }
        return sInstance;
    }
    
    public String getAppKeyId() {
        return mAppKeyId;
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mWandoujiaPaymentService = IWandoujiaPaymentService.Stub.asInterface(service);
            Log.i(TAG, "WandoujiaPaymentService connected.");
            JSONObject para = new JSONObject();
            try {
                // The init message repeats the stored key, secret, login flag and this app's
                // package name, so the remote side is told this again on every connection.
                para.put("action", "wandoujia_platform_init"); 
                para.put("appId", mAppKeyId);
                para.put("secretKey", mSecretKey);
                para.put("package_name", mContext.getApplicationInfo().packageName);
                para.put("need_login", mMandatoryLogin);
                // The init request is sent before the pending task runs, so a queued call reaches
                // a service that has already been initialised. If submit throws, the pending task
                // is skipped.
                mWandoujiaPaymentService.submit(para.toString());
                if (mPendingRequest != null) {
                    mPendingRequest.run();
                }
            } catch (RemoteException exception) {
                exception.printStackTrace();
            } catch (JSONException exception) {
                exception.printStackTrace();
            } finally {
                // Cleared in every case, including after a failure, so a task never runs on a
                // later connection.
                mPendingRequest = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so that callers of getService see null until the next onServiceConnected.
            mWandoujiaPaymentService = null;
            Log.w(TAG, "WandoujiaPaymentService disconnected.");
        }};
        
    public static IWandoujiaPaymentService getService() {
        return getInstance().mWandoujiaPaymentService;
    }
}
