/*
 * Drives one option picker for the activity: kind 0 is the UI scale setting, and any other kind is
 * the HDR mode. getProgramData returns the display labels together with the index of the current
 * setting. onSelectionChanged hands the chosen option string and its setting key to
 * MainActivity.runInBackground. onRefresh refreshes the activity's displayState for both kinds.
 */
package app.tv;

import android.os.Bundle;

import app.channel.ProgramListener;

public final class OptionPickerCallback implements ProgramListener {
	public final int kind;
	public final MainActivity activity;
	public final String[] options;

	public OptionPickerCallback(MainActivity activity, String[] options, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.options = options;
	}

	@Override
	public final Bundle getProgramData(int index) {
		switch (this.kind) {
			case 0:
				Bundle args = new Bundle();
				args.putStringArray("items",
						new String[]{"80%", "90%", "100%", "125%", "150%", "200%"}
				);
				// With no match, selected stays -1, meaning no item is selected.
				index = -1;
				// The loop does not break, so if values repeat, the last match wins. Indices are
				// taken from options, so options must line up with the labels by position.
				for (int i = 0; i < this.options.length; ++i) {
					if (this.options[i].equals(activity.uiScaleMode)) index = i;
				}
				args.putInt("selected", index);
				return args;
			default:
				Bundle args1 = new Bundle();
				args1.putStringArray("items",
						new String[]{
								"\u81ea\u52a8",
								"\u8f6c\u4e3a SDR",
								"GPU \u6620\u5c04",
								"BT.709"}
				);
				// Unlike scale, an unmatched HDR mode falls back to the first item.
				index = 0;
				for (int i = 0; i < this.options.length; ++i) {
					if (this.options[i].equals(this.activity.hdrMode)) index = i;
				}
				args1.putInt("selected", index);
				return args1;
		}
	}

	@Override
	public final void onSelectionChanged(int context, int item) {
		switch (this.kind) {
			case 0:
				// Out-of-range items and re-picking the current value are ignored, so nothing runs
				// in the background.
				if (item >= 0 && item < this.options.length && !this.options[item].equals(this.activity.uiScaleMode)) {
					MainActivity.runInBackground(this.activity, "uiScaleMode", this.options[item]);
				}
				return;
			default:
				if (item >= 0 && item < this.options.length && !this.options[item].equals(this.activity.hdrMode)) {
					MainActivity.runInBackground(this.activity, "hdrMode", this.options[item]);
				}
		}
	}

	@Override
	public final void onRefresh() {
		switch (this.kind) {
			case 0:
				this.activity.displayState.refresh();
				return;
			default:
				this.activity.displayState.refresh();
		}
	}
}
