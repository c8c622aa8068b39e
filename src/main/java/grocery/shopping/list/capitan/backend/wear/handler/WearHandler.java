package grocery.shopping.list.capitan.backend.wear.handler;

/**
 * Applies on the phone what the watch sent as a data item's JSON.
 */
public interface WearHandler {
    /**
     * Gets the JSON stored in the data item the watch sent.
     */
    void handle(String json);
}
