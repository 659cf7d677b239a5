/*
 * Mutable holder for a path code, a value, a restored flag, extras and a control set.
 */
package app.tv;

import android.os.Bundle;

public final class ResumeState {public int path;public float value;public boolean restored;public final Bundle extras=new Bundle();public final ControlSet payload=new ControlSet();}
