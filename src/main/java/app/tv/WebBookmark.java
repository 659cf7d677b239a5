/*
 * Holds a web bookmark's trimmed URL, label, title flag, pin state, history list and weak view
 * reference. A null URL or label becomes empty.
 */
package app.tv;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class WebBookmark{public String url;public String label;public final boolean hasTitle;public boolean pinned;public final ArrayList history=new ArrayList<>();public WeakReference viewRef;public WebBookmark(String label,String url,boolean hasTitle){this.hasTitle=hasTitle;this.url=url==null?"":url.trim();this.label=label==null?"":label;}}
