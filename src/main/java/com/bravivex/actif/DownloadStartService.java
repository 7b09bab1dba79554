package com.bravivex.actif;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;

// Starts a service in the foreground (API 26 and later); kept in its own class so that older
// systems never load the call
public class DownloadStartService {

    @TargetApi(26)
    public DownloadStartService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
