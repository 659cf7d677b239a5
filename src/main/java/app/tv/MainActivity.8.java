package app.tv;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * The volatile settings fields are written by applySettings, which posts its view work through
 * runOnUiThread or runAndWait instead of touching views directly.
 */
public final class MainActivity extends Activity implements PlaybackHost, PlayerCallbacks.OnPlaybackListener, PlayerCallbacks.OnKeyListener {
    public static final DecelerateInterpolator DECELERATE = new DecelerateInterpolator(1.7F);
    public volatile boolean autoStart;
    public volatile String decodeMode;
    public View overlayView;
    public int overlayMode;
    public volatile String hdrMode;
    public WebSourceView webSourceView;
    public volatile String hardwareDecoder;
    public TextView infoText;
    public volatile String surfaceMode;
    public volatile RemoteStatus remoteStatus;
    public volatile String rtspTransport;
    public volatile RemotePlayback remotePlayback;
    public volatile boolean h264SpsCompatibility;
    public volatile boolean remotePlaybackPending;
    public volatile String videoScaleMode;
    public long lastInputTime;
    public volatile String resolutionMode;
    public volatile String liveDelayMode;
    public TakeoverSession takeoverSession;
    public long lastUpdateTime;
    public volatile String webViewResolution;
    public volatile boolean webViewLoadImages;
    public boolean resumePending;
    public volatile boolean webViewMinimalMode;
    public boolean sourceListOpen;
    public volatile boolean webViewAutoPlaySniffed;
    public volatile String webViewUserAgent;
    public boolean decoderOverridden;
    public volatile String webViewBrowserVersion;
    public boolean pausedByUser;
    public volatile boolean webViewAdBlock;
    public volatile String playbackUrl;
    public boolean overlayVisible;
    public volatile boolean webViewPageCover;
    public boolean channelListVisible;
    public volatile boolean webViewWebRtcEnabled;
    public boolean settingsVisible;
    public volatile boolean webViewUserScriptEnabled;
    public Thread loaderThread;
    public volatile boolean wifiDirectExperimental;
    public volatile String clockLocation;
    public volatile boolean showDebugInfo;
    public String currentTitle;
    public int retryCount;
    public volatile boolean showLoadTiming;
    public boolean started;
    public long lastSeekTime;
    public volatile boolean showColorDebugInfo;
    public volatile boolean showNetworkSpeed;
    public PlayerHolder playerHolder;
    public long playbackStartTime;
    public volatile boolean showDateTime;
    public boolean playbackActive;
    public volatile boolean showPlaybackPosition;
    public boolean released;
    public volatile String dateTimeFormat;
    public int channelIndex;
    public volatile String epgUrl;
    public long lastKeyTime;
    public volatile boolean flyMouseEnabled;
    public volatile boolean autoSwitchSource;
    public long bufferingStartTime;
    public PlaylistStore playlistStore;
    public volatile int autoSwitchSourceSeconds;
    public SessionReleaser sessionReleaser;
    public volatile boolean autoUpdateChannelList;
    public OverlayController overlayController;
    public WifiDirectController wifiDirect;
    public volatile long remoteCatalogStartTime;
    public volatile long remoteLastChangeTime;
    public long loadStartTime;
    public volatile long remoteLastErrorTime;
    public volatile long remoteLastSuccessTime;
    public volatile boolean reverseKeys;
    public volatile long remoteLastPollTime;
    public final UiAction hideOverlayAction = new UiAction(this, 17);
    public final SourceSwitcher sourceSwitcher;
    public volatile boolean epgEnabled;
    public final UiAction refreshAction;
    public int groupIndex;
    public int itemCount;
    public String lastError;
    public int pendingChannel;
    public String lastGroupName;
    public final long[] keyTimes;
    public String errorMessage;
    public final RemoteCatalogClient catalogClient;
    public volatile String uiScaleMode;
    public volatile float webViewPageScale;
    public volatile String webViewUserScripts;
    public volatile String[] epgUrls;
    public volatile String remoteCatalogUrl;
    public volatile String claimSessionId;
    public volatile long remoteCatalogVersion;
    public volatile long remoteChannelVersion;
    public volatile long remotePlaylistVersion;
    public volatile long remoteSettingsVersion;
    public volatile long remotePlaybackVersion;
    public volatile long remoteCommandVersion;
    public volatile int remoteChannelIndex;
    public volatile int remoteGroupIndex;
    public String statusMessage;
    public final DelayedTask delayedTask;
    public final DelayedTask reconnectTask;

