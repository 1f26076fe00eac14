package com.zaltavik.unity;

/**
 * Sends a callback to the Unity object and method given to initTrace.
 */
interface UnityMessageSender {
    void sendToUnity(String func, String message, String datastamp);
}
