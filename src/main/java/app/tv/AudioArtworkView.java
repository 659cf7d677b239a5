/*
 * Hosts a replaceable RadioUi that draws now-playing artwork, and shows a placeholder TextView
 * until a RadioUi is installed. Title, radio flag, cover, pending, playing and active state are
 * cached here. Each setter forwards its value to the current ui, and showItem replays the cached
 * state into a newly built one. showArtwork records a track and then registers the view in
 * RadioUiLoader's weak list. That either starts a one-time catalog load or applies
 * RadioUiLoader.currentUi through showItem. generation is incremented when the content, cover or
 * ui changes.
 */
package app.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import xiao.bu.tv.radio.RadioUi;

public final class AudioArtworkView extends FrameLayout {

	public static final int DEFAULT_STATE;
	static {
		DEFAULT_STATE = 0;
	}

	public RadioUi ui;
	public boolean active = true;
	public final TextView placeholderView;
	public Bitmap cover;
	public String style = "";
	public String title = "";
	public boolean isRadio;
	public boolean playing;
	public boolean pending;
	public String subtitle = "";
	public RadioHost currentItem;
	public int generation;
	public RadioHost pendingItem;
	public Runnable transitionListener;

	public void clearUi(boolean animated) {
		this.playing = false;
		// An animated clear can keep a pending presentation: the ui decides, or the cached pending
		// flag when there is no ui. In that case only the ui is cleared, and cover, pending and
		// generation stay unchanged.
		boolean keepPending = animated && (this.ui != null ? this.ui.hasPendingPresentation() : this.pending);
		if (keepPending) {
			if (this.ui != null) {
				this.ui.clear(true);
			}
			return;
		}
		this.pending = false;
		this.cover = null;
		++this.generation;
		if (this.ui != null) {
			this.ui.clear(animated);
			this.syncVisibility();
		} else {
			this.setVisibility(View.GONE);
		}
	}

	public void showItem(RadioHost item) {
		SharedPreferences prefs = RadioUiLoader.getPrefs(this.getContext());
		String style = prefs.getString("style", "classic");
		// The same catalog entry (compared by sha256) under the same style preference needs no
		// rebuild, and any queued item is discarded.
		if (this.currentItem != null && this.currentItem.sha256.equals(item.sha256) && this.style.equals(style)) {
			this.pendingItem = null;
			return;
		}
		// Defer the switch until the running transition has finished.
		if (this.ui != null && this.ui.isTransitionRunning()) {
			this.pendingItem = item;
			return;
		}

		try {
			this.pendingItem = null;
			// Instantiate the configured RadioUi implementation reflectively.
			Object[] args = new Object[]{this.getContext(), item.constructorArg};
			RadioUi nextUi = (RadioUi) item.constructor.newInstance(args);
			boolean visible = this.getVisibility() == View.VISIBLE;
			// The cover comes from the old ui when there is one, so the new ui starts with the
			// artwork the old one was showing.
			Bitmap carry = this.ui != null ? this.ui.cover() : this.cover;
			nextUi.setActive(this.active);
			nextUi.setPlaying(this.playing);
			// Content is replayed only when this view is visible; a hidden view installs an empty
			// ui.
			if (visible) {
				if (this.pending) {
					nextUi.showPending(this.title, this.subtitle, carry);
				} else {
					nextUi.show(this.title, this.isRadio, carry);
				}
			}
			nextUi.setTransitionListener(new callbacks.TransitionCallback(this, 2));
			// Fields switch to the new ui only after it has been built and configured, so a
			// failing constructor or setup call leaves the previous ui in place.
			RadioUi oldUi = this.ui;
			this.ui = nextUi;
			this.currentItem = item;
			this.style = style;
			this.cover = carry;
			++this.generation;
			this.removeAllViews();
			this.addView(nextUi.view(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			if (oldUi != null) {
				oldUi.dispose();
			}

			// This runs after this.ui points at the new ui, so the overridden setVisibility pushes
			// the same visibility onto the new ui's view.
			this.setVisibility(visible ? View.VISIBLE : View.GONE);
		} catch (Throwable t) {
			Log.w("RadioUi", "Retaining current UI", t);
		}

	}

	// Registers this view weakly and loads the catalog once if none is available yet.
	public void attachToRegistry() {
		ExecutorService pool = RadioUiLoader.uiExecutor;
		// The registry list and the loader flags are shared between views, so they are read and
		// updated under the RadioUiLoader class lock; showItem also runs while this lock is held.
		synchronized(RadioUiLoader.class) {
			boolean found = false;
			Iterator<WeakReference<AudioArtworkView>> iterator = RadioUiLoader.choiceList.iterator();

			while (iterator.hasNext()) {
				WeakReference<AudioArtworkView> ref = iterator.next();
				AudioArtworkView view = ref.get();
				if (view == null) {
					// Entries whose view has been collected are pruned during the scan, and a view
					// already in the list is not added again.
					iterator.remove();
				} else if (view == this) {
					found = true;
				}
			}

			if (!found) {
				RadioUiLoader.choiceList.add(new WeakReference(this));
			}

			if (RadioUiLoader.currentUi == null) {
				boolean ready = RadioUiLoader.uiReady;
				long now = SystemClock.elapsedRealtime();
				if (!ready && now >= RadioUiLoader.lastSwitchTime) {
					// uiReady is set before the task is submitted, so later callers skip the load;
					// no load starts while elapsedRealtime is below lastSwitchTime.
					RadioUiLoader.uiReady = true;
					Context context = this.getContext();
					Context app = context.getApplicationContext();
					RadioUiLoader.uiExecutor.execute(new CatalogLoadTask(app, 1));
				}
			} else {
				this.showItem(RadioUiLoader.currentUi);
			}

		}
	}

	public void showArtwork(String title, boolean radio, Bitmap cover) {
		String safe = title != null ? title : "";
		this.title = safe;
		this.isRadio = radio;
		this.pending = false;
		this.cover = cover;
		++this.generation;
		if (this.ui != null) {
			this.ui.show(safe, radio, cover);
			this.syncVisibility();
		} else {
			// Without a ui, the placeholder shows the title and, on a second line, a label chosen
			// by isRadio.
			this.placeholderView.setText(this.title + "\n" + (this.isRadio ? "电台直播" : "音乐"));
			this.setVisibility(View.VISIBLE);
		}

		this.attachToRegistry();
	}

	public void syncVisibility() {
		if (this.ui != null) {
			int visibility = this.ui.view().getVisibility();
			this.setVisibility(visibility);
		}

	}

	public void setActive(boolean active) {
		this.active = active;
		if (this.ui != null) {
			this.ui.setActive(active);
		}

	}

	public void setCover(Bitmap cover) {
		this.cover = cover;
		++this.generation;
		if (this.ui != null) {
			this.ui.setCover(cover);
		}

	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
		if (this.ui != null) {
			this.ui.setPlaying(playing);
		}

	}

	public void setTransitionListener(Runnable listener) {
		this.transitionListener = listener;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// The value is forwarded to the ui view only when it differs, so syncVisibility copying
		// the value back causes no redundant call.
		if (this.ui != null && this.ui.view().getVisibility() != visibility) {
			this.ui.view().setVisibility(visibility);
		}

	}

	public AudioArtworkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.placeholderView = new TextView(context);
		this.placeholderView.setGravity(Gravity.CENTER);
		this.placeholderView.setTextColor(-854540);
		this.placeholderView.setTextSize(24.0F);
		this.placeholderView.setBackgroundColor(-15786971);
		this.addView(this.placeholderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
