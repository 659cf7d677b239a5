/*
 * Runs one of three jobs for an HlsPlayer, chosen by mode. Mode 0 accepts client sockets in a loop
 * while the player is running, records each one in clientSockets and hands it to the executor.
 * Mode 1 fetches the current playlist once, maps each entry to the next one in urlMap, and
 * prefetches the URLs built from it. Any other mode closes the player.
 */
package app.tv;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public final class HlsProxyTask implements Runnable {
  public final int mode;

  public HlsProxyTask(HlsPlayer proxy, int mode) {
    this.mode = mode;
    this.proxy = proxy;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        HlsPlayer proxy = this.proxy;
        // The loop exits only after running turns false, and an accept error does not stop it.
        while (proxy.running) {
          try {
            Socket socket = proxy.serverSocket.accept();
            ArrayList<Socket> sockets = proxy.clientSockets;
            // Rechecking running under the list's lock means a socket accepted after shutdown
            // began is closed rather than tracked.
            synchronized (sockets) {
              if (!proxy.running) {
                socket.close();
                continue;
              }
              proxy.clientSockets.add(socket);
            }
            try {
              // Each accepted connection is served by a TaskDispatcher with code 6 on the player's
              // executor.
              proxy.executor.execute(new TaskDispatcher(proxy, socket, 6));
            } catch (RejectedExecutionException e) {
              // If the executor refuses the task, the socket is closed and removed from the list,
              // so it does not stay tracked.
              try {
                socket.close();
              } catch (IOException ignored) {
              }
              ArrayList<Socket> openSockets = proxy.clientSockets;
              synchronized (openSockets) {
                proxy.clientSockets.remove(socket);
              }
              if (proxy.running) {
                android.util.Log.w("HlsProxyServer", "Proxy worker rejected connection", e);
              }
            }
          } catch (IOException e2) {
            // Accept errors that happen after running has turned false are not logged.
            if (proxy.running) {
              android.util.Log.e("HlsProxyServer", "Proxy accept failed", e2);
            }
          }
        }
        return;
      case 1:
        prefetchPlaylist();
        return;
      default:
        this.proxy.close();
        return;
    }
  }

  public final HlsPlayer proxy;

  private void prefetchPlaylist() {
        CancellableConnection connection = null;
        try {
            HlsPlayer proxy = this.proxy;
            String sourceUrl = proxy.currentUrl;
            // Nothing is fetched unless the player is running, not closed, and has a current URL.
            if (proxy.running && !proxy.closed && sourceUrl != null) {
                connection = proxy.openConnection(sourceUrl);
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(2500);
                connection.setInstanceFollowRedirects(true);
                proxy.applyHeaders(connection, sourceUrl);
                // Only a 2xx response is parsed, and any other status falls through to the finally
                // block.
                int code = connection.getResponseCode();
                if (code >= 200 && code < 300) {
                    // The body is read by readBody with the response's encoding and a 2097152 (2
                    // MiB) argument, then decoded with HlsPlayer.CHARSET.
                    String text = new String(proxy.readBody(connection.getInputStream(), HlsPlayer.encodingOf(connection), 2097152, false), HlsPlayer.CHARSET);
                    // If currentUrl changed during the fetch, this playlist belongs to an old
                    // source and is dropped.
                    if (!sourceUrl.equals(proxy.currentUrl)) {
                        return;
                    }
                    URI baseUri = URI.create(sourceUrl);
                    ArrayList<String> sourceUrls = new ArrayList<>();
                    // Lines are split on LF or CRLF. Blank lines and lines starting with # are
                    // skipped, and each remaining line is resolved against the playlist URL.
                    for (String line : text.split("\\r?\\n")) {
                        if (line.length() > 0 && !line.startsWith("#")) {
                            sourceUrls.add(UrlResolver.resolve(baseUri, line).toString());
                        }
                    }
                    if (!sourceUrls.isEmpty()) {
                        boolean isCctv = HlsPlayer.isCctv(sourceUrl);
                        // CCTV sources use cctvCache and the others use plainCache, and the chosen
                        // cache is also the lock around the urlMap updates and the URL building.
                        LinkedHashMap cache = isCctv ? proxy.cctvCache : proxy.plainCache;
                        List<String> urls;
                        synchronized (cache) {
                            // Map each playlist entry to the one that follows it
                            for (int i = 0; i + 1 < sourceUrls.size(); i++) {
                                proxy.urlMap.put(sourceUrls.get(i), sourceUrls.get(i + 1));
                            }
                            urls = isCctv
                                ? proxy.buildCctvUrls(sourceUrls)
                                : proxy.buildUrls(sourceUrls, HlsPlayer.keyOf(sourceUrl));
                        }
                        // The prefetch calls run after the cache lock is released.
                        if (isCctv) {
                            for (String url : urls) {
                                proxy.prefetchCctv(url);
                            }
                        } else {
                            for (String url : urls) {
                                proxy.prefetchPlain(url);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL rejected by URI.create, is logged at debug
            // level, and only while running.
            if (proxy.running) {
                android.util.Log.d("HlsProxyServer", "CCTV playlist prefetch poll skipped: " + e.getMessage());
            }
        } finally {
            // Once a connection is opened it is disconnected on every path, including the early
            // return for a stale URL.
            if (connection != null) {
                connection.disconnect();
            }
        }
  }
}
