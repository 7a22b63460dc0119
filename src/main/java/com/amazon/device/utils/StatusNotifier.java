package com.amazon.device.utils;

/**
 * Tells the user and listening applications how an upload or offload is going.
 */
public interface StatusNotifier {
    void fireToast(CharSequence toastMessage);

    void broadcastUploadStatus(CharSequence broadcastMessage);
}
