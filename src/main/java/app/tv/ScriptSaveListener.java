package app.tv;

import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The install button of the user-script install preview (TaskDispatcher kind 16): while the
 * preview still belongs to install request index, the script is saved and enabled like an import
 * (importUserScript) and the preview closes; a script that cannot be saved is reported through
 * showScriptInstallError.
 */
public final class ScriptSaveListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;
    public final JSONObject script;

    public ScriptSaveListener(MainActivity activity, int index, JSONObject script) {
        this.activity = activity;
        this.index = index;
        this.script = script;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        if (index != activity.refreshCount || activity.isFinishing()) return;
        boolean replaced;
        try {
            replaced = activity.importUserScript(script);
        } catch (JSONException e) {
            activity.showScriptInstallError(index, e.getMessage() == null ? "\u811a\u672c\u4fdd\u5b58\u5931\u8d25" : e.getMessage());
            return;
        }
        activity.removeOverlayContainer();
        Toast.makeText(activity, replaced ? "\u811a\u672c\u5df2\u66f4\u65b0\u5e76\u542f\u7528" : "\u811a\u672c\u5df2\u5b89\u88c5\u5e76\u542f\u7528",
                Toast.LENGTH_SHORT).show();
    }
}
