package app.tv;

import java.io.IOException;

/**
 * A probe failure that is final: the source answered in a way that makes a player probe
 * pointless, so the probe ends with this message as its error label.
 */
public final class ProbeException extends IOException {
    public ProbeException(String message) {
        super(message);
    }
}
