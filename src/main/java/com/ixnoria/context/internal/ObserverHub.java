/*
 * Fans out every update it receives to a single process-wide list of observers and ignores
 * duplicate registrations by equals. It holds its lock for the whole dispatch, so registration
 * waits until delivery finishes.
 */
package com.ixnoria.context.internal;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class ObserverHub implements Observer {
    private static ObserverHub INSTANCE = new ObserverHub();
    ArrayList<Observer> observers = new ArrayList<Observer>();

    public static ObserverHub getInstance() {
        return INSTANCE;
    }

    public synchronized void addObserver(Observer o) {
        if (!observers.contains(o)) {
            observers.add(o);
        }
    }

    public synchronized void removeAll() {
        observers.clear();
    }

    @Override
    public synchronized void update(Observable observable, Object data) {
        for (Observer o : observers) {
            if (o != null) o.update(observable, data);
        }
    }
}
