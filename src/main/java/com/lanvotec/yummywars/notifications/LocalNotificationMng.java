/*
 * Holds a queue of pending local notifications keyed by id and turns it into alarms only when the
 * app leaves the foreground. AddToQueue replaces any entry with the same id. onPause and onDestroy
 * pass every queued entry to LocalNotificationAdapter. onResume cancels the slot alarms again.
 * Entries are never removed after scheduling, so each pause schedules the whole queue again. For
 * relative times this means the delay is counted from that pause.
 */
package com.lanvotec.yummywars.notifications;

import com.lanvotec.yummywars.external.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalNotificationMng 
{
    private static LocalNotificationMng instance = new LocalNotificationMng();
    
    static final Object listMutext = new Object();
    
    public static LocalNotificationMng GetInstance()
    {
        return instance;
    }
    
    public List<NotificationQueue> _listQueues = Collections.synchronizedList(new CopyOnWriteArrayList<NotificationQueue>());
    
  
    public void AddToQueue(String id, String title, String text, String time)
    {
    	
    	Utils.Log("LocalNotificationMng.AddToQueue: " + id + " / " + time);

    	// Removing inside the loop is allowed because a CopyOnWriteArrayList iterator walks a
    	// snapshot, so every entry with a matching id is dropped before the new one is added.
    	synchronized(_listQueues)
    	{
    		for (NotificationQueue qAll : _listQueues)
    		{
    			if (qAll.id.equals(id))
    			{
    				_listQueues.remove(qAll);                			
    			}
    		}     
    		
    		NotificationQueue q = new NotificationQueue();
    		q.id = id;
    		q.title = title;
    		q.text = text;
    		q.time = time;
    		_listQueues.add(q);
    	}
    }

    /**
     * Skips the queue and schedules at once with an id-based request code that onResume's cancel
     * does not touch.
     */
    public void AddImportant(String id, String title, String text, String time)
    {
    	LocalNotificationAdapter.GetInstance().CreateScheduledNotificationUncancelable(id, title, text, time);
    }

    
    
    class NotificationQueue
    {
        public String id;
        public String title;
        public String text;
        public String time;
    }
    
    void HandleAllQueues()
    {
    	for (NotificationQueue queue : _listQueues)
    	{
    		// Each entry is scheduled on its own, so an entry whose time fails to parse is skipped
    		// and the rest are still scheduled.
    		try 
    		{
    			Utils.Log(" LocalNotificationAdapter.GetInstance().CreateScheduledNotification: " + queue.time);
    			LocalNotificationAdapter.GetInstance().CreateScheduledNotification(queue.id, queue.title, queue.text, queue.time);
    		}
    		catch (Exception e)
    		{
    		}
    	}    	
    }
    
    public void onResume()
    {
    	LocalNotificationAdapter.GetInstance().CancelShceduledNotifications();
    }
    
    public void onPause() 
    {
    	HandleAllQueues();    	
    }
    
    public void onDestroy()
    {
    	HandleAllQueues();
    }
}
