package app.channel;

/**
 * Marks a list adapter whose rows UiTheme sizes from the adapter's own measurements (the channel
 * list adapter) instead of from the list's text size alone.
 */
public interface MeasurableAdapter {
}
