package com.pritenix.core.ui;

/**
 * Runnable to stop refreshing of the layout
 */
class StopRefreshRunnable implements Runnable {

	private final KioskFragment owner;

	StopRefreshRunnable(KioskFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Reads refreshLayout when run, so it must be set by then.
		owner.refreshLayout.setRefreshing(false);
	}
}
