/*
 * Holds four packed coordinate pairs, each built once through GameEngine.packLong from two int
 * values and shared as constants.
 */
package game;

/**
 * Packed position constants built with GameEngine.packLong.
 */
final class FixedPoints {
    static final long walkStep = GameEngine.packLong(-2730, 0);
    static final long patientStep = GameEngine.packLong(8192, 0);
    static final long patientExitStep = GameEngine.packLong(27306, 0);
    static final long cellOffset = GameEngine.packLong(-13653, -30720);
}
