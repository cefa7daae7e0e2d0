/*
 * Downloads updates onto a USB storage device by handing each update to a preparation service
 * chosen by its update type (map, IVI, IVC, or CCS2/OTS), and tracks the work in the shared
 * Context singleton. A single update runs on the caller's thread. A batch starts one daemon thread
 * per selected update: MAP and IVI updates first, then IVC updates once the first group's latch is
 * released. Both paths register their threads in Context's running-download map and store a random
 * download identifier keyed by thread id. Cancellation reads that map to halt the threads, empties
 * the working cache folder and clears the download-size maps.
 */
package com.callemex.toolbox.dealer.service.updates.download;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.callemex.toolbox.dealer.constants.CacheFolder;
import com.callemex.toolbox.dealer.constants.UpdatesType;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionEntity;
import com.callemex.toolbox.dealer.entity.UpdatesListDescriptionVinEntity;
import com.callemex.toolbox.dealer.model.Context;
import com.callemex.toolbox.dealer.model.TaskMonitoringBean;
import com.callemex.toolbox.dealer.service.AbstractService;
import com.callemex.toolbox.dealer.service.ILocalCacheService;
import com.callemex.toolbox.dealer.service.ILogBackendService;
import com.callemex.toolbox.dealer.service.updates.download.ccs2.ICCS2UpdatesdownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivc.IIvcUpdatesdownloadService;
import com.callemex.toolbox.dealer.service.updates.download.ivi.IIviUpdatesDownloadService;
import com.callemex.toolbox.dealer.service.updates.download.map.IMapUpdatesdownloadService;
import com.callemex.toolbox.dealer.service.updates.list.IUpdatesListService;
import com.callemex.toolbox.dealer.utils.UpdatesDownloadUtils;
import com.callemex.toolbox.transverse.enumeration.LogTypeEnum;
import com.callemex.toolbox.transverse.enumeration.TbxComTagEnum;
import com.callemex.toolbox.transverse.enumeration.TbxLogEventTypeEnum;
import com.callemex.toolbox.transverse.exception.TechnicalException;
import com.callemex.toolbox.transverse.exception.ToolboxException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.scene.Scene;

import net.samuelcampos.usbdrivedetector.USBStorageDevice;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Guice creates a single shared instance, so per-download state is kept in Context and in method
 * locals rather than in these fields, which hold only injected collaborators.
 */
@Singleton
public class UpdatesDownloadService extends AbstractService implements IUpdatesDownloadService  {

	/**
	 * Supplies the working cache folder that every download writes into, and checks the cache
	 * before each download starts.
	 */
	private ILocalCacheService localCacheService;
	
	/**
	 * Used to dismiss an update, both when an IVC download is cancelled and when pending
	 * confirmations are cancelled.
	 */
	private IUpdatesListService updatesListService;

	/**
	 * This and the next three services do the actual type-specific preparation;
	 * defineUpdateTypeToPrepare chooses which one to call.
	 */
	private IIvcUpdatesdownloadService ivcUpdatesDownloadService;

	private IMapUpdatesdownloadService mapUpdatesDownloadService;

	private IIviUpdatesDownloadService iviUpdatesDownloadService;

	private ICCS2UpdatesdownloadService ccs2UpdatesDownloadService;

	@Inject
	public UpdatesDownloadService(final ILocalCacheService localCacheService, final IUpdatesListService updatesListService,
	                              final IIvcUpdatesdownloadService ivcUpdatesDownloadService,
	                              final IMapUpdatesdownloadService mapUpdatesDownloadService,
	                              final IIviUpdatesDownloadService iviUpdatesDownloadService,
	                              final ICCS2UpdatesdownloadService ccs2UpdatesDownloadService,
	                              final ILogBackendService logBackendService) {
		super();
		this.localCacheService = localCacheService;
		this.updatesListService = updatesListService;
		this.ivcUpdatesDownloadService = ivcUpdatesDownloadService;
		this.mapUpdatesDownloadService = mapUpdatesDownloadService;
		this.iviUpdatesDownloadService = iviUpdatesDownloadService;
		this.ccs2UpdatesDownloadService = ccs2UpdatesDownloadService;
		// The backend log service goes into a field inherited from AbstractService, because no
		// field for it is declared in this class.
		this.logBackendService = logBackendService;
	}

