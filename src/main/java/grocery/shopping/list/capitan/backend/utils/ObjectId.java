package grocery.shopping.list.capitan.backend.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new unique id in the server's 24 hex digit form: 4 bytes of epoch seconds, 5 random bytes
 * of this process, and a 3-byte counter.
 */
public class ObjectId {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Chosen once per process; the mask keeps the low 40 bits, five bytes.
     */
    private static final long PROCESS_PART = RANDOM.nextLong() & 0xFFFFFFFFFFL;
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    private final String hex;

    public ObjectId() {
        long seconds = System.currentTimeMillis() / 1000;
        // 8 + 10 + 6 hex digits from 32, 40 and 24 bits. The counter starts random and wraps, e.g.
        // 0x1000000 masks to 000000.
        hex = String.format("%08x%010x%06x", seconds & 0xFFFFFFFFL, PROCESS_PART,
                COUNTER.getAndIncrement() & 0xFFFFFF);
    }

    @Override
    public String toString() {
        return hex;
    }
}
