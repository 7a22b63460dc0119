package com.amazon.device.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.InflateException;
import android.widget.Toast;

import com.amazon.dp.logger.DPLogger;

/**
 * A StatusNotifier that fires user-facing status information such as toast
 * messages and upload status broadcasts.
 */
public abstract class AbstractStatusNotifier implements StatusNotifier
{
    // Intent extra key carrying the upload status message
    public static final String UPLOAD_STATUS_MESSAGE_KEY = "status";
    private static final DPLogger log = new DPLogger("AbstractStatusNotifier");
    private final Context mContext;

    /**
     * Rejected up front because every toast and broadcast goes through this context.
     */
    public AbstractStatusNotifier(Context context) {
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        this.mContext = context;
    }

   /**
     * Get the action for the intent broadcasting. This will vary depending on
     * the implementation.
     *
     * @return The action to be used for the upload status intent
     */
    public abstract String getBroadcastAction();

    @Override
    public void fireToast(final CharSequence toastMessage){
        // A null message throws here, on the calling thread, before anything is posted.
        Log.i("fireToast", toastMessage.toString());

        // Posting to the main looper lets callers fire a toast from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Errors are logged rather than thrown, because this runs on the main thread where
                // an uncaught exception would end the process.
                try{
                    Toast.makeText(mContext, toastMessage.toString(), Toast.LENGTH_LONG).show();
                }
                catch(InflateException e){
                    log.error("FireToast", "Unable to fire toast: " + toastMessage.toString(), e);
                }
                catch(Exception e){
                    log.error("FireToast", "Error while firing the toast: " + toastMessage.toString(), e);
                }
             }
          });
    }

    @Override
    public void broadcastUploadStatus(CharSequence broadcastMessage)
    {
        // broadcast the upload status
        Intent crashUploadResultIntent = new Intent(getBroadcastAction());
        // Sent as a String, so receivers read it with this key as a String extra.
        crashUploadResultIntent.putExtra(UPLOAD_STATUS_MESSAGE_KEY, broadcastMessage.toString());
        mContext.sendBroadcast(crashUploadResultIntent);
    }

}
