package com.pritenix.core.events;

/**
 * Event for reading an issue
 */
public class ReadIssueEvent {
}
