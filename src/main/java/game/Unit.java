/*
 * Implements the game's pieces as one Actor subclass whose behaviour depends on the layer number
 * given to its constructor. Static factories build the layer 9 cursor, layer 10 grid units, layer
 * 11 children, the layer 12 marker, the layer 17 player, layer 18 turrets, the layer 19 spinner
 * and layer 20 mines, and spawnWave builds the wave layers. reset() advances each piece by
 * switching on layer and then on state, canCollideWith applies the effects of a contact between
 * two pieces, and render, renderShadow and getPriority draw them. Timed behaviour counts from
 * phaseStart, which setPhase stamps with GameEngine.roundTick on every state change. Shared
 * statics link the pieces: cursorSlot is moved by both cursor and marker, stateBits keeps a
 * two-bit state per grid cell, and mineCount and mineSlotMask limit and place mines.
 */
package game;

final class Unit extends Actor {
    /**
     * Shared by the layer 9 cursor, which keeps it in 0..4 as a grid cell, and the layer 12
     * marker, which reads it as a 2x4 layout in 0..7. createCursor and createMarker both reset it
     * to 3, so creating either one also moves the slot the other reads.
     */
    static int cursorSlot = 3;
    /**
     * Set from the sign of the step's low word. tryCapture passes it to checkpointCrossed and
     * render passes it to drawCar.
     */
    private boolean facingRight;
    /**
     * For layers 11 and 13 to 15 this marks a unit that has been struck and sent off. Such a unit
     * skips its wandering rolls and is drawn and sorted differently. For the player it marks a
     * hit, and resetPosition clears it.
     */
    private boolean launched;
    /**
     * For a layer 10 unit this is its fuse: it counts down in state 3 and treatment raises it to
     * at most 150. For a layer 11 unit it is a random value 0..3 that is handed to drawCar.
     */
    int timer;
    /**
     * Its meaning depends on layer. For a turret it is one bit (1, 2 or 4) tested against
     * enabledTurretMask, and for a mine it is a signed slot. For a layer 10 unit it counts render
     * calls in state 3 and treatment resets it to 0. For the player it holds the y step of the
     * unit that hit it.
     */
    int variant;
    /**
     * Layer 10 units keep their grid cell 0..4 here, with -1 meaning none yet. Layers 11 and 17
     * reuse it as the last roundTick they handled, so their movement runs at most once per tick.
     */
    private int cellIndex = -1;
    /**
     * Latched when fire is pressed while the cursor is on a cell in state 2, and cleared by any
     * left or right move. While it is set, updateInput raises pendingAction on alternate pairs of
     * ticks.
     */
    private static boolean repeatPending;
    /**
     * Holds the roundTick at which the current state began. Most timers compare roundTick -
     * phaseStart against a count. Layer 15 movement and collision code also restamp it without
     * changing state.
     */
    private int phaseStart;
    // two bits of state per grid cell
    static int stateBits;
    /**
     * Raised by the cursor's updateInput and read by canCollideWith case 9 in the same reset()
     * call. It is cleared only by the cursor's render, after being drawn.
     */
    private static boolean pendingAction;
    /**
     * Heading from a layer 10 unit toward its cell origin, computed once on entering state 1. 0
     * means it has not been computed yet.
     */
    private int cachedHeading;
    /**
     * Also reused by layer. A layer 10 unit drains its fuse at half rate when this is set, and a
     * layer 11 unit uses it to hold still for one tick after a contact. The player sets it while
     * carrying a collected mine until a turret takes it, and turrets start with it set.
     */
    private boolean locked = false;
    /**
     * Mask of the active turret variants. A turret whose bit is clear keeps still in reset() and
     * reports zero width and height.
     */
    static byte enabledTurretMask;
    /**
     * Raised by createMine and lowered only when the player collects a mine in reactTo.
     */
    static int mineCount;
    static int mineSlotMask;

    /**
     * Builds a unit on the given layer with a zero step. The single-instance factories use it and
     * then set position and step themselves.
     */
    private Unit(GameEngine engine, int layer) {
        super(engine, layer, 0, 0L);
    }

    /**
     * Used by spawnAtCell. The unit is always on layer 10 with the given step, and it claims its
     * cell by writing state 1 into stateBits before it has a position.
     */
    private Unit(GameEngine engine, int layer, boolean locked, long velocity, int cell) {
        super(engine, 10, 0, velocity);
        this.locked = locked;
        setStateBits(cell, 1);
        cellIndex = cell;
    }

    /**
     * Used for wave units and children. A layer 13 unit starts in state 0 with phaseStart moved
     * back by randomBelow(10), so its first walk ends that many ticks sooner.
     */
    private Unit(GameEngine engine, int layer, long velocity, int variant) {
        super(engine, layer, 0, velocity);
        if (layer == 13) {
            setPhase(0);
            phaseStart -= GameEngine.randomBelow(10);
        }

        facingRight = GameEngine.lowWord(moveStep) > 0;
        this.variant = variant;
        launched = false;
    }

    /**
     * Spawns one unit of the given layer at screen x 176 and always returns 1. Each try draws a
     * new y and builds a new unit, until hasNearbyCollision reports no overlap. Layer 13 units are
     * also shifted 31 further right when randomBelow(100) exceeds 50, and they walk left at a
     * tenth of 31 per step. Other layers use FixedPoints.walkStep.
     */
    static int spawnWave(GameEngine engine, int layer) {
        int x = GameEngine.toFixedPoint(176) + GameEngine.worldOriginX;
        long pos;
        Unit unit;

        do {
            // y is 96 plus (58 * r) >> 8, with r = nextInt() % 100. For example r = 50 gives 2900
            // >> 8 = 11, so y = 107, and r = 99 gives 118.
            int y = GameEngine.toFixedPoint(96 + (58 * (RandomSource.nextInt() % 100) >> 8)) + GameEngine.worldOriginY;
            pos = GameEngine.packLong(x + (layer == 13 ? GameEngine.randomBelow(100) > 50 ? GameEngine.toFixedPoint(31) : 0 : 0), y);
        } while ((unit = new Unit(engine, layer, layer == 13 ? GameEngine.packLong(GameEngine.toFixedPoint(-31) / 10, 0) : FixedPoints.walkStep, 0))
                .hasNearbyCollision(pos));

        unit.setPosition(pos);
        return 1;
    }

    /**
     * Spawns a layer 11 unit at pos moving by velocity. If the spot is occupied, nothing is placed
     * and nothing is reported.
     */
    static void spawnChild(GameEngine engine, long pos, long velocity, int variant) {
        Unit child;

        if ((child = new Unit(engine, 11, velocity, variant)).hasNearbyCollision(pos)) {
            return;
        }

        child.facingRight = GameEngine.lowWord(velocity) > 0;
        // The & 3 limits the timer to 0..3.
        child.timer = GameEngine.abs(RandomSource.nextInt() & 3);
        child.setPosition(pos);
    }

