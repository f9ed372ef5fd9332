/*
 * Turns touches on a view into four swipe hooks that subclasses override. onTouch feeds each event
 * to a GestureDetector, whose FlingListener compares the start and end points of a fling. The axis
 * that moved further sets the direction, and both distance and speed on that axis must exceed 100.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx,new FlingListener());
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    final class FlingListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        private FlingListener() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX,float velocityY){
            boolean result=false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Example: diffX 150, diffY 40 and velocityX 500 call onSwipeRight, while diffX
                // -80 on the same axis is under the 100-pixel threshold, so no hook is called.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // handle left to right or right to left
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if(diffX>0){
                            onSwipeRight();
                        }else{
                            onSwipeLeft();
                        }
                    }
                } else {
                    // handle top to bottom or bottom to top
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if(diffY>0){
                            onSwipeDown();
                        }else{
                            onSwipeUp();
                        }
                    }
                }
                // True is returned even when no hook fired; only an exception, such as one from a
                // null e1, leaves it false.
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;

        }


    }
}
