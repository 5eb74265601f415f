/*
 * A ListView that classifies each touch gesture as a horizontal slide or a tap and reports it to
 * an MSDListener with the touch-down coordinates. The item click and long-click setters are
 * overridden with empty bodies, so callers learn of taps through MSDListener.OnClick instead.
 * Every event is still passed to the ListView so normal scrolling keeps working.
 */
package cn.valvolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

public class MySildeListView extends ListView {

    public MySildeListView(Context context) {

        super(context);

    }

    public MySildeListView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    /**
     * Coordinates of the last ACTION_DOWN, -1 before any touch; both callbacks report these, not
     * the lift point.
     */
    private float myLastX = -1;

    private float myLastY = -1;

    private boolean m_bIsSlide;// 是否触发了滑动的标识
    
    private MSDListener m_listener;

    /**
     * onSlide fires when a gesture lifts after a horizontal slide; OnClick fires when it lifts
     * almost where it started.
     */
    public interface MSDListener {

        void onSlide(float x, float y);

        void OnClick(float x ,float y);

    }
    
    public void setFilpperDeleteListener(MSDListener listener) {
        this.m_listener = listener;
    }

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {



    }

    @Override
    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {



    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_bIsSlide = false;
                myLastX = event.getX(0);

                myLastY = event.getY(0);

                break;

            case MotionEvent.ACTION_UP:
                // Both deltas use the last pointer index, measured from the down point.
                float dX = Math.abs(event.getX(event.getPointerCount() - 1) - myLastX);

                float dy = Math.abs(event.getY(event.getPointerCount() - 1) - myLastY);

                if (m_bIsSlide) {
                    if (m_listener != null) {
                    
                        m_listener.onSlide(myLastX, myLastY);
                    }
                } else {
                    // A tap needs at most 5 px of movement on both axes; a gesture that moved more
                    // but never counted as a slide fires neither callback.
                    if (dX <= 5 && dy <= 5) {
                        if (m_listener != null) {
                    
                            m_listener.OnClick(myLastX, myLastY);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float dX1 = Math.abs(event.getX(event.getPointerCount() - 1) - myLastX);

                float dy1 = Math.abs(event.getY(event.getPointerCount() - 1) - myLastY);

                // A move marks a slide once it has shifted at least 20 px sideways with at most 20
                // px vertical drift; for example 25 right and 8 down counts, and the flag then
                // stays set until the next down.
                if (dX1 >= 20 && dy1 <= 20) {
                    m_bIsSlide = true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }
}