    /**
     * Claims a free grid cell for a new layer 10 unit and places the unit at pos. Returns null
     * when no cell is free or pos is blocked.
     */
    static Unit spawnAtCell(GameEngine engine, long pos, boolean locked, int fuse) {
        long velocity = FixedPoints.patientStep;
        int cell = -1;

        // The scan starts at randomBelow(500) / 100 and only moves upward, so cells below the
        // start are not tried. If it starts at 3 while cells 3 and 4 are busy, it returns null
        // even when cell 0 is free.
        for (int candidate = GameEngine.randomBelow(500) / 100; candidate < 5; candidate++) {
            if (getCellState(candidate) == 0) {
                cell = candidate;
                break;
            }
        }

        if (cell == -1) {
            return null;
        }

        // This constructor marks the cell as state 1 before the collision check. When the check
        // fails, the cell is freed again and null is returned.
        Unit unit = new Unit(engine, 10, locked, velocity, cell);
        // The fuse is scaled by 1.5 in integer arithmetic: fuse 40 gives 60, and fuse 7 gives 1050
        // / 100 = 10.
        unit.timer = fuse * 150 / 100;
        if (unit.hasNearbyCollision(pos)) {
            setStateBits(cell, 0);
            unit = null;
        } else {
            unit.setPosition(pos);
        }

        return unit;
    }

    /**
     * Creates the layer 9 cursor on cell 3. On a cell that is not in state 2, the cursor is
     * shifted by FixedPoints.cellOffset, the same rule updateInput applies after every move.
     */
    static Unit createCursor(GameEngine engine) {
        Unit unit = new Unit(engine, 9);
        cursorSlot = 3;
        long pos = cellPosition(3);
        if (getCellState(cursorSlot) != 2) {
            pos = GameEngine.addFixed(pos, FixedPoints.cellOffset);
        }

        unit.setPosition(pos);
        return unit;
    }

    /**
     * Creates the layer 12 marker at slot 3. defaultPosition puts that slot in column 3 of the top
     * band: x = 15 + the edge x + 93, y = 67.
     */
    static Unit createMarker(GameEngine engine) {
        Unit unit = new Unit(engine, 12);
        cursorSlot = 3;
        unit.setPosition(defaultPosition());
        return unit;
    }

    /**
     * resetPosition gives the player its start spot, its step and state 0.
     */
    static Unit createPlayer(GameEngine engine) {
        Unit unit = new Unit(engine, 17);
        unit.resetPosition();
        return unit;
    }

    /**
     * Places the player 15 right of rightEdgePoint's x, pointing left. Its y is midway between the
     * low words of the two edge points, less 7: low words 60 and 140 give (200 >> 1) - 7 = 93.
     * Restarting state 0 makes input wait 15 ticks and makes the sprite blink.
     */
    public final void resetPosition() {
        launched = false;
        int x = GameEngine.highWord(GameEngine.rightEdgePoint) + 15;

        int y = GameEngine.lowWord(GameEngine.rightEdgePoint) + GameEngine.lowWord(GameEngine.leftEdgePoint) >> 1;
        if (active) {
            moveTo(GameEngine.packLong(GameEngine.toFixedPoint(x) + GameEngine.worldOriginX, GameEngine.toFixedPoint(y - 7) + GameEngine.worldOriginY));
        } else {
            setPosition(GameEngine.packLong(GameEngine.toFixedPoint(x) + GameEngine.worldOriginX, GameEngine.toFixedPoint(y - 7) + GameEngine.worldOriginY));
        }

        // Uses the same per-axis magnitude as the steps updateInput builds, here toward negative
        // x.
        moveStep = GameEngine.packLong(-10922, 0);
        setPhase(0);
    }

    /**
     * Creates a turret at screen x 0 whose variant is a single bit that enabledTurretMask must
     * contain before the turret moves or has a size. Lane 1 gets bit 2 at y 102. Lane 2 gets bit 4
     * and mirrors the default y of 39 to 204 - 39 = 165. Any other lane gets bit 1 at y 39.
     */
    static Unit createTurret(GameEngine engine, int lane) {
        Unit turret = new Unit(engine, 18);
        turret.variant = lane == 2 ? 4 : lane == 1 ? 2 : 1;
        int y = lane == 1 ? 102 : 39;
        if (lane == 2) {
            y = 204 - y;
        }

        turret.setPosition(GameEngine.packLong(GameEngine.toFixedPoint(0) + GameEngine.worldOriginX, GameEngine.toFixedPoint(y) + GameEngine.worldOriginY));
        turret.locked = true;
        return turret;
    }

    /**
     * Creates a spinner falling straight down by speed per step. reset() case 19 handles its
     * landing, bounce and exit.
     */
    static Unit createSpinner(GameEngine engine, int x, int y, int speed) {
        Unit spinner = new Unit(engine, 19);
        spinner.moveStep = GameEngine.packLong(0, GameEngine.toFixedPoint(speed));
        spinner.setPosition(GameEngine.packLong(GameEngine.toFixedPoint(x) + GameEngine.worldOriginX, GameEngine.toFixedPoint(y) + GameEngine.worldOriginY));
        return spinner;
    }

    /**
     * The number of live mines is capped at 5. mineSlotMask tracks which signed variants are in use
     * via bit 7+variant. The variant lies in -6..-1 or 1..6, so the bits used are 1..6 and 8..13.
     */
    static Unit createMine(GameEngine engine) {
        // A null return means the cap was reached, and mineCount is left unchanged.
        if (mineCount >= 5) {
            return null;
        }

        mineCount++;
        Unit mine = new Unit(engine, 20);
        mine.moveStep = GameEngine.packLong(GameEngine.toFixedPoint(-1), 0);
        do {
            // readBits(8) % 6 + 1 gives a size 1..6, and a second random bit picks the sign,
            // giving twelve possible slots.
            mine.variant = GameEngine.readBits(8) % 6 + 1;
            if (GameEngine.readBits(1) == 0) {
                mine.variant = -mine.variant;
            }
        } while ((mineSlotMask & 1 << 7 + mine.variant) != 0);

        mineSlotMask |= 1 << 7 + mine.variant;
        // Each slot has its own row, y = 102 + 11 * variant: -6 gives 36 and 6 gives 168. The mine
        // starts at x 180.
        mine.setPosition(GameEngine.packLong(GameEngine.toFixedPoint(180) + GameEngine.worldOriginX, GameEngine.toFixedPoint(102 + mine.variant * 11) + GameEngine.worldOriginY));
        return mine;
    }

