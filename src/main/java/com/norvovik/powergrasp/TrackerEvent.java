/*
 * Declares an empty class with no fields or methods.
 */
package com.norvovik.powergrasp;

public class TrackerEvent {
}
