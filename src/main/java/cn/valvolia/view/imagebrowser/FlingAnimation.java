/*
 * Moves a fling forward frame by frame. Each update reports an x and y offset to the listener and
 * shrinks both velocities by factor, and onComplete is sent once the fling stops.
 */
package cn.valvolia.view.imagebrowser;

public class FlingAnimation implements Animation {

	private float factor = 0.95f;
	private float threshold = 10.0f;

	private float velocityX;
	private float velocityY;
	private FlingAnimationListener listener;

	@Override
	public boolean update(GestureImageView view, long frameTime) {
		// The frame time is in milliseconds and the velocity in units per second. For example,
		// 1000 per second over 16 ms gives a move of 16.
		float moveTime = frameTime / 1000f;
		float x = velocityX * moveTime;
		float y = velocityY * moveTime;
		
		// The decay is applied once per frame, whatever the frame length. With 0.95, a speed of
		// 1000 falls to about 358 after 20 frames.
		velocityX *= factor;
		velocityY *= factor;
		
		boolean apply;
		// The fling continues only while both axes are above the threshold. When either axis
		// reaches 10 or less, the last move is still reported and onComplete follows it.
		if (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold) {
			apply = true;
		} else {
			apply = false;
		}
		
		if (listener != null) {
			listener.onMove(x, y);
			if (!apply) {
				listener.onComplete();
			}
		}
		return apply;
	}

	public void setVelocityX(float speed) {
		velocityX = speed;
	}
	
	public void setVelocityY(float speed) {
		velocityY = speed;
	}

	public void setFactor(float value) {
		factor = value;
	}
	
	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}

}
