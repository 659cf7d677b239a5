/*
 * Builds a full-screen overlay shown while a web page loads. It holds a spinner and bold title in
 * one row, a single-line subtitle ellipsized in the middle, and a focusable button that invokes
 * the supplied ClickHandler. The overlay consumes all touch and generic motion input, so nothing
 * behind it reacts. Dimensions go through dp, which folds in the current scale. That lets
 * applyScale rebuild text sizes, margins and the button background for a new scale; the
 * constructor applies scale 1.
 */
package app.tv;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class WebLoadingView extends FrameLayout {
	public final TextView titleView;
	public final LinearLayout contentLayout;
	public final LoadingSpinnerView spinner;
	public final LinearLayout loadingRow;
	public final TextView subtitleView;
	public final TextView openButton;
	public float scale = 1.0F;

	// Consumes all generic motion events so they do not reach views underneath.
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Children still receive the event through super, but returning true claims it for this
		// overlay.
		super.dispatchGenericMotionEvent(ev);
		return true;
	}

	// Consumes all touch events so they do not reach views underneath.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The same applies to touch: the button still gets its clicks, but no touch reaches the
		// views underneath.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Content width is at most dp(540) and otherwise the available width minus dp(32), never
		// below 1. For example, with dp(540)=1080 and dp(32)=64, a 1000px spec gives 936 and a
		// 50px spec gives 1.
		int width = Math.max(1, Math.min(this.dp(540.0F), View.MeasureSpec.getSize(widthMeasureSpec) - this.dp(32.0F)));
		// This is set before super.onMeasure, so the children are measured with the capped width
		// rather than the width of 1 from the constructor.
		this.contentLayout.getLayoutParams().width = width;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public int dp(float size) {
		// Scale is applied to the size before AppHelpers.scaledSize converts it using the display
		// density.
		return com.tencent.bugly.crashreport.AppHelpers.scaledSize(size * scale, getResources().getDisplayMetrics().density, 1);
	}

	public GradientDrawable roundedBackground(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(dp(12.0F));
		return drawable;
	}

	public void applyScale(float scale) {
		this.scale = scale;
		// Text sizes scale directly with scale instead of going through dp.
		this.titleView.setTextSize(2, 20.0F * this.scale);
		this.subtitleView.setTextSize(2, 13.0F * this.scale);
		this.openButton.setTextSize(2, 14.0F * this.scale);
		this.contentLayout.setPadding(this.dp(12.0F), this.dp(20.0F), this.dp(12.0F), this.dp(20.0F));
		LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dp(40.0F));
		rowLayout.topMargin = this.dp(0);
		this.loadingRow.setLayoutParams(rowLayout);
		LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(this.dp(22.0F), this.dp(22.0F));
		spinnerLayout.rightMargin = this.dp(12.0F);
		this.spinner.setLayoutParams(spinnerLayout);
		this.titleView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		LinearLayout.LayoutParams urlLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dp(32.0F));
		urlLayout.topMargin = this.dp(12);
		this.subtitleView.setLayoutParams(urlLayout);
		LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(this.dp(148.0F), this.dp(44.0F));
		buttonLayout.topMargin = this.dp(24);
		this.openButton.setLayoutParams(buttonLayout);
		// StateListDrawable uses the first matching entry, so the empty state set must stay last
		// as the fallback behind the two specific states.
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[]{16842919}, this.roundedBackground(-9062657));
		drawable.addState(new int[]{16842908}, this.roundedBackground(-11231745));
		drawable.addState(new int[0], this.roundedBackground(-14386712));
		this.openButton.setBackgroundDrawable(drawable);
		// The layout params changed above depend on scale, so a new layout pass is requested.
		this.requestLayout();
	}

	public TextView createTextView(int textColor, String text) {
		TextView view = new TextView(this.getContext());
		view.setText(text);
		view.setTextColor(textColor);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	public WebLoadingView(Context context, ClickHandler openListener) {
		super(context);
		this.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{-15721168, -16249320}));
		this.setClickable(true);
		ScrollView scrollView = new ScrollView(context);
		scrollView.setFillViewport(true);
		scrollView.setVerticalScrollBarEnabled(false);
		LinearLayout centerLayout = new LinearLayout(context);
		centerLayout.setGravity(Gravity.CENTER);
		this.contentLayout = new LinearLayout(context);
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		this.contentLayout.setGravity(1);
		// Width 1 is a placeholder that onMeasure overwrites on each measure.
		centerLayout.addView(this.contentLayout, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.WRAP_CONTENT));
		scrollView.addView(centerLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		this.addView(scrollView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.loadingRow = new LinearLayout(context);
		this.loadingRow.setGravity(Gravity.CENTER);
		this.contentLayout.addView(this.loadingRow);
		this.spinner = new LoadingSpinnerView(context, null);
		this.loadingRow.addView(this.spinner);
		this.titleView = this.createTextView(-788481, "\u7f51\u9875\u52a0\u8f7d\u4e2d\u2026");
		this.titleView.setTypeface(null, 1);
		this.titleView.setSingleLine(true);
		this.titleView.setEllipsize(TextUtils.TruncateAt.END);
		this.loadingRow.addView(this.titleView);
		this.subtitleView = this.createTextView(-4600862, "");
		this.subtitleView.setSingleLine(true);
		this.subtitleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// EglHelper.setFirstStrongDirection is called only on API 17 and above.
		if (Build.VERSION.SDK_INT >= 17) {
			EglHelper.setFirstStrongDirection(this.subtitleView);
		}

		this.contentLayout.addView(this.subtitleView);
		this.openButton = this.createTextView(-1, "\u663e\u793a\u7f51\u9875");
		this.openButton.setClickable(true);
		this.openButton.setFocusable(true);
		this.openButton.setOnClickListener(openListener);
		this.contentLayout.addView(this.openButton);
		// This applies the initial sizes and backgrounds; without it the children would keep
		// default layout params and the button would have no background.
		this.applyScale(1.0F);
	}
}
