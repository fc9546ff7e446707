/*
 * Builds one shared thread pool when execute is first called, then runs each submitted task on it.
 * cancel can take a task back only while it is still waiting in the queue; a task that has started
 * keeps running.
 */
package com.zalrivex.app.manager;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 保证线程池内只有一个线程池对象
 * 
 */
public class MyPoolThreadManager {
	private ThreadPoolExecutor mExecotor;

	private static MyPoolThreadManager instance;

	private MyPoolThreadManager() {
	}

	public static synchronized MyPoolThreadManager getInstance() {
		if (instance == null) {
			instance = new MyPoolThreadManager();
		}
		return instance;
	}

	public synchronized void execute(Runnable r) {
		if (mExecotor == null) {
			// Because the queue is unbounded, the pool never grows past its 5 core threads and
			// extra tasks wait in line. The maximum of 10 and the zero keep-alive therefore never
			// come into play.
			mExecotor = new ThreadPoolExecutor(5, 10, 0, TimeUnit.SECONDS,
					new LinkedBlockingDeque<Runnable>(),
					Executors.defaultThreadFactory(),
					new ThreadPoolExecutor.AbortPolicy());
		}
		// 执行任务：强制执行一个任务
		mExecotor.execute(r);
	}
	
	
	/**取消任务*/
	public void cancel(Runnable r){
		if (mExecotor == null) {
			return;
		}
		mExecotor.getQueue().remove(r);
	}

}
