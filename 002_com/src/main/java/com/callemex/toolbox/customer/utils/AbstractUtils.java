package com.callemex.toolbox.customer.utils;

import com.callemex.toolbox.customer.model.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utils
 */
public class AbstractUtils {
	
	protected static final Logger LOG = LoggerFactory.getLogger(AbstractUtils.class);


	/**
	 * Pausable step to create pause and stop time calculation
	 */
	protected static void pausableStepUtils() {

		// this clause is done to mark the beginning and the end of the sleep
		while (Context.getInstance().processInPauseProperty().get()) {
			// Blocks the calling thread, polling once a second, until the shared pause flag goes
			// false.
			LOG.debug("process is sleeping ...");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait ends so the caller can react to it.
				Thread.currentThread().interrupt();
				LOG.error("Sleeping thread has been interrupted : ", e);
				return;
			}
		}
	}
	
}
