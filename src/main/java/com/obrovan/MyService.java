/*
 * Sticky foreground service that starts one background thread logging the current time each second
 * and keeps a high-importance notification posted. Each start command starts the thread if absent
 * and calls startForeground again. On Android O and above the notification uses a channel whose id
 * is the package name, and tapping it opens MainActivity. onDestroy removes the notification and
 * interrupts the thread, whose loop ends on the resulting InterruptedException.
 */
package com.obrovan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obmenia.elisi.elisiwrapper.R;

public class MyService extends Service {

    private static final String TAG=MyService.class.getSimpleName();
    /**
     * The process id serves as the notification id, so repeated starts within one process update
     * the same notification.
     */
    private static final int NOTIFICATION_ID = android.os.Process.myPid();

    /**
     * Logs the current time about once a second until interrupted; onDestroy interrupts it.
     */
    Runnable mRunnable=new Runnable() {
        @Override
        public void run() {
            while (true){
                Log.e(TAG,""+System.currentTimeMillis());
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    };

    private Thread mThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One such thread serves every start command.
        if (mThread == null) {
            mThread = new Thread(mRunnable);
            mThread.start();
        }
        // Called on every start command, re-posting the notification under the same id.
        setForeground();
        //触发服务被系统回收时，待内存充足时恢复尝试。
        return START_STICKY;
    }

    private void setForeground() {
        startForeground(NOTIFICATION_ID, getNotification());
    }

    private Notification getNotification() {


        //如果SDK版本大于等于26，即为Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "Elisi Notification";
            //重要程度影响震动闪烁等
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel id equals the package name, the same id the builder below uses; creating
            // it again on later starts does not add a second channel.
            NotificationChannel mChannel = new NotificationChannel(this.getPackageName(), name, importance);
            mChannel.setBypassDnd(true);
            //该渠道是否可以绕过免打扰模式
            mChannel.canBypassDnd();
            //设置这个渠道的通知描述
            mChannel.setDescription("如果您想收到 todo task 的通知，请不要关闭此通知");
            //灯光颜色
            mChannel.setLightColor(Color.GREEN);
            //是否显示角标
            mChannel.setShowBadge(true);
            mChannel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            //添加或更新此渠道的新通知。
            notificationManager.createNotificationChannel(mChannel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // From API 31 a PendingIntent must declare mutable or immutable.
        int requestCode=0;
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one PendingIntent and
        // update it rather than create another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_MUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getPackageName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("服务运行于前台")
                .setContentText("service被设为前台进程")
                .setTicker("service正在后台运行...")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(pendingIntent);
        Notification notification = builder.build();
        // Plain assignment leaves auto-cancel as the only flag on the built notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //需要移除
        stopForeground(true);
        // Interrupting wakes the sleep, so run catches the exception, returns and the thread ends.
        if (mThread != null) {
            mThread.interrupt();
        }
    }
}
