/*
 * Keeps short-lived world actors in a fixed pool of 64 in GameEngine.actorPool, with the live ones
 * packed into slots 0 to pooledCount - 1. spawn takes slot pooledCount, placing an inactive actor
 * raises the count, and removeFromWorld swaps the leaving actor with the last live one and lowers
 * the count. The layer field selects the behaviour: whether the actor dies off screen or after a
 * lifetime, and how it is drawn. frame and value carry per-layer data.
 */
package game;

public final class PooledActor extends Actor {
    /**
     * Slot in GameEngine.actorPool, or -1 for an actor made outside the pool.
     */
    private int poolIndex;
    /**
     * Per-layer data: the lifetime for layer 45, a random int for layer 48, and otherwise the x
     * argument given to spawn.
     */
    protected int frame;
    /**
     * Holds spawn's y argument; the ring and sparks drawing read it.
     */
    protected int value;
    /**
     * Set to Actor.currentTime() by init; both the lifetime checks and the animation progress
     * count from it.
     */
    private int startTime;

    PooledActor(GameEngine engine, int poolIndex) {
        super(engine, 36, 0, 0L);
        this.poolIndex = poolIndex;
    }

    /**
     * When the pool is full, types other than 42 and 45 are dropped. Those two take over the last
     * live actor whose layer is recyclable, searching down from the end, or get a new actor
     * outside the pool if there is none. Example: with 64 live actors, a layer-45 popup reuses
     * slot 63 if that actor's layer is 44.
     */
    static void spawn(int type, int unused, long moveStep, long pos, int x, int y) {
        int slot = -1;
        if(GameEngine.pooledCount < 64) {
            slot = GameEngine.pooledCount;
        } else if(shouldRecycle(type)) {
            return;
        }

        for(int i = GameEngine.pooledCount - 1; slot < 0 && i >= 0; --i) {
            if(shouldRecycle(GameEngine.actorPool[i].layer)) {
                slot = i;
                break;
            }
        }

        if(slot >= 0) {
            // init places an inactive actor, which raises pooledCount, or moves an active one,
            // which leaves the count unchanged.
            GameEngine.actorPool[slot].init(type, 0, moveStep, pos, x, y);
        } else {
            (new PooledActor(GameEngine.instance, -1)).init(type, 0, moveStep, pos, x, y);
        }

    }

    private static boolean shouldRecycle(int type) {
        boolean result;
        switch(type) {
        case 42:
        case 45:
            result = false;
            break;
        default:
            result = true;
        }

        return result;
    }

    static void spawnScorePopup(int x, int y, int data) {
        // Layer 45, with a lifetime of 700 plus randomBelow(400) held in frame and the data in
        // value.
        spawn(45, 0, 0L, GameEngine.packLong(x, y), 700 + GameEngine.randomBelow(400), data);
    }

    static void spawnBlast(long pos, int angle) {
        // Each move-step component uses its own magnitude of 25 minus a fresh readBits(3), so the
        // cosine and sine parts may differ in length.
        spawn(44, 0, GameEngine.packLong(GameEngine.cosScaled(angle, GameEngine.toFixedPoint(25 - GameEngine.readBits(3))), GameEngine.sinScaled(angle, GameEngine.toFixedPoint(25 - GameEngine.readBits(3)))), pos, 0, 0);
    }

    static void spawnSparks(long pos, int data) {
        spawn(48, 0, 0L, pos, GameEngine.randomInt(), data);
    }

    final void setScreenPosition(int screenX, int screenY) {
        super.setScreenPosition(screenX, screenY);
        // Only pooled actors add to the live count.
        if(this.poolIndex >= 0) {
            ++GameEngine.pooledCount;
        }

    }

    final void setPosition(long pos) {
        super.setPosition(pos);
        if(this.poolIndex >= 0) {
            ++GameEngine.pooledCount;
        }

    }

    final void removeFromWorld() {
        super.removeFromWorld();
        if(this.poolIndex >= 0) {
            // swap with the last live entry so live actors stay at the front of the pool
            GameEngine.actorPool[this.poolIndex] = GameEngine.actorPool[GameEngine.pooledCount - 1];
            GameEngine.actorPool[GameEngine.pooledCount - 1] = this;
            // The moved actor must learn its new slot, or its own later removal would swap the
            // wrong entry.
            GameEngine.actorPool[this.poolIndex].poolIndex = this.poolIndex;
            // Example: with pooledCount 5, removing the actor in slot 1 moves slot 4's actor to
            // slot 1 and this one to slot 4, and the count drops to 4.
            this.poolIndex = GameEngine.pooledCount - 1;
            --GameEngine.pooledCount;
        }

    }

