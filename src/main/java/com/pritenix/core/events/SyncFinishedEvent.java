package com.pritenix.core.events;

/**
 * Event class for finishing synchronization
 */
public class SyncFinishedEvent {
}
