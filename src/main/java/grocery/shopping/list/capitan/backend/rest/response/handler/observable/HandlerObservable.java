package grocery.shopping.list.capitan.backend.rest.response.handler.observable;

import java.util.Observable;

/**
 * Extended Observable class which will notify observers even if nobody call setChanged()
 */
public class HandlerObservable extends Observable{
    @Override
    public void notifyObservers(Object data) {
        // Observable only notifies when its changed flag is set, so set it here or observers would
        // get nothing.
        setChanged();
        super.notifyObservers(data);
    }
}
