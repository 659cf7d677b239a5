package app.tv;

/**
 * A playback running for the remote catalog (the takeover controller at castHostUrl).
 * MainActivity only tests whether one exists (remotePlayback != null) when it leaves remote mode,
 * and records that in temporaryPlayback, which keeps rememberLastChannel from saving the
 * position. Nothing creates one, so the field stays null until a remote playback is written.
 */
public final class RemotePlayback {
}
