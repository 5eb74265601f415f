/*
 * Callbacks for each zoom step's scale and point, then zoom completion.
 */
package cn.valvolia.view.imagebrowser;

public interface ZoomAnimationListener {

	public void onZoom(float scale, float X, float Y);

	public void onComplete();

}
