// Stand-in for a Wear node (watch data layer, not rebuilt): phone and watch code share one process, so there is one peer node.
package com.google.android.gms.wearable;

public class Node {
    static final Node LOCAL = new Node("local");

    private final String id;

    private Node(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
