package com.pritenix.core.events;

/**
 * Event class for forced logged out event.
 */

public class ForcedLoggedOutEvent {
}
