package app.tv;

/** One source's guide data and the name it is shown under. */
public final class EpgSource {
    public final EpgData data;
    public final String name;

    public EpgSource(EpgData data, String name) {
        this.data = data;
        this.name = name;
    }
}
