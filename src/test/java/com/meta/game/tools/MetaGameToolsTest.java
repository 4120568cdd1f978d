/*
 * Robolectric tests of MetaGameTools: config requests go to a local stub ConfigServer whose URL is
 * passed through ConfigFetchDispatcher.URL_PROPERTY, and host checks are driven by installing fake
 * host packages in the shadow package manager. The callback only records its argument into the
 * success or failure field, and Await.until waits for those because the reply arrives
 * asynchronously on the main looper. Each test ends by stopping the server and clearing the
 * runtime session, since MetaAppRuntime is a singleton shared by all tests.
 */
package com.meta.game.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.meta.game.tools.control.callback.ConfigCallback;
import com.meta.game.tools.control.model.ConfigRequest;
import com.meta.game.tools.control.model.ConfigResponse;
import com.meta.game.tools.control.model.ResultInfo;
import com.meta.game.tools.mix.dispatch.ConfigFetchDispatcher;
import com.meta.game.tools.mix.host.MetaAppRuntime;
import com.meta.game.tools.stub.ConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class MetaGameToolsTest {
    private ConfigServer server;
    private ConfigResponse success;
    private String failure;

    /**
     * Assertions run on these recorded fields after waiting, not inside the callback.
     */
    private final ConfigCallback callback = new ConfigCallback() {
        @Override
        public void onSuccess(ConfigResponse configResponse) {
            success = configResponse;
        }

        @Override
        public void onFailure(String failureMsg) {
            failure = failureMsg;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = ConfigServer.start();
        // The dispatcher reads this property per request, so each test talks to the server it
        // started.
        System.setProperty(ConfigFetchDispatcher.URL_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        // Clears the shared singleton so a session set in one test cannot make isRunInMetaApp true
        // in the next.
        MetaAppRuntime.getInstance().setSession(null);
    }

    @Test
    public void getConfigAnswersEachKey() throws Exception {
        MetaGameTools.getConfig(new ConfigRequest(Arrays.asList("reward_video", "no_such_key"), "device-1")
                .setLongitude("116.4").setLatitude("39.9").addExtra("X-Game-Id", "g100").setDebug(true), callback);
        Await.until(() -> success != null || failure != null);

        assertNull(failure);
        // These values come from the stub server's canned reply for reward_video; a key it does
        // not know comes back with isHit 0 and empty params.
        assertEquals(Arrays.asList("show_ads", "share"), success.getData().getPermissions());
        ResultInfo known = success.getData().getResults().get(0);
        assertEquals("reward_video", known.getKey());
        assertEquals(1, known.getIsHit());
        assertEquals("50", known.getParams().get("coins"));
        assertEquals("reward_show", known.getCds().get(0).getEvent());
        assertEquals(60, known.getCds().get(0).getCd());
        ResultInfo unknown = success.getData().getResults().get(1);
        assertEquals(0, unknown.getIsHit());
        assertTrue(unknown.getParams().isEmpty());
    }

    @Test
    public void getConfigFailsForANonOkReplyAndForAFailedRequest() throws Exception {
        MetaGameTools.getConfig(new ConfigRequest(Collections.emptyList(), "device-1"), callback);
        Await.until(() -> failure != null);
        // The stub answers an empty key list with a non-ok reply, and its message is what
        // onFailure receives.
        assertEquals("keys must not be empty", failure);

        failure = null;
        // With the server stopped the connection fails, so dispatch takes its exception path;
        // success must stay null throughout.
        server.stop();
        MetaGameTools.getConfig(new ConfigRequest(Collections.singletonList("reward_video"), "device-1"), callback);
        Await.until(() -> failure != null);
        assertNull(success);
    }

    @Test
    public void hostChecksFollowTheInstalledHostAndItsSession() {
        Application app = RuntimeEnvironment.getApplication();
        // With no host installed there is no host package, the environment maps to 2 and the game
        // is not run in the host.
        assertNull(MetaGameTools.getHostAppPackage(app));
        assertEquals(2, MetaGameTools.getCurrentEnvironment(app));
        assertFalse(MetaGameTools.isRunInMetaApp(app));

        // Only the lite host is installed here; its "pre" environment maps to 1, and without a
        // session isRunInMetaApp stays false.
        installHost("com.meta.host.lite", "pre");
        assertEquals("com.meta.host.lite", MetaGameTools.getHostAppPackage(app));
        assertEquals(1, MetaGameTools.getCurrentEnvironment(app));
        assertFalse(MetaGameTools.isRunInMetaApp(app));

        // Once com.meta.host is also installed it is found first, because HostAppInspector checks
        // it before the lite package; its "test" environment maps to 0.
        installHost("com.meta.host", "test");
        assertEquals("com.meta.host", MetaGameTools.getHostAppPackage(app));
        assertEquals(0, MetaGameTools.getCurrentEnvironment(app));
        // Only with both a host installed and a session set does isRunInMetaApp return true.
        MetaAppRuntime.getInstance().setSession(new Object());
        assertTrue(MetaGameTools.isRunInMetaApp(app));
    }

    private static void installHost(String packageName, String environment) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        // This key matches EnvironmentResolver.META_DATA_ENVIRONMENT, which the resolver reads
        // from the host's application meta-data.
        info.applicationInfo.metaData.putString("meta_environment", environment);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
