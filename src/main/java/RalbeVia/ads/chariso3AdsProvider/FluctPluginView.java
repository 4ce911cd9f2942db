/*
 * An ad view that starts hidden and is toggled by visible and invisible. visible also sets
 * gravity, raises the view above its siblings and requests layout. visible_ and gravity_ hold the
 * last state set. draw catches NullPointerException from the parent's draw, so it does not escape.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;

import jp.co.dorlero.android.fluct.jar.FluctView;

public class FluctPluginView extends FluctView {
    private boolean visible_ = false;
    private int gravity_ = Gravity.BOTTOM|Gravity.RIGHT;

	public FluctPluginView(Context context, String mediaId) {
		super(context, mediaId);
		setGravity(Gravity.BOTTOM|Gravity.RIGHT);
		visible_ = false;
        setVisibility(View.INVISIBLE);

	}
	public void visible(int gravity){
		gravity_ = gravity;
		setGravity(gravity);

		visible_ = true;
        setVisibility(View.VISIBLE);
        // Moves this view to the end of its parent's child order, so it is drawn above its
        // siblings.
        this.bringToFront();
        requestLayout();
	}

	public void invisible(){
		visible_ = false;
        setVisibility(View.INVISIBLE);
	}
	public void draw (Canvas canvas) {
		try{
			super.draw(canvas);
		}catch(NullPointerException e){

		}
	}
    

}