    private void init(int layer, int state, long moveStep, long pos, int x, int y) {
        this.layer = layer;
        this.state = state;
        this.moveStep = moveStep;
        this.frame = x;
        this.value = y;
        this.startTime = Actor.currentTime();
        if(!this.active) {
            this.setPosition(pos);
        } else {
            this.moveTo(pos);
        }

    }

    public final void update() {
        int screenX = this.getScreenX();
        int screenY = this.getScreenY();
        this.updateOnScreen(screenX, screenY);
        if(!this.onScreen) {
            boolean removeOffScreen;
            switch(this.layer) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 69:
                removeOffScreen = false;
                break;
            default:
                removeOffScreen = true;
            }

            if(removeOffScreen) {
                this.removeFromWorld();
                return;
            }
        }

        boolean timed;
        switch(this.layer) {
        case 42:
        case 44:
        case 45:
        case 46:
        case 47:
        case 48:
        case 68:
            timed = true;
            break;
        default:
            timed = false;
        }

        if(timed) {
            // Example: a layer-44 actor started at time 1000 is removed by the first update after
            // time 1600.
            int age = Actor.currentTime() - this.startTime;
            // Timed layers die once their age exceeds getLifetime(); layer 45 uses frame as its lifetime.
            if(age > this.getLifetime()) {
                this.removeFromWorld();
                return;
            }
        }

    }

    public final void reset() {
    }

    protected final int getRadius() {
        int radius;
        switch(this.layer) {
        case 6:
        case 7:
        case 8:
            radius = 2;
            break;
        default:
            radius = 1;
        }

        return radius;
    }

    private final int getLifetime() {
        int lifetime;
        switch(this.layer) {
        case 42:
            lifetime = 200;
            break;
        case 44:
            lifetime = 600;
            break;
        case 45:
            // spawnScorePopup sets frame to 700 plus up to 399.
            lifetime = this.frame;
            break;
        case 46:
            lifetime = 400;
            break;
        case 47:
            lifetime = 200;
            break;
        case 48:
            lifetime = 400;
            break;
        case 68:
            lifetime = 1000;
            break;
        default:
            lifetime = 0;
        }

        return lifetime;
    }

    public final int getPriority() {
        int priority;
        switch(this.layer) {
        case 44:
            priority = 2147483642;
            break;
        case 45:
            priority = 2147483646;
            break;
        case 46:
        case 47:
        case 48:
            priority = 0;
            break;
        case 68:
            priority = Integer.MAX_VALUE;
            break;
        default:
            priority = 1;
        }

        return priority;
    }

    /**
     * Each drawing gets the age scaled to the lifetime: 0 to 256 for layers 44 and 46, 0 to 512
     * for 45 and 0 to 16 for 48, while 42 gets age / 50. Layer 47 draws nothing. Example: a
     * layer-44 actor 300 units old passes 300 * 256 / 600 = 128.
     */
    public final void render() {
        switch(this.layer) {
        case 42:
            GameEngine.renderer.drawRing(this, (Actor.currentTime() - this.startTime) / 50, this.value);
            break;
        case 44:
            GameEngine.renderer.drawBlast(this, (Actor.currentTime() - this.startTime << 8) / this.getLifetime());
            break;
        case 45:
            Renderer.drawScorePopup(this, (Actor.currentTime() - this.startTime << 9) / this.getLifetime());
            break;
        case 46:
            GameEngine.renderer.drawSprayDrop(this, (Actor.currentTime() - this.startTime << 8) / this.getLifetime());
            break;
        case 47:
        default:
            break;
        case 48:
            GameEngine.renderer.drawSparks(this, this.frame, this.value, (Actor.currentTime() - this.startTime << 4) / this.getLifetime());
        }

    }

    public final boolean isExpendable() {
        // Every layer counts as expendable except 42 and 45, which spawn also protects from recycling.
        return shouldRecycle(this.layer);
    }
}
