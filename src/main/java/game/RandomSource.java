package game;

import java.util.Random;

/**
 * The game's clocks and its random numbers.
 * A clock counts milliseconds while it runs. The root clock (no parent) follows
 * System.currentTimeMillis(); a child clock follows its parent's time, so stopping the parent
 * stops the children too. tick() adds the time that passed since the last tick, and elapsed()
 * returns the time reached at the last tick. nextInt() draws from one shared generator.
 */
final class RandomSource {
    private static final Random random = new Random();

    private final RandomSource parent;
    private int time;
    private int last;
    private boolean running;

    RandomSource(RandomSource parent) {
        this.parent = parent;
        // The root clock runs from the start; child clocks wait for start().
        if (parent == null)
            start();
    }

    static int nextInt() {
        return random.nextInt();
    }

    private int source() {
        // The cast keeps only the low 32 bits of the clock, but int subtraction wraps the same
        // way, so the differences in tick() stay right across the wrap.
        return parent == null ? (int) System.currentTimeMillis() : parent.time;
    }

    void start() {
        last = source();
        running = true;
    }

    void stop() {
        // The stop first adds the time run so far, then freezes the clock.
        tick();
        running = false;
    }

    void reset() {
        time = 0;
        last = source();
    }

    void tick() {
        int now = source();
        if (running)
            time += now - last;
        // last moves on even while stopped, so a paused stretch is never counted later.
        last = now;
    }

    int elapsed() {
        return time;
    }
}
