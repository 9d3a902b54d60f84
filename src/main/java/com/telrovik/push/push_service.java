/*
 * Keeps scheduled reminder intents keyed by id and turns them into notifications. onStart adds or
 * disables an entry, and starts the polling thread if none is running. The thread wakes once a
 * minute, and only between 9:00 and 21:00 local standard time does it walk the map under its lock.
 * Relative reminders fire once, a set number of minutes after their add, while absolute reminders
 * fire daily at an "HH:MM". The service runs in the foreground and is sticky.
 */
package com.telrovik.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/*
 * 定时发送消息
 */
public class push_service extends Service{
	/**
	 * Recreated only when absent or finished, so repeated adds share one polling loop.
	 */
	Thread poll_thread = null;
	/**
	 * Guarded by its own monitor because onStart and the polling thread both read and change it.
	 */
	Map<String, Intent> Intent_map = new HashMap<String, Intent>();//参数

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("push_service", "push_service onCreate");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("push_service", "push_service start");
		// A sticky restart after the process was killed brings no intent
		if (intent == null) {
			return;
		}
		
		String id = intent.getStringExtra("id");
		String action = intent.getStringExtra("action");
		if("add".equals(action)) {
			// This is the base for relative reminders: with delayTime "5", the reminder fires in
			// minute cur_time/60000 + 5.
			intent.putExtra("cur_time", System.currentTimeMillis());//添加当前时间
			synchronized (Intent_map) {
				if (Intent_map.get(id) != null) {
					// Carrying the old last_notice_time over means that re-adding an id does not
					// reset its two-hour gap.
					intent.putExtra("last_notice_time", Intent_map.get(id).getLongExtra("last_notice_time", 0));				
				} else {
					intent.putExtra("last_notice_time", 0);
				}
				Intent_map.put(id, intent);
			}
			if (poll_thread == null ||
					poll_thread.getState() == Thread.State.TERMINATED){
				poll_thread = create_thread();
			}			
		} else if("remove".equals(action)) {
			synchronized (Intent_map) {
				if (Intent_map.get(id) != null) {
					// Removal keeps the entry but sets delayTime to "-1": a relative reminder would
					// match the minute before its add, and an absolute one has no "HH:MM" to match.
					Intent_map.get(id).putExtra("delayTime", "-1");
				}
			}
		}
	}
	
	public Thread create_thread(){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				//主线程启动后每隔一分钟遍历map访问
				try {
					while (true) {
						Log.i("push_service", "push_service foreach");
						// Adds the zone's raw offset, without daylight saving, so that a modulo of
						// one day gives the local time of day in milliseconds.
						long time = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
						// 32400000 ms is 09:00, so at 08:59 the value is 32340000 and the map is
						// skipped for that minute.
						if (time % 86400000 >= 32400000 && time % 86400000 <= 75600000) {// 在早九点到晚九点范围内
							synchronized (Intent_map) {
								Iterator<Map.Entry<String, Intent>> iter = Intent_map.entrySet()
										.iterator();
								while (iter.hasNext()) {
									Map.Entry<String, Intent> entry = iter.next();
									Intent reminder = entry.getValue();
									
									String id = reminder.getStringExtra("id");
									String title = reminder.getStringExtra("title");
									String content = reminder.getStringExtra("content");
									String delayTime = reminder.getStringExtra("delayTime");
									String type = reminder.getStringExtra("type");
									
									// This falls back to now if the extra is missing, which puts
									// the reminder's base minute at the current minute.
									Long cur_time = reminder.getLongExtra("cur_time", System.currentTimeMillis());
									Long last_notice_time = reminder.getLongExtra("last_notice_time", 0);//上次提示时间
									
									if ("1".equals(type)) {// 类型：相对时间
										// If a reminder was added at minute 1000 with delayTime
										// "3", it fires only during minute 1003 and only if two
										// hours have passed since its last notice. delayTime must
										// be a whole number of minutes.
										if (System.currentTimeMillis()- last_notice_time >= 2 * 60 * 60 * 1000
														&& System.currentTimeMillis()/ 60000 == cur_time/ 60000 + Long.parseLong(delayTime)) {

											reminder.putExtra("last_notice_time", System.currentTimeMillis());
											create_notification(title, content, Integer.parseInt(id));
										}
									} else {// 类型：绝对时间
										// "20:30" gives 20*60+30 = 1230, which is compared with
										// the local minute of the day. Absolute reminders have no
										// two-hour gap, and only times inside the 9-to-21 window
										// can match.
										String[] arr = delayTime.split(":");
										long timeOfDay = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) % 86400000;
										// 已移除的提醒 delayTime 为 "-1"，不含时分
										if (arr.length >= 2
												&& Long.parseLong(arr[0]) * 60 + Long.parseLong(arr[1]) == timeOfDay / 60000) {
											reminder.putExtra("last_notice_time", System.currentTimeMillis());
											create_notification(title, content, Integer.parseInt(id));
										}
									}
								}
							}
						} 
						// Sleeping outside the lock keeps onStart from blocking for a whole
						// minute.
						Thread.sleep(60000);
					}
				} catch (InterruptedException e) {
					// An interrupt from onDestroy ends the loop here.
					e.printStackTrace();
				}
			}
		});
		thread.start();
		return thread;
	}


	public void create_notification(String title,String content,int id){
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Using the reminder id as the request code gives each reminder its own PendingIntent,
		// which opens the app's launch activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(content)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent)
				.build();
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// A later notice with the same id replaces the earlier one.
		mNotificationManager.notify(id, notification);
	}
	
	/**
	 * Cancels the notification that create_notification posted under the same id.
	 */
	public void remove_notification(int id) {
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);
	}

	/**
	 * The app counts as in the foreground when the first recent task's base intent mentions this
	 * package. A null context or an empty list gives false.
	 */
	public static boolean isAppOnForeground(Context context) {
	    if (context != null) {
	        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        String packageName = context.getPackageName();
	        
	        /**
	         * 获取最近的任务列表
	         */
	        List<ActivityManager.RecentTaskInfo> appTask = activityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
	        
	        if (appTask == null || appTask.isEmpty()) {
	            return false;
	        }
	   
	        return appTask.get(0).baseIntent.toString().contains(packageName);
	        
	    } else {
	        return false;
	    }
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The fixed id and blank notification keep the service in the foreground. The base call
		// forwards to onStart, where the intent is handled.
		this.startForeground(-1213, new Notification());
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		// Interrupting wakes the thread from its sleep so that the loop ends.
		if (poll_thread != null) {
			poll_thread.interrupt();
		}
		this.stopForeground(true);
		super.onDestroy();
	}
}
