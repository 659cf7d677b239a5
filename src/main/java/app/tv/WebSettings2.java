package app.tv;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The user's ad rules for web pages ("web_view_ad_rules", written by WebSourceView.addAdRule): an
 * address that contains a rule is blocked. The rules are read again whenever the stored text
 * changes. An address whose host or a parent domain is on the downloaded anti-ad list
 * (AdBlockRules.hosts) is blocked too.
 */
public final class WebSettings2 {
    private static String loadedText;
    private static ArrayList<String> rules = new ArrayList<>();

    private WebSettings2() {
    }

    public static boolean isBlocked(String url) {
        Context context = HttpClientHolder.appContext;
        if (url == null || context == null) return false;
        String text = context.getSharedPreferences("tv_player", Context.MODE_PRIVATE).getString("web_view_ad_rules", "[]");
        ArrayList<String> current;
        synchronized (WebSettings2.class) {
            if (!text.equals(loadedText)) {
                ArrayList<String> parsed = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        String rule = array.optString(i, "").trim();
                        if (rule.length() > 0) parsed.add(rule);
                    }
                } catch (JSONException e) {
                    parsed.clear();
                }
                rules = parsed;
                loadedText = text;
            }
            current = rules;
        }
        for (String rule : current) {
            if (url.contains(rule)) return true;
        }
        AdBlockRules list = AdBlockRules.adBlock;
        if (list == null) return false;
        String host = ChannelListView.extractHost(url);
        synchronized (list) {
            // The host itself or any parent domain on the list.
            for (int dot = 0; dot >= 0; host = host.substring(dot + 1)) {
                if (list.hosts.contains(host)) return true;
                dot = host.indexOf('.');
            }
        }
        return false;
    }
}