	/**
	 * Runs one update on the calling thread and returns when its preparation service returns. An
	 * IOException is rethrown unchanged. A ToolboxException or TechnicalException is sent to the
	 * backend log and rethrown as a ToolboxException. In every failure path caught here, the
	 * update is removed from the in-download map and the running-download registry is emptied.
	 */
	@Override
	public void downloadUpdate(final UpdatesListDescriptionEntity updateToDownload, final USBStorageDevice usbStorageDevice, 
			final Properties messageProperties, final TaskMonitoringBean monitor, final Scene currentScene) 
					throws ToolboxException, IOException   {

		final String logDescription;
		logger.info("Starting download of a new update ...");
		logger.info("url : {}", updateToDownload.getDownloadURL());
		logger.info("Update type : {}", updateToDownload.getUpdateType());

		// Clearing first leaves exactly one registered update, with the current thread as its only
		// member, so cancelRunningDownloads targets only this download.
		Context.getInstance().getRunningDownloads().clear();
		Context.getInstance().getRunningDownloads().put(updateToDownload, new HashSet<Thread>());
		Context.getInstance().getRunningDownloads().get(updateToDownload).add(Thread.currentThread());
		// The calling thread keeps this name, for example "MAP", after the method returns.
		Thread.currentThread().setName(updateToDownload.getUpdateType().toString());
		// This call sits outside the try, so an exception it throws skips the catch-block cleanup,
		// and the registry entry added above stays in place.
		this.localCacheService.checkLocalCacheBeforeDownload();
		try {
			// abortTask in the batch path removes entries whose value equals this same label, so
			// the property key must match the one used there.
			Context.getInstance().getUpdatesInDownload().put(updateToDownload, messageProperties.getProperty("screen.updateslist.download.in.progess.label"));
			Context.getInstance().processing().setValue(true);
			final File destFile;
			// CCS type 2, MAP, OTS and IVI updates get a concrete file path inside the working
			// folder. Every other update, such as IVC, gets the folder itself and the preparation
			// service decides the file name.
			if (updateToDownload.getCcsType() == 2 ||
					UpdatesType.MAP.equals(updateToDownload.getUpdateType()) ||
					UpdatesType.OTS.equals(updateToDownload.getUpdateType()) ||
					UpdatesType.IVI.equals(updateToDownload.getUpdateType())) {
				String finaleName = updateToDownload.getDownloadURL();
				// For "a/b/map.zip?sig=x", the split leaves "a/b/map.zip" and
				// FilenameUtils.getName returns "map.zip". A URL without "?" is used as it is.
				if (updateToDownload.getDownloadURL().contains("?")) {
					finaleName = updateToDownload.getDownloadURL().split("\\?")[0];
				}
				destFile = new File(this.localCacheService.getFolderFromCache(CacheFolder.working), FilenameUtils.getName(finaleName));
				logger.info("File will be downloaded under {}", destFile.getAbsolutePath());
			} else {
				destFile = this.localCacheService.getFolderFromCache(CacheFolder.working);
			}
			
			// Update the map with thread id / generated identifier value
			logger.debug("Generating download identifier for current thread : {}", Thread.currentThread().getId());
			// The key is the thread id as text, so a later download on the same thread overwrites
			// this entry with a new UUID.
			Context.getInstance().getDownloadIdentifiers().put(String.valueOf(Thread.currentThread().getId()), UUID.randomUUID().toString());
			
			// The running-download registry is cleared only after this returns normally, so while
			// it runs the thread can still be reached by a cancel.
			this.defineUpdateTypeToPrepare(updateToDownload, destFile, usbStorageDevice, messageProperties, monitor, currentScene);
			// The running-download registry is cleared after a normal return; an IOException
			// is handled by its own catch below, which empties both registries before rethrowing.
			Context.getInstance().getRunningDownloads().clear();
		} catch (IOException e) {
			Context.getInstance().getUpdatesInDownload().remove(updateToDownload);
			Context.getInstance().getRunningDownloads().clear();
			throw e;
		} catch (ToolboxException|TechnicalException e) {
			// In a multi-catch, Java requires the two types not to be subclasses of one another,
			// so the instanceof check below tells them apart and the cast to TechnicalException
			// always succeeds.
			logger.error("downloadUpdate exception ... {}", e);
			logDescription = "downloadUpdate exception : " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, logDescription, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, 
					"toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UpdatesDownloadService.downloadUpdate");
			Context.getInstance().getUpdatesInDownload().remove(updateToDownload);
			Context.getInstance().getRunningDownloads().clear();
			// A ToolboxException keeps its message; a TechnicalException contributes its user
			// message instead.
			throw new ToolboxException(e instanceof ToolboxException ? e.getMessage() : ((TechnicalException)e).getUserMessage());
		}
	}

	/**
	 * Passes the update to the service matching its type. MAP, IVI and IVC updates are cast to
	 * UpdatesListDescriptionVinEntity, so for those types the entity must be of that subtype. Only
	 * the IVC service receives the scene. CCS2 and OTS share one service. Any other type falls to
	 * the default branch and returns without doing anything, and callers then treat the update as
	 * finished.
	 */
	private void defineUpdateTypeToPrepare(final UpdatesListDescriptionEntity updateToDownload, final File destFile,
			final USBStorageDevice usbStorageDevice, final Properties messageProperties, 
			final TaskMonitoringBean monitor, final Scene currentScene) throws ToolboxException, TechnicalException, IOException{
		logger.debug("Size of the update : " + updateToDownload.getFileSize());
		// A null update type throws NullPointerException here, as Java does for any switch on a
		// null enum.
		switch (updateToDownload.getUpdateType()) {
		case MAP:
			this.mapUpdatesDownloadService.prepareFullMapUpdate((UpdatesListDescriptionVinEntity)updateToDownload, 
					destFile, usbStorageDevice, messageProperties, monitor);
			break;
		case IVI:
			this.iviUpdatesDownloadService.prepareIviUpdate((UpdatesListDescriptionVinEntity)updateToDownload, 
					destFile, usbStorageDevice, messageProperties, monitor);
			break;
		case IVC:
			this.ivcUpdatesDownloadService.prepareIvcUpdate((UpdatesListDescriptionVinEntity)updateToDownload, 
					destFile, usbStorageDevice, messageProperties, monitor, currentScene);
			break;
		case CCS2:
		case OTS:
			this.ccs2UpdatesDownloadService.prepareCCS2Update(updateToDownload, destFile, usbStorageDevice, messageProperties, monitor);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Download simultaneously several updates.
	 * 
	 * @param listOfUpdatesToDownload the list of updates to download
	 * @param usbStorageDevice the selected USB key
	 * @param messageProperties the {@link Properties} messageProperties
	 */
	@Override
	public void downloadSeveralUpdates(final List<UpdatesListDescriptionEntity> listOfUpdatesToDownload, 
			final USBStorageDevice usbStorageDevice, final Properties messageProperties, 
			final Map<UpdatesListDescriptionEntity, TaskMonitoringBean> monitorMap, final Scene currentScene) throws ToolboxException {
		// Runs in two phases on worker threads and blocks until both finish. Any failure recorded
		// by a task is reported only after both latches are released.
		logger.info("Starting preparation of {} updates", listOfUpdatesToDownload.size());
		Context.getInstance().getRunningDownloads().clear();
		this.localCacheService.checkLocalCacheBeforeDownload();
		for (UpdatesListDescriptionEntity updateToDownload : listOfUpdatesToDownload) {
			Context.getInstance().getUpdatesInDownload().put(updateToDownload, messageProperties.getProperty("screen.updateslist.download.in.progess.label"));
		}
		Context.getInstance().processing().set(true);
		// Filtering works on this copy, so the caller's list is left unchanged.
		final List<UpdatesListDescriptionEntity> copiedList = listOfUpdatesToDownload.stream().collect(Collectors.toList());
		// Only the updates these two filters select get a task. Every update in the input was
		// still marked in progress above.
		final List<UpdatesListDescriptionEntity> updatesToDownloadNow = UpdatesDownloadUtils.filterListByUpdateType(copiedList, UpdatesType.MAP, UpdatesType.IVI);
		logger.info("{} update(s) to download now", updatesToDownloadNow.size());
		final List<UpdatesListDescriptionEntity> updatesToDelay = UpdatesDownloadUtils.filterListByUpdateType(copiedList, UpdatesType.IVC);
		logger.info("{} update(s) will be delayed", updatesToDelay.size());
		// The count equals the number of phase-one tasks. With none, the count is zero and await
		// returns at once.
		final CountDownLatch countDown = new CountDownLatch(updatesToDownloadNow.size());
		final CountDownLatch countDownDelayed = new CountDownLatch(updatesToDelay.size());
		final Map<DownloadTask, Thread> listOfTasks = new HashMap<DownloadTask, Thread>();
		for (final UpdatesListDescriptionEntity entity : updatesToDownloadNow) {
			this.initializeYellowKeyTask(usbStorageDevice, messageProperties, 
					monitorMap, countDown, listOfTasks, entity, currentScene);
		}
		try {
			countDown.await();
		} catch (InterruptedException e) {
			logger.error("Interrupted exception", e);
			// Restoring the interrupt flag makes the second await below throw InterruptedException
			// immediately, so that phase is not waited for.
			Thread.currentThread().interrupt();
			final String descriptionLog = "Error interrupting download. Interrupted exception msg : " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, descriptionLog, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, 
					"toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UpdatesDownloadService.downloadSeveralUpdates");
		}
		// IVC tasks start even when a phase-one task failed, because abortTask drains the first
		// latch instead of leaving it blocked.
		for (final UpdatesListDescriptionEntity entity : updatesToDelay) {
			this.initializeYellowKeyTask(usbStorageDevice, messageProperties, 
					monitorMap, countDownDelayed, listOfTasks, entity, currentScene);
		}
		try {
			countDownDelayed.await();
		} catch (InterruptedException e) {
			logger.error("Interrupted exception", e);
			Thread.currentThread().interrupt();
			final String descriptionLog = "Error interrupting download. Interrupted exception msg : " + e.getMessage();
			this.sendLogbackEnd(LogTypeEnum.ERROR, descriptionLog, TbxLogEventTypeEnum.DOWNLOAD_PROCESS, 
					"toolbox.technical.exception", TbxComTagEnum.TBX_TBX, "UpdatesDownloadService.downloadSeveralUpdates");
		}
		// HashMap iteration order is unspecified, so when several tasks failed, which exception is
		// reported depends on that order. The loop stops at the first failed task it finds, and
		// entries after it are not checked or interrupted.
		for (Map.Entry<DownloadTask, Thread> entry : listOfTasks.entrySet()) {
			if (entry.getValue().isAlive()) {
				// Maybe another download thread has thrown an exception. In this case, we need to interrupt tasks manually ...
				logger.warn("Thread {} will be interrupted. Maybe an exception has occurred on another process", entry.getValue().getName());
				entry.getValue().interrupt();
			}
			if (entry.getKey().getToolboxException() != null) {
				logger.error("A toolbox exception has occurred on {} thread", entry.getValue().getName());
				// Only the message of the task's ToolboxException is carried into the new
				// exception.
				throw new ToolboxException(entry.getKey().getToolboxException().getMessage());
			} else if (entry.getKey().getTechnicalException() != null) {
				logger.error("A technical exception has occurred on {} thread", entry.getValue().getName());
				// A technical failure is reported under a generic key rather than its own message.
				throw new ToolboxException("toolbox.technical.error");
			} else if (entry.getKey().ioException != null) {
				logger.error("An I/O exception has occurred on {} thread", entry.getValue().getName());
				// The enclosing class reads the private ioException field directly, which Java
				// allows for an inner class because it belongs to the same top-level class.
				throw new ToolboxException("toolbox.technical.error");
			}
		}
	}

	/**
	 * This method initialize all required objects for new task.
	 * 
	 * @param usbStorageDevice the selected USB key
	 * @param messageProperties the {@link Properties} messageProperties
	 * @param monitorMap the Map of TaskMonitoringBean monitorMap
	 * @param countDown the count down
	 * @param listOfTasks the list of current tasks which take place
	 * @param entity the {@link UpdatesListDescriptionEntity} object
	 * @throws ToolboxException if the working folder cannot be obtained
	 */
	private void initializeYellowKeyTask(final USBStorageDevice usbStorageDevice, final Properties messageProperties,
			final Map<UpdatesListDescriptionEntity, TaskMonitoringBean> monitorMap,
			final CountDownLatch countDown, final Map<DownloadTask, Thread> listOfTasks,
			final UpdatesListDescriptionEntity entity, final Scene currentScene) throws ToolboxException {
		// Unlike the single-update path, every type except IVC gets a concrete file here. The
		// split works whether or not a "?" is present: for "a/b/ivi.bin" it returns the whole
		// string, so the name is "ivi.bin".
		final File destFile;
		// In the batch path, only IVC receives the bare working folder; as in the single download
		// path, the URL's query string is removed here before the file name is taken.
		if (UpdatesType.IVC.equals(entity.getUpdateType())) {
			destFile = this.localCacheService.getFolderFromCache(CacheFolder.working);
		} else {
			destFile = new File(this.localCacheService.getFolderFromCache(CacheFolder.working), 
					FilenameUtils.getName(entity.getDownloadURL().split("\\?")[0]));
		}
		// monitorMap.get returns null for an entity that has no monitor, and that null is passed
		// to the task unchanged.
		final DownloadTask downloadTask = new DownloadTask(entity, usbStorageDevice, 
				destFile, messageProperties, countDown, monitorMap.get(entity), currentScene);
		final Thread thread = new Thread(downloadTask);
		// Daemon threads do not keep the JVM running if the application exits mid-download.
		thread.setDaemon(true);
		thread.setName(entity.getUpdateType().toString());
		
		// Update the map with thread id / generated identifier value
		logger.debug("Generating download identifier for current thread : {}", thread.getId());
		// A thread's id is fixed when the thread is constructed, so it can be recorded before
		// start().
		Context.getInstance().getDownloadIdentifiers().put(String.valueOf(thread.getId()), UUID.randomUUID().toString());
		// Registering before start() lets a cancel find the thread even before it begins running.
		listOfTasks.put(downloadTask, thread);
		// A new set replaces any earlier set for an equal entity, so only the newest thread is
		// registered for that update.
		Context.getInstance().getRunningDownloads().put(entity, new HashSet<>());
		Context.getInstance().getRunningDownloads().get(entity).add(thread);
		// Wait for the time estimation initialization before launching the thread
		UpdatesDownloadUtils.waitForTimeEstimationInitialization();
		logger.info("Launching thread {}", thread.getName());
		thread.start();
	}
	
	/**
	 * Cancel download. This cancel only running threads.
	 * 
	 */
	@Override
	public void cancelRunningDownloads(final Scene currentScene) throws ToolboxException {
		// Stops every registered thread, dismisses IVC downloads on the backend side, deletes all
		// files in the working folder, and resets the registry and download-size maps.
		logger.info("Cancel downloads request : {} running downloads will be aborted", Context.getInstance().getRunningDownloads().size());
		for (final Map.Entry<UpdatesListDescriptionEntity, Set<Thread>> entry : Context.getInstance().getRunningDownloads().entrySet()) {
			// This cast requires every registered entity to be an UpdatesListDescriptionVinEntity.
			logger.info("Interrupting {} campaign", ((UpdatesListDescriptionVinEntity) entry.getKey()).getCampaignId());
			for (Thread threadToKill : entry.getValue()) {
				// All threads of the entry are suspended first, so none of them advances while the
				// others are being stopped.
				threadToKill.suspend();
			}
			try {
				for (Thread threadToKill : entry.getValue()) {
					// stop() raises ThreadDeath inside the target thread at whatever point it has
					// reached; interrupt() then also sets its interrupt flag.
					threadToKill.stop();
					threadToKill.interrupt();
					
				}
				// Logged once every thread of the entry is stopped, so no suspended thread still
				// holds the logging lock.
				for (Thread threadToKill : entry.getValue()) {
					logger.debug("Killing running thread : ID = {} ; NAME = {}", threadToKill.getId(), threadToKill.getName());
				}
			} catch (Exception e) {
				// Any exception from stopping threads only sets this thread's interrupt flag and
				// is logged. The loop continues with the IVC handling and the next entry.
				Thread.currentThread().interrupt();
				logger.debug("Thread killed ! {}", e);
			}
			// IVC downloads are also dismissed through the updates list service, in addition to
			// having their threads stopped.
			if (UpdatesType.IVC.equals(entry.getKey().getUpdateType())) {
				logger.info("Detected {} running process.", UpdatesType.IVC);
				this.interruptIvcDownload((UpdatesListDescriptionVinEntity) entry.getKey(), currentScene);
			}
			entry.getKey().setDownloading(false);
		}
		try {
			logger.debug("Cleaning working directory after cancel download");
			// Runs after all entries are processed, so files written by stopped threads are
			// removed. A delete failure becomes a generic ToolboxException and skips the clearing
			// below.
			this.cleanWorkingDirectory();
		} catch (IOException e) {
			logger.error("An error has occurred during clean of working directory : {}", e);
			throw new ToolboxException("toolbox.technical.error");
		}
		Context.getInstance().getRunningDownloads().clear();
		Context.getInstance().getTotalDownloadSize().clear();
		Context.getInstance().getProcessDownloadSize().clear();
	}

	@Override
	public void cancelPendingInstallations(final Scene currentScene) throws ToolboxException {
		// Dismisses each update waiting for confirmation and sends one warning log per update. The
		// waiting list itself is not cleared here.
		logger.info("Cancelling pending installations ({} updates to cancel)", Context.getInstance().getUpdatesWaitingForConfirmation().size());
		for (UpdatesListDescriptionEntity entity : Context.getInstance().getUpdatesWaitingForConfirmation()) {
			this.updatesListService.dismissUpdateDownload((UpdatesListDescriptionVinEntity) entity, currentScene);
			this.sendLogbackEnd(LogTypeEnum.WARNING, "closing application with confirmation pending", TbxLogEventTypeEnum.DOWNLOAD_PROCESS, 
					"cancel.pending.installations", TbxComTagEnum.TBX_TBX, "UpdatesDownloadService.cancelPendingInstallations");
		}
	}

	
	// Tool methods
	
	
	
	private void cleanWorkingDirectory() throws IOException {
		// listFiles returns null when the path is not a readable directory, which makes the loop
		// throw NullPointerException. forceDelete removes directories recursively and throws
		// IOException on its first failure, which ends the loop.
		final File workingDirectory = this.localCacheService.getFolderFromCache(CacheFolder.working);
		logger.info("Cleaning {} directory", workingDirectory.getAbsolutePath());
		for (File file : workingDirectory.listFiles()) {
			logger.info("Deleting {}", file.getAbsolutePath());
			FileUtils.forceDelete(file);
		}
	}

	/**
	 * A ToolboxException from the dismissal is only logged, so cancelRunningDownloads goes on to
	 * the remaining entries.
	 */
	private void interruptIvcDownload(UpdatesListDescriptionVinEntity lotToCancel, final Scene currentScene) {
		logger.info("Interrupting IVC download process");
        try {
			this.updatesListService.dismissUpdateDownload(lotToCancel, currentScene);
		} catch (ToolboxException e) {
			logger.error("Exception during report upload", e);
		}
	}

	/**
	 * Runnable for one batch update. As an inner class, it calls the enclosing service's
	 * defineUpdateTypeToPrepare and logger. It records at most one exception, which the
	 * coordinating thread reads after the latch is released.
	 */
	private class DownloadTask implements Runnable {

		private UpdatesListDescriptionEntity entity;
		private USBStorageDevice usbDevice;
		private File destFile;
		private Properties messageProperties;
		private CountDownLatch countDownLatch;
		/**
		 * These three fields are set before the task counts down its latch. CountDownLatch
		 * guarantees that writes made before countDown are visible to a thread returning from
		 * await, so downloadSeveralUpdates sees them.
		 */
		private TechnicalException technicalException;
		private IOException ioException;
		private ToolboxException toolboxException;
		private TaskMonitoringBean monitor;
		private Scene currentScene;
		
		public DownloadTask(final UpdatesListDescriptionEntity entity, final USBStorageDevice usbDevice, final File destFile,
				final Properties messageProperties, final CountDownLatch countDownLatch,
				final TaskMonitoringBean monitor, final Scene currentScene) {
			this.entity = entity;
			this.usbDevice = usbDevice;
			this.destFile = destFile;
			this.messageProperties = messageProperties;
			this.countDownLatch = countDownLatch;
			this.monitor = monitor;
			this.currentScene = currentScene;
		}

		@Override
		public void run() {
			try {
				defineUpdateTypeToPrepare(this.entity, this.destFile, this.usbDevice, this.messageProperties, this.monitor, this.currentScene);
				// A successful task counts down exactly once.
				this.countDownLatch.countDown();
			} catch (ToolboxException e) {
				logger.error("An exception has occured : {}", e);
				this.toolboxException = e;
				abortTask(this.countDownLatch);
			} catch (TechnicalException e) {
				logger.error("An exceptino has occurred : {}", e);
				this.technicalException = e;
				abortTask(this.countDownLatch);
			} catch (IOException e) {
				logger.error("An exceptino has occurred : {}", e);
				this.ioException = e;
				abortTask(this.countDownLatch);
			}
		}
		
		/**
		 * This methods aborts the current task. If an error occurred on a thread, the others must to stop immediately.
		 * 
		 * @param countDownLatch the {@link CountDownLatch} object
		 */
		private void abortTask(final CountDownLatch countDownLatch) {
			// Draining to zero releases the coordinating thread's await without waiting for the
			// other tasks. For example, with three tasks and a count of 3, the first failure takes
			// the count to 0; later countDown calls from the other tasks have no effect at zero.
			while (countDownLatch.getCount() > 0) {
				countDownLatch.countDown();
			}
			// Every entry carrying the in-progress label is removed, including entries for tasks
			// still running and for IVC updates not yet started.
			final String inProgressLabel = messageProperties.getProperty("screen.updateslist.download.in.progess.label");
			Context.getInstance().getUpdatesInDownload().entrySet()
					.removeIf(updateToDownload -> inProgressLabel.equals(updateToDownload.getValue()));
		}
		
		/**
		 * Gets the ToolboxException object.
		 * @return the toolbox exception raised by this task, or null
		 */
		protected ToolboxException getToolboxException() {
			return this.toolboxException;
		}
		
		/**
		 * Gets the technicalException object.
		 * @return the technical exception raised by this task, or null
		 */
		protected TechnicalException getTechnicalException() {
			return this.technicalException;
		}
	
	}

}
