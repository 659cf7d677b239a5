package app.channel;

/**
 * Marks a skin layout that hosts its own lists and handles the remote keys for them.
 */
public interface LayoutHost {
}
