/*
 * Runs one page action on the given text, chosen by action code. The actions are: copy the text,
 * web search, open it in a new page, open it externally, copy the link, report the URL to the
 * listener, or by default add an ad rule and show a toast.
 */
package app.tv;

import android.net.Uri;
import android.widget.Toast;

public final class WebSourceTask2 implements Runnable {
    public final int action;
    public final WebSourceView view;
    public final String text;
    public WebSourceTask2(WebSourceView view,String text,int action){this.action=action;this.view=view;this.text=text;}
    @Override public void run() {
        switch(action){
            case 0:WebSourceView.copyToClipboard(view,"网页文字",text,"文字已复制");break;
            // The query is cut to 512 characters before URI encoding, which bounds the length of
            // the search URL.
            case 1:{String q=text;if(q.length()>512)q=q.substring(0,512);view.loadUrl("https://www.bing.com/search?q="+Uri.encode(q));break;}
            case 2:{ChannelListView bar=view.ensurePageList();bar.syncFromSource();bar.newPage(text,"",false);break;}
            case 3:view.openUrlExternal(text);break;
            case 4:WebSourceView.copyToClipboard(view,"网页链接",text,"链接已复制");break;
            // Does nothing when no listener is attached.
            case 5:if(view.listener!=null)view.listener.onUrl(text);break;
            // The toast text depends on whether the rule was new or already present.
            default:boolean added=view.addAdRule(text);Toast.makeText(view.getContext(),added?"已标记为广告":"该图片已在广告规则中",Toast.LENGTH_SHORT).show();break;
        }
    }
}
