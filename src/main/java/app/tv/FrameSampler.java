/*
 * Takes a small snapshot of the visible video. It searches the view tree for a shown SurfaceView
 * and asks PixelCopy to copy it into a bitmap 128 pixels wide. The result goes to a
 * GlassBlurCallback on the main looper through a PixelCopyForwarder. That callback gets the
 * bitmap, a generation ticket, the surface's screen origin and its size. The generation counter
 * tags each request, and while copyInFlight is set new requests are skipped.
 */
package app.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.channel.ChannelPanel;

public final class FrameSampler{
	public final ChannelPanel host;
	public final Paint paint=new Paint(3);
	public final Matrix matrix=new Matrix();
	public final RectF bounds=new RectF();
	public final int[] location=new int[2];
	public BitmapShader shader; public int generation; public boolean copyInFlight;
	public int lastGeneration;
	public int retryCount;
	public FrameSampler(ChannelPanel host){this.host=host;}

	public void captureFrame(){
		// PixelCopy for views needs API 24 (N). A hidden host or a copy already running makes this
		// a no-op.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N||copyInFlight||!host.isShown())return;
		SurfaceView videoView=findSurfaceView(host.getRootView());
		if(videoView==null||videoView.getWidth()<=0||videoView.getHeight()<=0)return;
		// The ticket and the in-flight flag are set before the request, so a result can be matched
		// to the capture that asked for it.
		final int ticket=++generation;
		copyInFlight=true;
		int[] loc=location;
		videoView.getLocationOnScreen(loc);
		final int originLeft=loc[0];
		final int originTop=loc[1];
		final int width=videoView.getWidth(),height=videoView.getHeight();
		// Height keeps the aspect ratio at a width of 128: a 1920x1080 surface gives 1080*128/1920
		// = 72 rows. Math.max keeps at least one row for very wide surfaces.
		final Bitmap snapshot=Bitmap.createBitmap(128,Math.max(1,height*128/width),Bitmap.Config.ARGB_8888);
		GlassBlurCallback callback=new GlassBlurCallback(this,snapshot,ticket,originLeft,originTop,width,height);
		Handler handler=new Handler(Looper.getMainLooper());
		// If PixelCopy rejects the request with IllegalArgumentException, the callback is called
		// at once with -1 in place of a copy result.
		try{PixelCopy.request(videoView,snapshot,new PixelCopyForwarder(callback),handler);}catch(IllegalArgumentException ignored){callback.onBlurDone(-1);}
	}

	/**
	 * Depth-first search in child order. It returns the first SurfaceView that is shown, or null
	 * when none is found.
	 */
	public static SurfaceView findSurfaceView(View view){
		if(view instanceof SurfaceView&&view.isShown())return(SurfaceView)view;
		if(!(view instanceof ViewGroup))return null;
		ViewGroup group=(ViewGroup)view;
		for(int i=0;i<group.getChildCount();i++){SurfaceView found=findSurfaceView(group.getChildAt(i));if(found!=null)return found;}
		return null;
	}
}
