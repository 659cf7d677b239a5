/*
 * Wraps an HttpURLConnection so that a request can be cancelled and its ConnectionFactory notified
 * when it ends. Configuration, header and response accessors forward unchanged to the delegate.
 * Cancellation is a volatile flag set by disconnect. After that, connect, getInputStream,
 * getOutputStream and getResponseCode throw an IOException before they reach the delegate.
 * Response bodies are wrapped in a TrackingInputStream bound to this connection.
 */
package app.tv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;

// Delegating connection that can be cancelled and reports back to its factory on disconnect.
public final class CancellableConnection extends HttpURLConnection {
	public final ConnectionFactory pool;
	public final HttpURLConnection delegate;
	/**
	 * Volatile, so a disconnect on one thread is seen by a thread that is about to open or read
	 * the request.
	 */
	public volatile boolean cancelled;

	public void checkCancelled() throws IOException {
		if (this.cancelled) {
			throw new IOException("HLS request cancelled");
		}
	}

	@Override
	public void addRequestProperty(String key, String value) {
		this.delegate.addRequestProperty(key, value);
	}

	@Override
	public void connect() throws IOException {
		this.checkCancelled();
		this.delegate.connect();
	}

	@Override
	public void disconnect() {
		// The flag is set first, so calls racing with the disconnect fail fast instead of touching
		// the closing delegate.
		this.cancelled = true;

		try {
			this.delegate.disconnect();
		} finally {
			// Release runs in finally, so the factory hears about this connection even when the
			// delegate's disconnect throws.
			ConnectionFactory.release(this.pool, this);
		}

	}

	/**
	 * Like the other plain accessors and setters here, this forwards straight to the delegate;
	 * these overrides do not read the inherited fields.
	 */
	@Override
	public int getConnectTimeout() {
		return this.delegate.getConnectTimeout();
	}

	@Override
	public boolean getDoInput() {
		return this.delegate.getDoInput();
	}

	@Override
	public boolean getDoOutput() {
		return this.delegate.getDoOutput();
	}

	@Override
	public InputStream getErrorStream() {
		// Unlike getInputStream, this does not check cancellation; a null error body is returned
		// as null rather than wrapped.
		InputStream body = this.delegate.getErrorStream();
		if (body == null) {
			return null;
		}

		return new TrackingInputStream(this, body);
	}

	@Override
	public String getHeaderField(String field) {
		return this.delegate.getHeaderField(field);
	}

	@Override
	public String getHeaderField(int pos) {
		return this.delegate.getHeaderField(pos);
	}

	@Override
	public String getHeaderFieldKey(int pos) {
		return this.delegate.getHeaderFieldKey(pos);
	}

	@Override
	public Map getHeaderFields() {
		return this.delegate.getHeaderFields();
	}

	@Override
	public long getIfModifiedSince() {
		return this.delegate.getIfModifiedSince();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		this.checkCancelled();
		// The stream is wrapped only after the delegate has produced one, so a null result passes
		// through unchanged.
		InputStream stream = this.delegate.getInputStream();
		if (stream == null) {
			return null;
		}

		return new TrackingInputStream(this, stream);
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return this.delegate.getInstanceFollowRedirects();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		this.checkCancelled();
		return this.delegate.getOutputStream();
	}

	@Override
	public int getReadTimeout() {
		return this.delegate.getReadTimeout();
	}

	@Override
	public String getRequestMethod() {
		return this.delegate.getRequestMethod();
	}

	@Override
	public Map getRequestProperties() {
		return this.delegate.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String field) {
		return this.delegate.getRequestProperty(field);
	}

	@Override
	public int getResponseCode() throws IOException {
		this.checkCancelled();
		return this.delegate.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		// This does not check the cancelled flag, so a message can still be read after disconnect
		// if the delegate allows it.
		return this.delegate.getResponseMessage();
	}

	@Override
	public URL getURL() {
		return this.delegate.getURL();
	}

	@Override
	public boolean getUseCaches() {
		return this.delegate.getUseCaches();
	}

	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		this.delegate.setChunkedStreamingMode(chunkLength);
	}

	@Override
	public void setConnectTimeout(int timeoutMillis) {
		this.delegate.setConnectTimeout(timeoutMillis);
	}

	@Override
	public void setDoInput(boolean doInput) {
		this.delegate.setDoInput(doInput);
	}

	@Override
	public void setDoOutput(boolean doOutput) {
		this.delegate.setDoOutput(doOutput);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		this.delegate.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setIfModifiedSince(long since) {
		this.delegate.setIfModifiedSince(since);
	}

	@Override
	public void setInstanceFollowRedirects(boolean follow) {
		this.delegate.setInstanceFollowRedirects(follow);
	}

	@Override
	public void setReadTimeout(int timeoutMillis) {
		this.delegate.setReadTimeout(timeoutMillis);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		this.delegate.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String field, String value) {
		this.delegate.setRequestProperty(field, value);
	}

	@Override
	public void setUseCaches(boolean useCaches) {
		this.delegate.setUseCaches(useCaches);
	}

	@Override
	public boolean usingProxy() {
		return this.delegate.usingProxy();
	}

	public CancellableConnection(ConnectionFactory pool, HttpURLConnection delegate) {
		// The superclass needs a URL, so the delegate's URL is passed in, though getURL itself is
		// answered by the delegate.
		super(delegate.getURL());
		this.pool = pool;
		this.delegate = delegate;
	}
}
