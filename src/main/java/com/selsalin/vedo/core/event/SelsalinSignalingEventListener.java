/*
 * Abstract base implementing SelsalinSignalingEvent with no bodies, so subclasses supply every
 * callback.
 */
package com.selsalin.vedo.core.event;

public abstract class SelsalinSignalingEventListener implements SelsalinSignalingEvent {
}
