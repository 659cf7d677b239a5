/*
 * Holds the views of one list row together with its position, selection flag, control state and
 * progress, which starts at -1.
 */
package app.tv;

import android.widget.ImageView;
import android.widget.TextView;

/** Reusable item view references and interaction state. */
public final class ItemViewHolder {
    public int position;
    public final ControlSet state = new ControlSet();
    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public boolean selected;
    public TextView count;
    public ImageView arrow;
    public TextView detail;
    public float progress = -1f;
}
