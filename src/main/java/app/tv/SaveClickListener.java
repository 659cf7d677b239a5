/*
 * Handles the save button of a bookmark title dialog: it adds a new bookmark or renames an
 * existing one, then dismisses the dialog, refreshes the list and runs the optional onSaved task.
 */
package app.tv;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class SaveClickListener implements View.OnClickListener {
    public final ChannelListView presenter;
    public final EditText input;
    public final WebBookmark existing;
    public final WebBookmark parent;
    public final AlertDialog dialog;
    public final DeferredLayoutTask onSaved;

    public SaveClickListener(AlertDialog dialog, EditText input, WebBookmark existing, WebBookmark parent, DeferredLayoutTask onSaved, ChannelListView presenter) {
        this.presenter = presenter;
        this.input = input;
        this.existing = existing;
        this.parent = parent;
        this.dialog = dialog;
        this.onSaved = onSaved;
    }

    @Override public final void onClick(View v) {
        String title = input.getText().toString().trim();
        // A blank title leaves the dialog open and changes nothing.
        if (title.length() == 0) return;
        if (existing == null) {
            WebBookmark item = new WebBookmark(StyleStore.normalize(title), "", true);
            (parent == null ? presenter.store.roots : parent.history).add(item);
            presenter.store.save();
        } else {
            // Entries with hasTitle get the normalized title, others the trimmed text; the store
            // is saved only when the label actually changes.
            String next = existing.hasTitle ? StyleStore.normalize(title) : title.trim();
            if (next.length() != 0 && !next.equals(existing.label)) { existing.label = next; presenter.store.save(); }
        }
        dialog.dismiss();
        presenter.refresh();
        if (onSaved != null) onSaved.run();
    }

}
