/*
 * Single callback receiving x and y at each step of a move.
 */
package cn.valvolia.view.imagebrowser;

public interface MoveAnimationListener {

	public void onMove(float x, float y);

}
