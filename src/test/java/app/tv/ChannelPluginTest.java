/*
 * Plays channels whose address ends in a jar named by its SHA-256 hash and reads the message
 * MainActivity shows in infoText. The jar helper zips channel-plugin.json and, if asked, a
 * classes.dex entry. The play helper saves the jar under its hash in files/channel-jars, so no
 * download is needed, then calls playChannel and runs the looper. The second test instead serves
 * the jar from a local HTTP server that the preferences name as the GitHub proxy before launch.
 */
package app.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A channel whose source is a plug-in jar (https://.../SHA-256.jar): the jar pinned by its hash is
 * checked for channel-plugin.json and classes.dex and its manifest before the dex would load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelPluginTest {
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        if (controller != null) Start.close(controller);
    }

    /**
     * The dex entry holds four bytes that are not a real dex file.
     */
    private static byte[] jar(String manifest, boolean dex) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("channel-plugin.json"));
            zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            if (dex) {
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(new byte[] {'d', 'e', 'x', '\n'});
            }
        }
        return bytes.toByteArray();
    }

    /** Installs the jar where a download would have put it and plays a channel of it; the card's message. */
    private static String play(MainActivity activity, byte[] jar) throws Exception {
        // The file is named by the hash that also appears in the channel address, so the host
        // finds the jar already in place.
        String sha = ChannelPluginHost.sha256Hex(jar);
        File dir = new File(activity.getFilesDir(), "channel-jars");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, sha + ".jar"))) { out.write(jar); }
        // The ?room=7 query follows the jar name, and the hash is still taken from the path.
        activity.playChannel(new ChannelInfo2("1", "插件台", null, "https://plugins.invalid/" + sha + ".jar?room=7",
                null, null), activity.currentSession);
        // Runs the main looper for 1.5 s so the checks finish and the message is set.
        Start.runFor(1500);
        return activity.infoText.getText().toString();
    }

    @Test
    public void aPinnedJarIsCheckedBeforeItsDexLoads() throws Exception {
        controller = Start.launch();
        MainActivity activity = controller.get();
        Start.runFor(1000);
        String manifest = "{\"api\":1,\"minSdk\":21,\"entry\":\"xiao.bu.channel.Demo\"}";
        // With no classes.dex the jar fails with this message, even though its manifest is valid.
        assertEquals("频道插件加载失败: 不是频道插件", play(activity, jar(manifest, false)));
        // The same jar with api 2 and a dex gets a different message, so the manifest's api is
        // checked against what the host accepts.
        assertEquals("频道插件加载失败: 频道插件版本不兼容",
                play(activity, jar("{\"api\":2,\"minSdk\":21,\"entry\":\"xiao.bu.channel.Demo\"}", true)));
        // A sound jar gets as far as the dex, which only an Android runtime loads.
        String loaded = play(activity, jar(manifest, true));
        // Any failure message other than those two shows that the jar passed the checks and
        // loading went on to the dex.
        assertTrue(loaded, loaded.startsWith("频道插件加载失败: ") && !loaded.contains("不是频道插件") && !loaded.contains("不兼容"));
    }

    /** The GitHub proxy saved from the phone serves a GitHub jar after a restart. */
    @Test
    public void theSavedGithubProxyServesDownloadsAtStart() throws Exception {
        byte[] jar = jar("{\"api\":1,\"minSdk\":21,\"entry\":\"xiao.bu.channel.Demo\"}", false);
        String sha = ChannelPluginHost.sha256Hex(jar);
        // The served path is the proxy prefix followed by the full https address, which is the
        // form a proxied request takes.
        com.sun.net.httpserver.HttpServer proxy = PlayerDevice.serve(java.util.Map.of("/https://github.com/o/r/" + sha + ".jar", jar));
        try {
            // The preferences are committed before launch, so MainActivity picks up the proxy at
            // start.
            org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("tv_player", 0).edit()
                    .putString("github_proxy_base_url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/")
                    .putBoolean("github_proxy_enabled", true).commit();
            controller = Start.launch();
            MainActivity activity = controller.get();
            Start.runFor(1000);
            activity.playChannel(new ChannelInfo2("1", "插件台", null, "https://github.com/o/r/" + sha + ".jar",
                    null, null), activity.currentSession);
            Start.runFor(2000);
            // The jar has no dex, so this message proves it was fetched through the proxy and then
            // checked.
            assertEquals("频道插件加载失败: 不是频道插件", activity.infoText.getText().toString());
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            proxy.stop(0);
        }
    }
}
