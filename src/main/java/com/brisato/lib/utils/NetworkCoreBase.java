/*
 * Runs two kinds of work. Queued NetworkTasks run one head at a time on a cached pool, and
 * download tasks are submitted at once to a three-thread pool. addTask and addDownloadTask reject
 * a task that is already present by equals() or whose token belongs to an active task. State
 * changes reported to notifyTaskChanged remove finished tasks, start the next queued task, and
 * post listener callbacks through the Handler. Static helpers report connectivity, hotspot state
 * and a local IPv4 address. After release() both pools are gone, and the add methods refuse new
 * work.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;

class NetworkCoreBase {
	/**
	 * Static, so all instances share it. It guards changes to taskQueue and downloadList in the
	 * add, cancel and remove methods.
	 */
	private static Object lock = new Object();
	
	/**
	 * Receives only the current head of taskQueue, which startNextTask hands to it.
	 */
	private ExecutorService cachedPool;
	
	/**
	 * Runs at most three downloads at once. Further downloads wait inside the executor while
	 * staying in downloadList.
	 */
	private ExecutorService fixedPool;
	
	protected final ArrayList<DownloadFileTask> downloadList;
	
	/**
	 * The head of this queue is the task that is running or about to run. It stays at the head
	 * until it is removed.
	 */
	protected  LinkedList<NetworkTask> taskQueue;
	
	List<DownloadListener> downloadListeners;
	
	List<NetworkTaskListener> taskListeners;

	private List<ApStateListener> apListeners;

	private UrlProvider urlProvider;
	
	Context mContext;
	
	private Handler mHandler;
	
	/**
	 * Static monitor that cancelTask holds while it stops and removes a task.
	 */
	private static Object callbackLock = new Object();
	
	private NetworkCoreBase(Context context, Handler handler) {
		this.cachedPool = Executors.newCachedThreadPool();
		this.fixedPool = Executors.newFixedThreadPool(3);
		this.downloadList = new ArrayList<DownloadFileTask>();
		this.taskQueue = new LinkedList<NetworkTask>();
		this.mHandler = handler;
		mContext = context;
		this.downloadListeners = new ArrayList<DownloadListener>();
		this.taskListeners = new ArrayList<NetworkTaskListener>();
		this.apListeners = new ArrayList<ApStateListener>();
	}
	
	public NetworkCoreBase(Context context,Handler handler, UrlProvider urlProvider) {
		this(context,handler);
		this.urlProvider = urlProvider;
	}
	
	public void addDownloadListener(DownloadListener listener) {
		this.downloadListeners.add(listener);
	}
	
	public void addApListener(ApStateListener apStateListener) {
		this.apListeners.add(apStateListener);
	}

	public void addTaskListener(NetworkTaskListener taskListener) {
		this.taskListeners.add(taskListener);
	}
	
	/**
	 * Looks the task up by equals() in either list and stops the stored instance. A queued task is
	 * removed through removeFromQueues, which starts the next task when the cancelled one was the
	 * head; removeTask then clears it from both lists. A task found in neither list is ignored.
	 */
	public synchronized void cancelTask(NetworkTask task) {
		List<NetworkTask> temptab = new ArrayList<NetworkTask>();
		temptab.addAll(taskQueue);
		temptab.addAll(downloadList);
		synchronized (callbackLock) {
			int idx = temptab.indexOf(task);
			if(idx >= 0) {
				task = temptab.get(idx);
				if (task != null) {
					task.stopTask();
					
					if (task.isBelongsContinQueue) {
						if (removeFromQueues(task)) {
							startNextTask();
						}
					}
					
					removeTask(task);
				}
			}
		}

	}
	
	public void removeDownloadListener(DownloadListener downloadListener) {
		this.downloadListeners.remove(downloadListener);
	}
	
	public void removeTaskListener(NetworkTaskListener taskListener) {
		this.taskListeners.remove(taskListener);
	}
	
	/**
	 * Executes the queue head without removing it. Just before execution it adds the sdk_version
	 * and driver parameters and fills a missing url from urlProvider by task id. Nothing starts if
	 * the queue is empty or the pool is null or shut down.
	 */
	public synchronized void startNextTask() {
		if (taskQueue != null) {
			synchronized (taskQueue) {
				final NetworkTask task = taskQueue.peek();
				if (task != null && cachedPool != null && !cachedPool.isShutdown()
						&& !cachedPool.isTerminated()) {
					if (task.url == null && urlProvider != null) {
						task.url = urlProvider.getServiceUrl(task.taskId);
					}
					task.addPara("sdk_version","270");
					task.addPara("driver",BrisatoConfig.getInstance().IS_DRIVER ? "1" : "0");
					task.setManager(this);
					GlobalLog.v("============= PREPARE TO START TASK (N) ============== id: " + task
							.taskId + " all: "+taskQueue.size());
					GlobalLog.v(task.toString());
					cachedPool.execute(task);
				} else {
					GlobalLog.d("task is list is empty");
				}
			}
		}
	}
	
	/**
	 * For states -3, -2, -1, 0 and 103, the task is removed from the lists, and if it came from
	 * the serial queue the new head is started. Any other state only triggers notification.
	 * Download tasks go to the download listeners; all other tasks go to the task listeners on the
	 * handler thread.
	 */
	public void notifyTaskChanged(int taskid, NetworkTask task) {
		switch (task.state) {
		case -3:
		case -2:
		case -1:
		case 0:
		case 103:
			removeFromQueues(task);
			if (task.isBelongsContinQueue) {
				startNextTask();
			}
			break;
			
		default:
			break;
		}

		if (task instanceof DownloadFileTask) {
			notifyDownloadChanged((DownloadFileTask)task);
		} else {
			if (mHandler != null) {
				// Task listeners receive this new NetworkTask built from task, not task itself.
				final NetworkTask copy = new NetworkTask(task);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (taskListeners.size() == 0) {
							return;
						}
						// Looping over a copy lets a listener add or remove listeners during its
						// callback without disturbing this loop.
						List<NetworkTaskListener> list = new ArrayList<NetworkTaskListener>();
						list.addAll(taskListeners);
						for(Iterator<NetworkTaskListener> iterator = list.iterator(); iterator.hasNext();) {
							NetworkTaskListener taskListener = iterator.next();
							if (taskListener != null) {
								taskListener
									.onNetworkTaskStateChanged(copy.taskId,copy.token, copy.state,copy);
							}
						}

					}
				});
			}
		}

	}
	
	/**
	 * Rejects null input, a task equal to one in either list, and a task whose token belongs to an
	 * active task. A task starts at once only when adding it brings the queue size to 1, meaning
	 * the queue was empty; otherwise it waits for the head to be removed. firstPrior makes it the
	 * next task to start.
	 */
	public synchronized void addTask(NetworkTask task, boolean firstPrior) {
		if (task == null || taskQueue == null || cachedPool == null) {
			return;
		}
		if (taskQueue.contains(task) || downloadList.contains(task) || hasActiveToken(task.token) ) {
			GlobalLog.e("REPEAT TASK: " + task);
			return;
		}

		synchronized (lock) {
			if (firstPrior) {
				taskQueue.addFirst(task);
			} else {
				taskQueue.addLast(task);
			}
			// Marks the task as queued, so that finishing or cancelling it starts the next task.
			task.isBelongsContinQueue = true;
			GlobalLog.d("ADD TASK: " + task + " LIST SIZE: "+taskQueue.size());
			if(taskQueue.size() == 1){
				startNextTask();
			}
		}
	}
	
	/**
	 * Downloads bypass the serial queue and are submitted to the fixed pool immediately. Returns
	 * false for a null task, a released or shut-down pool, or a duplicate.
	 */
	public synchronized boolean addDownloadTask(DownloadFileTask task) {
		if (task == null || downloadList == null || fixedPool == null) {
		    return false;
		}
		
		if (fixedPool.isShutdown()) {
			return false;
		}
		
		if (downloadList.contains(task) || taskQueue.contains(task) || hasActiveToken(task.token)) {
			GlobalLog.e("REPEAT DOWNLOAD TASK: " + task);
			return false;
		}

		// false stops notifyTaskChanged and cancelTask from starting the next queued task when
		// this download ends.
		task.isBelongsContinQueue = false;
		task.addPara("sdk_version","270");
		task.addPara("driver",BrisatoConfig.getInstance().IS_DRIVER ? "1" : "0");
		task.setManager(this);
		synchronized (lock) {
			downloadList.add(task);
		}
		GlobalLog.v("============= PREPARE TO START TASK (D) ============== id: " + task
				.taskId + " all: "+downloadList.size());
		fixedPool.execute(task);

		return true;
	}
	
	public void notifyDownloadChanged(final DownloadFileTask task) {
		if (mHandler != null) {
			// The task itself is captured, so listeners see its fields as they are when the
			// Runnable runs. Nothing is posted after release(), because mHandler is then null.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (downloadListeners.size() == 0) {
						return;
					}
					List<DownloadListener> list = new ArrayList<DownloadListener>();
					list.addAll(downloadListeners);
					for(Iterator<DownloadListener> iterator = list.iterator(); iterator.hasNext();) {
						DownloadListener downloadListener = iterator.next();
						if (downloadListener != null) {
							downloadListener.onDownloadStateChanged(task.taskId,task.state, task);
						}
					}

				}
			});
		}
	}
	
	public static String getLocalIp() {  
        String ipaddress = null;  
        try {  
            List<String> ipList = new ArrayList<String>();
            Enumeration<NetworkInterface> nis = NetworkInterface  
                    .getNetworkInterfaces();  
            InetAddress ia = null;  
            while (nis.hasMoreElements()) {  
                NetworkInterface ni = (NetworkInterface) nis.nextElement();  
                Enumeration<InetAddress> ias = ni.getInetAddresses();  
                while (ias.hasMoreElements()) {  
                    ia = ias.nextElement();  
                    if (!ia.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(ia.getHostAddress())) {
                        if (ia.getHostAddress().startsWith("192.168")) {// return first LAN address
                            return ia.getHostAddress();
                        }
                        GlobalLog.v("ADD CHECK IP: "+ia.getHostAddress());
                        ipList.add(ia.getHostAddress());
                    }  
                }  

            }  
            
            if (ipList.size() > 0) {
            	ipaddress = ipList.get(0);
            }
        } catch (SocketException e) {  
            e.printStackTrace();  
        }  
  
        return ipaddress;  
    }
	
	/**
	 * Returns false for a null context or when there is no active network; otherwise returns that
	 * network's isConnected().
	 */
	public static boolean checkNet(Context context) {
    	boolean canUse = true;

		if(context==null)
			return false;

		ConnectivityManager connectivity =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

    	if (info == null) {
    		canUse = false;

    	} else {
			canUse = info.isConnected();
		}

		return canUse;
    }
	
	public static boolean isWifiOrEthernet(Context context) {
        ConnectivityManager connectivity =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) {
            return false;
        } else {
            return (info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI ||
                    info.getType() == ConnectivityManager.TYPE_ETHERNET || info.getSubtype() ==
                            TelephonyManager.NETWORK_TYPE_LTE));
        }
    }
	
	/**
	 * Calls getWifiApState through reflection. A value above 10 is reduced by 10, so both 13 and 3
	 * return true; any other value, or any exception, returns false.
	 */
	public static boolean isWifiApEnabled(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			Method method = manager.getClass().getMethod("getWifiApState");

			int tmp = ((Integer)method.invoke(manager));
			GlobalLog.e("AP STATE: "+tmp);

			if (tmp >10) {
				tmp = tmp - 10;
			}
			if (tmp == 3) {
				return true;
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();

			return  false;
		}
	}
	
	/**
	 * Stops each queued task through a copy of the queue and then empties the queue. No further
	 * task is started.
	 */
	public synchronized void cancelQueuedTasks() {
		if (taskQueue != null && taskQueue.size() > 0) {
			synchronized (lock) {
				List<NetworkTask> tmpTasks = new ArrayList<NetworkTask>();
				tmpTasks.addAll(taskQueue);
				
				for (NetworkTask task : tmpTasks) {
					task.stopTask();
				}
				
				if (taskQueue.size() != 0) {
					taskQueue.clear();
				}
			}
		}
	}
	
	/**
	 * Works like cancelQueuedTasks but for downloads, and locks only on lock, not on this.
	 */
	public void cancelDownloadTasks() {
		if (downloadList != null && downloadList.size() > 0) {
			synchronized (lock) {
				List<DownloadFileTask> tmpTasks = new ArrayList<DownloadFileTask>();
				tmpTasks.addAll(downloadList);
				
				for (DownloadFileTask task : tmpTasks){
					task.stopTask();
				}
				
				if (downloadList.size() != 0) {
					downloadList.clear();
				}
				
			}
		}
	}

	
	/**
	 * Tasks are stopped before the pools are shut down and set to null. After that, addTask
	 * returns early and addDownloadTask returns false. Clearing the listeners and setting mHandler
	 * to null stops any further callbacks from being posted.
	 */
	public void release() {
		cancelQueuedTasks();
		cancelDownloadTasks();
		if (cachedPool != null) {
			cachedPool.shutdown();
			cachedPool = null;
		}
		if (fixedPool != null) {
			fixedPool.shutdown();
			fixedPool = null;
		}
		if (downloadListeners != null) {
			downloadListeners.clear();
		}
		if (taskListeners != null) {
			taskListeners.clear();
		}
		if (apListeners != null) {
			apListeners.clear();
		}
		mHandler = null;
	}

	/**
	 * Removes the task from both lists and always returns true.
	 */
	private synchronized boolean removeTask(NetworkTask task) {
		synchronized (lock) {
			if (taskQueue != null) {
				taskQueue.remove(task);
			}

			if (downloadList != null) {
				downloadList.remove(task);
			}
		}
		return true;
	}

	/**
	 * remove task from task queue or download list; returns true only if it was the queue head
	 */
	public boolean removeFromQueues(NetworkTask task) {
		synchronized (lock) {
			if (taskQueue != null) {
				NetworkTask head = taskQueue.peek();
				// The head is compared by identity, not equals(). It is polled so that
				// startNextTask sees the task behind it.
				if (head == task) {
					GlobalLog.v("remove head");
					taskQueue.poll();
					return true;
				}
				
				GlobalLog.v("remove NO head");
				
				// A task that is not the head also falls through to the download list check below.
				taskQueue.remove(task);
			}
			
			if (downloadList.remove(task)) {
				GlobalLog.v("remove from downloadlist");
			}
			
		}
		
		return false;
	}
	
	/**
	 * Only the first task with this token decides the result, with downloads checked first. That
	 * task counts as active unless its state is -2, 103, 0 or -1, so a finished task still held in
	 * a list does not block a new one. A null token or no match returns false.
	 */
	public boolean hasActiveToken(String token) {
		if (token != null) {
			List<NetworkTask> tempQueue = new ArrayList<NetworkTask>();
			tempQueue.addAll(downloadList);
			tempQueue.addAll(taskQueue);
			
			for (NetworkTask task : tempQueue) {
				if (task.token != null && task.token.equals(token)) {
					return task.state != -2
							&& task.state != 103
							&& task.state != 0 && task.state != -1;
				}
			}

		}
		return false;
	}
	
	/**
	 * Returns the first task with this token, checking downloads before queued tasks, or null if
	 * there is none.
	 */
	public NetworkTask findTaskByToken(String token) {
		if (token != null) {
			List<NetworkTask> tempQueue = new ArrayList<NetworkTask>();
			tempQueue.addAll(downloadList);
			tempQueue.addAll(taskQueue);
			for (NetworkTask task : tempQueue) {
				if (task.token != null && task.token.equals(token)) {
					return task;
				}
			}

		}
		return null;
	}
	
}
