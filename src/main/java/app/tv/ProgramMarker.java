/*
 * Mutable row, column and page position whose indices start at -1, plus a timestamp.
 */
package app.tv;

public final class ProgramMarker {
    public int rowIndex;
    public int columnIndex;
    public int pageIndex;
    public long lastUpdated;

    public ProgramMarker() {
        rowIndex = -1;
        columnIndex = -1;
        pageIndex = -1;
    }
}
