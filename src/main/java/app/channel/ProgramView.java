/*
 * Draws one row of a channel list, either a channel or a channel group, on a canvas scaled from
 * screen pixels down to design units, with layout and colors chosen by the theme's mode. bindData
 * takes a Bundle of row fields (number, title, program, selected, playing, favorite flags, source
 * counts) and drives activation, the content description and the playing animation. The animation
 * is a repeating delayed post of animRunnable every 100 ms, started and stopped by updateAnimation
 * whenever attachment, visibility or the bound data changes, and drawEqualizerBars turns animFrame
 * into three bar heights. Inside a ListView held by a ChannelPanel, the panel's grid values fix
 * the row height.
 */
package app.channel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import app.tv.UiConfig;

public final class ProgramView extends AccessibleView {
    /**
     * Equalizer geometry in design units: three bars, each 5 units tall at rest plus 5 per step,
     * so heights run from 5 to 20.
     */
    private static final int EQUALIZER_BAR_COUNT = 3;
    private static final int EQUALIZER_BAR_HEIGHT = 5;
    private static final int EQUALIZER_BAR_OFFSET = 5;
    /**
     * Delay between the animation ticks that updateAnimation posts.
     */
    private static final int EQUALIZER_UPDATE_MS = 100;

    /**
     * Posted with the 100 ms delay by updateAnimation, and removed from the queue when the row
     * stops animating.
     */
    public final AnimationTicker animRunnable = new AnimationTicker(this, 0);
    /**
     * True between attach (or the end of a temporary detach) and detach (or the start of one);
     * isAnimating requires it.
     */
    public boolean attached;
    public final UiTheme owner;
    public final boolean groupMode;
    /**
     * Current row fields; bindData replaces it and may rewrite its number in mode 3.
     */
    public Bundle programData;
    /**
     * Animation phase read by drawEqualizerBars; only its low three bits affect the bar heights.
     */
    public int animFrame;
    /**
     * Set when updateAnimation posts a tick and cleared when it cancels one; while set,
     * updateAnimation posts nothing more.
     */
    public boolean refreshScheduled;
    public final Rect textBounds = new Rect();
    /**
     * Pixels per design unit from UiTheme.screenScale; onDraw divides the view size by it and
     * draws in design units.
     */
    public final float scale;

    public ProgramView(UiTheme theme, Context context, Bundle data) {
        super(theme, context);
        owner = theme;
        scale = UiTheme.screenScale(theme, context);
        // Group mode is read once from the first Bundle; later bindData calls cannot switch a row
        // between the group and channel layouts.
        groupMode = data.getBoolean("group");
        bindData(data);
        // Height is the design row height times the screen scale, e.g. 70 in mode 2 at scale 1.5
        // gives 105 px. onMeasure can still override it.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Math.round(UiTheme.rowHeightFor(theme) * scale)));
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        // Repaints on state changes such as press and activation, since onDraw reads isPressed in
        // mode 6 and bindData sets activation from the selected flag.
        invalidate();
    }

    public final void bindData(Bundle data) {
        programData = data;
        String number = data.getString("number", "");
        // Mode 3 zero-pads numbers of one to three digits to four: "7" becomes
        // "00007".substring(1) = "0007", and "123" becomes "0123". The padded value is written
        // back into the caller's Bundle, so later reads see it; empty or longer numbers are left
        // as they are.
        if (((UiConfig) owner).mode == 3 && number.length() > 0 && number.length() < 4) {
            data.putString("number", "0000".concat(number).substring(number.length()));
        }
        // Screen readers get the title and the program joined by a space.
        setContentDescription(data.getString("title", "") + " " + data.getString("program", ""));
        setActivated(data.getBoolean("selected"));
        // Starts or stops the tick to match the new playing state before repainting.
        updateAnimation();
        invalidate();
    }

    /**
     * Mode 6 draws no equalizer, so it never animates.
     */
    public final boolean isAnimating() {
        // Every condition must hold; losing any one, such as the window going invisible, makes
        // updateAnimation cancel the pending tick.
        return ((UiConfig) owner).mode != 6
                && attached
                && !groupMode
                && programData != null
                && programData.getBoolean("playing")
                && getWindowVisibility() == View.VISIBLE
                && isShown();
    }

