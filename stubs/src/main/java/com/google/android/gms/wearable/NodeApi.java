// Stand-in for the Wear node API (watch data layer, not rebuilt): phone and watch code share one process, so the one peer is always connected.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Collections;
import java.util.List;

public class NodeApi {
    public static class GetConnectedNodesResult {
        public List<Node> getNodes() {
            // This is always one node here, unlike Play services, which may list none.
            return Collections.singletonList(Node.LOCAL);
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        return new PendingResult<>(new GetConnectedNodesResult());
    }
}
