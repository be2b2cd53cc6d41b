/*
 * Robolectric tests that drive WandoujiaPayment's init, binding and reconnect against a shadowed
 * package manager and a service object that records every JSON request it is sent. Each test first
 * clears the static singleton by reflection and registers that service for bindService under the
 * payment app's component name. installPaymentApp then makes the package resolvable for the
 * payment action, and idle runs the main looper so queued connection callbacks and requests
 * execute. Assertions read the recorded requests in order, plus the shadowed log and the bound or
 * unbound connections.
 */
package com.brarofen.wandoujiapaymentplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brarofen.payment.StandInPaymentService;
import com.brarofen.wandoujiapaymentplugin.utils.PackageUpdateManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class WandoujiaPaymentTest {
    private static final ComponentName SERVICE = new ComponentName("com.brarofen.payment", "PaymentService");

    private Application mApp = RuntimeEnvironment.getApplication();
    private StandInPaymentService mService = new StandInPaymentService();

    @Before
    public void setUp() throws Exception {
        // As in a new process: no service yet.
        Field instance = WandoujiaPayment.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Setting a static field takes null as the target; without this reset, a connection left
        // by an earlier test would carry into the next one.
        instance.set(null, null);
        // Any bindService that resolves to SERVICE receives mService's binder in
        // onServiceConnected.
        shadowOf(mApp).setComponentNameAndServiceForBindService(SERVICE, mService);
    }

    private void installPaymentApp(ComponentName service, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = service.getPackageName();
        info.versionCode = versionCode;
        ShadowPackageManager packageManager = shadowOf(mApp.getPackageManager());
        packageManager.installPackage(info);
        packageManager.addServiceIfNotPresent(service);
        // The filter lets resolveService match the action PackageUpdateManager queries, and the
        // installed versionCode is what it compares with MIN_VERSION_CODE.
        packageManager.addIntentFilterForService(service, new IntentFilter("com.brarofen.payment.IWandoujiaPaymentService"));
    }

    private void connect() {
        // Exactly MIN_VERSION_CODE passes, since the check is >=.
        installPaymentApp(SERVICE, PackageUpdateManager.MIN_VERSION_CODE);
        WandoujiaPayment.init(mApp, "key", "secret");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initBindsAndSendsInitRequest() {
        connect();
        assertTrue(ShadowLog.getLogsForTag("wandoujiaPayment").get(0).msg.startsWith("plugin.init"));
        assertSame(mService, WandoujiaPayment.getService());
        assertEquals("p3", WandoujiaPayment.getDownloadResourceName());
        String request = "{\"action\":\"wandoujia_platform_init\",\"appId\":\"key\",\"secretKey\":\"secret\",\"package_name\":\""
                + mApp.getPackageName() + "\",\"need_login\":";
        assertEquals(request + "true}", mService.requests.get(0));

        // The four-argument init with false resends init with need_login false and switches the
        // resource name.
        WandoujiaPayment.init(mApp, "key", "secret", false);
        idle();
        assertEquals("p4local", WandoujiaPayment.getDownloadResourceName());
        assertEquals(request + "false}", mService.requests.get(1));
    }

    @Test
    public void initWithMissingParamsBindsNothing() {
        installPaymentApp(SERVICE, PackageUpdateManager.MIN_VERSION_CODE);
        WandoujiaPayment.init(null, "key", "secret");
        WandoujiaPayment.init(mApp, "", "secret");
        WandoujiaPayment.init(mApp, "key", null);
        assertEquals(3, ShadowLog.getLogsForTag("wandoujiaPayment").stream()
                .filter(item -> item.msg.equals("init error: params missed.")).count());
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void missingOrOldPaymentAppBindsNothing() {
        // A matching service in another package resolves nothing, because the query is restricted
        // to com.brarofen.payment.
        installPaymentApp(new ComponentName("com.other", "S"), PackageUpdateManager.MIN_VERSION_CODE);
        WandoujiaPayment.init(mApp, "key", "secret");
        // One below the threshold fails verifyVersion, so nothing is bound and no idle is needed.
        installPaymentApp(SERVICE, PackageUpdateManager.MIN_VERSION_CODE - 1);
        WandoujiaPayment.init(mApp, "key", "secret");
        assertTrue(shadowOf(mApp).getBoundServiceConnections().isEmpty());
        assertNull(WandoujiaPayment.getService());
    }

    @Test
    public void appRequestReachesService() throws Exception {
        connect();
        String json = "{\"action\":\"pay\"}";
        WandoujiaPayment.getService().submit(json);
        // Index 1, because index 0 holds the init request sent on connect.
        assertEquals(json, mService.requests.get(1));
    }

    @Test
    public void reConnectSendsInitThenRunsPendingRequestOnce() {
        connect();
        List<Integer> runs = new ArrayList<Integer>();
        WandoujiaPayment.getInstance().reConnect(() -> runs.add(mService.requests.size()));
        idle();
        WandoujiaPayment.init(mApp, "key", "secret");
        idle();
        assertEquals(3, mService.requests.size());
        // Connect sends request 1 and reConnect's init sends request 2, after which the pending
        // runnable records 2. The later init sends request 3 without running the runnable again.
        assertEquals("[2]", runs.toString());
    }

    @Test
    public void disconnectAndUnbindDropTheService() {
        connect();
        ServiceConnection connection = shadowOf(mApp).getBoundServiceConnections().get(0);
        // Calls the callback directly, as if the remote process died, without unbinding.
        connection.onServiceDisconnected(null);
        assertNull(WandoujiaPayment.getService());

        WandoujiaPayment.getInstance().unbindRemoteService();
        // Unbinding must pass back the same connection object that was bound.
        assertEquals(connection, shadowOf(mApp).getUnboundServiceConnections().get(0));
    }
}
