/*
 * A dynamic-proxy handler that forwards each call to the wrapped SharedPreferences, except
 * getString for the key "style", which returns styleValue.
 */
package app.tv;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class PrefsProxyHandler implements InvocationHandler {
  public final String styleValue;
  public final SharedPreferences prefs;

  public PrefsProxyHandler(String styleValue, SharedPreferences prefs) {
    this.styleValue = styleValue;
    this.prefs = prefs;
  }

  @Override
  public final Object invoke(Object proxy, Method method, Object[] args)
          throws IllegalAccessException, InvocationTargetException {
    // Only the key is checked, so the caller's default value is ignored for "style".
    if ("getString".equals(method.getName()) && "style".equals(args[0])) {
      return styleValue;
    }
    return method.invoke(prefs, args);
  }
}
