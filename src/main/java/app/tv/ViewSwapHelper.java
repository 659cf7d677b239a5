package app.tv;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.channel.ErrorListener;

/**
 * Holds two views together with copies of their original layout params,
 * and provides static helpers for copying layout params, replacing a text
 * view and computing a layout scale.
 */
public final class ViewSwapHelper {

	public final View first, second;
	public UiConfig overlay;
	public View current;
	public View other;
	public final FrameLayout.LayoutParams firstParams;
	public final FrameLayout.LayoutParams secondParams;
	public final ArrayList children = new ArrayList();

	public TextView firstText;
	public TextView secondText;

	public ViewSwapHelper(final View first, final View second) {
		this.first = first;
		this.second = second;
		this.current = first;
		this.other = second;
		// Both views must have FrameLayout.LayoutParams; any other params type throws
		// ClassCastException here.
		this.firstParams = (FrameLayout.LayoutParams) ViewSwapHelper.copyParams(
			first.getLayoutParams());
		this.secondParams = (FrameLayout.LayoutParams) ViewSwapHelper.copyParams(
			second.getLayoutParams());
	}

	/**
	 * @return the activity's scale when the view belongs to a
	 *         {@link ErrorListener}, else the view's size relative to
	 *         960x540, but at least 0.25.
	 */
	public static float scaleFor(final View view) {
		if (view.getContext() instanceof ErrorListener) {
			// Every ErrorListener context is taken to be a MainActivity; any other context
			// throws ClassCastException.
			return ((MainActivity) view.getContext())
				.uiScaleFactor;
		}
		// The smaller of the two ratios decides. 1920x1080 gives 2; 480x540 gives 0.5; 100x100
		// gives 0.104, raised to 0.25. Before layout the size is 0, giving 0.25.
		return Math.max(0.25f, Math.min(view.getWidth() / 960f,
			view.getHeight() / 540f));
	}

	/**
	 * Replaces {@code oldText} in its parent with {@code newText},
	 * preserving layout params, typeface, text, id and visibility.
	 */
	public static void replaceText(final TextView oldText, final TextView newText) {
		// Replacing a view with itself would remove it, so it returns early.
		if (newText == oldText) {
			return;
		}

		// oldText must be in a FrameLayout, and newText must have no parent, or addView throws.
		final FrameLayout parent = (FrameLayout) oldText.getParent();
		final int index = parent.indexOfChild(oldText);
		final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
			ViewSwapHelper.copyParams(oldText.getLayoutParams());

		// Only these four properties carry over; size, color and padding stay as newText had them.
		newText.setTypeface(oldText.getTypeface());
		newText.setText(oldText.getText());
		newText.setId(oldText.getId());
		newText.setVisibility(oldText.getVisibility());

		parent.removeView(oldText);
		parent.addView(newText, index, params);
	}

	/**
	 * Copies a LayoutParams instance into a new one, capturing width,
	 * height, gravity, weight, and margins.
	 */
	public static ViewGroup.LayoutParams copyParams(final ViewGroup.LayoutParams src) {
		final ViewGroup.LayoutParams dst;

		// LinearLayout and FrameLayout params both extend MarginLayoutParams, so they must be
		// tested before the general margin case.
		if (src instanceof LinearLayout.LayoutParams) {
			dst = new LinearLayout.LayoutParams(
				src.width, src.height,
				((LinearLayout.LayoutParams) src).weight);
			((LinearLayout.LayoutParams) dst).gravity =
				((LinearLayout.LayoutParams) src).gravity;
		} else if (src instanceof FrameLayout.LayoutParams) {
			dst = new FrameLayout.LayoutParams(
				src.width, src.height,
				((FrameLayout.LayoutParams) src).gravity);
		} else if (src instanceof ViewGroup.MarginLayoutParams) {
			// Other subclasses become plain MarginLayoutParams and lose their own fields. src must
			// not be null.
			dst = new ViewGroup.MarginLayoutParams(src);
		} else {
			dst = new ViewGroup.LayoutParams(src);
		}

		// The Linear and Frame constructors take only size, so margins are copied here for every
		// margin type.
		if (src instanceof ViewGroup.MarginLayoutParams) {
			final ViewGroup.MarginLayoutParams msrc = (ViewGroup.MarginLayoutParams) src;
			final ViewGroup.MarginLayoutParams mdst = (ViewGroup.MarginLayoutParams) dst;
			mdst.setMargins(msrc.leftMargin, msrc.topMargin,
				msrc.rightMargin, msrc.bottomMargin);
		}

		return dst;
	}
}
