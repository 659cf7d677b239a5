/*
 * Collects ChannelInfo2 entries converted from DownloadRecord objects and packs them, with the
 * title, kind, url and cover given to the constructor, into a ChannelGroup. build copies the list
 * without clearing it, so later builds include every entry added so far.
 */
package app.tv;

import java.util.ArrayList;

public final class PlaylistBuilder {
	public final String title;
	public final int kind;
	public final String url;
	public final String cover;
	public final ArrayList items;

	public PlaylistBuilder(String title, int kind, String url, String cover) {
		this.items = new ArrayList();
		this.title = title;
		this.kind = kind;
		this.url = url;
		this.cover = cover;
	}

	public final void addEntry(DownloadRecord extra) {
		int length;
		// Null records are skipped silently.
		if (extra == null) {
			return;
		}
		ArrayList streams = this.items;
		ArrayList c = extra.items;
		String playlist = extra.cover;
		String title = extra.author;
		String checksum = extra.name;
		String url = extra.url;
		String path = extra.path;
		String extension = extra.type;
		String hash = extra.hash;
		// The record's item list is copied into a String array, then genre, source, favorite and
		// extra are applied by the chained with calls.
		ChannelInfo2 item = (new ChannelInfo2(checksum, url, path,
				(String[]) c.toArray(new String[c.size()]), extension, hash, playlist, title))
				.withLogo(extra.genre).withSubtitles(extra.source).withRadio(extra.favorite).withCatchup(extra.extra);
		length = extra.size;
		// A date takes precedence; otherwise only a non-negative size is applied.
		if (extra.date != null && extra.date.length() > 0) {
			item = item.copyWith(length, extra.date);
		} else if (length >= 0) {
			item = item.withCatalogSource(length);
		}
		streams.add(item);
	}

	public final ChannelGroup build() {
		ArrayList c = this.items;
		return new ChannelGroup(this.title, this.kind, (ChannelInfo2[]) c.toArray(new ChannelInfo2[c.size()]), this.url, this.cover);
	}
}
