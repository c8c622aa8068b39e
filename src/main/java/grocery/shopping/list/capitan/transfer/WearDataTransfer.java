/*
 * Queues Wearable data-layer writes, messages and reads on one worker thread, holding them back
 * while the Google API client is not connected. The constructor maps each modifier by its path,
 * wraps the map in a WearDataReceiver, registers the connection callbacks and starts connecting.
 * When the client connects, the receiver is added as a DataApi listener and the shared queue is
 * drained into the executor. Each public send or read method wraps its work in a Runnable and
 * hands it to addTask, which runs it now or queues it depending on connection state. The runnables
 * block on await(), so they belong on the worker thread and not on the caller's.
 */
package grocery.shopping.list.capitan.transfer;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import grocery.shopping.list.capitan.transfer.receive.modifier.WearDataModifier;
import grocery.shopping.list.capitan.transfer.receive.read.DataTransferReader;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WearDataTransfer {

    public final static String EXTRA_JSON = "json";

    private static final String TAG = WearDataTransfer.class.getSimpleName();
    /**
     * Marked volatile so that addTask, called from any thread, sees the new executor that
     * onConnected creates after a shutdown.
     */
    private volatile ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The capacity is fixed at 10000, and add or addAll on a full ArrayBlockingQueue throws
     * IllegalStateException rather than blocking.
     */
    private final Queue<Runnable> tasks = new ArrayBlockingQueue<>(10000);
    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            Log.d(TAG, "onConnected: " + connectionHint);
            // Registering the receiver here routes incoming data-item changes to the modifiers by
            // path, for as long as the connection lasts.
            Wearable.DataApi.addListener(mGoogleApiClient, updateTasks);
            // A suspension or failure shut the executor down, so a new one takes over.
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            // Queued tasks are taken from the queue as they are submitted, so each runs once.
            Runnable task;
            while ((task = tasks.poll()) != null) {
                executor.submit(task);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
            Wearable.DataApi.removeListener(mGoogleApiClient, updateTasks);
            // shutdownNow() returns tasks that had not started and puts them back in the queue.
            // The next onConnected starts a new executor.
            tasks.addAll(executor.shutdownNow());
        }
    };
    private final GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "onConnectionFailed: " + result);
            // Same requeue as on suspension.
            tasks.addAll(executor.shutdownNow());
        }
    };
    private final GoogleApiClient mGoogleApiClient;
    private final WearDataReceiver updateTasks;

    public WearDataTransfer(Context context, WearDataModifier... updateTasks) {
        Map<String, WearDataModifier> updateTasksMap = new HashMap<>();
        for (WearDataModifier updateTask : updateTasks) {
            // If two modifiers report the same path, the later one replaces the earlier one in the
            // map, so only one handles that path.
            updateTasksMap.put(updateTask.getPath(), updateTask);
        }
        this.updateTasks = new WearDataReceiver(updateTasksMap);
        this.mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(connectionCallbacks)
                .addOnConnectionFailedListener(onConnectionFailedListener)
                .addApi(Wearable.API)
                .build();
        // Connecting is asynchronous, so tasks sent right after construction go to the queue until
        // onConnected drains it.
        mGoogleApiClient.connect();
    }

    private void addTask(Runnable task) {
        // Connection state decides the route: when connected, the task runs on the current
        // executor; otherwise it waits in the queue for the next onConnected.
        if (this.mGoogleApiClient.isConnected()) {
            executor.execute(task);
            Log.d(TAG, "Task added in executor");
        } else {
            tasks.add(task);
            Log.d(TAG, "Task added in queue");
        }
    }

    public void sendUpdate(final String path, final String json) {
        Log.d(TAG, "Send Update path: " + path);
        Log.d(TAG, "Send Update json: " + json);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Task execute. Path=" + path);
                long startTime = System.currentTimeMillis();
                // The item is keyed by path, so a later update to the same path replaces the
                // earlier JSON under EXTRA_JSON.
                PutDataMapRequest mapRequest = PutDataMapRequest.create(path);
                mapRequest.getDataMap().putString(EXTRA_JSON, json);
                Wearable.DataApi
                        .putDataItem(mGoogleApiClient, mapRequest.asPutDataRequest())
                        .await();
                // The logged figure is the elapsed wall-clock milliseconds spent waiting on
                // putDataItem.
                Log.d(TAG, "Task complete. Path=" + path + ", in " + (System.currentTimeMillis() - startTime));
            }
        };
        addTask(task);
    }

    public void sendMessage(final String path, final String message) {
        Log.d(TAG, "Send Message path: " + path);
        Log.d(TAG, "Send Message message: " + message);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The message goes to every node connected at run time; with no nodes, the loop
                // sends nothing.
                NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                for (Node node : nodes.getNodes()) {
                    MessageApi.SendMessageResult result =
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, message.getBytes())
                                    .await();
                }
            }
        };
        addTask(task);
    }

    public void read(final DataTransferReader task) {
        addTask(new Runnable() {
            @Override
            public void run() {
                // The reader gets the shared client and makes its own blocking calls here on the
                // worker thread.
                task.read(mGoogleApiClient);
            }
        });
    }

    /**
     * Stops listening and releases the client and the worker thread, for an owner that is being
     * destroyed.
     */
    public void disconnect() {
        Wearable.DataApi.removeListener(mGoogleApiClient, updateTasks);
        mGoogleApiClient.disconnect();
        executor.shutdown();
    }

    /**
     * This returns the same client instance the tasks use, so any connect or disconnect through it
     * changes how addTask routes work.
     */
    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public static class Message {
        public static class Product {
            public static final String CHECK = "/message/product/check";
        }
    }
}
