// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), a push service
// that can't be had here: topic subscriptions are only kept in memory, nothing goes on the network.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final Set<String> topics = new HashSet<String>();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public synchronized void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
	}
}
