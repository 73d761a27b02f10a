/*
 * Base for world sprites that belong to two structures at once: a doubly linked list through next
 * and prev, ordered by getPriority, where inactive members are skipped, and a grid of cells that
 * GameEngine keeps for neighbour lookups. Moving an active actor goes through moveTo. moveTo
 * relinks the actor when its priority no longer fits between its active neighbours, then asks the
 * engine to move it between cells. Subclasses supply size, hit radius, solidity and a collision
 * filter, and hasNearbyCollision combines these to test a candidate position against the actors in
 * the surrounding cells.
 */
package game;

abstract class Actor
{
    /**
     * Inactive actors stay linked but are skipped by findActivePrev, findActiveNext and
     * hasNearbyCollision; moveTo only stores their position, with no relinking.
     */
    boolean active;
    Actor next;
    Actor prev;
    protected GameEngine world;
    protected long moveStep;
    /**
     * The high word holds x and the low word y, as read by getScreenX and getScreenY.
     */
    long position; // packed fixed-point position
    protected int state;
    protected int layer;
    protected boolean onScreen; // within the visible area plus the radius margin
    byte cellX;
    byte cellY;
    static int instanceCount;

    //integer actor position
    final int getScreenX() { return GameEngine.highWord(position) / (3 << 14); }
    final int getScreenY() { return GameEngine.lowWord(position) / (3 << 14); }

    /**
     * Walks back one call per step, so a long run of inactive actors means an equally deep call
     * stack; returns null when no earlier actor is active.
     */
    final Actor findActivePrev()
    {
        if(prev == null)
            return null;
        if(prev.active)
            return prev;
        
        return prev.findActivePrev(); //recursion right here
    }
    
    /**
     * Same walk as findActivePrev, toward the tail.
     */
    final Actor findActiveNext()
    {
        if(next == null)
            return null;
        if(next.active)
            return next;
        
        return next.findActiveNext(); //recursion right again
    }

    /**
     * Reads the round clock while a round is active and the story clock otherwise.
     */
    static int currentTime()
    {
        if(GameEngine.isRoundActive())
            return GameEngine.roundClock.elapsed();
        return GameEngine.storyClock.elapsed();
    }

    /**
     * Either side may be null, which lets this cut a list at its head or tail.
     */
    static final void link(Actor prev, Actor next)
    {
        if(prev != null) prev.next = next;
        if(next != null) next.prev = prev;
    }

    final Actor nextInCell()
    {
        // A non-negative cellY ends the cell chain; a negative one is passed to
        // GameEngine.spriteAt to fetch the next actor.
        if(cellY >= 0) return null;
        return GameEngine.spriteAt(cellY);
    }

    void removeFromWorld() { GameEngine.removeSprite(this); }

    //x,y checks use fixed point values
    final boolean hasNearbyCollision(long pos)
    {
        Actor self = this;
        
        // Scans the cell of pos plus its eight neighbours, so actors more than one cell away are
        // never tested.
        int posCellX = GameEngine.pixelToCell(GameEngine.highWord(pos));
        int posCellY = GameEngine.pixelToCell(GameEngine.lowWord(pos)); 

        for(int y=posCellY-1; y<=posCellY+1; y++)
            for(int x=posCellX-1; x<=posCellX+1; x++)
                for(Actor actor = GameEngine.spriteInCell(x, y); actor != null; actor = actor.nextInCell())
                    if(actor != self)
                    {
                        long thisPos = pos;
                        boolean otherSolid = actor.isSolid();
                        boolean collides = false;

                        // A non-solid actor never blocks, whichever test self uses.
                        if(!otherSolid)
                            collides = false;
                        else 
                        {
                            // Actors whose usesHitRadius() is true use a distance test against the sum
                            // of their getHitRadius() values and need the other to be on screen; the
                            // rest use axis-aligned boxes from half the summed widths and heights.
                            collides = self.usesHitRadius()?
                                        (actor.active && actor.onScreen && 
                                        GameEngine.isWithinRadius(
                                            GameEngine.subFixed(thisPos, actor.position), 
                                            self.getHitRadius() + actor.getHitRadius())
                                        ) 
                                      :(actor.active && 
                                        GameEngine.abs(GameEngine.highWord(actor.position)-GameEngine.highWord(thisPos)) < (self.getWidth() + actor.getWidth()) / 2 && 
                                        GameEngine.abs(GameEngine.lowWord(actor.position)-GameEngine.lowWord(thisPos)) < (self.getHeight() + actor.getHeight()) / 2 
                                      );

                            // A geometric hit still counts only if self's canCollideWith accepts
                            // the other actor.
                            if(collides)
                                collides = self.canCollideWith(actor);
                        }
                        // Returns on the first hit, so later cells are not scanned.
                        if(collides) 
                            return true;
                    }
        return false;
    }

    Actor(GameEngine world, int layer, int token, long moveStep)
    {
        this.world = world;
        this.state = 0;
        this.layer = layer;
        // Counts as on screen until the first updateOnScreen call recomputes it.
        this.onScreen = true;
        this.moveStep = moveStep;
    }

    //to be overridden by subclasses
    protected int getRadius() { return 1; }
    int getWidth() { return 0; }
    int getHeight(){ return 0; }
    public int getHitRadius() { return 0; }
    public boolean isSolid() { return false; }
    boolean usesHitRadius() { return true; }
    public boolean canCollideWith(Actor actor) { return true; }
    public boolean isExpendable() { return false; }
    public int getPriority() { return 1; }

    /**
     * Widens the visible column and row range by getRadius() on every side; with the default
     * radius 1 and a first visible column of 0, x = -1 still counts as on screen.
     */
    public final void updateOnScreen(int x, int y)
    {
        //set the cached on screen
        int radius = getRadius();
        onScreen = (x >= (GameEngine.firstVisibleColumn-radius) && x<=(GameEngine.lastVisibleColumn+radius)) &&
                (y >= (GameEngine.firstVisibleRow-radius) && y<=(GameEngine.lastVisibleRow+radius));
    }

    public abstract void update();
    public abstract void render();
    public void renderShadow() {};
    public abstract void reset();

    /**
     * moveTo stores the position first, so an actor that is not yet active skips relinking;
     * addSprite then registers it with the engine.
     */
    void setPosition(long pos)
    {
        moveTo(pos);
        GameEngine.addSprite(this);
    }
    void setScreenPosition(int x, int y) { setPosition(GameEngine.cellPosition(x, y)); }

    final void moveTo(long pos)
    {
        // An unchanged position returns before any list or cell work.
        if(position == pos) return;

        // The old position is kept because moveSprite needs it to find the cell the actor is
        // leaving.
        long oldPos = position;
        position = pos;

        if(!active) return; //inactive actor

        //we're actively linked, so reposition ourselves
        Actor actor = this;
        Actor activePrev = actor.findActivePrev(); 
        Actor activeNext = actor.findActiveNext();

        int priority = actor.getPriority();

        //either our activePrev or activeNext priorities are out of order, so reinsert
        if((activeNext != null && activeNext.getPriority() < priority) || 
            (activePrev != null && activePrev.getPriority() > priority))
        {
            // Only when an active neighbour breaks the priority order is the actor unlinked and
            // handed to linkSprite together with its former active neighbours.
            GameEngine.unlinkSprite(actor); //remove actor from list
            GameEngine.linkSprite(actor, activePrev, activeNext); //reinsert actor
        }
        //reinsert into cells
        GameEngine.moveSprite(this, oldPos);
    }
}
