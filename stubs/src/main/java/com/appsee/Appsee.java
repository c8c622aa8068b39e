// Stand-in for Appsee (screen recording analytics service, not rebuilt): does nothing.
package com.appsee;

public class Appsee {
    public static void start(String apiKey) {
    }
}
