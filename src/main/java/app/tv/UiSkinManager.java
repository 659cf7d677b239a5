/*
 * Static registry of the six selectable TV UI skins, saving the choice under "selected" in the
 * tv_ui preferences. select and fallbackToBuiltin change currentUi, lastError and revision while
 * holding lock, then post a UiRefreshTask to the main thread. describeChoices reports the list and
 * the current choice as JSON. currentBinding exposes the selected skin's UiConfig, where null
 * means builtin.
 */
package app.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Keeps track of the selectable TV UI skins and the current selection. */
public abstract class UiSkinManager {
    /**
     * uiIds and uiNames are parallel arrays; describeChoices pairs them by index, so both must
     * keep the same length and order.
     */
    public static final String[] uiIds = {"builtin", "ui2", "ui3", "ui4", "ui5", "ui6"};
    public static final String[] uiNames = {"原版界面", "青色圆角", "蓝色卡片", "简洁侧栏", "清透极简", "银雾玻璃"};
    public static final Object lock = new Object();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final HashMap uiCache = new HashMap();
    /**
     * Incremented on each successful selection and on each fallback.
     */
    public static volatile int revision;
    public static volatile SourceHolder currentUi;
    public static volatile String lastError = "";
    public static WeakReference lastContext = new WeakReference(null);

    public static boolean isKnownUi(String id) {
        return "builtin".equals(id) || "ui2".equals(id) || "ui3".equals(id)
                || "ui4".equals(id) || "ui5".equals(id) || "ui6".equals(id);
    }

    /**
     * Reverts to builtin after a skin failure; apply() saves in the background, unlike the
     * blocking commit() in select.
     */
    public static void fallbackToBuiltin(Context c, Throwable t) {
        synchronized (lock) {
            currentUi = null;
            lastError = "界面运行失败，已恢复原版：" + t.getClass().getSimpleName();
            revision++;
            c.getSharedPreferences("tv_ui", Context.MODE_PRIVATE).edit().putString("selected", "builtin").apply();
            mainHandler.post(new UiRefreshTask(2));
        }
    }

    public static String select(Context c, String id) throws IOException, JSONException {
        synchronized (lock) {
            if (!isKnownUi(id)) throw new IOException("未知电视界面");
            SourceHolder next = null;
            if (!"builtin".equals(id)) {
                next = (SourceHolder) uiCache.get(id);
                if (next == null) {
                    // The id's third character becomes the UiConfig number, e.g. "ui4" gives '4' -
                    // '0' = 4.
                    next = new SourceHolder(id, new UiConfig(id.charAt(2) - '0'));
                    uiCache.put(id, next);
                }
            }
            // The save happens before currentUi changes, so a failed commit throws and leaves the
            // previous selection active.
            if (!c.getSharedPreferences("tv_ui", Context.MODE_PRIVATE).edit()
                    .putString("selected", id).commit()) {
                throw new IOException("无法保存界面选择");
            }
            currentUi = next;
            lastError = "";
            revision++;
            mainHandler.post(new UiRefreshTask(2));
            return describeChoices();
        }
    }

    public static String describeChoices() throws JSONException {
        JSONArray choices = new JSONArray();
        for (int i = 0; i < uiIds.length; i++) {
            choices.put(new JSONObject().put("id", uiIds[i]).put("name", uiNames[i]));
        }
        return new JSONObject().put("ok", true)
                .put("selected", currentUi == null ? "builtin" : currentUi.name)
                .put("choices", choices).put("error", lastError).toString();
    }

    /**
     * Reads the volatile field once, so the null check and the dereference see the same holder.
     */
    public static UiConfig currentBinding() {
        SourceHolder u = currentUi;
        return u == null ? null : u.source;
    }
}
