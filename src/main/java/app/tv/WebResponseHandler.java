/*
 * Passes a JSON response back to the activity, tagged with the id taken from the stored arguments.
 */
package app.tv;

import android.os.Bundle;

import org.json.JSONObject;

public final class WebResponseHandler implements ContextMenuCallback {
	public final LegacyWebActivity activity;
	public final Bundle args;

	public WebResponseHandler(LegacyWebActivity a, Bundle args) {
		this.activity = a;
		this.args = args;
	}

	@Override
	public final void showContextMenu(JSONObject response) {
		int sequence = LegacyWebActivity.sequence;
		// Bundle.getInt returns 0 when "id" is absent.
		this.activity.deliverResult(args.getInt("id"), null, response.toString());
	}
}
