package com.pritenix.core.events;

/**
 * Event, that the user has logged in.
 */
public class LoginSuccessfulEvent {
}
