/*
 * Sends a click to one of three actions picked by the action code: reset the main playback UI,
 * leave live TV mode, or bookmark the current web page.
 */
package app.tv;

import android.view.View;

public final class ClickRouter implements View.OnClickListener{
	public final int action;
	public final Object target;

	public ClickRouter(Object target,int action){ this.action=action; this.target=target; }

	@Override
	public void onClick(View view){
		switch(action){
			case 0: MainActivity m=(MainActivity)target; m.resetPlaybackUi(false); break;
			case 1: ((PlaybackOverlayView)target).playback.activity.exitLiveTvMode(); break;
			// Uses the live page URL and title when a WebView exists, otherwise the stored source
			// with an empty title. The page list is told only for a web URL that the store accepts
			// with a non-null result.
			default: WebSourceView ac=(WebSourceView)((MediaFormatWrapper)target).target; String url=ac.webView==null?ac.source:ac.webView.getUrl(); if(WebSourceView.isWebUrl(url)&&ac.pageList.store.addBookmark(url,ac.webView==null?"":ac.webView.getTitle(),true)!=null)ac.pageList.onBookmarkAdded(url); break;
		}
	}
}
