/*
 * Per-frame step: update advances by elapsed time and returns whether to continue.
 */
package cn.valvolia.view.imagebrowser;

public interface Animation {

	public boolean update(GestureImageView view, long deltaMs);
	
}
