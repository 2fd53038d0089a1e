// Stand-in for Firebase's Unity MessageForwardingService: push messaging is not rebuilt here.
// A plain service that takes the forwarded message and does nothing with it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
