/*
 * Mutable holder for a primary and a secondary TextView.
 */
package app.tv;

import android.widget.TextView;

public final class TextPair {
    public TextView primaryLabel;
    public TextView secondaryLabel;
}
