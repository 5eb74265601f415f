package cn.valvolia.banner;

/**
 * ViewFlow indicator interface
 *
 *
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {
    /**
     * Sets the ViewFlow.
     *
     * @param view
     */
    public void setViewFlow(ViewFlow view);

    /**
     * The impementation should handle scrolling for itSelf.
     *
     * @param h
     * @param v
     * @param oldh
     * @param oldv
     */
    public void onScrolled(int h, int v, int oldh, int oldv);
}
