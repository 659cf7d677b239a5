package app.channel;

/**
 * Marks the activity that hosts the skin views. Views and helpers test their context against it
 * to reach the activity's own UI scale and controls.
 */
public interface ErrorListener {
}
