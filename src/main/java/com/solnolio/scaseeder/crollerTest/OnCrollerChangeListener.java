package com.solnolio.scaseeder.crollerTest;

/**
 * Receives progress and touch-gesture notifications; each method also passes the Croller that sent
 * it.
 */
public interface OnCrollerChangeListener {
    /**
     * Called when the progress value has changed.
     *
     * @param Croller Croller
     * @param progress The new progress value.
     */
    void onProgressChanged(Croller Croller, int progress);

    /**
     * Notification that the user has started a touch gesture.
     *
     * @param Croller Croller
     */
    void onStartTrackingTouch(Croller Croller);

    /**
     * Notification that the user has finished a touch gesture.
     *
     * @param Croller Croller
     */
    void onStopTrackingTouch(Croller Croller);
}
