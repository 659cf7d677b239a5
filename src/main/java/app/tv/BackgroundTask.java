/*
 * Runs one of six jobs chosen by kind, casting its four Object slots to types that differ per
 * branch, so callers must pass what that branch expects. The branches run a UDP receive-and-ack
 * loop, release player resources, store a playback result, fill a track menu, and build and
 * dispose a RadioUi while a latch waits. Any other kind reloads a WebView, but only if it is still
 * current.
 */
package app.tv;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import xiao.bu.tv.radio.RadioUi;

/**
 * Runnable that performs one of several small tasks, chosen by
 * {@code kind}; the meaning of the four argument objects depends on the
 * kind.
 */
@SuppressWarnings({"PMD.ExcessivePublicCount", "PMD.CommentDefaultAccessModifier"})
public final class BackgroundTask implements Runnable {

	public static final int REMOTE_RECEIVER        = 0;
	public static final int PLAYER_CLOSE           = 1;
	public static final int PLAYBACK_RESULT        = 2;
	public static final int STREAM_TRACKS_UPDATE   = 3;
	public static final int RADIO_UI_INIT          = 4;

	public final int kind;
	public final Object first, second, third, fourth;

	public BackgroundTask(final Object first, final Object second, final Object third,
	                      final Object fourth, final int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
	}

	@Override
	public void run() {
		switch (kind) {
			case REMOTE_RECEIVER: {
				final CastReceiver receiver = (CastReceiver) first;
				final InetAddress remoteAddress = (InetAddress) second;
				final String sessionId = (String) third;
				final MessageHandler messageHandler = (MessageHandler) fourth;
				final byte[] buffer = new byte[1536];
				long sequence = -1;
				// Runs until closed is set. Every exception in a pass is swallowed, so a bad
				// packet or a socket error only ends that pass.
				while (!receiver.closed) {
					try {
						final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						receiver.socket.receive(packet);
						if (!remoteAddress.equals(packet.getAddress())) {
							continue;
						}
						final JSONObject data = new JSONObject(new String(
							buffer, 0, packet.getLength(), "UTF-8"));
						if (!sessionId.equals(data.optString("sessionId"))) {
							continue;
						}
						// A missing sequence reads as -1, which never beats the starting value, so
						// only sequences above the last handled one pass. For example, after 5,
						// packets with 5 or 4 are skipped and 6 is handled.
						final long currentSequence = data.optLong("sequence", -1);
						if (currentSequence <= sequence) {
							continue;
						}
						// If the handler throws, no ack is sent and sequence stays put, so a
						// resend with that number is handled again. A failed ack send still
						// advances sequence.
						messageHandler.handle(data);
						try {
							final byte[] ack = Long.toString(currentSequence).getBytes("UTF-8");
							receiver.socket.send(new DatagramPacket(ack, ack.length,
								packet.getAddress(), packet.getPort()));
						} catch (final Exception ignored) {
						}
						sequence = currentSequence;
					} catch (final Exception ignored) {
					}
				}
				break;
			}
			case PLAYER_CLOSE: {
				final IjkMediaPlayer mediaPlayer = (IjkMediaPlayer) first;
				if (mediaPlayer != null) {
					try {
						// Each resource is released in its own try, so a failure on one still lets
						// the rest be freed. Null slots are skipped.
						mediaPlayer.release();
					} catch (final RuntimeException ignored) {
					}
				}
				final Surface surface = (Surface) second;
				if (surface != null) {
					try {
						surface.release();
					} catch (final RuntimeException ignored) {
					}
				}
				final SurfaceTexture surfaceTexture = (SurfaceTexture) third;
				if (surfaceTexture != null) {
					try {
						surfaceTexture.release();
					} catch (final RuntimeException ignored) {
					}
				}
				final HlsPlayer byteCounter = (HlsPlayer) fourth;
				if (byteCounter != null) {
					byteCounter.close();
				}
				break;
			}
			case PLAYBACK_RESULT: {
				final PlayerBinding player = (PlayerBinding) first;
				final SegmentList segments = (SegmentList) second;
				final KeyValue key = (KeyValue) third;
				final IdList metadata = (IdList) fourth;
				if (!player.state.closed) {
					player.state.segments = segments;
					player.state.metadata.put(key.key, metadata);
					player.state.pending = false;
				}
				break;
			}
			case STREAM_TRACKS_UPDATE: {
				final TrackMenu activity = (TrackMenu) first;
				final String[] tracks = (String[]) second;
				final String[] trackIds = (String[]) third;
				final JSONObject json = (JSONObject) fourth;
				activity.loading = false;
				activity.trackNames = tracks;
				activity.trackIds = trackIds;
				// optString gives an empty string when selected is absent. refreshPopup runs only
				// after all fields are set.
				activity.currentTrack = json.optString("selected");
				activity.refreshPopup();
				break;
			}
			case RADIO_UI_INIT: {
				final RadioHost host = (RadioHost) first;
				final RadioConfig config = (RadioConfig) second;
				final Throwable[] failure = (Throwable[]) third;
				final CountDownLatch latch = (CountDownLatch) fourth;
				RadioUi radioUi = null;
				try {
					radioUi = (RadioUi) host.constructor
						.newInstance(new Object[] {config, host.constructorArg});
					radioUi.show("", true, null);
				} catch (final Throwable e) {
					// failure[0] keeps the first error, from construction or show. A later dispose
					// error is stored only if nothing was recorded.
					failure[0] = e;
				} finally {
					if (radioUi != null) {
						try {
							radioUi.dispose();
						} catch (final Throwable t) {
							if (failure[0] == null) {
								failure[0] = t;
							}
						}
					}
					// Counted down in finally so the waiting thread is freed on every path.
					latch.countDown();
				}
				break;
			}
			default: {
				final WebSourceClient client = (WebSourceClient) first;
				final WebView view = (WebView) second;
				final String previousUrl = (String) third;
				final String target = (String) fourth;
				// The load goes ahead only if this client and view are still the owner's current
				// ones, the owner is active and the page is still at previousUrl. Otherwise the
				// task does nothing.
				if (client == client.owner.client
					&& view == client.owner.webView
					&& client.owner.active
					&& previousUrl.equals(view.getUrl())) {
					client.setPendingUrl(target, CookieManager.getInstance().getCookie(target));
					view.loadUrl(target);
				}
				break;
			}
		}
	}
}
