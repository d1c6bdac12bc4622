package com.welmenia.phone.android.window;

/**
 * A screen with a sliding bottom panel; MainActivity's back closes an open panel before it leaves.
 */
public interface HasBottomPanel {
	/**
	 * Back relies on this to decide whether to close the panel or leave, so it must report the
	 * panel's current state.
	 */
	boolean isBottomPanelOpen();

	void closeBottomPanel();
}
