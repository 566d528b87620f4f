/*
 * Shows the taskbar as a foreground notification of app shortcut buttons. Each start command
 * rebuilds everything from its intent: component names become PendingIntents and icon bitmaps,
 * which are laid out in rows of numColumns, the collapsed view holding the first row and the
 * expanded view every row. An optional background color is applied to both views before the
 * notification is built and posted under a fixed id, so a later start replaces it.
 */
package com.privilia.notificationtaskbar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class TaskbarService extends Service {
    private ArrayList<String> packagenames;
    private ArrayList<String> activitynames;
    private ArrayList<PendingIntent> pendingIntents;
    private ArrayList<Bitmap> icons;
    private RemoteViews notificationview;
    private RemoteViews expandednotificationview;
    private Notification notification;
    private int customColor;
    private int numColumns;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fresh lists per start, so shortcuts from an earlier intent never carry over.
        pendingIntents = new ArrayList<PendingIntent>();
        icons = new ArrayList<Bitmap>();
        numColumns = intent.getIntExtra("numcolumns", 5);
        packagenames = intent.getStringArrayListExtra("packagenames");
        activitynames = intent.getStringArrayListExtra("activitynames");
        // A failed icon lookup stops the loop, keeping only the apps before it; the notification
        // is still built from those.
        try {
            createintentsandicons();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        createRemoteViews();
        customColor = intent.getIntExtra("customcolorvalue", Color.BLACK);
        boolean custom = intent.getBooleanExtra("customcolor", false);
        if (custom){
            notificationview.setInt(R.id.layout, "setBackgroundColor", customColor);
            if (expandednotificationview != null){
                expandednotificationview.setInt(R.id.layout, "setBackgroundColor", customColor);
            }
        }
        final String CHANNEL_ID = "NotificationTaskbar";
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Notification Taskbar", NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder noti = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_icon)
                .setCustomContentView(notificationview)
                .setPriority(Notification.PRIORITY_MAX);
        if (expandednotificationview != null) {
            noti.setCustomBigContentView(expandednotificationview);
        }
        notification = noti.build();
        startForeground(6644, notification);
        // If the process is killed the system restarts the service with this same intent, so the
        // extras above are available again.
        return START_REDELIVER_INTENT;
    }

    private void createintentsandicons() throws PackageManager.NameNotFoundException {
        for(int i = 0; i < packagenames.size(); i++){
            Intent intent = new Intent();
            intent.setClassName(packagenames.get(i), activitynames.get(i));
            // A distinct request code per slot keeps each slot's PendingIntent separate;
            // FLAG_UPDATE_CURRENT lets a later start update it in place.
            PendingIntent p = PendingIntent.getActivity(this, i+1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap bitmap = drawableToBitmap(getPackageManager().getApplicationIcon(packagenames.get(i)));
            pendingIntents.add(p);
            icons.add(bitmap);
        }
    }

    private void createRemoteViews(){
        // Index of the last row, rounding down: 7 apps in 5 columns gives 1, so rows 0 and 1 are
        // built; 0 apps gives (-1)/5 = 0, one row of blank buttons.
        int rows = (pendingIntents.size()-1)/numColumns;
        notificationview = new RemoteViews(getPackageName(), R.layout.notification_base_layout);
        // The base layout is emptied so only the rows added below appear.
        notificationview.removeAllViews(R.id.layout);
        expandednotificationview = new RemoteViews(getPackageName(), R.layout.notification_base_layout);
        expandednotificationview.removeAllViews(R.id.layout);
        for(int i = 0; i <= rows; i++){
            RemoteViews row = new RemoteViews(getPackageName(), R.layout.notification_row);
            for(int j = 0; j < numColumns; j++){
                RemoteViews shortcut = new RemoteViews(getPackageName(), R.layout.app_taskbar_shortcut);
                // Slots past the app count still get a blank shortcut view so every row has
                // numColumns cells, e.g. slots 7 to 9 in the second row above.
                if(i*numColumns + j < pendingIntents.size()){
                    shortcut.setOnClickPendingIntent(R.id.button, pendingIntents.get(i*numColumns + j));
                    shortcut.setImageViewBitmap(R.id.button, icons.get(i*numColumns + j));
                }
                row.addView(R.id.row, shortcut);
            }
            // Only the first row goes into the collapsed view; the expanded view gets every row.
            if(i == 0){
                notificationview.addView(R.id.layout, row);
            }
            expandednotificationview.addView(R.id.layout, row);
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
        // each side is at least 1 pixel.
        width = width > 0 ? width : 1;
        int height = drawable.getIntrinsicHeight();
        height = height > 0 ? height : 1;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
