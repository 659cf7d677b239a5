package app.tv;

/**
 * Answer of a request to the web process (cache cleaning, media control): null when it succeeded,
 * else the error message.
 */
public interface ResultCallback2 {
    void onResult(String error);
}