    /**
     * Applies the settings in the given object, persists them and returns a JSON reply
     * with "ok" and "message" (plus cache figures when the web cache was cleared).
     */
    public final String applySettings(JSONObject object) throws IOException, InterruptedException, NoSuchAlgorithmException,
            JSONException {
        // The reply reports ok=false only when the cache clear returns an error. Every rejected
        // field throws instead, and settings applied and persisted before the throw stay in
        // effect.
        boolean ok = true;
        if (object.has("githubProxyBaseUrl")) {
            GithubProxy.setBaseUrl(object.optString("githubProxyBaseUrl", ""));
            // Persists GithubProxy.baseUrl after setBaseUrl runs, so the stored value is whatever
            // the proxy kept, not the raw input.
            getSharedPreferences("tv_player", 0).edit().putString("github_proxy_base_url", GithubProxy.baseUrl).apply();
        }
        if (object.has("githubProxyEnabled")) {
            boolean enabled = object.getBoolean("githubProxyEnabled");
            // The proxy cache is cleared only when the enabled flag actually flips.
            if (GithubProxy.enabled != enabled) {
                GithubProxy.clearCache();
            }
            GithubProxy.enabled = enabled;
            getSharedPreferences("tv_player", 0).edit().putBoolean("github_proxy_enabled", GithubProxy.enabled).apply();
        }
        wifiDirectBlock: {
            // Resending the current value never throws. Only an actual change is checked against
            // remote mode and the takeover session.
            if (object.has("wifiDirectExperimental")) {
                boolean wifiDirectEnabled = object.optBoolean("wifiDirectExperimental", false);
                if (wifiDirectEnabled != wifiDirectExperimental) {
                    // The switch may only change while no remote takeover is running
                    if (this.remoteCatalogUrl.length() <= 0) {
                        TakeoverSession session = takeoverSession;
                        if (session == null || !session.isActive()) {
                            wifiDirectExperimental = wifiDirectEnabled;
                            getSharedPreferences("tv_player", 0).edit()
                                    .putBoolean("wifi_direct_experimental", wifiDirectEnabled).apply();
                            if (!wifiDirectEnabled && this.remoteCatalogUrl.length() == 0) {
                                WifiDirectController controller = wifiDirect;
                                if (controller != null) {
                                    controller.stop();
                                }
                            }
                            break wifiDirectBlock;
                        }
                    }
                    // Reached when a change is requested while a catalog URL is set or a takeover
                    // session is active. Nothing has been persisted for this field at that point.
                    throw new IOException("\u8bf7\u5148\u7ed3\u675f\u63a5\u7ba1\uff0c\u518d\u66f4\u6539 Wi-Fi Direct \u5f00\u5173");
                }
            }
        }
        if (object.has("cjsPluginManifestUrl")) {
            String manifestUrl = object.optString("cjsPluginManifestUrl", "");
            CjsPlugins.setManifestUrl(manifestUrl);
            // The manifest URL is passed to CjsPlugins as given but stored trimmed.
            CjsPlugins.preferences().edit().putString("catalog_url", manifestUrl.trim()).apply();
        }
        // Read up front but acted on only after all other settings have been applied.
        boolean updateCjsPlugin = object.optBoolean("updateCjsPlugin", false);
        boolean restartNeeded;
        if (object.has("dnsMode")) {
            String value = object.optString("dnsMode", "ali");
            String normalized = DnsConfig.normalize(value);
            // Pattern used throughout: normalize the value, then reject it if normalizing changed
            // it. Unknown values raise an error instead of silently falling back to the default.
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 DNS \u914d\u7f6e");
            }
            // Compared against the current DNS setting before it is applied. Resending the active
            // mode does not force a restart.
            restartNeeded = !normalized.equals(DnsConfig.current());
            DnsConfig.apply(normalized);
        } else {
            restartNeeded = false;
        }
        if (object.has("reverseKeys")) {
            reverseKeys = object.optBoolean("reverseKeys", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("reverse_up_down", reverseKeys).apply();
        }
        if (object.has("autoStart")) {
            autoStart = object.optBoolean("autoStart", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("auto_start", autoStart).apply();
            Log.i("MainActivity", "Boot auto start=" + autoStart);
        }
        if (object.has("decodeMode")) {
            String value = object.optString("decodeMode", "auto");
            if (!"hardware".equals(value) && !"software".equals(value)) {
                value = "auto";
            }
            // The raw value is read again so "auto" is accepted only when it was actually sent.
            // Any other unknown value is rejected.
            if (!value.equals(object.optString("decodeMode", "auto"))) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u89e3\u7801\u6a21\u5f0f");
            }
            boolean changed = !value.equals(decodeMode);
            decodeMode = value;
            // decoderOverridden is cleared whenever a decode mode is sent, even if it matches the
            // current one.
            decoderOverridden = false;
            getSharedPreferences("tv_player", 0).edit().putString("decode_mode", decodeMode).apply();
            restartNeeded |= changed;
        }
        if (object.has("hdrMode")) {
            String value = object.optString("hdrMode", "");
            String normalized;
            if (!"mapping".equals(value) && !"bt709".equals(value) && !"hardware_sdr".equals(value)) {
                normalized = "hardware";
            } else {
                normalized = value;
            }
            // Accepted values are mapping, bt709, hardware_sdr and hardware. "passthrough" is also
            // accepted but is stored as "hardware".
            if (!normalized.equals(value) && !"passthrough".equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 HDR \u6a21\u5f0f");
            }
            restartNeeded |= !normalized.equals(hdrMode);
            hdrMode = normalized;
            decoderOverridden = false;
            getSharedPreferences("tv_player", 0).edit().putString("hdr_mode", hdrMode).apply();
        }
        if (object.has("hardwareDecoder")) {
            String value = object.optString("hardwareDecoder", "auto");
            String normalized = "auto";
            // A specific decoder must be in getHardwareDecoders(). An unavailable or empty name
            // normalizes to "auto" and is therefore rejected unless "auto" itself was sent.
            if (value != null && value.length() != 0 && !"auto".equals(value) && getHardwareDecoders().contains(value)) {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u6240\u9009\u786c\u89e3\u89e3\u7801\u5668\u4e0d\u53ef\u7528");
            }
            restartNeeded |= !normalized.equals(hardwareDecoder);
            hardwareDecoder = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("hardware_decoder", hardwareDecoder).apply();
        }
        boolean surfaceChanged;
        if (object.has("surfaceMode")) {
            String value = object.optString("surfaceMode", "normal");
            // Only "legacy" and "normal" pass. A surface change is tracked separately from
            // restartNeeded.
            String normalized = "legacy";
            if (!"legacy".equals(value)) {
                normalized = "normal";
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 Surface \u6a21\u5f0f");
            }
            surfaceChanged = !normalized.equals(surfaceMode);
            surfaceMode = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("surface_mode", surfaceMode).apply();
        } else {
            surfaceChanged = false;
        }
        if (object.has("rtspTransport")) {
            String value = object.optString("rtspTransport", "tcp");
            // Only "udp" and "tcp" pass.
            String normalized = "udp";
            if (!"udp".equals(value)) {
                normalized = "tcp";
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684 RTSP \u4f20\u8f93\u534f\u8bae");
            }
            restartNeeded |= !normalized.equals(rtspTransport);
            rtspTransport = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("rtsp_transport", rtspTransport).apply();
        }
        if (object.has("h264SpsCompatibility")) {
            boolean compatibility = object.optBoolean("h264SpsCompatibility", true);
            // A changed SPS setting forces a restart only if something is playing, live playback
            // is on, or the current URL is an H.264 source. Otherwise the new value waits for the
            // next start.
            restartNeeded |= compatibility != h264SpsCompatibility
                    && (playbackActive || isPlayingLive() || StreamUrls.isH264Source(playbackUrl == null ? "" : playbackUrl));
            h264SpsCompatibility = compatibility;
            getSharedPreferences("tv_player", 0).edit().putBoolean("h264_sps_compatibility", h264SpsCompatibility).apply();
        }
        if (object.has("videoScaleMode")) {
            String value = object.optString("videoScaleMode", "fit");
            String normalized = normalizeVideoScaleMode(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u89c6\u9891\u753b\u9762\u6a21\u5f0f");
            }
            videoScaleMode = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("video_scale_mode", videoScaleMode).apply();
            runOnUiThread(new UiAction(this, 16));
        }
        if (object.has("uiScaleMode")) {
            String value = object.optString("uiScaleMode", "standard");
            String normalized = normalizeUiScaleMode(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u754c\u9762\u5927\u5c0f\u8bf7\u8f93\u5165 10\u2013300 \u7684\u6574\u6570\u767e\u5206\u6bd4");
            }
            uiScaleMode = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("ui_scale_mode", uiScaleMode).apply();
            runOnUiThread(new UiAction(this, 18));
        }
        if (object.has("resolutionMode")) {
            String value = object.optString("resolutionMode", "high");
            String normalized;
            // Only high, medium and low pass.
            if (!"medium".equals(value) && !"low".equals(value)) {
                normalized = "high";
            } else {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u5206\u8fa8\u7387\u6863\u4f4d");
            }
            restartNeeded |= !normalized.equals(resolutionMode);
            resolutionMode = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("resolution_mode", resolutionMode).apply();
        }
        if (object.has("clockLocation")) {
            String value = object.optString("clockLocation", "right");
            String normalized = "left";
            if (!"left".equals(value)) {
                normalized = "right";
            }
            // Accepted values are left and right. "video" and "channel_list" are also accepted but
            // are stored as "right".
            if (!normalized.equals(value) && !"video".equals(value) && !"channel_list".equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u65f6\u95f4\u663e\u793a\u4f4d\u7f6e");
            }
            clockLocation = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("clock_location", clockLocation).apply();
            runOnUiThread(new UiAction(this, 19));
        }
        if (object.has("showColorDebugInfo")) {
            showColorDebugInfo = object.optBoolean("showColorDebugInfo", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("show_color_debug_info", showColorDebugInfo).apply();
            runOnUiThread(new OverlayAction(this, 11));
        }
        if (object.has("showLoadTiming")) {
            showLoadTiming = object.optBoolean("showLoadTiming", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("show_load_timing", showLoadTiming).apply();
            runOnUiThread(new OverlayAction(this, 12));
        }
        if (object.has("showDebugInfo")) {
            showDebugInfo = object.optBoolean("showDebugInfo", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("show_debug_info", showDebugInfo).apply();
            runOnUiThread(new UiAction(this, 20));
        }
        if (object.has("showNetworkSpeed")) {
            showNetworkSpeed = object.optBoolean("showNetworkSpeed", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("show_network_speed", showNetworkSpeed).apply();
            runOnUiThread(new UiAction(this, 21));
        }
        if (object.has("showPlaybackPosition")) {
            showPlaybackPosition = object.optBoolean("showPlaybackPosition", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("show_playback_position", showPlaybackPosition).apply();
            runOnUiThread(new OverlayAction(this, 13));
        }
        // showDateTime wins when both keys are sent. showDate is read only when showDateTime is
        // absent.
        if (object.has("showDate") || object.has("showDateTime")) {
            this.showDateTime = object.has("showDateTime") ? object.optBoolean("showDateTime", false)
                    : object.optBoolean("showDate", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("show_date_time", this.showDateTime).apply();
            runOnUiThread(new UiAction(this, 22));
        }
        // Set by every web-view field that needs the full settings applier. Minimal mode and page
        // cover are excluded because they post their own toggle.
        int webViewChanged;
        if (object.has("webViewResolution")) {
            String value = object.optString("webViewResolution", "720p");
            String normalized = normalizeWebViewResolution(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u7f51\u9875\u5206\u8fa8\u7387");
            }
            webViewResolution = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("web_view_resolution", webViewResolution).apply();
            webViewChanged = 1;
        } else {
            webViewChanged = 0;
        }
        if (object.has("webViewMinimalMode")) {
            webViewMinimalMode = object.optBoolean("webViewMinimalMode", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_minimal_mode", webViewMinimalMode).apply();
            boolean minimal = webViewMinimalMode;
            runOnUiThread(new WebViewToggle(this, minimal, 0));
        }
        if (object.has("webViewLoadImages")) {
            webViewLoadImages = object.optBoolean("webViewLoadImages", true);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_load_images", webViewLoadImages).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewAutoPlaySniffed")) {
            webViewAutoPlaySniffed = object.optBoolean("webViewAutoPlaySniffed", true);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_auto_play_sniffed", webViewAutoPlaySniffed).apply();
        }
        if (object.has("webViewUserAgent")) {
            String value = object.optString("webViewUserAgent", "windows");
            String normalized;
            // Only windows, macos, ipad and native pass.
            if (!"macos".equals(value) && !"ipad".equals(value) && !"native".equals(value)) {
                normalized = "windows";
            } else {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u6d4f\u89c8\u5668\u6807\u8bc6");
            }
            webViewUserAgent = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("web_view_user_agent", webViewUserAgent).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewBrowserVersion")) {
            String value = object.optString("webViewBrowserVersion", "native");
            String normalized;
            // Only native, 118, 128 and 138 pass.
            if (!"118".equals(value) && !"128".equals(value) && !"138".equals(value)) {
                normalized = "native";
            } else {
                normalized = value;
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u6d4f\u89c8\u5668\u7248\u672c");
            }
            webViewBrowserVersion = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("web_view_browser_version", webViewBrowserVersion).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewAdBlock")) {
            webViewAdBlock = object.optBoolean("webViewAdBlock", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_ad_block", webViewAdBlock).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewPageCover")) {
            webViewPageCover = object.optBoolean("webViewPageCover", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_page_cover", webViewPageCover).apply();
            boolean cover = webViewPageCover;
            runOnUiThread(new WebViewToggle(this, cover, 1));
        }
        // The rules are initialised with this context before a forced update is requested.
        boolean refreshAdBlockRules = object.optBoolean("refreshWebAdBlockRules", false);
        if (refreshAdBlockRules) {
            AdBlockRules.init(this);
            AdBlockRules.update(true);
        }
        if (object.has("webViewWebRtcEnabled")) {
            webViewWebRtcEnabled = object.optBoolean("webViewWebRtcEnabled", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_webrtc_enabled", webViewWebRtcEnabled).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewUserScriptEnabled")) {
            webViewUserScriptEnabled = object.optBoolean("webViewUserScriptEnabled", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("web_view_user_script_enabled", webViewUserScriptEnabled).apply();
            webViewChanged = 1;
        }
        // An array takes precedence over the single-script field. Both paths write the same v2
        // key, and a value that is present but not an array is rejected.
        if (object.has("webViewUserScripts")) {
            JSONArray array = object.optJSONArray("webViewUserScripts");
            if (array == null) {
                throw new JSONException("\u811a\u672c\u5217\u8868\u683c\u5f0f\u65e0\u6548");
            }
            webViewUserScripts = serializeUserScripts(array);
            getSharedPreferences("tv_player", 0).edit().putString("web_view_user_scripts_v2", webViewUserScripts).apply();
            webViewChanged = 1;
        } else if (object.has("webViewUserScript")) {
            webViewUserScripts = wrapUserScript(object.optString("webViewUserScript", ""));
            getSharedPreferences("tv_player", 0).edit().putString("web_view_user_scripts_v2", webViewUserScripts).apply();
            webViewChanged = 1;
        }
        if (object.has("webViewPageScale")) {
            float requested = (float) object.optDouble("webViewPageScale", 1.0);
            // Clamps to 0.5–3.0 and rejects anything the clamp moved by more than 0.001. For
            // example, 2.5 is kept, while 3.2 clamps to 3.0, differs by 0.2 and is rejected.
            float max = Math.max(0.5F, Math.min(3.0F, requested));
            if (Math.abs(max - requested) > 0.001F) {
                throw new JSONException("\u5c4f\u5e55\u7f29\u653e\u7cfb\u6570\u5e94\u4e3a 50% \u5230 300%");
            }
            webViewPageScale = max;
            getSharedPreferences("tv_player", 0).edit().putFloat("web_view_page_scale", webViewPageScale).apply();
            webViewChanged = 1;
        }
        // The volatile fields are copied into locals here, so the posted applier receives one
        // consistent snapshot taken at this point.
        if (webViewChanged != 0) {
            String resolution = webViewResolution;
            boolean loadImages = webViewLoadImages;
            String userAgent = webViewUserAgent;
            String browserVersion = webViewBrowserVersion;
            float pageScale = webViewPageScale;
            boolean adBlock = webViewAdBlock;
            boolean webRtcEnabled = webViewWebRtcEnabled;
            boolean userScriptEnabled = webViewUserScriptEnabled;
            String userScripts = webViewUserScripts;
            runOnUiThread(new WebViewSettingsApplier(this, resolution, loadImages, userAgent, browserVersion, pageScale,
                    adBlock, webRtcEnabled, userScriptEnabled, userScripts));
        }
        if (object.has("dateTimeFormat")) {
            String value = object.optString("dateTimeFormat", "date_time_week");
            String normalized = normalizeDateTimeFormat(value);
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u65e5\u671f\u65f6\u95f4\u6392\u5e8f");
            }
            dateTimeFormat = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("date_time_format", dateTimeFormat).apply();
            runOnUiThread(new UiAction(this, 23));
        }
        if (object.has("epgEnabled")) {
            epgEnabled = object.optBoolean("epgEnabled", true);
            getSharedPreferences("tv_player", 0).edit().putBoolean("epg_enabled", epgEnabled).apply();
            runOnUiThread(new OverlayAction(this, 14));
        }
        if (object.has("epgUrls") || object.has("epgUrl")) {
            // An epgUrls array takes precedence over the single epgUrl. epgUrl mirrors the first
            // entry, or "" when the list is empty.
            epgUrls = object.has("epgUrls") ? parseEpgUrls(object.optJSONArray("epgUrls"))
                    : normalizeEpgUrls(new String[]{object.optString("epgUrl", "")});
            epgUrl = epgUrls.length == 0 ? "" : epgUrls[0];
            SharedPreferences.Editor editor = getSharedPreferences("tv_player", 0).edit();
            // An empty list removes both keys instead of storing empty values.
            if (epgUrls.length == 0) {
                editor.remove("epg_url").remove("epg_urls_v2");
            } else {
                editor.putString("epg_url", epgUrl).putString("epg_urls_v2", toJsonArray(epgUrls).toString());
            }
            editor.apply();
            reloadEpg();
        }
        if (object.has("flyMouseEnabled")) {
            flyMouseEnabled = object.optBoolean("flyMouseEnabled", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("fly_mouse_enabled", flyMouseEnabled).apply();
            runOnUiThread(new UiAction(this, 24));
        }
        if (object.has("autoSwitchSourceSeconds") || object.has("autoSwitchSource")) {
            int seconds;
            // An explicit seconds value wins over the boolean. A boolean true keeps the current
            // positive interval or falls back to 5. For example, with 10 already set,
            // autoSwitchSource=true stays at 10. A boolean false means 0.
            if (object.has("autoSwitchSourceSeconds")) {
                seconds = object.getInt("autoSwitchSourceSeconds");
            } else if (object.optBoolean("autoSwitchSource", false)) {
                if (autoSwitchSourceSeconds > 0) {
                    seconds = autoSwitchSourceSeconds;
                } else {
                    seconds = 5;
                }
            } else {
                seconds = 0;
            }
            // Only 0 (off), 5 and 10 are allowed. getInt above already throws if the value is not
            // a number.
            if (seconds != 0 && seconds != 5 && seconds != 10) {
                throw new JSONException("\u81ea\u52a8\u5207\u6362\u7ebf\u8def\u4ec5\u652f\u6301\u5173\u95ed\u30015 \u79d2\u6216 10 \u79d2");
            }
            autoSwitchSourceSeconds = seconds;
            // The boolean is derived from the seconds, so the two stored preferences cannot
            // disagree.
            autoSwitchSource = seconds > 0;
            getSharedPreferences("tv_player", 0).edit().putInt("auto_switch_source_seconds", seconds)
                    .putBoolean("auto_switch_source", autoSwitchSource).apply();
            runOnUiThread(new OverlayAction(this, 15));
            Log.i("MainActivity", "Automatic source switching seconds=" + seconds);
        }
        if (object.has("autoUpdateChannelList")) {
            autoUpdateChannelList = object.optBoolean("autoUpdateChannelList", false);
            getSharedPreferences("tv_player", 0).edit().putBoolean("auto_update_channel_list", autoUpdateChannelList).apply();
            Log.i("MainActivity", "Automatic channel list update=" + autoUpdateChannelList);
        }
        if (object.has("liveDelayMode")) {
            String value = object.optString("liveDelayMode", "stable");
            String normalized;
            // Only auto, low, balanced and stable pass.
            if ("auto".equals(value) || "low".equals(value) || "balanced".equals(value)) {
                normalized = value;
            } else {
                normalized = "stable";
            }
            if (!normalized.equals(value)) {
                throw new JSONException("\u4e0d\u652f\u6301\u7684\u76f4\u64ad\u5ef6\u8fdf\u6a21\u5f0f");
            }
            restartNeeded |= !normalized.equals(liveDelayMode);
            liveDelayMode = normalized;
            getSharedPreferences("tv_player", 0).edit().putString("live_delay_mode", liveDelayMode).apply();
        }
        boolean has = object.has("remoteCatalogUrl");
        CacheClearResult cacheResult = null;
        if (has) {
            String previousUrl = this.remoteCatalogUrl;
            String previousSessionId = this.claimSessionId;
            String newUrl;
            try {
                newUrl = RemoteCatalogClient.normalizeUrl(object.optString("remoteCatalogUrl", ""));
            } catch (IOException e) {
                // URL normalization failures are rethrown as JSONException, so the caller gets the
                // same error type as other invalid fields.
                throw new JSONException(e.getMessage());
            }
            int entering;
            if (previousUrl.length() == 0 && newUrl.length() > 0) {
                entering = 1;
            } else {
                entering = 0;
            }
            int leaving;
            if (previousUrl.length() > 0 && newUrl.length() == 0) {
                leaving = 1;
            } else {
                leaving = 0;
            }
            // Entering remote mode waits for this UI action to finish before the URL and session
            // state are switched.
            if (entering != 0) {
                runAndWait(new UiAction(this, 25));
            }
            if (leaving != 0) {
                // On leaving remote mode, records whether a remote playback object existed at that
                // moment.
                remotePlaybackPending = remotePlayback != null;
            }
            // The previous session is released whenever the incoming claimSessionId differs from
            // the stored one, even when the catalog URL itself is unchanged. This runs before
            // claimSessionId is overwritten further down.
            if (sessionReleaser != null && !previousSessionId.equals(object.optString("claimSessionId", ""))) {
                sessionReleaser.release(previousSessionId);
            }
            // Compared before remoteCatalogUrl is reassigned, so this still tells whether the URL
            // actually changed.
            boolean sameUrl = newUrl.equals(this.remoteCatalogUrl);
            if (!sameUrl) {
                RemoteCatalogClient catalog = this.catalogClient;
                synchronized (catalog) {
                    ((HashMap) catalog.cache).clear();
                }
            }
            this.remoteCatalogUrl = newUrl;
            if (entering != 0) {
                WifiDirectController controller = wifiDirect;
                if (controller != null) {
                    controller.suspend();
                }
            }
            if (leaving != 0) {
                WifiDirectController controller = wifiDirect;
                if (controller != null) {
                    // The controller's current generation is read now and handed to the posted
                    // action along with the controller.
                    int generation = controller.generation.get();
                    controller.handler.post(new WifiDirectAction(controller, generation, 2));
                }
            }
            // A session id is kept only while a catalog URL is set. Leaving remote mode always
            // clears it, whatever the request carries.
            this.claimSessionId = newUrl.length() == 0 ? "" : object.optString("claimSessionId", "");
            // From here every remote poll timestamp goes to 0 and every version or index goes to
            // -1. Nothing observed against the previous catalog carries over to the new one.
            stopRemotePolling();
            this.remoteLastPollTime = 0L;
            remoteLastSuccessTime = 0L;
            remoteLastErrorTime = 0L;
            remoteLastChangeTime = 0L;
            remoteCatalogVersion = -1L;
            remoteChannelVersion = -1L;
            remotePlaylistVersion = -1L;
            remoteSettingsVersion = -1L;
            remotePlaybackVersion = -1L;
            remoteCommandVersion = -1L;
            remoteChannelIndex = -1;
            remoteGroupIndex = -1;
            remoteStatus = null;
            SharedPreferences.Editor editor = getSharedPreferences("tv_player", 0).edit();
            if (this.remoteCatalogUrl.length() == 0) {
                editor.remove("remote_catalog_url");
                remoteCatalogStartTime = 0L;
                updateRemoteIndicator();
            } else {
                editor.putString("remote_catalog_url", this.remoteCatalogUrl);
                // elapsedRealtime is monotonic, so the start time is unaffected by wall-clock
                // changes.
                remoteCatalogStartTime = SystemClock.elapsedRealtime();
                updateRemoteIndicator();
            }
            editor.apply();
            if (!sameUrl && previousUrl.length() > 0) {
                // The old receiver is released on its own thread with the previous URL and session
                // id, so this call does not wait for it.
                new Thread(new RemoteReceiverRelease(this, previousUrl, previousSessionId, 3), "remote-receiver-release").start();
            }
            // Polling was stopped above in every case and restarts unless the URL is both
            // unchanged and empty. Sending "" while already empty leaves polling off. Resending
            // the same non-empty URL restarts it with the counters reset.
            if (!sameUrl || this.remoteCatalogUrl.length() > 0) {
                startRemotePolling();
            }
        }
        boolean clearWebCache = object.optBoolean("clearWebCache", false);
        if (clearWebCache) {
            cacheResult = WebCacheCleaner.clear(this, new CacheClearListener(this));
        }
        // The page is reloaded only when the clear finished synchronously. While it is still in
        // progress, no reload happens here.
        if (cacheResult != null && !cacheResult.inProgress) {
            WebSourceView view = webSourceView;
            if (view != null) {
                view.reloadPage();
            }
        }
        // Only one follow-up is posted. A surface change takes precedence over a general restart.
        if (surfaceChanged) {
            runOnUiThread(new UiAction(this, 27));
        } else if (restartNeeded) {
            runOnUiThread(new UiAction(this, 28));
        }
        // Message precedence starts with the cache result, then the ad-block refresh, then the
        // default. The plugin update and playlist fields below overwrite it, and the last matching
        // one wins.
        String message = clearWebCache ? cacheResult.message()
                : refreshAdBlockRules ? "anti-AD \u89c4\u5219\u6b63\u5728\u66f4\u65b0" : "\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        if (updateCjsPlugin) {
            String siteId = object.optString("cjsSiteId", "");
            String version;
            if (siteId.length() == 0) {
                version = CjsPlugins.updateAll();
            } else {
                version = CjsPlugins.updateSite(siteId);
            }
            // With no site id the message is whatever updateAll returns. With a site id it is
            // built from the id and the returned version.
            message = siteId.length() == 0 ? version : siteId + " v" + version + " \u5df2\u4e0b\u8f7d";
        }
        if (object.has("playlistGroupStates")) {
            applyChannelGroups(playlistStore.setGroupStates(object.optJSONArray("playlistGroupStates")), false, false);
            message = "\u9891\u9053\u5206\u7ec4\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        }
        if (object.has("showFavoritesGroup")) {
            applyChannelGroups(playlistStore.setShowFavoritesGroup(object.getBoolean("showFavoritesGroup")), false, false);
            message = "\u6536\u85cf\u5206\u7ec4\u663e\u793a\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        }
        if (object.has("playlistGroupOrder")) {
            applyChannelGroups(playlistStore.setGroupOrder(object.optJSONArray("playlistGroupOrder")), false, false);
            message = "\u9891\u9053\u5206\u7ec4\u987a\u5e8f\u5df2\u4fdd\u5b58";
        }
        if (object.has("playlistChannelSettings")) {
            applyChannelGroups(playlistStore.setChannelSettings(object.optJSONObject("playlistChannelSettings")), false, false);
            message = "\u9891\u9053\u987a\u5e8f\u4e0e\u663e\u793a\u8bbe\u7f6e\u5df2\u4fdd\u5b58";
        }
        if (object.has("playlistSources")) {
            JSONArray array = object.optJSONArray("playlistSources");
            checkPlaylistSources(array);
            // The player is detached for the source merge and restored in the finally block, even
            // if setSources throws.
            IMediaPlayer player = detachPlayer();
            try {
                SourceMergeResult result = playlistStore.setSources(array);
                ChannelGroup[] groups = result.groups;
                applyChannelGroups(groups, true, false);
                int length = groups.length;
                int total = 0;
                for (int i = 0; i < length; i++) {
                    total += groups[i].channels.length;
                }
                String summary;
                if (result.sourceCount == 0) {
                    summary = "\u5df2\u505c\u7528\u5168\u90e8\u5728\u7ebf\u9891\u9053";
                } else {
                    summary = "\u5df2\u5408\u5e76 " + result.sourceCount + " \u4e2a\u6e90\u3001" + groups.length + " \u4e2a\u5206\u7ec4\u3001"
                            + total + " \u4e2a\u9891\u9053";
                }
                // Only the first merge warning is appended to the summary.
                message = !result.warnings.isEmpty() ? summary + "\uff1b" + (String) result.warnings.get(0) : summary;
            } finally {
                restorePlayer(player);
            }
        } else if (object.has("playlistUrl")) {
            ChannelGroup[] groups = playlistStore.setPlaylistUrl(object.optString("playlistUrl", ""));
            applyChannelGroups(groups, true, false);
            message = groups.length == 0 ? "\u5df2\u79fb\u9664\u5728\u7ebf\u9891\u9053" : "\u9891\u9053\u6e90\u5df2\u66f4\u65b0";
        }
        // Cache figures are added only when a clear was requested and returned a result.
        JSONObject reply = new JSONObject().put("ok", cacheResult != null && cacheResult.error != null ? false : ok).put("message", message);
        if (cacheResult != null) {
            reply.put("clearedBytes", cacheResult.clearedBytes).put("cacheBytesBefore", cacheResult.bytesBefore)
                    .put("cacheBytesRemaining", cacheResult.bytesRemaining)
                    .put("cacheClearInProgress", cacheResult.inProgress);
        }
        return reply.toString();
    }
}
