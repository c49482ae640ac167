package com.pritenix.core.events;

/**
 * Event, that the user has logged out.
 */
public class LoggedOutEvent {
}
