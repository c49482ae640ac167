package com.pritenix.core.ui;

/**
 * Runnable to start refreshing of the layout
 */
class StartRefreshRunnable implements Runnable {

	private final KioskFragment owner;

	StartRefreshRunnable(KioskFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Reads refreshLayout when run, so it must be set by then.
		owner.refreshLayout.setRefreshing(true);
	}
}
