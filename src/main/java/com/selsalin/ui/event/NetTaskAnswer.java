package com.selsalin.ui.event;

/**
 * Carries no result or error; implementers learn only that the task ended.
 */
public interface NetTaskAnswer {
	// call back after a Network Task has been done
    void onAnswerReceived();
}
