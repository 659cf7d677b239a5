/*
 * The snapshot is taken at construction and replayed by restore, which may run after the view was
 * moved elsewhere, restyled or detached.
 */
package app.tv;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Remembers a view's parent, position, layout params, padding and paint
 * state, and puts the view back that way on {@link #restore()}. Layout
 * params are copied with {@link ViewSwapHelper#copyParams}.
 */
public final class ViewStateSnapshot {

	public final View view;
	public final ViewGroup parent;
	public final int index;
	public final ViewGroup.LayoutParams layoutParams;
	public final float textSize;
	public final int paddingLeft;
	public final int paddingTop;
	public final int paddingRight;
	public final int paddingBottom;
	public final Drawable background;
	public final Drawable selector;
	public final Drawable divider;
	public final int dividerHeight;

	// ---------------------------------------------------------------------
	//
	public ViewStateSnapshot(final View view) {
		this.view = view;
		// The view must sit in a ViewGroup when the snapshot is taken; a detached view has a null
		// parent, and indexOfChild then throws.
		this.parent = (ViewGroup) view.getParent();
		this.index = this.parent.indexOfChild(view);
		// A copy is stored so later edits to the view's own params do not alter the snapshot.
		this.layoutParams = ViewSwapHelper.copyParams(view.getLayoutParams());
		// getTextSize is in pixels, matching the COMPLEX_UNIT_PX used by restore.
		this.textSize = (view instanceof TextView)
			? ((TextView) view).getTextSize()
			: 0;
		this.paddingLeft = view.getPaddingLeft();
		this.paddingTop = view.getPaddingTop();
		this.paddingRight = view.getPaddingRight();
		this.paddingBottom = view.getPaddingBottom();

		this.background = view.getBackground();

		final boolean isListView = view instanceof ListView;
		this.selector = isListView
			? ((ListView) view).getSelector()
			: null;
		this.divider = isListView
			? ((ListView) view).getDivider()
			: null;
		this.dividerHeight = isListView
			? ((ListView) view).getDividerHeight()
			: 0;
	}

	// ---------------------------------------------------------------------
	//
	public void restore() {
		final View view = this.view;

		// Detaching first is required because addView throws for a view that still has a parent.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		int index = this.index;
		final ViewGroup parent = this.parent;
		// The index is clamped to the current child count. For example, a saved index of 5 with 3
		// children left inserts at 3, the end.
		index = Math.min(index, parent.getChildCount());
		parent.addView(view, index, layoutParams);
		// The same Drawable objects captured earlier are set back, not copies.
		view.setBackgroundDrawable(background);

		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

		if (view instanceof TextView) {
			final TextView tv = (TextView) view;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		if (view instanceof ListView) {
			final ListView listView = (ListView) view;
			listView.setSelector(selector);
			listView.setDivider(divider);
			listView.setDividerHeight(dividerHeight);
		}
	}
}
