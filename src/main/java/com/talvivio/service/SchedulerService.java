/*
 * Thin wrapper over a ScheduledThreadPoolExecutor whose core size is fixed at construction.
 * Delayed tasks and immediate tasks share the same pool threads.
 */
package com.talvivio.service;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class SchedulerService {

	private ScheduledThreadPoolExecutor threadPool;
	
	public SchedulerService(int size) {
		threadPool = new ScheduledThreadPoolExecutor(size);
	}

	public ScheduledFuture<?> schedule(@NotNull Runnable command, long delay, @NotNull TimeUnit unit) {
		return threadPool.schedule(command, delay, unit);
	}

	/**
	 * Runs the task as soon as a thread is free; the returned Future yields null when it
	 * completes.
	 */
	public Future<?> submit(Runnable task) {
		return threadPool.submit(task);
	}

}
