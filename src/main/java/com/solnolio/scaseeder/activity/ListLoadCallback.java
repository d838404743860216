package com.solnolio.scaseeder.activity;

/**
 * Called by FileListAdapter when a row's Load button is tapped.
 */
public interface ListLoadCallback {
    void onClick(int position);
}
