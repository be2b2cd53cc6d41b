package com.brarofen.wandoujiapaymentplugin.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/** Verifies that the payment app, which serves the remote payment service, is installed at the needed version. */
public class PackageUpdateManager {
    private static final String PAYMENT_SERVICE_ACTION = "com.brarofen.payment.IWandoujiaPaymentService";
    private static final String PAYMENT_PACKAGE_NAME = "com.brarofen.payment";
    public static final int MIN_VERSION_CODE = 100;

    private static PackageUpdateManager sInstance = null;

    private PackageManager mPackageManager;
    private String mPackageName;

    public interface PackageUpdateListener {
        void onSuccess();

        void onFailure();
    }

    public static synchronized PackageUpdateManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PackageUpdateManager();
            sInstance.mPackageManager = context.getPackageManager();
        }
        return sInstance;
    }

    /** The payment app that verifyVersion accepted last, or null. */
    public String getPackageName() {
        return mPackageName;
    }

    /** resourceName and the flag are for a download of the payment app, which is not offered. */
    public void verifyVersion(PackageUpdateListener listener, String resourceName, boolean flag) {
        ResolveInfo service = mPackageManager.resolveService(
                new Intent(PAYMENT_SERVICE_ACTION).setPackage(PAYMENT_PACKAGE_NAME), 0);
        mPackageName = null;
        try {
            if (service != null && mPackageManager.getPackageInfo(service.serviceInfo.packageName, 0)
                    .versionCode >= MIN_VERSION_CODE) {
                mPackageName = service.serviceInfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
        if (mPackageName != null) {
            listener.onSuccess();
        } else {
            listener.onFailure();
        }
    }
}
