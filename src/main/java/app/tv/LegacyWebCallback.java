package app.tv;

import android.os.Bundle;

/**
 * {@link ResultCallback2} that passes a result back to
 * {@link LegacyWebActivity} for the callback id stored in its extras.
 */
public final class LegacyWebCallback implements ResultCallback2 {

	public final int kind;
	public final LegacyWebActivity activity;
	public final Bundle extras;

	public LegacyWebCallback(final LegacyWebActivity activity, final Bundle extras, final int kind) {
		this.kind = kind;
		this.activity = activity;
		this.extras = extras;
	}

	@Override
	public void onResult(final String result) {
		final Bundle extras = this.extras;
		final LegacyWebActivity activity = this.activity;

		// Both kinds complete the same way. getInt gives 0 when "id" is missing from the extras.
		switch (kind) {
			case 0: {
				activity.deliverResult(extras.getInt("id"), result, null);
				break;
			}
			default: {
				activity.deliverResult(extras.getInt("id"), result, null);
				break;
			}
		}
	}
}
