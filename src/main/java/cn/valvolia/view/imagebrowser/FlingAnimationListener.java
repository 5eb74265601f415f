/*
 * FlingAnimation calls onMove each frame, then onComplete once when it stops.
 */
package cn.valvolia.view.imagebrowser;

public interface FlingAnimationListener {

	public void onMove(float x, float y);

	public void onComplete();

}