    public final void drawEqualizerBars(Canvas canvas, float x, float baseY, float barWidth, int color1, int color2, int color3) {
        for (int i = 0; i < EQUALIZER_BAR_COUNT; i++) {
            // Each bar bounces through heights 0..3 as the frame advances.
            int bar = (i * EQUALIZER_BAR_COUNT + animFrame) & 7;
            // Values 4..7 fold back to 3..0, which gives the sequence 0,1,2,3,3,2,1,0 over eight
            // frames, with a two-frame hold at the top and at the bottom.
            if (bar >= 4) {
                bar = 7 - bar;
            }
            // Bars stand side by side with a 3-unit gap and all share baseY as their bottom edge.
            float left = x + i * (barWidth + 3.0F);
            float top = baseY - (EQUALIZER_BAR_OFFSET + bar * EQUALIZER_BAR_HEIGHT);
            int color = i == 0 ? color1 : i == 1 ? color2 : color3;
            drawRoundedRect(canvas, left, top, left + barWidth, baseY, color, 1.0F);
        }
    }

    public final void updateAnimation() {
        AnimationTicker runnableRef = animRunnable;
        if (runnableRef != null) {
            // Stopping removes any pending tick and clears the flag, so the next start posts
            // afresh; starting posts a single delayed tick only when none is pending.
            if (!isAnimating()) {
                removeCallbacks(runnableRef);
                refreshScheduled = false;
            } else if (!refreshScheduled) {
                refreshScheduled = true;
                postDelayed(runnableRef, EQUALIZER_UPDATE_MS);
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set before updateAnimation so that the check sees the view as attached.
        attached = true;
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // Clears the flag and cancels the tick before super runs, while the view is still attached
        // to its window.
        attached = false;
        updateAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        // A ListView reattaching a row after a temporary detach resumes the tick the same way a
        // full attach does.
        attached = true;
        updateAnimation();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only a row in a ListView whose own parent is a ChannelPanel takes the panel's size:
        // group rows use gridWidth and channel rows gridHeight, and a value of 0 or less keeps the
        // measure spec passed in.
        if (getParent() instanceof ListView && getParent().getParent() instanceof ChannelPanel) {
            ChannelPanel panel = (ChannelPanel) getParent().getParent();
            int targetHeight = groupMode ? panel.gridWidth : panel.gridHeight;
            if (targetHeight > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // All drawing below is in design units, so a 1440-pixel-wide row at scale 1.5 has width
        // 960. Each branch ends with one restore that matches this save.
        canvas.save();
        canvas.scale(scale, scale);
        float width = getWidth() / scale;
        float height = getHeight() / scale;
        UiConfig config = (UiConfig) owner;
        float titleY;
        int mode = config.mode;
        Paint paint = this.paint;

        // Mode 6 has its own layout, with a favorite star that can hold focus separately from the
        // row.
        if (mode == 6) {
            boolean hasProgram = programData.getBoolean("playing");
            boolean hasSelection = programData.getBoolean("selected");
            // With no ListView parent the row counts as focused; otherwise it follows the list's
            // focus.
            boolean codeFocused = !(getParent() instanceof ListView) || ((ListView) getParent()).hasFocus();
            // The star has focus when a selected channel row sits in a focused list and the
            // favoriteFocused flag is set; the title then stays unhighlighted.
            boolean focusOnCode = !groupMode && hasSelection && codeFocused && programData.getBoolean("favoriteFocused");
            boolean focusOnTitle = (isPressed() || hasSelection && codeFocused) && !focusOnCode;
            int primaryColor;
            int secondaryColor;

            if (groupMode) {
                if (focusOnTitle) {
                    drawFocusBackground(canvas, 0.0F, 3.0F, width - 10.0F, height - 3.0F);
                } else if (hasSelection) {
                    // A selected but unfocused group row gets a translucent rounded fill instead
                    // of the focus background.
                    drawRoundedRect(canvas, 0.0F, 3.0F, width - 10.0F, height - 3.0F, 1615612750, 12.0F);
                }

                primaryColor = focusOnTitle ? -15724270 : -986894;
                // A favorite group shows a star badge in its own color unless it is highlighted;
                // other groups show their number.
                String badgeText = programData.getBoolean("favoriteGroup") ? "\u2605" : programData.getString("number", "");
                float center = height / 2.0F;
                float iconCenterY = center + 6.0F;
                drawText(18.0F, iconCenterY, 18.0F, 200.0F - 172.0F, programData.getBoolean("favoriteGroup") && !focusOnTitle ? -731587 : primaryColor, canvas, badgeText);

                paint.setFakeBoldText(hasSelection);
                drawText(48.0F, iconCenterY, 18.0F, width - 94.0F, primaryColor, canvas, programData.getString("title", ""));
                paint.setFakeBoldText(false);
                // The group's channel count is drawn within the 28 units from width - 43 to width
                // - 15.
                drawRangeText(width - 43.0F, width - 15.0F, center + 5.0F, 14.0F, focusOnTitle ? -11052966 : -3815992, canvas, String.valueOf(programData.getInt("count", 0)));
                canvas.restore();
                return;
            }

            if (focusOnTitle) {
                drawFocusBackground(canvas, 8.0F, 2.0F, width, height - 2.0F);
            }
            primaryColor = focusOnTitle ? -15724270 : -789515;
            secondaryColor = focusOnTitle ? -11052966 : -4342334;

            if (hasProgram) {
                drawText(12.0F, height / 2.0F + 5.0F, 12.0F, 44.0F - 32.0F, primaryColor, canvas, "\u25b6");
            }

            String number = programData.getString("number", "");
            // Single-digit numbers get a leading zero, so "5" becomes "05".
            String paddedNumber = number.length() == 1 ? "0".concat(number) : number;
            drawNumberText(28.0F, 100.0F - 32.0F, height / 2.0F + 5.0F, 16.0F, primaryColor, canvas, paddedNumber);

            String program = programData.getString("program", "");
            paint.setFakeBoldText(true);
            String title = programData.getString("title", "");
            float titleAreaLeft = 72.0F;
            float contentAreaWidth = width - titleAreaLeft - 100.0F;
            // The title rises to leave room for a program line below it, and drops to the middle
            // when there is none.
            titleY = program.length() > 0 ? height / 2.0F - 3.0F : height / 2.0F + 6.0F;
            drawText(titleAreaLeft, titleY, 18.0F, contentAreaWidth, primaryColor, canvas, title);
            paint.setFakeBoldText(false);
            drawText(72.0F, height / 2.0F + 17.0F, 13.0F, contentAreaWidth, secondaryColor, canvas, program);

            int sourceCount = programData.getInt("sources", 1);
            // Playing rows show the current source against the total, counted from 1, so source 1
            // of 3 gives "2/3". Other rows show only the total, which defaults to 1.
            String sourceLabel = hasProgram ? (programData.getInt("source", 0) + 1 + "/" + sourceCount) : String.valueOf(sourceCount);
            float rightMargin = 46.0F;
            float rightEdge = width - rightMargin;
            drawRangeText(width - 87.0F, rightEdge, height / 2.0F + 5.0F, 14.0F, secondaryColor, canvas, sourceLabel);

            if (focusOnCode) {
                // When the star has focus, it gets its own focus background at the right edge.
                drawFocusBackground(canvas, rightEdge, height / 2.0F - 20.0F, width - 4.0F, height / 2.0F + 20.0F);
            }
            String starText = programData.getBoolean("favorite") ? "\u2605" : "\u2606";
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(25.0F);
            paint.getTextBounds(starText, 0, starText.length(), textBounds);
            int textColor = focusOnCode ? -15724270 : programData.getBoolean("favorite") ? -731587 : primaryColor;
            paint.setColor(textColor);
            // Centers the star glyph on x = width - 25 and on the row's vertical middle. Since
            // bounds.top is negative above the baseline, subtracting the midpoint of the bounds
            // lowers the baseline into place.
            canvas.drawText(starText, width - 25.0F - (textBounds.left + textBounds.right) / 2.0F, height / 2.0F - (textBounds.top + textBounds.bottom) / 2.0F, paint);
            canvas.restore();
            return;
        } else {
            boolean isSelected = programData.getBoolean("selected");
            boolean isPlaying = programData.getBoolean("playing");
            boolean isFocused;
            // Only a selected row whose star is not focused can be focused. With a ListView
            // parent, focus follows the list; otherwise the bundle's focused flag decides,
            // defaulting to true for channel rows and false for group rows.
            if (!isSelected || programData.getBoolean("favoriteFocused")) {
                isFocused = false;
            } else {
                isFocused = getParent() instanceof ListView ? ((ListView) getParent()).hasFocus() : programData.getBoolean("focused", !groupMode);
            }
            if (isPlaying) {
                // Each draw of a playing row re-checks the tick; because updateAnimation posts
                // only when none is pending, repeated draws do not stack posts.
                updateAnimation();
            }

            float badgeSize;
            int eqColor1;
            int eqColor2;
            int eqColor3;
            float right;
            String program;
            boolean hasProgram;
            String title;

            if (groupMode) {
                if (isFocused) {
                    // The focus inset is 8 units at top and bottom in mode 2 and 3 units
                    // otherwise.
                    drawFocusBackground(canvas, 8.0F, config.mode == 4 ? 3.0F : config.mode == 2 ? 8.0F : 3.0F, width - 8.0F, height - (config.mode == 4 ? 3 : config.mode == 2 ? 8 : 3));
                }
                eqColor1 = isFocused && config.mode == 5 ? -15457224 : isFocused ? -1118481 : isSelected && config.mode == 3 ? -14047522 : isSelected ? UiTheme.accentColor(owner) : -1578775;
                canvas.save();
                // The clip keeps long group titles inside a 12-unit margin; its own save needs the
                // extra restore before the outer one.
                canvas.clipRect(12.0F, 0.0F, width - 12.0F, height);
                drawRangeText(16.0F, width - 16.0F, height / 2.0F + 7.0F, 20.0F, eqColor1, canvas, programData.getString("title", ""));
                canvas.restore();
                canvas.restore();
                return;
            }

            // Modes 4 and below share this layout, with positions and colors varied for modes 2, 3
            // and 4.
            if (config.mode <= 4) {
                if (isFocused) {
                    drawFocusBackground(canvas, config.mode == 2 ? 8.0F : 0.0F, config.mode == 2 ? 1.0F : 0.0F, width - (config.mode == 2 ? 8 : 0), height - (config.mode == 2 ? 1 : 0));
                }
                float eqX = config.mode == 2 ? 24.0F : config.mode == 3 ? 6.0F : 17.0F;
                badgeSize = config.mode == 2 ? 42.0F : config.mode == 3 ? 34.0F : 41.0F;
                // A playing row shows the equalizer where its number badge would be; mode 2 gives
                // the three bars different colors, and the other modes use one color.
                if (isPlaying) {
                    eqColor1 = config.mode == 2 ? -463317 : -920587;
                    eqColor2 = config.mode == 2 ? -31355 : -920587;
                    eqColor3 = config.mode == 2 ? -16720858 : -920587;
                    drawEqualizerBars(canvas, eqX + (config.mode == 3 ? 10 : config.mode == 4 ? 14 : 12), height / 2.0F + 11.0F, 4.0F, eqColor1, eqColor2, eqColor3);
                } else {
                    paint.setColor(config.mode == 3 ? -2236961 : 1686475675);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(config.mode == 3 ? 0.6F : 1.0F);
                    // The outlined badge is 20 units tall and badgeSize wide, with the number
                    // drawn inside it.
                    rect.set(eqX, height / 2.0F - 10.0F, eqX + badgeSize, height / 2.0F + 10.0F);
                    float cornerRadius = config.mode == 2 ? 10.0F : config.mode == 3 ? 1.5F : 0.0F;
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                    paint.setStyle(Paint.Style.FILL);
                    drawNumberText(eqX, eqX + badgeSize, height / 2.0F + 6.0F, config.mode == 3 ? 13.0F : 16.0F, -1973017, canvas, programData.getString("number", ""));
                }

                float titleX = config.mode == 2 ? 82.0F : config.mode == 3 ? 53.0F : 73.0F;
                // The width for the title and program is what remains right of titleX, less a
                // margin, less 26 more units for the star when it has focus.
                right = width - titleX - (config.mode == 2 ? 12 : 8) - (programData.getBoolean("favoriteFocused") ? 26 : 0);
                program = programData.getString("program", "");
                hasProgram = program.length() > 0;
                title = programData.getString("title", "");
                // A playing row's title uses the accent color unless the row is focused.
                drawText(titleX, hasProgram ? height / 2.0F - (config.mode == 2 ? 2 : 5) : height / 2.0F + (config.mode == 4 ? 8 : 7), 20.0F, right, !isPlaying || isFocused ? -1118481 : UiTheme.accentColor(owner), canvas, title);
                if (hasProgram) {
                    drawText(titleX, height / 2.0F + (config.mode == 3 ? 20 : 17), 14.0F, right, -4407357, canvas, program);
                }
                if (programData.getBoolean("favoriteFocused")) {
                    drawText(width - 28.0F, height / 2.0F + 7.0F, 22.0F, 25.0F, UiTheme.accentColor(owner), canvas, programData.getBoolean("favorite") ? "\u2605" : "\u2606");
                }
                canvas.restore();
                return;
            }

            // The remaining modes, such as 5, use fixed positions; mode 5 switches the text and
            // the bars to dark colors on the focused row.
            if (isFocused) {
                drawFocusBackground(canvas, 0.0F, 3.0F, width, height - 3.0F);
            }
            if (isPlaying) {
                eqColor1 = isFocused && config.mode == 5 ? -15457224 : -1118481;
                eqColor2 = eqColor1;
                eqColor3 = eqColor1;
                drawEqualizerBars(canvas, 18.0F, height / 2.0F + 9.0F, 3.0F, eqColor1, eqColor2, eqColor3);
            } else {
                paint.setColor(1686475675);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.0F);
                rect.set(10.0F, height / 2.0F - 10.0F, 46.0F, height / 2.0F + 10.0F);
                canvas.drawRoundRect(rect, 2.0F, 2.0F, paint);
                paint.setStyle(Paint.Style.FILL);
                program = programData.getString("number", "");
                drawNumberText(10.0F, 46.0F, height / 2.0F + 6.0F, 16.0F, isFocused && config.mode == 5 ? -15457224 : -1973017, canvas, program);
            }

            program = programData.getString("program", "");
            float titleStartX = 56.0F;
            // Leaves 76 units on the right, and 26 more when the star is focused; the program line
            // below uses a wider limit.
            right = width - 76.0F - (programData.getBoolean("favoriteFocused") ? 26 : 0);
            title = programData.getString("title", "");
            float nameY = program.length() > 0 ? height / 2.0F - 3.0F : height / 2.0F + 7.0F;
            drawText(titleStartX, nameY, 20.0F, right, isPlaying ? (isFocused && config.mode == 5 ? -14912530 : !isFocused ? UiTheme.accentColor(owner) : -1118481) : (isFocused && config.mode == 5 ? -15457224 : -1118481), canvas, title);
            drawText(titleStartX, height / 2.0F + 17.0F, 14.0F, width - 64.0F, isFocused && config.mode == 5 ? -11837320 : -5326657, canvas, program);
            if (programData.getBoolean("favoriteFocused")) {
                drawText(width - 28.0F, height / 2.0F + 7.0F, 22.0F, 25.0F, UiTheme.accentColor(owner), canvas, programData.getBoolean("favorite") ? "\u2605" : "\u2606");
            }
            canvas.restore();
        }
    }

    @Override
    public final void onStartTemporaryDetach() {
        // A ListView's temporary detach of this row stops the tick as a full detach would, and
        // onFinishTemporaryDetach restarts it.
        attached = false;
        updateAnimation();
        super.onStartTemporaryDetach();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isAnimating depends on isShown, so each visibility change re-evaluates the tick.
        updateAnimation();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Hiding the window stops the tick, and showing it again restarts the tick if the row is
        // playing.
        updateAnimation();
    }
}
