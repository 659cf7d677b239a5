/*
 * Gives two touch behaviours, chosen by the constructor. In one, a mouse drags a web bookmark out
 * of a channel list as a drag-and-drop item. In the other, a floating panel moves by changing its
 * frame margins. The shared fields hold different objects in each mode and are cast back in
 * onTouch. The caller's startPoint array carries the press position between events, and in panel
 * mode also the starting margins.
 */
package app.tv;

import android.content.ClipData;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class TouchHandler implements View.OnTouchListener{
	public final int gesture; // 0 = drag a web bookmark with the mouse, 1 = move a floating panel
	public final Object target;
	public final float[] startPoint;
	public final Object flag;
	public final Object payload;

	public TouchHandler(ChannelListView list,float[] startPoint,boolean[] dragging,WebBookmark bookmark){gesture=0;this.target=list;this.startPoint=startPoint;this.flag=dragging;this.payload=bookmark;}

	@Override
	public boolean onTouch(View view,MotionEvent event){
		if(gesture==0){
			ChannelListView c=(ChannelListView)target;
			float[] start=startPoint;boolean[] armed=(boolean[])flag;
			int act;
			// Only mouse events from a real device (id not 0) without the secondary button are
			// handled. Returning false leaves all other input to the view's normal handling.
			if(event==null||event.getDeviceId()==0||(event.getSource()&InputDevice.SOURCE_MOUSE)!=InputDevice.SOURCE_MOUSE||(event.getButtonState()&MotionEvent.BUTTON_SECONDARY)!=0)return false;
			// armed[0] is shared with the caller and records whether a drag has started. A new
			// press clears it and shows the pressed state.
			if((act=event.getActionMasked())==MotionEvent.ACTION_DOWN){start[0]=event.getRawX();start[1]=event.getRawY();armed[0]=false;view.setPressed(true);}
			else if(act==MotionEvent.ACTION_MOVE&&!armed[0]&&Math.hypot(event.getRawX()-start[0],event.getRawY()-start[1])>c.dp(6)){
				{WebBookmark bookmark=(WebBookmark)payload;ClipData clip=ClipData.newPlainText("nTv web bookmark",bookmark.hasTitle?bookmark.url:bookmark.label);View.DragShadowBuilder shadow=new View.DragShadowBuilder(view);boolean started=Build.VERSION.SDK_INT>=Build.VERSION_CODES.N?view.startDragAndDrop(clip,shadow,bookmark,0):view.startDrag(clip,shadow,bookmark,0);if(started)view.setAlpha(0.55f);armed[0]=started;}
				// Pressed state is cleared once the pointer passes 6 dp, whether or not the drag
				// started. After a failed start armed[0] stays false, so a later move tries again.
				// After a successful start the view is dimmed to 0.55 alpha.
				view.setPressed(false);
			} else if(act==MotionEvent.ACTION_UP){view.setPressed(false);if(!armed[0])view.performClick();armed[0]=false;}
			else if(act==MotionEvent.ACTION_CANCEL){view.setPressed(false);armed[0]=false;}
			// Every accepted mouse event is consumed. The release click comes only from the up
			// branch, and only when no drag began.
			return true;
		}
		// Panel mode: a press stores the raw pointer position in slots 0 and 1 and the current
		// margins in slots 2 and 3.
		switch(event.getActionMasked()){ case MotionEvent.ACTION_DOWN:{startPoint[0]=event.getRawX();startPoint[1]=event.getRawY();startPoint[2]=((FrameLayout.LayoutParams)target).leftMargin;startPoint[3]=((FrameLayout.LayoutParams)target).topMargin;return true;}
		case MotionEvent.ACTION_MOVE:{
			// New margin is the start margin plus pointer travel. For example, a margin of 100, a
			// press at 400 and a move to 450 give 150.
			int left=Math.round(event.getRawX()+startPoint[2]-startPoint[0]);
			int top=Math.round(event.getRawY()+startPoint[3]-startPoint[1]);
			TouchFrameLayout root=(TouchFrameLayout)flag;
			FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)target;
			LinearLayout panel=(LinearLayout)payload;
			// Clamped so the panel stays inside the root. A 1920-wide root and a 400-wide panel
			// allow at most 1520. A panel wider than the root is pinned at 0.
			int l=Math.max(0,Math.min(left,Math.max(0,root.getWidth()-panel.getWidth())));
			int t=Math.max(0,Math.min(top,Math.max(0,root.getHeight()-panel.getHeight())));
			lp.leftMargin=l;lp.topMargin=t;panel.setLayoutParams(lp);return true;}
		// Up and cancel are consumed with no extra work, since each move already applied the
		// margins. Other actions return false.
		case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:return true; }return false; }

	/**
	 * In this mode startPoint must have four slots.
	 */
	public TouchHandler(float[] startPoint,FrameLayout.LayoutParams params,TouchFrameLayout root,LinearLayout panel){gesture=1;this.startPoint=startPoint;this.target=params;this.flag=root;this.payload=panel;}
}
