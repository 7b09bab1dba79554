package com.bravivex.actif;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// The prayer widget: each update of the host starts UpdateService, which draws the widgets placed
public class WaktuSolatWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent service = new Intent(context, UpdateService.class);
        if (Build.VERSION.SDK_INT >= 26)
            new DownloadStartService(context, service);
        else
            context.startService(service);
    }
}
