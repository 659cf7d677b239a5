/*
 * Holds a raw list of items plus an optional boxed Long value, which may be null.
 */
package app.tv;

import java.util.ArrayList;

public final class IdList { 
    public final ArrayList items = new ArrayList<>(); 
    public Long value;
}
