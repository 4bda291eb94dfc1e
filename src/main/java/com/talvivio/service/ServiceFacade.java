/*
 * Process-wide singleton that owns one ten-thread SchedulerService and one IBService. It forwards
 * scheduling and port requests to them, so every caller shares the same pool and the same port
 * counter.
 */
package com.talvivio.service;

import com.talvivio.ib.exception.IBException;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class ServiceFacade {

	private IBService ibService;
	private SchedulerService schedulerService;
	private static ServiceFacade serviceFacade;

	/**
	 * Creation is lazy and synchronized, so concurrent first calls still produce a single
	 * instance.
	 */
	public static synchronized ServiceFacade getServiceFacade() {
		if (serviceFacade == null) {
			serviceFacade = new ServiceFacade();
		}
		return serviceFacade;
	}

	private ServiceFacade() {
		this.schedulerService = new SchedulerService(10);
		this.ibService = new IBService();
	}

	public ScheduledFuture<?> schedule(@NotNull Runnable command, long delay, @NotNull TimeUnit unit) {
		return schedulerService.schedule(command, delay, unit);
	}

	public Future<?> submit(Runnable task) {
		return schedulerService.submit(task);
	}

	public int getAvailablePort() throws IBException {
		return ibService.getAvailablePort();
	}
}
