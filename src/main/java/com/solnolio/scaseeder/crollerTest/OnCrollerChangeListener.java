package com.solnolio.scaseeder.crollerTest;

/**
 * Receives progress and touch-gesture notifications; each method also passes the Croller that sent
 * it.
 */
public interface OnCrollerChangeListener {
    /**
     * Called when the progress value has changed.
     *
     * @param croller the Croller that changed
     * @param progress The new progress value.
     */
    void onProgressChanged(Croller croller, int progress);

    /**
     * Notification that the user has started a touch gesture.
     *
     * @param croller the Croller that changed
     */
    void onStartTrackingTouch(Croller croller);

    /**
     * Notification that the user has finished a touch gesture.
     *
     * @param croller the Croller that changed
     */
    void onStopTrackingTouch(Croller croller);
}
