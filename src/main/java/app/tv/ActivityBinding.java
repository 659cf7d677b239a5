package app.tv;

/** An activity together with the object a background job was started for (a player, a channel). */
public final class ActivityBinding {
    public final Object activity;
    public final Object value;

    public ActivityBinding(Object activity, Object value) {
        this.activity = activity;
        this.value = value;
    }
}