    /**
     * Layers 9, 10, 16, 19, 20 and any unlisted layer report true. Of these, only 9, 10 and 16 get
     * a nonzero getHitRadius.
     */
    final boolean usesHitRadius() {
        switch (layer) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
                return false;

            default:
                return true;
        }
    }

    /**
     * Layers 9, 10, 16, 19 and any unlisted layer reach the final return.
     */
    final int getHeight() {
        switch (layer) {
            // A turret has a nonzero size only when its variant bit is enabled in enabledTurretMask and
            // it is in state 2. Otherwise it reports 0 and takes part in no hit test.
            case 18: {
                if ((variant & enabledTurretMask) != 0) {
                    if (super.state == 2) {
                        return GameEngine.toFixedPoint(47);
                    }
                }
                return 0;
            }
            case 11:
                return GameEngine.toFixedPoint(34);

            case 12:
                return 21845;

            case 13:
                return 19114;

            case 14:
                return 16384;

            case 15:
                return 32768;

            case 17:
                return 32768;

            case 20:
                return GameEngine.toFixedPoint(9);
        }

        return 19114;
    }

    /**
     * Layers 9, 10, 16, 19 and any unlisted layer reach the final return. A stopped layer 15 unit
     * is 24 wide.
     */
    final int getWidth() {
        switch (layer) {
            case 11:
                return GameEngine.toFixedPoint(19);

            case 12:
                return 21845;

            case 13:
                return 19114;

            case 14:
                return 16384;

            // When moveStep is nonzero, case 15 has no break and falls through to case 17,
            // returning 32768.
            case 15: {
                if (moveStep == 0L) {
                    return GameEngine.toFixedPoint(24);
                }
            }
            case 17:
                return 32768;

            case 18: {
                if ((variant & enabledTurretMask) != 0) {
                    if (super.state == 2) {
                        return GameEngine.toFixedPoint(32);
                    }
                }
                return 0;
            }
            case 20: {
                return GameEngine.toFixedPoint(9);
            }
        }

        return 32768;
    }

    public final void setLocked(boolean flag) {
        locked = flag;
    }

    /**
     * Advances the unit by one step of its layer's behaviour, then updates onScreen from the new
     * screen position. That update comes last, so every onScreen test inside the switch sees the
     * value left by the previous call.
     */
    public final void reset() {
        dispatch:
        switch (layer) {
            case 9:
                // The cursor moves first. The collision check then runs at its new spot with its
                // result unused, so it is called only for what happens on contact.
                updateInput();
                hasNearbyCollision(position);
                break;

            case 10:
                switch (super.state) {
                    case 0: {
                        // In state 0 the unit moves only when next is free. The switch to state 1
                        // tests next even on a blocked tick, once next passes the grid's left x.
                        long next = GameEngine.addFixed(position, moveStep);
                        if (!hasNearbyCollision(next)) {
                            moveTo(next);
                        }

                        if (GameEngine.highWord(next) > GameEngine.cellGridX + GameEngine.worldOriginX) {
                            setPhase(1);
                        }
                        break;
                    }

                    case 1: {
                        if (cachedHeading == 0) {
                            cachedHeading = GameEngine.angleOf(GameEngine.subFixed(cellOrigin(cellIndex), position));
                        }

                        // Steps 8192 along the cached heading, using cos for x and sin for y.
                        long next = GameEngine.addFixed(position,
                                GameEngine.packLong(GameEngine.cosScaled(cachedHeading, 8192), GameEngine.sinScaled(cachedHeading, 8192)));
                        int cell = cellIndexOf(next);
                        long origin = cellOrigin(cellIndexOf(next));
                        // The unit snaps to its cell origin and settles only when the point it
                        // would reach lies within 7 of the origin of the cell it falls in, and
                        // that cell is its own.
                        if (GameEngine.isWithinRadius(GameEngine.highWord(next), GameEngine.lowWord(next), GameEngine.highWord(origin), GameEngine.lowWord(origin), GameEngine.toFixedPoint(7)) &&
                            cell == cellIndex) {
                            next = cellOrigin(cell);
                            setPhase(2);
                        }

                        // Leaving the screen while heading for the cell removes the unit.
                        // removeUnit also frees its cell and lowers patientCount.
                        if (onScreen) {
                            moveTo(next);
                            break;
                        }
                        removeUnit(this);
                        break;
                    }

                    case 2:
                        // After more than 10 ticks settled, the cell switches to state 2 so the
                        // cursor can treat it, and the fuse starts to drain.
                        if (GameEngine.roundTick - phaseStart > 10) {
                            setStateBits(cellIndex, 2);
                            setPhase(3);
                        }
                        break;

                    case 3:
                        // A locked unit skips even ticks, so its fuse loses 2 every other tick,
                        // half the normal rate.
                        if (locked && (GameEngine.roundTick & 1) == 0) {
                            break;
                        }

                        timer -= 2;

                        // Running out costs getPatientLostPenalty, shown 54 above the unit. The
                        // cell goes back to state 1, so spawnAtCell cannot reuse it while render
                        // plays states 5 and 6. State 6 finally frees it.
                        if (timer < 0) {
                            GameEngine.addScore(GameEngine.subFixed(position, GameEngine.packLong(0, GameEngine.toFixedPoint(54))), -GameEngine.getPatientLostPenalty());
                            setPhase(5);
                            setStateBits(cellIndex, 1);
                        }
                        break;

                    case 4: {
                        // State 4 follows a full treatment. The unit moves by (1, -2) each step
                        // for 11 ticks, then state 7 leaves by FixedPoints.patientExitStep and
                        // removes the unit off screen.
                        long step = GameEngine.packLong(GameEngine.toFixedPoint(1), GameEngine.toFixedPoint(-2));
                        moveTo(GameEngine.addFixed(position, step));

                        if (GameEngine.roundTick - phaseStart > 10) {
                            setPhase(7);
                        }
                        break;
                    }

                    case 7:
                        moveTo(GameEngine.addFixed(position, FixedPoints.patientExitStep));
                        if (!onScreen) {
                            removeUnit(this);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 11:
                // cellIndex acts as a per-tick stamp here. A locked unit skips its move in this
                // call and is unlocked, so one contact holds it for a single tick.
                if (!locked && cellIndex != GameEngine.roundTick) {
                    cellIndex = GameEngine.roundTick;
                    long next = GameEngine.addFixed(position, moveStep);
                    // Off screen, the unit is unlinked from world when currentGame is 0 and
                    // removed with removeFromWorld otherwise. In both cases it does not move.
                    if (!onScreen) {
                        if (GameEngine.currentGame == 0) {
                            world.unlinkObject(this);
                            break;
                        }
                        removeFromWorld();
                        break;
                    }

                    // An unlaunched unit stays put when next is blocked. A launched one moves
                    // regardless.
                    if (!launched && hasNearbyCollision(next)) {
                        break;
                    }
                    moveTo(next);
                    break;
                }

                locked = false;
                break;

            case 12:
                // State 0 only takes input. State 1 follows the step that tryCapture copied from a
                // layer 11 unit until it leaves the screen. It then returns to slot 3 in state 2,
                // which goes back to 0 after more than 30 ticks.
                switch (super.state) {
                    case 0:
                        break;

                    case 1: {
                        long next = GameEngine.addFixed(position, moveStep);
                        if (!onScreen) {
                            setPhase(2);
                            cursorSlot = 3;
                            moveTo(defaultPosition());
                            // Both exits leave the whole outer switch, skipping updateInput and
                            // setCheckpoint. Only states 0 and 2 fall through to input handling.
                            break dispatch;
                        }

                        moveTo(next);
                        break dispatch;
                    }

                    case 2:
                        if (phaseStart + 30 < GameEngine.roundTick) {
                            setPhase(0);
                        }
                        break;

                    default:
                        break dispatch;
                }

                updateInput();

                // The checkpoint follows the marker. cursorSlot < 4 tells whether the marker is in
                // the top band.
                GameEngine.setCheckpoint(position, cursorSlot < 4);
                break;

            case 13: {
                if (!launched) {
                    // Layer 13 units alternate between walking in state 0 and pausing in state 1.
                    // A pause ends after more than 15 ticks and a walk after more than 20.
                    if (phaseStart + (super.state == 1 ? 15 : 20) < GameEngine.roundTick) {
                        // When a pause ends, a roll below the threshold reverses the unit and
                        // starts a new pause instead of a walk. The threshold is 20 when heading
                        // left and 80 when heading right. The turn happens only while the unit's x
                        // is at or right of leftEdgePoint's x.
                        int roll = GameEngine.readBits(7);
                        int threshold = GameEngine.highWord(moveStep) < 0 ? 20 : 80;

                        if (super.state == 1 && roll < threshold &&
                            GameEngine.fromFixedPoint(GameEngine.highWord(position) - GameEngine.worldOriginX) >= GameEngine.highWord(GameEngine.leftEdgePoint)) {
                            setPhase(1);
                            moveStep = GameEngine.rotateVector(moveStep, 180);
                            // If the turn would send it right while it is already past rightEdgePoint,
                            // it is rotated back, so it never heads further out.
                            if (GameEngine.fromFixedPoint(GameEngine.highWord(position) - GameEngine.worldOriginX) > GameEngine.highWord(GameEngine.rightEdgePoint) &&
                                GameEngine.highWord(moveStep) > 0) {
                                moveStep = GameEngine.rotateVector(moveStep, 180);
                            }
                            break;
                        }

                        // Otherwise the state flips between 0 and 1, and a unit that has just
                        // paused does not move in this call.
                        setPhase(super.state ^ 1);
                    }

                    if (super.state == 1) {
                        break;
                    }
                }

                // Because the flip needs more than 20 ticks, a walking unit stands still on the
                // tick where exactly 20 have passed. Launched units always use moveStep.
                long next = GameEngine.addFixed(position, !launched && GameEngine.roundTick - phaseStart >= 20 ? 0L : moveStep);
                // Passing leftEdgePoint's x from right to left, in view coordinates, scores
                // getEscortPassPoints 15 above the unit. The test compares position with next, so
                // it fires only on the tick of the crossing.
                if (GameEngine.fromFixedPoint(GameEngine.highWord(position)) - GameEngine.viewLeft > GameEngine.highWord(GameEngine.leftEdgePoint) &&
                    GameEngine.fromFixedPoint(GameEngine.highWord(next)) - GameEngine.viewLeft <= GameEngine.highWord(GameEngine.leftEdgePoint)) {
                    GameEngine.addScore(GameEngine.subFixed(position, GameEngine.packLong(0, GameEngine.toFixedPoint(15))), GameEngine.getEscortPassPoints());
                }

                // A launched unit is removed once off screen, any unit is removed once left of
                // worldOriginX, and otherwise it moves only when next is free.
                if (!onScreen && launched) {
                    GameEngine.removeActor(this);
                } else if (GameEngine.fromFixedPoint(GameEngine.highWord(position) - GameEngine.worldOriginX) < 0) {
                    GameEngine.removeActor(this);
                } else if (!hasNearbyCollision(next)) {
                    moveTo(next);
                }
                break;
            }

            case 14: {
                // Each call, an unlaunched layer 14 unit rolls 0..99. Below 10, a stopped unit
                // starts walking at FixedPoints.walkStep and a walking unit stops. It then moves
                // at twice moveStep.
                if (!launched) {
                    int roll = GameEngine.randomBelow(100);
                    if (moveStep == 0L && roll < 10) {
                        moveStep = FixedPoints.walkStep;
                    } else if (moveStep != 0L && roll < 10) {
                        moveStep = 0L;
                    }
                }

                long next = GameEngine.addFixed(position, GameEngine.mulFixed(moveStep, 2));
                // Scores the same edge crossing as layer 13, shown 17 above the unit.
                if (GameEngine.fromFixedPoint(GameEngine.highWord(position)) - GameEngine.viewLeft > GameEngine.highWord(GameEngine.leftEdgePoint) &&
                    GameEngine.fromFixedPoint(GameEngine.highWord(next)) - GameEngine.viewLeft <= GameEngine.highWord(GameEngine.leftEdgePoint)) {
                    GameEngine.addScore(GameEngine.subFixed(position, GameEngine.packLong(0, GameEngine.toFixedPoint(17))), GameEngine.getEscortPassPoints());
                }

                if (!onScreen) {
                    GameEngine.removeActor(this);
                } else if (!hasNearbyCollision(next)) {
                    moveTo(next);
                }
                break;
            }

            case 15: {
                // next is taken before the roll, so a start or stop shows from the next call.
                long next = GameEngine.addFixed(position, moveStep);
                // A change is allowed only after more than 10 ticks since the last one. A stopped
                // unit starts on a roll below 12, a walking one stops on a roll below 3, and each
                // change restarts the wait.
                if (!launched && GameEngine.roundTick - phaseStart > 10) {
                    int roll = GameEngine.randomBelow(100);
                    if (moveStep == 0L && roll < 12) {
                        moveStep = FixedPoints.walkStep;
                        phaseStart = GameEngine.roundTick;
                    } else if (moveStep != 0L && roll < 3) {
                        moveStep = 0L;
                        phaseStart = GameEngine.roundTick;
                    }
                }

                if (GameEngine.fromFixedPoint(GameEngine.highWord(position)) - GameEngine.viewLeft > GameEngine.highWord(GameEngine.leftEdgePoint) &&
                    GameEngine.fromFixedPoint(GameEngine.highWord(next)) - GameEngine.viewLeft <= GameEngine.highWord(GameEngine.leftEdgePoint)) {
                    GameEngine.addScore(GameEngine.subFixed(position, GameEngine.packLong(0, GameEngine.toFixedPoint(29))), GameEngine.getEscortPassPoints());
                }

                if (!onScreen) {
                    GameEngine.removeActor(this);
                } else if (!hasNearbyCollision(next)) {
                    moveTo(next);
                }
                break;
            }

            case 17:
                switch (super.state) {
                    case 0:
                        updateInput();
                        break;

                    case 1:
                        // Moves at most once per roundTick, with cellIndex as the stamp.
                        if (cellIndex != GameEngine.roundTick) {
                            cellIndex = GameEngine.roundTick;
                            updateInput();

                            long next = GameEngine.addFixed(position, moveStep);
                            int screenX = GameEngine.fromFixedPoint(GameEngine.highWord(next) - GameEngine.worldOriginX);
                            int screenY = GameEngine.fromFixedPoint(GameEngine.lowWord(next) - GameEngine.worldOriginY);
                            // The step is taken only while next stays in the screen box from
                            // leftEdgePoint's x + 15 to 176 across and 0 to 204 down, and the
                            // actor is active. The collision check runs for its contact effects
                            // and never blocks the move.
                            if (screenX >= GameEngine.highWord(GameEngine.leftEdgePoint) + 15 && screenY >= 0 && screenX <= 176 && screenY <= 204 &&
                                active) {
                                hasNearbyCollision(next);
                                moveTo(next);
                            }
                        }
                        break;

                    case 2:
                        // State 2 starts when a layer 11 unit hits the player in reactTo. After
                        // more than 15 ticks the player respawns in state 0 with its carry flag
                        // cleared.
                        if (GameEngine.roundTick - phaseStart > 15) {
                            resetPosition();
                            locked = false;
                            setPhase(0);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 18:
                // A turret slides in during state 0 and waits 4 ticks in state 1. State 2 is its
                // only state with a size, and it leaves that state only through reactToTrigger. It
                // waits 4 ticks in state 3 and slides out in state 4. While its bit is clear it
                // keeps still.
                if ((variant & enabledTurretMask) != 0) {
                    switch (super.state) {
                        case 0: {
                            // x grows by a sixteenth of the edge x per tick, so it is halfway at 8
                            // ticks. The change of state needs more than 16 ticks, so the last
                            // step lands at 17 sixteenths.
                            int x = GameEngine.toFixedPoint(GameEngine.highWord(GameEngine.leftEdgePoint)) / 16 * (GameEngine.roundTick - phaseStart) + GameEngine.worldOriginX;
                            moveTo(GameEngine.packLong(x, GameEngine.lowWord(position)));
                            if (GameEngine.roundTick - phaseStart > 16) {
                                // Inside this branch enabledTurretMask still matches, so this always
                                // picks 1; state 5 is only reached some other way.
                                setPhase((variant & enabledTurretMask) != 0 ? 1 : 5);
                            }
                            break;
                        }

                        case 1:
                            if (GameEngine.roundTick - phaseStart >= 4) {
                                setPhase(2);
                            }
                            break;

                        case 3:
                            if (GameEngine.roundTick - phaseStart >= 4) {
                                setPhase(4);
                            }
                            break;

                        case 4: {
                            // State 4 slides back the same way. x reaches 0 at 16 ticks and keeps
                            // going below 0 until state 0 resumes after more than 25.
                            int x = GameEngine.toFixedPoint(GameEngine.highWord(GameEngine.leftEdgePoint))
                                    - GameEngine.toFixedPoint(GameEngine.highWord(GameEngine.leftEdgePoint)) / 16 * (GameEngine.roundTick - phaseStart) + GameEngine.worldOriginX;
                            moveTo(GameEngine.packLong(x, GameEngine.lowWord(position)));
                            if (GameEngine.roundTick - phaseStart > 25) {
                                setPhase(0);
                            }
                            break;
                        }

                        case 5:
                            if ((variant & enabledTurretMask) != 0) {
                                setPhase(1);
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 19: {
                if (super.state == 0) {
                    // State 0 falls by moveStep. Once next goes below y 177, it fires one blast
                    // aimed near -90 or near -270, chosen by a random bit. Its vertical speed v
                    // then becomes a slower step (v / 6, v / 5): v = 60 gives (10, 12). It still
                    // moves to next in that call.
                    long next = GameEngine.addFixed(position, moveStep);
                    if (GameEngine.lowWord(next) > GameEngine.toFixedPoint(177) + GameEngine.worldOriginY) {
                        if (GameEngine.readBits(1) == 0) {
                            PooledActor.spawnBlast(position, -90 - GameEngine.readBits(5));
                        } else {
                            PooledActor.spawnBlast(position, -270 + GameEngine.readBits(5));
                        }

                        moveStep = GameEngine.packLong(GameEngine.lowWord(moveStep) / 6, GameEngine.lowWord(moveStep) / 5);
                        setPhase(1);
                    }

                    moveTo(next);
                    break;
                }

                if (super.state == 1) {
                    // Bursts of four blasts fire at 1, 11 and 21 ticks into state 1. The burst at
                    // 21 fires before the switch to state 2 in the same call.
                    if ((GameEngine.roundTick - phaseStart - 1) % 10 == 0) {
                        PooledActor.spawnBlast(position, -90 - GameEngine.readBits(5));
                        PooledActor.spawnBlast(position, -270 + GameEngine.readBits(5));
                        PooledActor.spawnBlast(position, -90 - GameEngine.readBits(6));
                        PooledActor.spawnBlast(position, -270 + GameEngine.readBits(6));
                    }

                    if (GameEngine.roundTick - phaseStart > 20) {
                        setPhase(2);
                    }

                    moveTo(GameEngine.addFixed(position, moveStep));
                    break;
                }

                if (super.state == 2) {
                    if (GameEngine.roundTick - phaseStart > 20) {
                        // After more than 20 still ticks it leaves at angle 20 + randomBelow(50)
                        // with magnitude 2, taking sin for x and cos for y.
                        int speed = GameEngine.randomBelow(50) + 20;
                        moveStep = GameEngine.packLong(GameEngine.sinScaled(speed, GameEngine.toFixedPoint(2)), GameEngine.cosScaled(speed, GameEngine.toFixedPoint(2)));
                        setPhase(3);
                    }
                    break;
                }

                if (super.state == 3) {
                    long next = GameEngine.addFixed(position, moveStep);
                    moveTo(next);
                    // It is removed once next is past 237 in screen y or past 186 in screen x.
                    if (GameEngine.fromFixedPoint(GameEngine.lowWord(next) - GameEngine.worldOriginY) <= 237 &&
                        GameEngine.fromFixedPoint(GameEngine.highWord(next) - GameEngine.worldOriginX) - 10 <= 176) {
                        break;
                    }
                    removeFromWorld();
                }
                break;
            }

            case 20: {
                // A mine slides left by 1 each call. It stops for good once its screen x falls
                // below 170 plus a value 0..4 that is drawn again on each call.
                long next = GameEngine.addFixed(position, moveStep);
                moveTo(next);
                if (GameEngine.fromFixedPoint(GameEngine.highWord(next) - GameEngine.worldOriginX) < 170 + GameEngine.readBits(6) % 5) {
                    moveStep = 0L;
                }
                break;
            }

            default:
                break;
        }

        updateOnScreen(getScreenX(), getScreenY());
    }

    /**
     * All stepping is done in reset().
     */
    public final void update() {
    }

    /**
     * Only the cursor, layer 10 and layer 16 have a hit radius. Every other layer reports 0.
     */
    public final int getHitRadius() {
        switch (layer) {
            case 9:
                return 21845;

            case 10:
            case 16:
                return 19114;
        }

        return 0;
    }

    /**
     * Layer 10 units are solid only while settled in states 2 and 3, so units arriving or leaving
     * pass through. Spinners are never solid.
     */
    public final boolean isSolid() {
        if (layer == 10) {
            if (super.state != 2 && super.state != 3) {
                return false;
            }
            return true;
        }

        if (layer == 19) {
            return false;
        }

        return true;
    }

    /**
     * Decides whether contact between this unit and actor counts, and applies that contact's
     * effects, often to the other unit. Actors that are not Units never count.
     */
    public final boolean canCollideWith(Actor actor) {
        if (!(actor instanceof Unit)) {
            return false;
        }

        Unit other = (Unit) actor;
        switch (layer) {
            case 9: {
                // The cursor reacts only to the layer 10 unit in the selected cell. If
                // pendingAction is raised and that unit is in state 3, its fuse gains 18, capped
                // at 150. For example 140 + 18 = 158 is capped to 150, which saves the unit: its
                // cell returns to state 1, it leaves through state 4, and getPatientSavedPoints is
                // scored.
                if (other.layer == 10 && other.cellIndex == cursorSlot) {
                    if (pendingAction) {
                        if (other.state == 3) {
                            other.timer += 18;
                            other.variant = 0;

                            other.timer = GameEngine.min(150, other.timer);
                            if (other.timer == 150) {
                                setStateBits(other.cellIndex, 1);
                                other.setPhase(4);
                                other.moveStep = FixedPoints.patientStep;
                                GameEngine.addScore(GameEngine.subFixed(other.position, GameEngine.packLong(0, GameEngine.toFixedPoint(54))), GameEngine.getPatientSavedPoints());
                            }

                            if ((GameEngine.roundTick & 1) == 0) {
                                GameEngine.drawSparkles(GameEngine.packLong(GameEngine.highWord(other.position), GameEngine.lowWord(other.position) - GameEngine.toFixedPoint(7)));
                            }
                        }
                    }

                    // The hovered unit is recorded whether or not any treatment took place.
                    GameEngine.hoveredUnit = other;
                    return true;
                }
                return false;
            }

            case 11: {
                // This is the layer 11 side. Layers 13, 14 and 15 are targets that it strikes, and
                // other layers are handled case by case.
                int otherLayer = other.layer;
                if (otherLayer != 13 && otherLayer != 14 && otherLayer != 15) {
                    if (otherLayer == 12) {
                        // Against an unlaunched marker, this unit holds for a tick and the marker
                        // runs tryCapture on it. Against a launched marker, contact counts only
                        // while the marker's step points to negative y.
                        if (!other.launched) {
                            locked = true;
                            other.tryCapture(this);
                            return true;
                        }
                        if (GameEngine.lowWord(other.moveStep) >= 0) {
                            return false;
                        }
                        return true;
                    }

                    // The check below repeats this one, so that later copy is never reached with a
                    // different result.
                    if (otherLayer == 11 && !other.launched) {
                        locked = true;
                        moveStep = other.moveStep;
                        return true;
                    }

                    // Contact with the player is settled by the player's reactTo.
                    if (other.layer == 17) {
                        return other.reactTo(this);
                    }

                    if (other.layer == 11 && !other.launched) {
                        locked = true;
                        moveStep = other.moveStep;
                        return true;
                    }
                    return false;
                }

                // Striking an unlaunched target costs getHitPenalty and holds this unit for a
                // tick. The target is launched with this unit's step, y part doubled: (a, b)
                // becomes (a, 2b).
                if (!other.launched) {
                    GameEngine.addScore(position, -GameEngine.getHitPenalty());
                    locked = true;
                    other.launched = true;
                    other.phaseStart = GameEngine.roundTick;

                    long velocity = moveStep;
                    other.moveStep = GameEngine.packLong(GameEngine.highWord(velocity), GameEngine.lowWord(velocity) << 1);
                    return true;
                }
                // An already launched target counts only while its y step is negative.
                if (GameEngine.lowWord(other.moveStep) >= 0) {
                    return false;
                }
                return true;
            }

            case 12:
                return tryCapture(other);

            case 13:
            case 14:
            case 15: {
                // When two layer 15 units touch, the one further left, or this one when x is
                // equal, starts walking and restarts its 10-tick wait. Contacts of layers 13 and
                // 14 never count.
                if (other.layer == 15 && layer == 15) {
                    if (GameEngine.highWord(position) > GameEngine.highWord(other.position)) {
                        other.moveStep = FixedPoints.walkStep;
                        other.phaseStart = GameEngine.roundTick;
                    } else {
                        moveStep = FixedPoints.walkStep;
                        phaseStart = GameEngine.roundTick;
                    }
                    return true;
                }
                return false;
            }

            case 16:
                return false;

            case 17:
                return reactTo(other);

            case 18:
                return reactToTrigger(other);

            default:
                return false;
        }
    }

    public final void render() {
        switch (layer) {
            case 9:
                // pendingAction is cleared only here, after the cursor has been drawn with it.
                GameEngine.renderer.drawCursor(position, pendingAction, getCellState(cursorSlot) == 2);
                pendingAction = false;
                return;

            case 10: {
                int x = GameEngine.fromFixedPoint(GameEngine.highWord(position));
                int y = GameEngine.fromFixedPoint(GameEngine.lowWord(position));
                // States 5 and 6 advance here, not in reset(). Each draws a label bar whose return
                // value ends the state: 5 then goes to 6, and 6 removes the unit and frees its
                // cell.
                switch (super.state) {
                    case 0:
                    case 1:
                        GameEngine.renderer.drawEntry(x, y, moveStep);
                        return;

                    case 2:
                        Renderer.drawDisc(x, y, false);
                        GameEngine.renderer.drawSlot(x, y);
                        return;

                    case 3:
                        Renderer.drawDisc(x, y, true);
                        GameEngine.renderer.drawFlag(x, y, variant < 3);
                        GameEngine.renderer.drawBarUnlessHovered(this, x, y);
                        // Counts render calls in state 3. drawFlag gets true for the first three
                        // calls after a treatment reset variant to 0.
                        variant++;
                        return;

                    case 4:
                        Renderer.drawDisc(x, y, false);
                        GameEngine.renderer.drawFloatingLabel(x, y, phaseStart);
                        return;

                    case 5: {
                        boolean done = Renderer.drawLabelBar(x, y, GameEngine.roundTick - phaseStart, true);
                        GameEngine.renderer.drawFlag(x, y, false);
                        if (done) {
                            setPhase(6);
                        }
                        return;
                    }

                    case 6: {
                        int elapsed = GameEngine.roundTick - phaseStart;
                        boolean done = Renderer.drawLabelBar(x, y, elapsed, false);
                        GameEngine.renderer.clipToLabelBar(x, y, phaseStart);
                        // The flag sinks one unit every three ticks inside the clip from
                        // clipToLabelBar, and the clip is reset straight after.
                        GameEngine.renderer.drawFlag(x, y + elapsed / 3, false);
                        GameEngine.renderer.resetClip();
                        if (done) {
                            removeUnit(this);
                        }
                        return;
                    }

                    case 7:
                        GameEngine.renderer.drawPanel(x, y);
                        return;

                    default:
                        return;
                }
            }

            case 11:
                // A launched unit with a negative y step is drawn with (roundTick - phaseStart) <<
                // 12 taken off its packed position. That amount sits in the low word, y, and grows
                // with time since the launch.
                GameEngine.renderer.drawCar(launched && GameEngine.lowWord(moveStep) < 0
                        ? GameEngine.subFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position, facingRight, timer);
                return;

            case 12:
                GameEngine.renderer.drawBlinkMarker(position, cursorSlot < 4, super.state);
                return;

            case 13:
                GameEngine.renderer.drawUnitAt(launched && GameEngine.lowWord(moveStep) < 0
                        ? GameEngine.subFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position, phaseStart,
                        launched || super.state == 0, !launched, GameEngine.highWord(moveStep) > 0);
                return;

            case 14:
                GameEngine.renderer.drawRotatingMarker(launched && GameEngine.lowWord(moveStep) < 0
                        ? GameEngine.subFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position, phaseStart);
                return;

            case 15:
                GameEngine.renderer.drawPlayerMarker(launched && GameEngine.lowWord(moveStep) < 0
                        ? GameEngine.subFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position, moveStep == 0L || launched);
                return;

            case 16:
                return;

            case 17:
                // blinks while respawning
                if (super.state != 2 && (super.state != 0 || GameEngine.roundTick - phaseStart >= 15) || GameEngine.roundTick / 2 % 2 != 0) {
                    // The values match the keypad bits: 8 left, 2 right, 1 up, 4 down. A zero step
                    // keeps 8.
                    int direction = 8;
                    if (GameEngine.highWord(moveStep) == 0) {
                        if (GameEngine.lowWord(moveStep) > 0) {
                            direction = 4;
                        } else if (GameEngine.lowWord(moveStep) < 0) {
                            direction = 1;
                        }
                    } else if (GameEngine.highWord(moveStep) < 0) {
                        direction = 8;
                    } else {
                        direction = 2;
                    }

                    GameEngine.renderer.drawSpriteSet(GameEngine.highWord(position), GameEngine.lowWord(position), direction, locked);
                    return;
                }
                break;

            case 18: {
                // The frame counts down 3..0 in state 1, is 0 in state 2, counts up 0..3 in state
                // 3 and is -1 otherwise. States 1 and 3 each last four ticks.
                int frame = super.state == 1 ? 3 - (GameEngine.roundTick - phaseStart) : super.state == 2 ? 0 : super.state == 3 ? GameEngine.roundTick - phaseStart : -1;

                GameEngine.renderer.drawButton(GameEngine.highWord(position), GameEngine.lowWord(position), frame);
                return;
            }

            case 19: {
                if (super.state != 3) {
                    int bounce = 0;
                    if (super.state == 1) {
                        int elapsed = GameEngine.roundTick - phaseStart;
                        // The bounce is minus the absolute sine of elapsed * 18, scaled by (20 -
                        // elapsed) >> 1. The scale shrinks from 10 at the start to 0 at 20 ticks,
                        // and at 6 ticks it is 7.
                        bounce = -GameEngine.abs(GameEngine.sinScaled(elapsed * 18, 20 - elapsed >> 1));
                    }

                    GameEngine.renderer.drawIcon(GameEngine.fromFixedPoint(GameEngine.highWord(position)), GameEngine.fromFixedPoint(GameEngine.lowWord(position)) + bounce);
                    return;
                }

                GameEngine.renderer.drawEntryWithPanel(GameEngine.fromFixedPoint(GameEngine.highWord(position)), GameEngine.fromFixedPoint(GameEngine.lowWord(position)), moveStep, false);
                return;
            }

            case 20:
                GameEngine.renderer.drawToggle(GameEngine.fromFixedPoint(GameEngine.highWord(position)), GameEngine.fromFixedPoint(GameEngine.lowWord(position)), moveStep != 0L);
                break;

            default:
                break;
        }
    }

    /**
     * Shadows use the opposite test from render. A launched unit with a positive y step has
     * elapsed << 12 added to its shadow position.
     */
    public final void renderShadow() {
        switch (layer) {
            case 11:
                GameEngine.renderer.drawRectShadow(launched && GameEngine.lowWord(moveStep) > 0
                        ? GameEngine.addFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position);
                return;

            case 13:
                Renderer.drawUnitShadow(launched && GameEngine.lowWord(moveStep) > 0
                        ? GameEngine.addFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position, phaseStart,
                        launched || super.state == 0, !launched);
                return;

            case 14:
                Renderer.drawSmallShadow(launched && GameEngine.lowWord(moveStep) > 0
                        ? GameEngine.addFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position);
                return;

            case 15:
                Renderer.drawShadowAt(launched && GameEngine.lowWord(moveStep) > 0
                        ? GameEngine.addFixed(position, (long) (GameEngine.roundTick - phaseStart << 12)) : position);
                return;

            case 19:
                Renderer.drawShadowOval(GameEngine.fromFixedPoint(GameEngine.highWord(position)), GameEngine.fromFixedPoint(GameEngine.lowWord(position)));
                break;

            default:
                break;
        }
    }

    /**
     * Draw-order key built from the y in the position. The cursor is 2 higher than plain y, and a
     * launched layer 11 unit gets 1000 extra. Launched layers 13, 14 and 15 add 7, 8 or 14, plus
     * another 1000 once their y exceeds leftEdgePoint's low word.
     */
    public final int getPriority() {
        int lift;

        switch (layer) {
            case 9:
                return GameEngine.lowWord(position) + 2;

            case 10:
            default:
                return GameEngine.lowWord(position);

            case 11:
                if (launched) {
                    return 1000 + GameEngine.lowWord(position);
                }

                return GameEngine.lowWord(position);

            case 13: {
                int y = GameEngine.lowWord(position);

                lift = 0;
                if (launched) {
                    lift = 7 + (GameEngine.lowWord(position) > GameEngine.lowWord(GameEngine.leftEdgePoint) ? 1000 : 0);
                }

                return y + lift;
            }

            case 14: {
                int y = GameEngine.lowWord(position);

                lift = 0;
                if (launched) {
                    lift = 8 + (GameEngine.lowWord(position) > GameEngine.lowWord(GameEngine.leftEdgePoint) ? 1000 : 0);
                }

                return y + lift;
            }

            case 15: {
                int y = GameEngine.lowWord(position);

                lift = 0;
                if (launched) {
                    lift = 14 + (GameEngine.lowWord(position) > GameEngine.lowWord(GameEngine.leftEdgePoint) ? 1000 : 0);
                }

                return y + lift;
            }
        }
    }

    private void updateInput() {
        switch (layer) {
            case 9: {
                // Bit 2 moves one cell right up to cell 4, and bit 8 one cell left down to cell 0.
                // At either end the method returns before moving or clearing input.
                int buttons = GameEngine.readKeypadDirections(false) | GameEngine.getPressedDirection();

                if ((buttons & 2) != 0) {
                    repeatPending = false;
                    if (cursorSlot == 4) {
                        return;
                    }
                    cursorSlot++;
                } else if ((buttons & 8) != 0) {
                    repeatPending = false;
                    if (cursorSlot == 0) {
                        return;
                    }
                    cursorSlot--;
                }

                long pos = cellPosition(cursorSlot);

                // Off a ready cell the cursor is shifted by FixedPoints.cellOffset. On a ready
                // cell, fire latches repeatPending, and pendingAction is raised on ticks where
                // roundTick / 2 is even: ticks 4 and 5 qualify, 6 and 7 do not.
                if (getCellState(cursorSlot) != 2) {
                    pos = GameEngine.addFixed(pos, FixedPoints.cellOffset);
                } else {
                    if (GameEngine.isFirePressed()) {
                        repeatPending = true;
                    }

                    if (repeatPending && (GameEngine.roundTick / 2 & 1) == 0) {
                        pendingAction = true;
                    }
                }

                moveTo(pos);
                GameEngine.clearPressed();
                GameEngine.clearHeldKeys();
                return;
            }

            case 12: {
                int buttons = GameEngine.readKeypadDirections(false) | GameEngine.getPressedDirection();

                if (buttons != 0) {
                    int previous = cursorSlot;

                    // For example, slot 5 (column 1 of the lower row) with bit 1 becomes slot 1,
                    // and slot 3 ignores bit 2.
                    if ((buttons & 2) != 0) {
                        // cursorSlot is kept within a 4-wide row (mod 4). Bits 1 and 4 switch between
                        // rows 0..3 and 4..7.
                        if (cursorSlot % 4 != 3) {
                            cursorSlot++;
                        }
                    } else if ((buttons & 8) != 0 && cursorSlot % 4 != 0) {
                        cursorSlot--;
                    }

                    if ((buttons & 1) != 0) {
                        if (cursorSlot > 3) {
                            cursorSlot -= 4;
                        }
                    } else if ((buttons & 4) != 0 && cursorSlot < 4) {
                        cursorSlot += 4;
                    }

                    if (previous != cursorSlot) {
                        int savedStart = phaseStart;
                        int savedState = super.state;

                        // If the new spot collides, the move is undone. The collision check may
                        // have changed moveStep, phase and state through tryCapture, so those are
                        // restored too (moveStep to 0).
                        if (hasNearbyCollision(defaultPosition())) {
                            cursorSlot = previous;
                            moveStep = 0L;
                            phaseStart = savedStart;
                            super.state = savedState;
                        } else {
                            moveTo(defaultPosition());
                        }
                    }

                    GameEngine.clearHeldKeys();
                    GameEngine.clearPressed();
                }
                return;
            }

            case 17: {
                int buttons = GameEngine.readKeypadDirections(false) | GameEngine.getPressedDirection();

                if (buttons != 0) {
                    // In state 0, input is ignored until more than 15 ticks have passed. The first
                    // accepted press switches to state 1. Held keys are cleared either way.
                    if (super.state != 0 || GameEngine.roundTick - phaseStart > 15 && buttons != 0) {
                        if (super.state == 0) {
                            setPhase(1);
                        }

                        // no diagonal moves: keep only the horizontal bits
                        if (GameEngine.dirX(buttons) != 0) {
                            buttons &= 0xa;
                        }

                        // Each axis step is 10922 times the dirX or dirY of the remaining bits.
                        moveStep = GameEngine.packLong(GameEngine.dirX(buttons) * 10922, GameEngine.dirY(buttons) * 10922);
                    }

                    GameEngine.clearHeldKeys();
                    GameEngine.clearPressed();
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Called on the marker with a layer 11 unit. If that unit has crossed the checkpoint, it is
     * launched back at four times its step, turned 180 + randomBelow(60) - 30, and launch points
     * are scored at the marker. Otherwise a marker not in state 2 copies the unit's step and
     * starts state 1, moving with it. Every layer 11 contact counts.
     */
    private boolean tryCapture(Unit other) {
        if (other.layer == 11) {
            if (GameEngine.checkpointCrossed(other.position, other.facingRight)) {
                other.launched = true;
                other.phaseStart = GameEngine.roundTick;
                long velocity = GameEngine.mulFixed(other.moveStep, 4);
                GameEngine.addScore(position, GameEngine.getLaunchPoints());
                other.moveStep = GameEngine.rotateVector(velocity, 180 + GameEngine.randomBelow(60) - 30);
            } else if (super.state != 2) {
                moveStep = other.moveStep;
                setPhase(1);
            }
            return true;
        }
        return false;
    }

    /**
     * Called on the player. A layer 11 hit on an already launched player only holds the hitter for
     * a tick. A fresh hit launches the player, stores the hitter's y step, starts the state 2
     * respawn wait and costs a table value whose last index depends on whether a mine is carried.
     */
    private boolean reactTo(Unit other) {
        if (other.layer == 11) {
            if (launched) {
                other.locked = true;
                return true;
            }

            launched = true;
            variant = GameEngine.lowWord(other.moveStep);
            setPhase(2);

            GameEngine.addScore(position, -GameEngine.getTableValue(9, 2, locked ? 2 : 3));
            return true;
        }

        if (other.layer == 18) {
            return other.reactToTrigger(this);
        }

        // A mine is collected only when none is carried. The count and the mine's slot bit are
        // released for createMine to reuse, points are scored and the mine is removed. Touching a
        // mine never counts as a collision.
        if (other.layer == 20) {
            if (!locked) {
                locked = true;

                mineCount--;
                mineSlotMask ^= 1 << 7 + other.variant;
                GameEngine.addScore(position, GameEngine.getTableValue(9, 2, 0));
                other.removeFromWorld();
            }
        }
        return false;
    }

    /**
     * Called on a turret. A player carrying a mine hands it over: the carry flag clears, the table
     * value plus twice sceneVariant is scored, and the turret moves to state 3 and then slides
     * out.
     */
    private final boolean reactToTrigger(Unit other) {
        if (other.layer == 17 && other.locked) {
            other.locked = false;

            GameEngine.addScore(other.position, GameEngine.getTableValue(9, 2, 1) + (GameEngine.sceneVariant << 1));
            setPhase(3);
            return true;
        }

        return false;
    }

    /**
     * Gives the centre of a cell in a grid five columns wide, offset by cellGridX/cellGridY and
     * worldOriginX/worldOriginY. For example, cell 7 is column 2, row 1, which is
     * x = 2*cellWidth + cellGridX + cellWidth/2 + worldOriginX.
     */
    public static final long cellPosition(int cell) {
        return GameEngine.addFixed(
                GameEngine.packLong(cell % 5 * GameEngine.cellWidth + GameEngine.cellGridX + GameEngine.cellWidth / 2,
                        cell / 5 * GameEngine.cellHeight + GameEngine.cellGridY + GameEngine.cellHeight / 2),
                GameEngine.packLong(GameEngine.worldOriginX, GameEngine.worldOriginY));
    }

    /**
     * Computes the same centre as cellPosition, only summed in a different order.
     * cellIndexOf(cellOrigin(cell)) gives back cell when the cell sizes are positive.
     */
    private static final long cellOrigin(int cell) {
        int gridX = (cell % 5) * GameEngine.cellWidth;
        int gridY = (cell / 5) * GameEngine.cellHeight;
        int offsetX = gridX + (GameEngine.cellWidth / 2 + GameEngine.worldOriginX);
        int offsetY = gridY + (GameEngine.cellHeight / 2 + GameEngine.worldOriginY);
        return GameEngine.packLong(offsetX + GameEngine.cellGridX, offsetY + GameEngine.cellGridY);
    }

    /**
     * Reverses cellOrigin. Java division truncates toward zero, so a point less than one cell left
     * of or above the grid still maps to column or row 0. A column past 4 spills into the next
     * row's index.
     */
    private static int cellIndexOf(long pos) {
        int x = (GameEngine.highWord(pos) - GameEngine.cellGridX - GameEngine.worldOriginX) / GameEngine.cellWidth;
        int y = (GameEngine.lowWord(pos) - GameEngine.cellGridY - GameEngine.worldOriginY) / GameEngine.cellHeight;
        return x + y * 5;
    }

    /**
     * Frees this unit's own cell whichever unit is passed in. Every call in this class passes
     * this.
     */
    private void removeUnit(Unit unit) {
        unit.removeFromWorld();
        setStateBits(cellIndex, 0);
        GameEngine.patientCount--;
    }

    /**
     * Cell 3 reads bits 6 and 7. The & 3 also drops the sign bits that >> copies in for cell 15.
     */
    public static final int getCellState(int cell) {
        int shift = cell << 1;
        return (stateBits >> shift) & 3;
    }

    /**
     * value must fit in two bits, or it spills into the next cell. For cell 2, ~(3 << 4) clears
     * bits 4 and 5 before value << 4 is OR-ed in.
     */
    private static void setStateBits(int cell, int value) {
        int shift = cell << 1;
        stateBits &= ~(3 << shift);
        stateBits |= value << shift;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * The x range grows by 31 per column of cursorSlot (cursorSlot & 3), and cursorSlot 4..7 selects
     * the lower band of 125 instead of 67. Case 12 reads cursorSlot as a 2x4 layout: the low two
     * bits are the column and +4 is the second row.
     */
    private static long defaultPosition() {
        // For example, slot 6 is column 2 of the lower band: x = 15 + the edge x + 62, y = 125.
        int x = 15 + GameEngine.highWord(GameEngine.leftEdgePoint);
        int slot = cursorSlot;
        x += (slot & 3) * 31;
        int y = slot < 4 ? 67 : 125;
        return GameEngine.packLong(GameEngine.toFixedPoint(x) + GameEngine.worldOriginX, GameEngine.toFixedPoint(y) + GameEngine.worldOriginY);
    }

    /**
     * Restamps phaseStart even when nextPhase equals the current state. Layer 13 relies on this to
     * start a fresh pause.
     */
    final void setPhase(int nextPhase) {
        phaseStart = GameEngine.roundTick;
        super.state = nextPhase;
    }
}
