/*
 * Callbacks to fetch a row's Bundle by position and to report selection changes or refresh
 * requests.
 */
package app.channel;

import android.os.Bundle;

public interface ProgramListener {
    Bundle getProgramData(int position);

    void onSelectionChanged(int previousPos, int selectedPos);

    void onRefresh();
}
