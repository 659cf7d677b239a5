/*
 * Dialog button handler that removes one bookmark from the owner's store, redraws the owner's
 * list, then runs an optional follow-up task.
 */
package app.tv;

import android.content.DialogInterface;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    public final ChannelListView owner;
    public final WebBookmark item;
    public final DeferredLayoutTask onConfirmed;

    public ConfirmClickListener2(final ChannelListView owner, final WebBookmark item, final DeferredLayoutTask onConfirmed) {
        this.owner = owner;
        this.item = item;
        this.onConfirmed = onConfirmed;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        this.owner.store.remove(item);
        this.owner.refresh();
        // onConfirmed may be null; when present it runs only after the removal and refresh, so it
        // sees the updated list.
        if (onConfirmed != null) onConfirmed.run();
    }
}
