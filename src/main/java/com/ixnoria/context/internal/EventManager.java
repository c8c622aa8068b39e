package com.ixnoria.context.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnoria.context.api.AcxServiceManager;
import com.ixnoria.context.api.model.AcxError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process the reception of {@link com.ixnoria.context.internal.JsonSerializable}, buffer, maintain in the local DataStore,
 * and take care of uploading it to server.
 */
public final class EventManager {

	static final String TAG = EventManager.class.getSimpleName();


	// singleton
	private static EventManager instance;

	private String threadName;			// <--- this must be set
	private EventManagerThread thread;
	private EventBuffer buffer;

    /**
     * the parent context to access application-level resources
     */
	private Context context;
	
	// provides the account used for uploading
	private UserAccountManager accountProvider;

	public static boolean isInitialized() {
		return instance != null;
	}
	public static EventManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Metric manager not initialized yet.");
        } else {
            return instance;
        }
	}


	private volatile long lastUploadTime;
	private volatile long lastAttemptTime;

	
	//====================== State management ==========================//




	private void startThread() {
		AcxLog.logWithThread(TAG, "[event] start thread: " + threadName);
		
		thread = new EventManagerThread(threadName, this);
		thread.start();
	}



	private static final Object lock = new Object();
	
	/**
	 * On a failed send the current looper is told to quit and a new thread is started; the caller
	 * sends the failed event again.
	 */
	private void restartThreadIfFailed(final boolean started) {
		if (!started) {
			AcxLog.logWithThread(TAG, String.format("[event] WARNING, message failed, try to restart (state=%s).", thread.getState()));
			
			// first, try to stop and sync
			if (thread != null) {
				AcxLog.logWithThread(TAG, "[event] WARNING, stoping the thread.");
				thread.quitLooper();
			}
			
			// give another chance
			startThread();
		}
	}
	

	//======================== Buffered recording ======================//

	
	public synchronized void record(final JsonSerializable event) {
		AcxLog.logWithThread(TAG, "[event] record.");
		Preconditions.checkNotNull(event, "event");

		// put it in the EventManagerThread message queue
		boolean status = thread.sendEvent(event);
		restartThreadIfFailed(status);
		if (!status) {
			thread.sendEvent(event);
		}
	}

	
	//========================= Upload =============================//

	
	private void enqueue(final JsonSerializable event) {
		Preconditions.assertNotNull(event, "event");
		buffer.enqueue(event);
	}



    /**
     * pump buffered data into server, peek then delete on success
     *
     * @param listener called back once uploading has finished or stopped
     */
    private void uploadAll(final AcxServiceManager.AcxServerCallback<Void> listener) {

        // Allows one retry. The attempt count starts at 1 and resets after each successful batch,
        // so the loop stops after two failures in a row.
        final int attemptCodeToStop = 2;
        int attemptCode = 1;
        boolean success = false;
        loop:
        while (true) {

            // ------------ Check 1. Network quality ------------- //

            boolean stop = false;

            // check connectivity
            // for debug mode, use Wifi only
            boolean connected;
            if (UserStayFlags.debugMode) {
                AcxLog.logWithThread(TAG, "[event] check WIFI connection.");
                connected = NetworkUtils.isWifiConnected(context);
            } else {
                AcxLog.logWithThread(TAG, "[event] check Mobile/WIFI connection.");
                connected = NetworkUtils.isNetworkConnected(context);
            }

            AcxLog.logWithThread(TAG, "[event] network connection => " + connected);



            // With no connection or no IP traffic, the loop stops and success stays false, so the
            // listener gets an error.
            if (!connected) {

                stop = true;
            }


            if (connected) {
                boolean isIpTrafficAvailable = NetworkUtils.isDataConnected(context);

                AcxLog.logWithThread(TAG, "[event] IP traffic => " + isIpTrafficAvailable);

                if (!isIpTrafficAvailable) {
                    stop = true;
                }
            }

            if (stop) {
                AcxLog.logWithThread(TAG, "[event] network not appropriate, abort.");
                break loop;
            }

            // ---------------------------------------------------- //

            // upload
            final JSONArray jArr = buffer.peek();

            // success is set only when the buffer drains, so stopping for the network or on
            // repeated failures reports an error.
            if (jArr.length() <= 0) {
                AcxLog.logWithThread(TAG, "[event] no more data to upload, finish.");
                success = true;
                break loop;
            }

            lastAttemptTime = System.currentTimeMillis();


            int inputBytes = 0;
            int outputBytes = 0;
            int eventCount = 0;

            String leCode;

            // The account is read again for each batch.
            final int appId = AcxServiceManager.getInstance().getAppId();
            final long userId = accountProvider.getAccount().getUserId();
            final long deviceId = accountProvider.getAccount().getDeviceId();
            final String token = accountProvider.getAccount().getToken();

            // whether this single upload attempt succeeded
            boolean uploaded = false;

            eventCount = jArr.length();

            final long startTimeInUtcMillis = System.currentTimeMillis();
            try {

                HttpResponse response = AnalyticsApi.postEvents(appId, userId, deviceId, token, jArr);

                // SUCCESS ONLY
                if (response.isSuccessful()) {
                    uploaded = true;
                    leCode = "success";
                    AcxLog.logFormatted(TAG, "[event] OK response: success: %s", response.getBody());
                } else {
                    uploaded = false;
                    leCode = "server_error_" + response.getStatusCode();
                    AcxLog.logFormatted(TAG, "[event] ERROR response: %d %s", response.getStatusCode(), response.getErrorBody());
                }
                inputBytes = response.getContentLength();
                outputBytes = response.getCompressedLength();
            } catch (JSONException ex) {
                uploaded = false;
                leCode = "client_error_json";
                AcxLog.logInfo(TAG, "[event] JSON exception.");
            } catch (RequestException ex) {
                uploaded = false;
                leCode = "client_error_http";
                AcxLog.logInfo(TAG, "[event] HTTP exception.");
            }

            // --------- UPDATE AND TRACKING UPLOAD STATE ----------- //
            final long requestDurationInMillis = System.currentTimeMillis() - startTimeInUtcMillis;


            if (uploaded) {
                AcxLog.logWithThread(TAG, "[event] upload success.");
                lastUploadTime = System.currentTimeMillis();
                // delete latest batch on success
                buffer.deletePeekRows();
                attemptCode = 1;
            } else {
                // try again on failure, avoid infinite bugs
                if (attemptCode >= attemptCodeToStop) {
                    AcxLog.logWithThread(TAG, String.format("[event] upload failed, failed > %d times, stop.", attemptCodeToStop));
                    break loop;
                } else {
                    AcxLog.logWithThread(TAG, String.format("[event] upload failed, retry (#tried=%d)", attemptCode));
                    attemptCode++;
                }
            }

            // Record upload event
            recordUploadEvent(leCode, eventCount, inputBytes, outputBytes, requestDurationInMillis);
        }

        if (listener != null) {
            if (success) {
                listener.onSuccess(null);
            } else {
                AcxError error = (new AcxError.Builder(AcxError.AcxErrorType.HTTP_EXCEPTION)).build();
                listener.onError(error);
            }
        }
    }

    private void recordUploadEvent(final String leCode,
                                   final int eventCount, final int inputBytes, final int outputBytes,final long requestDurationInMillis) {
        String lastSentNetworkType = NetworkUtils.getActiveNetworkTypeName(context);
        // getInstance() throws when the singleton is unset, so the check comes first.
        if (EventManager.isInitialized()) {
            try {
                JSONObject content = new JSONObject();
                content.put(UploadAnalyticsEvent.NETWORK_TYPE, lastSentNetworkType);
                content.put(UploadAnalyticsEvent.LE_CODE, leCode);
                content.put(UploadAnalyticsEvent.EVENT_COUNT, String.valueOf(eventCount));
                content.put(UploadAnalyticsEvent.CONTENT_SIZE, String.valueOf(inputBytes));
                content.put(UploadAnalyticsEvent.SENT_SIZE, String.valueOf(outputBytes));
                content.put(UploadAnalyticsEvent.DURATION, String.valueOf(requestDurationInMillis));

                UploadAnalyticsEvent event = UploadAnalyticsEvent.create(content);
                EventManager.getInstance().record(event);
                AcxLog.logWithThread(TAG, "[event] recorded event:" + event.toString());
            } catch (JSONException ex) {
                AcxLog.logInfo(TAG, "[event] packaging JSON for analytics failed:" + ex.getMessage());
            }
        }
    }


    private void flushBuffer() {
        buffer.flushToDatabase();
    }

    private void clearBuffer() {
        buffer.clear();
    }

    public void recordDeviceIdMigration(final String tempDeviceId, final long deviceId) {
        AcxLog.logWithThread(TAG, "[event,app] recording is off: recordDevicIdMigration.");
    }
	
	
	
	//====================== Internal Event Manager =========================//

	
	static class EventBuffer {

		private List<JsonSerializable> events;
        private int maxEventsPerRow;
        // row amount to fetch from db each peek
        private int peekLimit;
        // flush the buffered data to the db once this interval has passed
        private long flushIntervalMillis;
        private MetricDatabase database;

        private int lastRowEventCount;
        private long lastFlushTime;
        // Whether the last peek included the events in memory.
        private boolean peekedMemory;
		
        /**
         * A full last row reads as 0, which makes the next flush insert a new row instead of
         * growing that one.
         */
        private int computeLastRowCount() {

			int rowCount = database.getLastRowEventCount();

			if (rowCount >= maxEventsPerRow) {
				// avoid inserting a huge row
				AcxLog.logWithThread(TAG, "[event] getEventCountOfLastRow(): adjust to 0 to force insert row.");
				rowCount = 0;
			}
			return rowCount;
        }

        /**
         * Runs only on the manager thread. It flushes once the buffer would fill the last row, or
         * once the flush interval has passed.
         */
        public void enqueue(final JsonSerializable data) {
            events.add(data);

            // Example: 50 events per row and 30 already in the last row gives fillCount 20.
            final int fillCount = maxEventsPerRow - lastRowEventCount;

            // Adjust: flush to database & if failed, adjust buffer size
            if (events.size() >= fillCount) {

                AcxLog.logWithThread(TAG,
                        String.format("[event] buffer.enqueue(): count=%d (%d), flush.",
                                events.size(), fillCount));
                final boolean successAutoFlush = flushToDatabase();

                if (!successAutoFlush) {
                    // if there is no space, remove the first row (oldest data)

                    AcxLog.logWithThread(TAG,
                            "[event] buffer.enqueue(): flush failed, adjust buffer size.");

                    // If the flush fails, the oldest events are dropped until only fillCount
                    // remain.
                    while (events.size() > fillCount) {
                        events.remove(0);
                        AcxLog.logWithThread(TAG,
                                String.format("[event] buffer.enqueue(): make space, drop first row. (%d/%d)",
                                events.size(), fillCount));
                    }
                }
				
			}


            // ------- FLUSH ---------- //
            // put the buffered events into the db once the flush interval has passed
            else {

                final long timeDeltaMillis = System.currentTimeMillis() - lastFlushTime;

                // Time is checked only when an event arrives, so an idle buffer is never flushed
                // by time.
                if (flushIntervalMillis < timeDeltaMillis) {
                    AcxLog.logWithThread(TAG,
                            String.format("[event] buffer.enqueue(): count=%d, time=%ds (%ds), flush.",
                            events.size(), timeDeltaMillis / 1000, flushIntervalMillis / 1000));
                    flushToDatabase();
                } else {
                    AcxLog.logWithThread(TAG,
                            String.format("[event] buffer.enqueue(): count=%d (%d) time=%ds (%ds)",
                            events.size(), fillCount, timeDeltaMillis / 1000, flushIntervalMillis / 1000));
                }
            }
        }



		/**
		 * @return succeed or failed
		 * this method updates lastRowCount to sync work with database.
		 */
		public boolean flushToDatabase() {

            // Recomputed first to choose between inserting a new row and appending to the last
            // one.
            lastRowEventCount = computeLastRowCount();

            final int batchSize = events.size();

            // Counts events, not rows; it is set to 0 on failure so the buffer is kept.
            int rowCount = batchSize;

            // insert as new row
            if (lastRowEventCount == 0) {
                long rowId = database.insertMetrics(events);
                AcxLog.logWithThread(TAG, String.format("[event] buffer.flushToDatabase(): inserted rowId=%d", rowId));
                if (rowId < 0) {
                    rowCount = 0;
                }
            }
            // add to exiting row
            else {
                long rows = database.appendToLastRow(events);
                AcxLog.logWithThread(TAG, String.format("[event] buffer.flushToDatabase(): updated #rows=%d.", rows));
                if (rows <= 0) {		// update failed if <= 0
                    rowCount = 0;
                }
            }

            lastFlushTime = System.currentTimeMillis();

            // --- Sync with database for the new count of the last row
            lastRowEventCount = computeLastRowCount();

            AcxLog.logWithThread(TAG,
                    String.format(
                            "[event] buffer.flushToDatabase(): flushed %d rows."
                                    + "(flushTime=%d, lastRow=%d)",
                            rowCount, lastFlushTime, lastRowEventCount));

            final boolean success;
            if (rowCount > 0) {
                AcxLog.logWithThread(TAG,
                        "[event] buffer.flushToDatabase(): successful, clearing buffered data.");

                // ------- Data is in the database, clear the buffer eagerly! ------- //
                events.clear();
                success = true;
            } else {
                AcxLog.logWithThread(TAG,
                        "[event] buffer.flushToDatabase(): failed, keeping buffered data.");
                success = false;
            }
            return success;
        }


        /**
		 * @return List of peek rows. The list contains data in the time sequence ("_id" in ascending order).
		 * {@link com.ixnoria.context.internal.MetricDatabase#getFirstRowsJson(int)}
		 */
        public JSONArray peek() {
        	
        	// JSONArray is variable size append
        	final JSONArray jArr = database.getFirstRowsJson(peekLimit);

            int fromDb = jArr.length();
            int fromMemory = 0;

            // Also include buffered data if rows returned from db are still
            // less than the requirement
			peekedMemory = jArr.length() < maxEventsPerRow * peekLimit;
			if (peekedMemory) {

				fromMemory = events.size();
				for (JsonSerializable data : events) {
					try {
						jArr.put(data.toJson());
					} catch (JSONException ex) {
						AcxLog.logWithThread(TAG, "[event] buffer.peek(): error in serializing raw data to JSON.");
					}
				}
			}

			AcxLog.logWithThread(TAG,
					String.format("[event] buffer.peek(): #rows=%d (db=%d mem=%d).",
                            jArr.length(), fromDb, fromMemory));

			return jArr;
		}
        


		/**
		 * delete the rows returned by the last {@link #peek()}.
		 *
		 * {@see EventManager#uploadAll}
		 */
		public void deletePeekRows() {

			// --- Number of deleted rows can be different from peekLimit if
			// there are a few free rows in the database
			int dbRowCount = database.deleteFirstRows(peekLimit);

            int memRowCount = 0;

            lastRowEventCount = computeLastRowCount();

			// When the peek also included memory, those events are cleared as well. Events enqueued
			// between the peek and this point are cleared too.
			if (peekedMemory) {

				// Delete the buffered events since those events up to this point
				// have been read out
				memRowCount = events.size();
				events.clear();
			}

			AcxLog.logWithThread(TAG,
					String.format("[event] buffer.deletePeekRows(): #rows=%d (db=%d mem=%d).",
                            dbRowCount + memRowCount, dbRowCount, memRowCount));
		}
		
		
		public void clear() {
			AcxLog.logWithThread(TAG, "[event] buffer.clear(): clear all buffered data.");
			database.deleteAllRows();
			events.clear();

            lastRowEventCount = computeLastRowCount();
            lastFlushTime = System.currentTimeMillis();

            // After this the database file is closed and deleted, and close() calls close() on it
            // again.
            database.deleteDatabase();
		}
		
		public void close() {
			AcxLog.logWithThread(TAG, "[event] buffer.close(): clear and close db.");
			clear();
			database.close();
		}

    }






	/**
	 * Server upload handler, buffer handler is separated to avoid buffer internal state access at the same time,
     * achieving single thread mechanism for user-buffer manipulation.
	 */


	static class EventManagerHandler extends Handler {

		private final EventManager eventManager;

		public EventManagerHandler(final EventManager manager) {
			this.eventManager = manager;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EventManagerThread.ACTION_RECORD:
				handleRecord(msg);
				break;
			case EventManagerThread.ACTION_UPLOAD:
				handleUpload(msg);
				break;
			case EventManagerThread.ACTION_FLUSH:
				handleFlush(msg);
				break;
			case EventManagerThread.ACTION_CLEAR:
				handleClear(msg);
				break;
			default:
				AcxLog.logWithThread(TAG, "[event] WARNING, EventManagerThreadHandler: unknown message.");
				break;
			}
		}

		private void handleRecord(Message msg) {
			final JsonSerializable data = (JsonSerializable) msg.obj;
			eventManager.enqueue(data);
		}

		private void handleUpload(Message msg) {
			final AcxServiceManager.AcxServerCallback<Void> listener = (AcxServiceManager.AcxServerCallback<Void>) msg.obj;
			eventManager.uploadAll(listener);
		}

		private void handleFlush(Message msg) {
			eventManager.flushBuffer();
		}

		private void handleClear(Message msg) {
			eventManager.clearBuffer();
		}
	}
	
		
	/**
	 * Single looper thread; the buffer is touched only from its handler, which keeps it
	 * single-threaded.
	 */
	static class EventManagerThread extends Thread {
		
		// messages at handler
        public static final int ACTION_RECORD = 1;
		public static final int ACTION_UPLOAD = 2;
		public static final int ACTION_FLUSH = 3;
		public static final int ACTION_CLEAR = 4;

        private volatile EventManagerHandler handler;
        private final EventManager eventManager;

        /**
         * this is one thread handling all event recording, putting them into buffer from outside.
         * the buffer itself is protected thread-safe by only access through this thread
         *
         * @param name name of the thread to be constructed
         * @param eventManager the parent EventManager instance
         */
		public EventManagerThread(String name, EventManager eventManager) {

			Preconditions.checkNotNull(name, "name");
			Preconditions.checkNotNull(eventManager, "eventManager");
			setName(name);
			this.eventManager = eventManager;
			AcxLog.logWithThread(TAG, "[event] thread.construct()");
		}

		private boolean looperReady = false;
		@Override
		public void run() {

			Looper.prepare();
            // The handler is created after Looper.prepare() so it binds to this thread's looper.
            // Until then sendEvent waits for it.
            handler = new EventManagerHandler(eventManager);

            // handler is set online, after this point, everything can be safely sent to the queue
			synchronized (lock) {
				AcxLog.logWithThread(TAG, "[event] thread.run() notifying.");
				lock.notifyAll();
			}

			AcxLog.logWithThread(TAG,
					String.format("[event] thread.run(): starting to loop. (ID=%d name=%s)", getId(), getName()));

            // set looper ready and start the loop
			looperReady = true;

			Looper.loop();

			// Runs only after the looper quits, which clears all buffered and stored events, unless
			// a restart has already handed the buffer to a new thread.
			synchronized (eventManager) {
				if (eventManager.thread == this) {
					eventManager.buffer.close();
				}
			}
		}

		public void quitLooper() {
			AcxLog.logWithThread(TAG, "[event] thread.quit()");
			final EventManagerHandler currentHandler = handler;
			if (currentHandler != null && currentHandler.getLooper() != null) {
				currentHandler.getLooper().quit();
			}
		}

		/**
		 * send event to buffer queue, which will be subsequently put into in-memory buffer
		 */
		public boolean sendEvent(final JsonSerializable event) {
            Preconditions.checkNotNull(event, "event");

			boolean started;
			// A thread that is still starting gets the time to make its handler.
			synchronized (lock) {
				while (handler == null && isAlive()) {
					try {
						lock.wait(100);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			if (handler == null) {
				AcxLog.logWithThread(TAG, "[event] WARNING, handler is not constructed.");
				started = false;
			} else {
				Message msg = new Message();
				msg.what = EventManagerThread.ACTION_RECORD;
				msg.obj = event;
				started = handler.sendMessage(msg);
			}
			return started;
		}

	}
	

	
}
