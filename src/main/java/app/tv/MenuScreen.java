package app.tv;

import android.os.Bundle;

import app.channel.ProgramListener;

/**
 * The skin's main menu (showRemoteMenu): CATEGORIES on one side, each with its items; an item runs
 * the page action of the same name (RemoteControlApi.handleAction, as the phone page's /api/action
 * does), after the menu is closed. Actions that open their own popup replace it.
 */
public final class MenuScreen implements ProgramListener {
    public static final String[] CATEGORIES = {"\u64ad\u653e", "\u754c\u9762", "\u7cfb\u7edf"};
    // Per category: the labels shown and, in the same order, the actions they run.
    public static final String[][] LABELS = {
            {"\u9891\u9053\u5217\u8868", "\u6536\u85cf\u5f53\u524d\u9891\u9053", "\u6309\u952e\u8bf4\u660e"},
            {"\u754c\u9762\u4e3b\u9898", "\u754c\u9762\u5927\u5c0f", "\u5531\u7247\u754c\u9762", "HDR \u6a21\u5f0f"},
            {"\u624b\u673a\u7ba1\u7406", "\u6e05\u7406\u7f13\u5b58", "\u68c0\u67e5\u66f4\u65b0", "\u7cfb\u7edf\u8bbe\u7f6e", "\u9000\u51fa"}};
    public static final String[][] ACTIONS = {
            {"list", "favorite", "guide"},
            {"styles", "ui-size", "radio-styles", "hdr"},
            {"manage", "cache", "update", "system-settings", "exit"}};

    public final RemoteControlApi actions;
    public final GestureRouter navigator;

    public MenuScreen(RemoteControlApi actions, GestureRouter navigator) {
        this.actions = actions;
        this.navigator = navigator;
    }

    @Override
    public Bundle getProgramData(int category) {
        Bundle data = new Bundle();
        data.putStringArray("items", category >= 0 && category < LABELS.length ? LABELS[category] : new String[0]);
        data.putInt("selected", -1);
        return data;
    }

    @Override
    public void onSelectionChanged(int category, int item) {
        if (category < 0 || category >= ACTIONS.length || item < 0 || item >= ACTIONS[category].length) {
            return;
        }
        navigator.refresh();
        actions.handleAction(ACTIONS[category][item]);
    }

    // Back or Menu on the menu closes it.
    @Override
    public void onRefresh() {
        navigator.refresh();
    }
}
