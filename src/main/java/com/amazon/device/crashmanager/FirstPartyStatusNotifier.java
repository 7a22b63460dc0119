package com.amazon.device.crashmanager;

import android.content.Context;

import com.amazon.device.utils.AbstractStatusNotifier;

/**
 * The status notifier of this app: its upload status broadcasts carry {@value #UPLOAD_STATUS_ACTION}.
 */
public class FirstPartyStatusNotifier extends AbstractStatusNotifier {
    public static final String UPLOAD_STATUS_ACTION = "com.amazon.device.crashmanager.UPLOAD_STATUS";

    public FirstPartyStatusNotifier(final Context context) {
        super(context);
    }

    @Override
    public String getBroadcastAction() {
        return UPLOAD_STATUS_ACTION;
    }
}
