package game;

/**
 * Packed position constants built with GameEngine.packPos.
 */
final class FixedPoints {
    static final long scaleA = GameEngine.packPos(-2730, 0);
    static final long scaleB = GameEngine.packPos(8192, 0);
    static final long scaleC = GameEngine.packPos(27306, 0);
    static final long scaleD = GameEngine.packPos(-13653, -30720);
}
