// Stand-in for the Wear message API (watch data layer, not rebuilt): a message goes to the app's listener service in this process.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class MessageApi {
    public static class SendMessageResult {
    }

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
        // The nodeId is ignored here, unlike Play services, which sends to that node.
        WearableListenerService.deliver(client.getContext(), path, null, data);
        return new PendingResult<>(new SendMessageResult());
    }
}
