/*
 * Drives the singleton ModController against a local ModAdminServer stub, reached through the
 * mod.admin.domain system property. Init results and errors are appended to one synchronized event
 * list, and module queries deliver their results into a single field. initAndWait and await clear
 * that shared state, start a call, and poll until a callback fills it. Each test starts the server
 * in @Before and stops it in @After, reusing the port of the first start.
 */
package com.teltavel.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.teltavel.controller.bean.ModuleBean;
import com.teltavel.controller.bean.UploadDataBean;
import com.teltavel.controller.callback.OnInitCallBack;
import com.teltavel.controller.callback.OnModCallBack;
import com.teltavel.controller.callback.OnModuleCallBack;
import com.teltavel.controller.callback.OnModuleUploadCallBack;
import com.teltavel.controller.stub.ModAdminServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class ModControllerTest {
    /** Constants.DOMAIN is read once, so every test serves on the first test's port. */
    private static int port;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ModController controller = ModController.getInstance();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private ModAdminServer server;
    private List<ModuleBean> modules;

    private final OnInitCallBack initCallBack = new OnInitCallBack() {
        @Override
        public void onInitSuccess() {
            events.add("initSuccess");
        }

        @Override
        public void onInitFailed(String msg) {
            events.add("initFailed:" + msg);
        }

        @Override
        public void onShowRewarded() {
            events.add("rewarded");
        }

        @Override
        public void onShowFullScreen() {
            events.add("fullScreen");
        }

        @Override
        public void onOtherAdShow() {
            events.add("other");
        }
    };

    private final OnModuleCallBack moduleCallBack = new OnModuleCallBack() {
        @Override
        public void onResult(List<ModuleBean> moduleBeans) {
            modules = moduleBeans;
        }

        @Override
        public void onError(Throwable error) {
            events.add("error:" + error.getMessage());
        }
    };

    @Before
    public void startServer() throws Exception {
        server = ModAdminServer.start(port);
        port = server.port();
        // Set before any init so the controller reads this server's address.
        System.setProperty("mod.admin.domain", server.domain());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void initAndWait(String appKey) throws InterruptedException {
        events.clear();
        controller.init(appKey, initCallBack);
        // Any callback ends the wait; the caller then asserts which one arrived.
        Await.until(() -> !events.isEmpty());
    }

    private List<ModuleBean> await(Runnable query) throws InterruptedException {
        // Reset first so the wait cannot pass on a previous query's result.
        modules = null;
        query.run();
        Await.until(() -> modules != null);
        return modules;
    }

    private static List<String> names(List<ModuleBean> beans) {
        List<String> names = new ArrayList<>();
        for (ModuleBean bean : beans) {
            names.add(bean.getModuleName());
        }
        return names;
    }

    @Test
    public void initReportsLoadedEmptyAndUnreachableConfigs() throws Exception {
        initAndWait("demo-app-key");
        assertEquals(List.of("initSuccess"), events);

        initAndWait("no-ads-app-key");
        // An app key the server has no ad config for fails with the config-failure message.
        assertEquals(List.of("initFailed:获取配置失败"), events);

        // With the server stopped, init fails with the network-error message instead.
        server.stop();
        initAndWait("demo-app-key");
        assertEquals(List.of("initFailed:网络错误"), events);
    }

    @Test
    public void triggerShowsAdsByClickCountIntervalOrAlways() throws Exception {
        initAndWait("demo-app-key");
        // Clears the init success so only trigger events are compared.
        events.clear();

        for (int click = 1; click <= 6; click++) {
            controller.trigger("level_end");
        }
        // Only two of six level_end triggers show a rewarded ad, under that place's click-count
        // rule.
        assertEquals(List.of("rewarded", "rewarded"), events);

        events.clear();
        controller.trigger("pause_menu");
        controller.trigger("pause_menu");
        // Two pause_menu triggers in quick succession show one full-screen ad; the interval blocks
        // the second.
        assertEquals(List.of("fullScreen"), events);

        events.clear();
        controller.trigger("shop_open");
        controller.trigger("shop_open");
        controller.trigger("no_such_place");
        // shop_open shows on every call, and an unknown place name shows nothing.
        assertEquals(List.of("other", "other"), events);
    }

    @Test
    public void moduleQueriesFilterByAuthorAndState() throws Exception {
        // The one-argument init sets the key without a callback; the queries below run without
        // waiting for it.
        controller.init("demo-app-key");

        assertEquals(List.of("Sky Castle", "Deep Mine", "Old Bridge"), names(await(() -> controller.getModuleInfo(moduleCallBack))));
        // The file name's space is percent-encoded in the module URL.
        assertEquals(server.domain() + "files/demo-app-key/Sky%20Castle.zip", modules.get(0).getUrl());
        // The author filter drops Deep Mine; getUserModuleInfo returns only Old Bridge.
        assertEquals(List.of("Sky Castle", "Old Bridge"), names(await(() -> controller.getModuleInfoByAuthor("alice", moduleCallBack))));
        assertEquals(List.of("Old Bridge"), names(await(() -> controller.getUserModuleInfo(moduleCallBack))));

        controller.init("wrong-key");
        controller.getModuleInfo(moduleCallBack);
        Await.until(() -> !events.isEmpty());
        // A wrong key reaches onError with the server's message.
        assertEquals(List.of("error:wrong app key"), events);
    }

    @Test
    public void modDeletesTheModuleOnTheServer() throws Exception {
        controller.init("demo-app-key");
        // Index 1 of the full list is Deep Mine.
        ModuleBean deepMine = await(() -> controller.getModuleInfo(moduleCallBack)).get(1);
        OnModCallBack modCallBack = new OnModCallBack() {
            @Override
            public void onSuccess() {
                events.add("modified");
            }

            @Override
            public void onFailed(String msg) {
                events.add("failed:" + msg);
            }
        };

        controller.mod(deepMine, modCallBack);
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("modified"), events);
        // After the change, the server's list no longer contains Deep Mine.
        assertEquals(List.of("Sky Castle", "Old Bridge"), names(await(() -> controller.getModuleInfo(moduleCallBack))));

        events.clear();
        controller.init("wrong-key");
        controller.mod(deepMine, modCallBack);
        Await.until(() -> !events.isEmpty());
        // The same call with a wrong key reports the server's message through onFailed.
        assertEquals(List.of("failed:wrong app key"), events);
    }

    @Test
    public void uploadedModuleIsListedAndServed() throws Exception {
        controller.init("demo-app-key");
        File file = folder.newFile("red tower.zip");
        Files.write(file.toPath(), "zip bytes".getBytes(StandardCharsets.UTF_8));
        UploadDataBean info = new UploadDataBean();
        info.setModuleName("Red Tower");
        info.setModuleAuthor("carol");
        info.setModuleDesc("Tall and red");
        info.setModuleSize("9B");

        // The module info goes up as JSON built from UploadDataBean, along with the file and a
        // game id.
        controller.uploadModule("g100", new Gson().toJson(info), file, new OnModuleUploadCallBack() {
            @Override
            public void onSuccess() {
                events.add("uploaded");
            }

            @Override
            public void onFailed(String msg) {
                events.add("failed:" + msg);
            }
        });
        Await.until(() -> !events.isEmpty());
        assertEquals(List.of("uploaded"), events);

        List<ModuleBean> own = await(() -> controller.getUserModuleInfo(moduleCallBack));
        // The uploaded module is added after the existing user module.
        assertEquals(List.of("Old Bridge", "Red Tower"), names(own));
        ModuleBean tower = own.get(1);
        assertEquals("carol", tower.getModuleAuthor());
        assertEquals("g100", tower.getGameId());
        // The server gives a fresh upload state 2.
        assertEquals(2, tower.getModuleState());
        // The listed URL serves back the exact bytes that were uploaded.
        try (InputStream in = new URL(tower.getUrl()).openStream()) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void callsBeforeInitThrow() {
        // A null key counts as not initialised, so each call below throws before any request is
        // made.
        controller.init(null);
        assertEquals("please init first!",
                assertThrows(NullPointerException.class, () -> controller.getModuleInfo(moduleCallBack)).getMessage());
        assertThrows(NullPointerException.class, () -> controller.getModuleInfoByAuthor("alice", moduleCallBack));
        assertThrows(NullPointerException.class, () -> controller.getUserModuleInfo(moduleCallBack));
        // Throws even with a null callback, so the key check comes before the callback is used.
        assertThrows(NullPointerException.class, () -> controller.uploadModule("g100", "{}", new File("x.zip"), null));
        // No callback fires for any of the rejected calls.
        assertTrue(events.isEmpty());
    }
}
