package com.google.firebase.messaging;

/**
 * Stand-in for Firebase messaging's message (Firebase cannot be had here).
 */
public class RemoteMessage {
}
