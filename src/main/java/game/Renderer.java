/*
 * Draws every screen of the game through MIDP Graphics. paintFrame is the entry point: under
 * GameEngine.lock it picks a routine from GameEngine.currentIndex, and drawScreen renders the six
 * mini-game scenes chosen by GameEngine.currentGame over a prebuilt back buffer. Nested screen
 * panels live on clipStack: pushClipAt and pushClip translate the Graphics and clip to a
 * rectangle, popClip undoes that, and panelWidth/panelHeight give the innermost panel that
 * fillScreen, drawTextAligned and the arrow helpers fill. A separate one-slot saveClip/restoreClip
 * covers short local clips. Sprites go through drawImageId and drawPackedSprite, which read byte
 * descriptors from GameEngine.imageBanks, and scene 4 also advances jumper state while drawing.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share the clip stack, the panel size and the animation
 * counters.
 */
public final class Renderer {
	/**
	 * Last drawn position of the jumper in each scene-4 lane, packed as y << 16 | x. A value of 0
	 * means the lane is empty, and the shadow and catcher-overlap passes skip such entries.
	 */
	static int[] jumperPos = new int[4];
	/**
	 * Line lengths from the last word wrap in drawNoticeDialog. Slots after the last line hold -1,
	 * which ends the drawing loop.
	 */
	private static short[] lineLengths = new short[20];
	/**
	 * Title stage and the progress time its image was loaded. Screen 30 shows each image for 3000
	 * progress units.
	 */
	private static int titleStage;
	private static int titleStartTime;
	/**
	 * Size of the GameEngine.leftWave/rightWave ring buffers walked in scene 4. It is used there
	 * as a modulus, so it must be above zero.
	 */
	static int waveLength;
	/**
	 * Read back with the high 32 bits as x and the low 32 bits as y. These points anchor the
	 * board's edge tiles, the lane dashes and the edge posts.
	 */
	private static long leftEdgePoint = GameEngine.packLong(24, 102);
	private static long rightEdgePoint = GameEngine.packLong(151, 102);
	/**
	 * Resting y of each lane's jumper window in scene 4. Lane 3's window is above the screen, and
	 * its entry animation is not drawn.
	 */
	private static int[] laneBaseY = { 111, 72, 33, -6 };
	/**
	 * Size of the innermost pushed panel. pushClip sets it, popClip restores the parent's size,
	 * and fillScreen, drawTextAligned and the arrow helpers use it as their area.
	 */
	private static int panelWidth;
	private static int panelHeight;
	/**
	 * Running sum of the tx/ty values of all pushed panels. pushClipAt subtracts these, so its
	 * packed rectangles stay in screen coordinates at any nesting depth.
	 */
	private static int offsetX;
	private static int offsetY;
	/**
	 * Advanced once per scene-1 frame for the trail's color stripes. It is also passed with
	 * post-increment as the animation frame of image 56 in scene 4.
	 */
	private static int frameCount;
	/**
	 * Same object as GameEngine.messageBuffer. Text built here must be copied out with toString
	 * before the buffer is changed again.
	 */
	private static StringBuffer textBuffer = GameEngine.messageBuffer;
	/**
	 * Flat stack. paintFrame writes two base entries (176, 204), and each pushed panel then adds
	 * six ints in the order x, y, tx, ty, w, h. 72 slots allow eleven nested panels: 2 + 11 * 6 =
	 * 68, and a twelfth would need 74.
	 */
	private static int[] clipStack = new int[72];
	private static int clipStackTop;
	/**
	 * Lines that drawDialog draws centered, 20 pixels apart.
	 */
	private static String[] stringTable = {
			"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f",
			"\u5c3d\u5728\u6e38\u620f\u9891\u9053",
			"wap.games.example" };
	/**
	 * Copied from GameEngine.redrawAll at the start of a redraw pass and cleared at its end.
	 * needsFullRedraw reads it.
	 */
	private static boolean fullRedraw;
	/**
	 * First visible row of drawChoiceList. It is kept between frames, so the list scrolls only
	 * when the cursor leaves the three visible rows.
	 */
	private static int listScroll;
	/**
	 * Loaded by drawLogo on first use, then reused.
	 */
	private static Image logoImage;
	/**
	 * Color for each map region 0 to 2. drawGameMenu indexes it by region number or by emergency
	 * kind.
	 */
	private static int[] regionColors;
	/**
	 * Animated fill width and last target width of the loading bar. Both reset to 0 when the
	 * target width is 0.
	 */
	private static int barX;
	private static int barTarget;
	/**
	 * The one saved clip used by saveClip and restoreClip. A second saveClip before restoreClip
	 * overwrites it.
	 */
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipW;
	private static int savedClipH;
	/**
	 * Offsets of the shadow copies drawn under font-0 text. The single entry gives one copy, one
	 * pixel right and one pixel down.
	 */
	private static final byte[][] shadowOffsets;
	/**
	 * Current title-sequence image. null means the next one is loaded on the following frame.
	 */
	private static Image titleImage;

	static {
		(new String[1])[0] = "\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5417\uff1f";
		// Only regionColors, the loading bar state, shadowOffsets and titleImage are stored in
		// fields here; the palette arrays stay local to this block.
		regionColors = new int[] { 5598651, 16772812, 12661043 };
		int[] lightPalette = { 17612, 16777215, 15073280 };
		int[] darkPalette = { 204, 13421772, 13369344 };
		int[] brightPalette = { 255, 16777215, 16711680 };
		int[] mapPalette = { 13931341, 2312591 };
		barX = 0;
		barTarget = 0;
		shadowOffsets = new byte[][] { { 1, 1 } };
		titleImage = null;
	}

	/**
	 * Converts the fixed-point position to pixels and limits x to 32 pixels right of the view's
	 * left edge. It draws tile 63 between an under layer (image 64) and an over layer (image 65);
	 * icon -1 draws the bare tile.
	 */
	public final void drawButton(int x, int y, int icon) {
		x = GameEngine.fromFixedPoint(x);
		y = GameEngine.fromFixedPoint(y);
		if (x - GameEngine.viewLeft > 32) {
			x = 32 + GameEngine.viewLeft;
		}
		if (icon != -1) {
			drawImageId(GameEngine.graphics, 64, x, y, icon);
		}
		drawTileAt(GameEngine.graphics, 63, x, y);
		if (icon != -1) {
			drawImageId(GameEngine.graphics, 65, x, y, icon);
		}
	}

	/**
	 * Draws tile 40 at x 36 in three rows. y is 5 + (i + 1) * 39 - 11, giving 33, 72 and 111.
	 */
	private void drawSlotRow(Graphics g) {
		for (int i = 0; i < 3; i++) {
			drawTileAt(g, 40, 36, 5 + (i + 1) * 39 - 11);
		}
	}

	/**
	 * Draws a 10-pixel bar 59 pixels above the point: a white base, then a fill of timer * 10 /
	 * 150 pixels in 8-bit fixed point, then a frame tile. For timer 75: 75 * 2560 / 150 = 1280,
	 * and 1280 >> 8 gives 5 pixels, half the bar.
	 */
	private final void drawHealthBar(Unit unit, int x, int y) {
		y -= 39;
		int barW = unit.timer * 2560 / 150 >> 8;
		GameEngine.graphics.setColor(16777215);
		GameEngine.graphics.fillRect(x - 5, y - 20, 10, 3);
		// The fill is red for a locked unit and blue otherwise.
		GameEngine.graphics.setColor(unit.isLocked() ? 16711680 : 255);
		GameEngine.graphics.fillRect(x - 5, y - 20, barW, 3);
		drawTileAt(GameEngine.graphics, 48, x - 1 - 5, y - 1 - 20);
	}

	/**
	 * Picks image 26, 27 or 28 by type; any type above 1 uses 28. Draws it 9 pixels left of and 17
	 * pixels above the position, frame 0 facing right and frame 1 otherwise.
	 */
	final void drawCar(long pos, boolean facingRight, int type) {
		drawImageId(GameEngine.graphics, type == 0 ? 26 : type == 1 ? 27 : 28,
				GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 9,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) - 17, facingRight ? 0 : 1);
	}

	/**
	 * Dark 17 by 34 rectangle at the same -9/-17 offset drawCar uses. It adds two 32-pixel
	 * vertical lines at x - 11 and x + 7 of the car position.
	 */
	final void drawRectShadow(long pos) {
		GameEngine.graphics.setColor(4473924);
		GameEngine.graphics.fillRect(GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 1 - 9,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 2 - 17, 17, 34);
		drawVLine(GameEngine.graphics, GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 2 - 9,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 3 - 17,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 3 - 17 + 32 - 1);
		drawVLine(GameEngine.graphics, GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 2 + 9,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 3 - 17,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 3 - 17 + 32 - 1);
	}

	/**
	 * Draws the victim figure (image 55) in the board slot at column col and row row. The figure
	 * is clipped to the 22 by 32 slot, so the offsets below hide part of it instead of spilling
	 * out. It uses the one-slot saveClip, so no other saved clip may be pending.
	 */
	private void drawCardSlot(int col, int row) {
		int mx = GameEngine.fromFixedPoint((int) (GameEngine.sprayPosition >> 32));
		int my = GameEngine.fromFixedPoint((int) GameEngine.sprayPosition);
		// Same slot grid as drawBoardFrame: x is 30 + 31 * col and y is 44 + 52 * row.
		int sx = 28 + col * 31 + 2;
		int sy = 44 + row * 52;
		saveClip(GameEngine.graphics);
		intersectClip(GameEngine.graphics, sx, sy, 22, 32);
		// While the spray point is inside the slot, the figure shakes by -1 to 1 pixel
		// horizontally (Java's % keeps the sign) and by 0 or 1 pixel vertically.
		if (mx > sx && mx < sx + 22 && my > sy && my < sy + 32) {
			sx += RandomSource.nextInt() % 2;
			sy += GameEngine.readBits(1);
		}
		// State 1 raises the figure over four ticks: (4 - dt) * 28 >> 2 gives 28, 21, 14 and 7 for
		// dt 0 to 3. State 2 sinks it by (dt + 1) * 28 >> 4, which is 1 pixel at dt 0 and 28 at dt
		// 15.
		if (GameEngine.roundTick - GameEngine.victimStateTick < 4 && GameEngine.victimState == 1) {
			sy += (4 - (GameEngine.roundTick - GameEngine.victimStateTick)) * 28 >> 2;
		} else if (GameEngine.victimState == 2) {
			sy += (GameEngine.roundTick - GameEngine.victimStateTick + 1) * 28 >> 4;
		}
		// Below -10, soak pushes the figure down, linearly from 0 at -10 to 28 at -40. For soak
		// -25: (15 << 8) / 30 = 128, and 128 * 28 >> 8 = 14, so the offset is 28 - 14 = 14.
		if (GameEngine.victimSoak < -10) {
			sy += 28 - ((GameEngine.victimSoak - -40 << 8) / 30 * 28 >> 8);
		}
		// In state 3 the frame argument is the ticks since the state began, which animates the
		// image; other states show frame 0.
		drawAnchored(GameEngine.graphics, 55, sx, sy, 22, 32,
				GameEngine.victimState == 3 ? GameEngine.roundTick - GameEngine.victimStateTick : 0);
		restoreClip(GameEngine.graphics);
	}

	public final void drawIcon(int x, int y) {
		drawImageId(GameEngine.graphics, 60, x, y, 3);
	}

	/**
	 * Keeps the oval's top at or below 172 pixels under the view top, so the shadow stays on the
	 * ground line however high its owner is.
	 */
	public static void drawShadowOval(int x, int y) {
		GameEngine.graphics.setColor(4473924);
		GameEngine.graphics.fillArc(x - 10, GameEngine.max(y - 5, 172 + GameEngine.viewTop), 20, 10, 0, 360);
	}

	/**
	 * Draws four randomly framed pieces (images 35, 36, 36, 35) at x, x + 8, x + 14 and x + 20,
	 * clipped to the area above y + 2. height * 14 / 14 equals height, and the top goes to y + 15
	 * - height, so a larger height lifts the pieces further past the clip edge; height 14 puts
	 * them at y + 1.
	 */
	private void drawDice(int x, int y, int height) {
		Graphics g = GameEngine.graphics;
		int[] frames = { GameEngine.readBits(4) % 3, GameEngine.readBits(4) % 6, GameEngine.readBits(4) % 6,
				GameEngine.readBits(4) % 3 + 3 };
		int h = height * 14 / 14;
		saveClip(g);
		intersectClip(g, 0, 0, 176, y + 2);
		int sy = y + (1 + (14 - h));
		drawImageId(g, 35, x, sy, frames[0]);
		x += 8;
		drawImageId(g, 36, x, sy, frames[1]);
		x += 6;
		drawImageId(g, 36, x, sy, frames[2]);
		x += 6;
		drawImageId(g, 35, x, sy, frames[3]);
		restoreClip(g);
	}

	/**
	 * Draws a second frame mirrored about the screen's middle row: with h 18, y 0 puts the copy at
	 * 204 - 0 - 18 = 186.
	 */
	private void drawMirroredPair(Graphics g, int imgId, int h, int x, int y,
			int topIdx, int bottomIdx) {
		drawImageId(g, imgId, x, y, topIdx);
		drawImageId(g, imgId, x, 204 - y - h, bottomIdx);
	}

	/**
	 * While animate is set, the unit hops by -sinScaled(ticks since timer * 9, 10). The tick count
	 * is capped at 10, or at 20 for large units, so the angle stops at 90 or 180. A nonzero hop
	 * selects frame 1 or 3 instead of 0 or 2; attacking picks the higher frame.
	 */
	final void drawUnitAt(long pos, int timer, boolean animate, boolean large,
			boolean attacking) {
		int wave = 0;
		if (animate) {
			wave = -GameEngine.sinScaled(GameEngine.min(GameEngine.roundTick - timer,
					large ? 20 : 10) * 9, 10);
		}
		drawImageId(GameEngine.graphics, 32,
				GameEngine.fromFixedPoint(GameEngine.highWord(pos)),
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + wave,
				wave == 0 ? (attacking ? 2 : 0) : (attacking ? 3 : 1));
	}

	/**
	 * Uses the same hop as drawUnitAt. wave / 3 changes the 16 by 8 oval's size with the hop; a
	 * negative hop shrinks it.
	 */
	static void drawUnitShadow(long pos, int timer, boolean animate,
			boolean large) {
		int wave = 0;
		if (animate) {
			wave = -GameEngine.sinScaled(GameEngine.min(GameEngine.roundTick - timer,
					large ? 20 : 10) * 9, 10);
		}
		GameEngine.graphics.setColor(4473924);
		GameEngine.graphics.fillArc(GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 8,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)), 16 + wave / 3,
				8 + wave / 3, 0, 360);
	}

	/**
	 * Draws tile 25 at five fixed screen points. Scenes 2 and 4 call it after undoing the view
	 * translation.
	 */
	private void drawStaticSprites() {
		Graphics g = GameEngine.graphics;
		drawTileAt(g, 25, 11, 219);
		drawTileAt(g, 25, 39, 234);
		drawTileAt(g, 25, 15, 241);
		drawTileAt(g, 25, 137, 249);
		drawTileAt(g, 25, 163, 241);
	}

	/**
	 * Cycles frames 1 to 4, changing every 4 ticks; a selected marker holds frame 0.
	 */
	final void drawPlayerMarker(long pos, boolean selected) {
		int frame = 1 + (GameEngine.roundTick / 4 & 3);
		if (selected) {
			frame = 0;
		}
		drawImageId(GameEngine.graphics, 30,
				GameEngine.fromFixedPoint(GameEngine.highWord(pos)),
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) - 7, frame);
	}

	static void drawShadowAt(long pos) {
		GameEngine.graphics.setColor(4473924);
		GameEngine.graphics.fillArc(GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 11,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 3, 20, 8, 0, 360);
	}

	/**
	 * Draws a black bar up to 16 pixels wide, centered on x above y. With fill the width grows
	 * with ticks (ticks 4 gives 4 pixels); without fill it shrinks from 16. Returns true once
	 * ticks reaches 16.
	 */
	static final boolean drawLabelBar(int x, int y, int ticks, boolean fill) {
		int barW = GameEngine.min(16, ticks);
		if (!fill) {
			barW = 16 - barW;
		}
		GameEngine.graphics.setColor(0);
		GameEngine.graphics.fillRect(x - barW / 2, y - 20, barW, 20);
		if (ticks < 16) {
			return false;
		}
		return true;
	}

	/**
	 * Skips the hovered unit: scene 2 draws that unit's bar after all actors when the unit is in
	 * state 3, so it lands on top.
	 */
	final void drawBarUnlessHovered(Unit unit, int x, int y) {
		if (unit.equals(GameEngine.hoveredUnit)) {
			return;
		}
		drawHealthBar(unit, x, y);
	}

	/**
	 * Clips to the play area right of the 35-pixel side panel, shifted by the view origin, and
	 * alternates frames 0 and 1 each tick.
	 */
	final void drawPanel(int x, int y) {
		saveClip(GameEngine.graphics);
		setClipRect(GameEngine.graphics, GameEngine.viewLeft + 35, GameEngine.viewTop, 141, 204);
		drawImageId(GameEngine.graphics, 43, x, y, GameEngine.roundTick % 2);
		restoreClip(GameEngine.graphics);
	}

	final void drawSlot(int x, int y) {
		drawImageId(GameEngine.graphics, 42, x, y, 0);
	}

	/**
	 * Builds a background in GameEngine.backGraphics: a 10 by 12 tile grid, eleven star marks,
	 * tile columns and rows around the left edge point, and dashed lane lines. It draws random
	 * values, so each call gives a different arrangement of stars.
	 */
	final void drawBoard() {
		Graphics g = GameEngine.backGraphics;
		for (int r = 0; r <= 11; r++) {
			for (int c = 0; c <= 9; c++) {
				drawImageId(g, 24, c * 18, r * 18, 1);
			}
		}
		for (int i = 10; --i >= 0;) {
			drawStar(g, GameEngine.randomBelow(9) * 18,
					GameEngine.randomBelow(11) * 18, GameEngine.randomInt(), 7, false);
		}
		drawStar(g, 60, 50, GameEngine.randomInt(), 7, false);
		// Both edge columns run upward from the edge point's y in 18-pixel steps until just past
		// the top; drawTiledRow mirrors each pair to the right side.
		int y = (int) leftEdgePoint;
		do {
			drawTiledRow(g, 24, 18, (int) (leftEdgePoint >> 32), y, 2, 2, 3, 3);
			y -= 18;
		} while (y >= -18);
		y = (int) leftEdgePoint;
		do {
			drawTiledRow(g, 24, 18, (int) (leftEdgePoint >> 32) - 18, y, 0, 0, 0, 0);
			y -= 18;
		} while (y >= -18);
		// Extends the edge row leftward until x drops below 0.
		int x = (int) (leftEdgePoint >> 32);
		do {
			x -= 18;
			drawTiledRow(g, 24, 18, x, (int) leftEdgePoint, 0, 0, 0, 0);
		} while (x >= 0);
		// Fills the upper-left area with frame-4 tiles, starting 14 pixels above the edge point
		// and going up to the top, with mirrored copies on the right.
		y = (int) leftEdgePoint - 14;
		do {
			y -= 18;
			for (int tx = (int) (leftEdgePoint >> 32) - 14; tx > 0;) {
				tx -= 18;
				drawTiledRow(g, 24, 18, tx, y, 4, 4, 4, 4);
			}
		} while (y > 0);
		// Three dashed lanes at x 56, 87 and 118. Each pass draws one dash going up from the left
		// edge point and one going down from the right edge point, 30 pixels apart, until the
		// upward dash passes the top.
		g.setColor(16772829);
		x = 56;
		for (int i = 0; i < 3; i++) {
			int y1 = (int) leftEdgePoint - 20;
			for (int y2 = (int) rightEdgePoint + 5; y1 > 0; y2 += 30) {
				g.fillRect(x, y1, 2, 15);
				g.fillRect(x, y2, 2, 15);
				y1 -= 30;
			}
			x += 31;
		}
	}

	/**
	 * Paints the two 17-pixel side strips and draws two skylines with phases hillSeed + 6 and
	 * hillSeed. Taking the taller of the two lets drawSideGradient fill from the top down to the
	 * highest roof at 170 - height. drawBoardFrame then draws the board between the strips.
	 */
	final void drawSideBars() {
		GameEngine.backGraphics.setColor(13493499);
		GameEngine.backGraphics.fillRect(0, 0, 17, 204);
		GameEngine.backGraphics.fillRect(159, 0, 17, 204);
		int hillSeed = GameEngine.readBits(4);
		GameEngine.backGraphics.setColor(12303274);
		int hillHeight = drawSkyline(GameEngine.backGraphics, 0, 170, hillSeed + 6);
		GameEngine.backGraphics.setColor(8947831);
		hillHeight = GameEngine.max(hillHeight, drawSkyline(GameEngine.backGraphics, 0, 170, hillSeed));
		drawSideGradient(GameEngine.backGraphics, 170 - hillHeight);
		drawBoardFrame(GameEngine.backGraphics);
	}

	/**
	 * Composes the main screen in the back buffer, layered from the back: a 71-pixel gradient sky,
	 * the backdrop tiles and ground band, the side panel and cards, then a swaying circle tree,
	 * two skylines, bushes and three posts.
	 */
	final void drawMainScreen() {
		setClipRect(GameEngine.backGraphics, 0, 0, 176, 204);
		drawBarPanel(GameEngine.backGraphics, 71, 176, 0, 2263278, 13493499);
		drawBackdrop(GameEngine.backGraphics, false);
		drawSidePanel(GameEngine.backGraphics);
		drawCardRows(GameEngine.backGraphics);
		Graphics g = GameEngine.backGraphics;
		saveClip(g);
		intersectClip(g, 35, 0, 141, 88);
		g.setColor(7829367);
		// The tree starts at y 88 and climbs. Its phase is elapsed time / 260, so each rebuild
		// draws it at a different sway.
		drawRotatingBars(g, 132, 88, GameEngine.getElapsed() / 260, 7, 12, 6, 4, 10);
		restoreClip(g);
		saveClip(g);
		intersectClip(g, 40, 0, 136, 88);
		g.setColor(8947831);
		g.setColor(12303274);
		drawSkyline(g, 0, 71, 12);
		g.setColor(8947831);
		drawSkyline(g, 0, 71, 2);
		int size;
		// Two passes over the same bush positions. The first draws dark circles; the second draws
		// each circle one pixel in and two pixels smaller in a lighter color. Positions depend
		// only on dx, so the passes line up, and the step is half the current size but at least 1,
		// so the loop always advances.
		for (int dx = 35; dx < 171; dx += GameEngine.max(size / 2, 1)) {
			size = dx / 2 + GameEngine.sinScaled(90 + dx * 13, 10);
			int y = GameEngine.cosScaled(size, 5);
			int r2 = dx % 3 == 0 ? GameEngine.sinScaled(y + size + dx % 10, 10) : 0;
			g.setColor(5662526);
			g.fillArc(dx - 30 + y, 74 - r2, size, size, 0, 360);
			g.fillArc(dx - 20 + r2, 74 - y - 2, size, size, 0, 360);
		}
		for (int dx = 35; dx < 171; dx += GameEngine.max(size / 2, 1)) {
			size = dx / 2 + GameEngine.sinScaled(90 + dx * 13, 10);
			int y = GameEngine.cosScaled(size, 5);
			int r2 = dx % 3 == 0 ? GameEngine.sinScaled(y + size + dx % 10, 10) : 0;
			g.setColor(11256899);
			g.fillArc(dx + 1 - 30 + y, 75 - r2, size - 2, size - 2, 0, 360);
			g.fillArc(dx + 1 - 20 + r2, 75 - y - 2, size - 2, size - 2, 0, 360);
		}
		restoreClip(g);
		// Intersects with the clip restored from the earlier save, and the final restoreClip
		// returns to that same saved clip.
		intersectClip(g, 40, 0, 136, 204);
		for (int i = 0; i < 3; i++) {
			drawTileAt(g, 25, 40 + i * 43 + 21, 111);
		}
		restoreClip(g);
	}

	/**
	 * Draws the tile grid, then edge columns at each 18-pixel row from 18 down past the bottom,
	 * filled leftward to x 0, then three dashed lanes with 9-pixel dashes every 36 pixels.
	 */
	final void drawField(Graphics g) {
		setClipRect(g, 0, 0, 176, 204);
		for (int r = 0; r <= 11; r++) {
			for (int c = 0; c <= 9; c++) {
				drawImageId(g, 24, c * 18, r * 18, 1);
			}
		}
		int y = 0;
		do {
			y += 18;
			drawTiledRow(g, 24, 18, (int) (leftEdgePoint >> 32), y, 2, 2, 3, 3);
			int x = (int) (leftEdgePoint >> 32);
			while (x > 0) {
				x -= 18;
				drawTiledRow(g, 24, 18, x, y, 0, 0, 0, 0);
			}
		} while (y < 204);
		g.setColor(16772829);
		int x = 56;
		for (int col = 0; col < 3; col++) {
			for (int yy = 5; yy < 204; yy += 36) {
				g.fillRect(x, yy, 2, 9);
			}
			x += 31;
		}
	}

	/**
	 * Shows the round result. The title depends on story mode and whether the round was passed;
	 * outside story mode two more lines, the round score and the required score, follow 19 pixels
	 * apart.
	 */
	private void drawTextScreen() {
		pushClipFull(0, 0, 176, 204);
		String title;
		if (GameEngine.storyMode) {
			title = getLabel(147);
		} else if (GameEngine.roundPassed) {
			title = getLabel(117);
		} else {
			title = getLabel(118);
		}
		int baseY = 102;
		// For the first 1500 progress units the text bounces in from the top. The cosine's
		// amplitude falls from 102 to 0, so at progress 0 baseY is 102 - 102 = 0, and from 1500 on
		// it rests at 102.
		if (GameEngine.getProgress() < 1500) {
			baseY = 102
					- GameEngine.abs(GameEngine.cosScaled(540 * GameEngine.getProgress() / 1500,
							102 * (1500 - GameEngine.getProgress()) / 1500));
		}
		drawTextSegment(0, GameEngine.graphics, title, 88, baseY - (GameEngine.storyMode ? 0 : 19), Graphics.TOP | Graphics.HCENTER);
		if (!GameEngine.storyMode) {
			// Each line follows the same steps: pass the label to setStatusText, format the number
			// into charBuffer (digits start at len and run for 11 - len characters), replace token
			// 0 in textBuffer, and copy the buffer out before the next line reuses it.
			GameLoader.setStatusText(getLabel(150));
			int len = GameEngine.formatNumber(GameEngine.roundScore, GameEngine.charBuffer, false);
			GameEngine.replaceToken(textBuffer, 0, String.valueOf(GameEngine.charBuffer, len, 11 - len));
			title = textBuffer.toString();
			drawTextSegment(0, GameEngine.graphics, title, 88, baseY, Graphics.TOP | Graphics.HCENTER);
			GameLoader.setStatusText(getLabel(151));
			len = GameEngine.formatNumber(GameEngine.requiredScore, GameEngine.charBuffer, false);
			GameEngine.replaceToken(textBuffer, 0, String.valueOf(GameEngine.charBuffer, len, 11 - len));
			title = textBuffer.toString();
			drawTextSegment(0, GameEngine.graphics, title, 88, baseY + 19, Graphics.TOP | Graphics.HCENTER);
		}
		popClip();
	}

	/**
	 * Over a cell the cursor rises 7 pixels and shows frame 0 while acting or frame 1 otherwise;
	 * elsewhere it shows frame 2.
	 */
	final void drawCursor(long pos, boolean acting, boolean overCell) {
		int yOff = 0;
		if (overCell) {
			yOff = -7;
		}
		drawImageId(GameEngine.graphics, 41,
				GameEngine.fromFixedPoint(GameEngine.highWord(pos)),
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + yOff,
				overCell ? (acting ? 0 : 1) : 2);
	}

	final void drawFlag(int x, int y, boolean invert) {
		drawImageId(GameEngine.graphics, 45, x, y, invert ? 1 : 0);
	}

	/**
	 * A tall disc is 20 pixels high with its bottom at y; a flat one is 10 pixels high and
	 * centered on y.
	 */
	static void drawDisc(int x, int y, boolean tall) {
		GameEngine.graphics.setColor(4473924);
		int h = 10 * (tall ? 2 : 1);
		int y2 = y - h / (tall ? 1 : 2);
		GameEngine.graphics.fillArc(x - 10, y2, 20, h, 0, 360);
	}

	final void drawRotatingMarker(long pos, int phase) {
		// Steps through four frames, one every two ticks; phase shifts where in the cycle a marker
		// starts.
		int frame = (GameEngine.roundTick + phase >> 1) % 4;
		drawImageId(GameEngine.graphics, 31,
				GameEngine.fromFixedPoint(GameEngine.highWord(pos)),
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)), frame);
	}

	static void drawSmallShadow(long pos) {
		GameEngine.graphics.setColor(4473924);
		GameEngine.graphics.fillArc(GameEngine.fromFixedPoint(GameEngine.highWord(pos)) - 5,
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)) + 6, 10, 5, 0, 360);
	}

	final void drawBlinkMarker(long pos, boolean invert, int state) {
		// In state 2 the marker blinks, hidden for two ticks out of every four.
		if (state == 2 && (GameEngine.roundTick / 2 & 1) == 0) {
			return;
		}
		drawImageId(GameEngine.graphics, 29,
				GameEngine.fromFixedPoint(GameEngine.highWord(pos)),
				GameEngine.fromFixedPoint(GameEngine.lowWord(pos)),
				invert ? 1 : 0);
	}

	/**
	 * Bobs the label up to 15 pixels above y, using the absolute sine of 36 per tick since
	 * startTick.
	 */
	final void drawFloatingLabel(int x, int y, int startTick) {
		int phase = GameEngine.roundTick - startTick;
		int offset = GameEngine.abs(GameEngine.sinScaled(phase * 36, 15));
		drawImageId(GameEngine.graphics, 44, x, y - offset, 0);
	}

	final void drawEntry(int x, int y, long posY) {
		drawEntryWithPanel(x, y, posY, true);
	}

	/**
	 * With usePanel, the disc and sprite are clipped to a 138-pixel play area 3 pixels right of
	 * the side panel, and the saved clip is restored afterwards.
	 */
	final void drawEntryWithPanel(int x, int y, long posY, boolean usePanel) {
		if (usePanel) {
			saveClip(GameEngine.graphics);
			setClipRect(GameEngine.graphics, GameEngine.viewLeft + 35 + 3, GameEngine.viewTop, 138, 204);
		}
		drawDisc(x, y, false);
		// Two-tick frame steps, as in drawToggle.
		drawImageId(GameEngine.graphics, 42, x, y, GameEngine.roundTick >> 1);
		if (usePanel) {
			restoreClip(GameEngine.graphics);
		}
	}

	/**
	 * Draws the left column: a grey base block with a sloped edge, a 35 by 164 colored panel with
	 * two randomly placed tile-47 marks, a ledge at y 165, and a shaded bevel. The colors come
	 * from table 8 for the current scene variant.
	 */
	final void drawSidePanel(Graphics g) {
		g.setColor(5592405);
		g.fillRect(0, 153, 52, 28);
		// Ten vertical lines at x 52 to 61, each ending 3 pixels higher than the one before, which
		// gives the block a sloped right edge.
		for (int x = 0; x < 10; x++) {
			int top = 153;
			int bottom = 181 - x * 3;
			if (top > bottom) {
				break;
			}
			drawVLine(g, x + 35 + 17, 153, 181 - x * 3);
		}
		g.setColor(0);
		g.fillRect(0, 0, 36, 165);
		g.setColor(GameEngine.getTableValue(8, GameEngine.sceneVariant, 2));
		g.fillRect(0, 0, 35, 164);
		saveClip(g);
		setClipRect(g, 0, 0, 35, 164);
		drawTileAt(g, 47, GameEngine.readBits(10) % 35, 0 + GameEngine.randomBelow(164));
		drawTileAt(g, 47, GameEngine.readBits(10) % 35, 0 + GameEngine.randomBelow(164));
		restoreClip(g);
		g.setColor(0);
		g.fillRect(0, 165, 35, 11);
		g.setColor(12303291);
		g.fillRect(-1, 165, 35, 10);
		g.setColor(6710886);
		g.fillRect(0, 165, 34, 3);
		g.setColor(0);
		int shade = GameEngine.getTableValue(8, GameEngine.sceneVariant, 0);
		// Bevel lines at x 36 to 39 get 2 pixels shorter each; the last one is black.
		for (int i = 1; i < 5; i++) {
			g.setColor(shade);
			if (i == 4) {
				g.setColor(0);
			}
			drawVLine(g, i + 35, 0, 164 - (i << 1) + 10);
		}
		g.setColor(5592405);
		drawVLine(g, 36, 162, 171);
		drawVLine(g, 38, 160, 169);
		g.setColor(0);
		drawLine(g, 35, 164, 39, 157);
		drawLine(g, 35, 174, 39, 167);
		drawVLine(g, 37, 131, 172);
	}

	/**
	 * Draws three rows of two cards at x -7 and 13; the first card hangs half off screen. A row's
	 * card bottom is at 5 + (i + 1) * 39, giving 44, 83 and 122, with the 17-pixel card above it
	 * and a red strip below. drawCardTint repaints the same faces, so the two layouts must stay in
	 * step.
	 */
	final void drawCardRows(Graphics g) {
		for (int i = 0; i < 3; i++) {
			int x = -7;
			for (int j = 0; j < 2; j++) {
				g.setColor(0xFFFFFF);
				g.fillRect(x, 5 + (i + 1) * 39 - 17, 12, 17);
				g.setColor(0x333333);
				g.fillRect(x + 1, 5 + (i + 1) * 39 - 17 + 1, 10, 17);
				g.setColor(0x666666);
				g.fillRect(x + 1, 5 + (i + 1) * 39 - 17 + 1, 10, 3);
				g.fillRect(x + 1, 5 + (i + 1) * 39 - 17 + 1, 1, 17);
				g.fillRect(x + 11 - 1, 5 + (i + 1) * 39 - 17 + 1, 1, 17);
				g.fillRect(x + 2, 9 + (i + 1) * 39 - 17, 1, 1);
				g.fillRect(x + 11 - 2, 9 + (i + 1) * 39 - 17, 1, 1);
				g.setColor(0x999999);
				drawHLine(g, x, 5 + (i + 1) * 39 - 17 - 1, x + 11);
				drawVLine(g, x - 1, 5 + (i + 1) * 39 - 17, 5 + (i + 1) * 39 - 1);
				drawVLine(g, x + 1 + 11, 5 + (i + 1) * 39 - 17, 5 + (i + 1)
						* 39);
				drawVLine(g, x, 5 + (i + 1) * 39 - 17, 5 + (i + 1) * 39 - 17);
				drawVLine(g, x + 11, 5 + (i + 1) * 39 - 17, 5 + (i + 1) * 39
						- 17);
				g.setColor(0xCC0000);
				g.fillRect(x - 1, 5 + (i + 1) * 39 - 17 + 17, 14, 3);
				g.setColor(0xEE3322);
				g.fillRect(x - 1, 5 + (i + 1) * 39 - 17 + 17, 13, 2);
				g.setColor(0x222222);
				drawHLine(g, x - 1, 8 + (i + 1) * 39 - 17 + 17, x + 11 + 1);
				x += 20;
			}
			// Divider at x 37 between the rows, 20 pixels tall and ending 8 pixels above the row's
			// base.
			drawVLine(g, 37, 5 + (i + 1) * 39 - 8 - 20, 5 + (i + 1) * 39 - 8);
		}
		g.setColor(0x999999);
		drawHLine(g, 0, 131, 35);
		g.setColor(0xFFFFFF);
		drawHLine(g, 0, 132, 35);
		g.setColor(0x444444);
		drawHLine(g, 0, 133, 35);
		g.setColor(0x888888);
		drawHLine(g, 0, 134, 35);
		g.setColor(0);
		drawHLine(g, 0, 135, 35);
		g.setColor(0x888888);
		drawVLine(g, 36, 132, 134);
		drawTileAt(g, 46, 37, 135);
	}

	/**
	 * (color & 0xFEFEFE) >> 1 halves each channel. Clearing each byte's low bit first stops it
	 * from shifting into the next channel, so 0xFF0101 becomes 0x7F0000.
	 */
	private static void drawCardTint(Graphics g, int color) {
		for (int i = 0; i < 3; i++) {
			int x = -7;
			for (int j = 0; j < 2; j++) {
				g.setColor((color & 0xFEFEFE) >> 1);
				g.fillRect(x + 1, 5 + (i + 1) * 39 - 17 + 1, 10, 17);
				g.setColor(color);
				g.fillRect(x + 1, 5 + (i + 1) * 39 - 17 + 1, 10, 3);
				g.fillRect(x + 1, 5 + (i + 1) * 39 - 17 + 1, 1, 17);
				g.fillRect(x + 11 - 1, 5 + (i + 1) * 39 - 17 + 1, 1, 17);
				g.fillRect(x + 2, 9 + (i + 1) * 39 - 17, 1, 1);
				g.fillRect(x + 11 - 2, 9 + (i + 1) * 39 - 17, 1, 1);
				x += 20;
			}
		}
	}

	public final void drawRoadsideTile(int x, int y) {
		drawTileAt(GameEngine.graphics, 16, x, y);
	}

	/**
	 * Tiles everything from y 119 down. Unless skipRow is set, it also draws the ground band from
	 * y 88 to 117 with posts every 22 pixels.
	 */
	final void drawBackdrop(Graphics g, boolean skipRow) {
		for (int x = 0; x < 176; x += 18) {
			for (int y = 0; y < 116; y += 18) {
				drawImageId(g, 24, x, 117 + y + 2, 1);
			}
		}
		if (skipRow) {
			return;
		}
		g.setColor(14667716);
		g.fillRect(0, 88, 176, 29);
		g.setColor(5980468);
		g.fillRect(0, 88, 176, 11);
		g.setColor(9667183);
		drawHLine(g, 0, 114, 176);
		for (int x = 0; x < 10; x++) {
			drawVLine(g, x * 22, 114, 117);
		}
		g.setColor(8741971);
		drawHLine(g, 0, 118, 176);
		g.setColor(5193280);
		drawHLine(g, 0, 117, 176);
	}

	// Draws the tile pair at x and its mirror on the right side; the id and height arguments are ignored.
	private void drawTiledRow(Graphics g, int imgId, int h, int x, int y,
			int leftTop, int leftBottom, int rightTop, int rightBottom) {
		drawMirroredPair(g, 24, 18, x, y, leftTop, leftBottom);
		drawMirroredPair(g, 24, 18, 176 - x - 18, y, rightTop, rightBottom);
	}

	/**
	 * Draws tile 25 at both screen edges, x 1 and x 175, at height y.
	 */
	private void drawEdgePosts(Graphics g, int imgId, int y) {
		drawTileAt(g, 25, 1, y);
		drawTileAt(g, 25, 175, y);
	}

	/**
	 * Screen 57 titles the notice dialog; screen 56 shows it without text.
	 */
	private void showNotice() {
		drawNoticeDialogBox(false, GameEngine.currentIndex == 57 ? getLabel(30) : null, null);
	}

	/**
	 * Screen 55 shows help page 42 + helpCursor under a title; screens 2 and 54 show the dialog
	 * without text.
	 */
	private void showInfo() {
		if (GameEngine.currentIndex == 55) {
			drawNoticeDialogBox(false, getLabel(27), getLabel(42 + GameEngine.helpCursor));
			return;
		}
		drawNoticeDialogBox(false, null, null);
	}

	/**
	 * Draws the current mini-game scene over GameEngine.backBuffer inside a full-screen panel,
	 * then the status bar and soft keys. Actors are drawn in world coordinates by translating by
	 * minus the view offsets, and each translate is undone before screen-space drawing resumes.
	 * Scenes 1 and 4 also write back into engine state.
	 */
	private void drawScreen() {
		switch (GameEngine.currentGame) {
			case 0: {
				pushClipFull(0, 0, 176, 204);
				GameEngine.graphics.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				GameEngine.graphics.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				// Shadows are drawn before actors, so every actor covers every shadow.
				drawAllShadows();
				drawAllActors();
				GameEngine.graphics.translate(GameEngine.viewLeft, GameEngine.viewTop);
				// Posts at three heights along both edges, drawn in screen space after the
				// translate is undone.
				drawEdgePosts(GameEngine.graphics, 1, (int) leftEdgePoint - 45);
				drawEdgePosts(GameEngine.graphics, 1, (int) rightEdgePoint + 72);
				drawEdgePosts(GameEngine.graphics, 1, 234);
				popClip();
				break;
			}
			case 1: {
				pushClipFull(0, 0, 176, 204);
				Graphics g = GameEngine.graphics;
				g.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// Scene-1 cells: 0 is empty; otherwise the bits from 24 up hold the type and the
				// low 16 bits the phase. The victim figure is drawn after its own cell, so it
				// appears on top.
				for (int i = 0; i < GameEngine.cellGrid.length; i++) {
					int cell = GameEngine.cellGrid[i];
					if (cell == 0) {
						if (GameEngine.victimWindow == i) {
							drawCardSlot(GameEngine.victimWindow & 3, GameEngine.victimWindow >> 2);
						}
						continue;
					}
					int type = cell >> 24;
					int phase = cell & 0xFFFF;
					// Same slot geometry as drawBoardFrame: column i & 3, row i >> 2.
					int ax = 28 + 31 * (i & 3) + 2;
					int ay = 44 + 52 * (i >> 2);
					if (type == 2) {
						// Below phase 74, a type-2 slot glows between the two slot colors with a
						// random strength. readBits(9) % phase needs phase above 0 here.
						if (phase < 74) {
							int blend = GameEngine.min(255, phase + GameEngine.readBits(9) % phase);
							drawPlayerBox(g, i & 3, i >> 2,
									blendColor(7829367, 256 - blend, 16753957, blend));
						} else {
							int height;
							// From phase 74 the pieces rise, peak and fall. Phase 75 gives ((4 -
							// 3) * 450 >> 7) + 1 = 4 and phase 77 gives 11; phase 78 holds 17;
							// phase 79 gives 12 plus a 0 or 1 flicker, dropping one per phase
							// after that.
							if (phase < 78) {
								height = ((4 - (78 - phase)) * 450 >> 7) + 1;
							} else if (phase == 78) {
								height = 17;
							} else {
								height = 10 - (phase - 78) + 3 + GameEngine.readBits(1);
							}
							drawDice(ax, ay, height);
							int pulse = 128 + GameEngine.readBits(7);
							drawPlayerBox(g, i & 3, i >> 2,
									blendColor(7829367, 256 - pulse, 16753957, pulse));
						}
					} else if (phase < 58) {
						int blend = cell + GameEngine.readBits(8) % (255 - phase);
						drawPlayerBox(g, i & 3, i >> 2,
								blendColor(7829367, 256 - blend, 16753957, blend));
					} else {
						int pulse = 128 + GameEngine.readBits(7);
						drawPlayerBox(g, i & 3, i >> 2,
								blendColor(7829367, 256 - pulse, 16753957, pulse));
						// Past 128, flames (image 37) grow on both sides of the slot. Their height
						// is 32 * (phase - 128) / 164 plus a one-pixel flicker that alternates per
						// tick and cell, capped at 32.
						if (cell > 128) {
							saveClip(g);
							intersectClip(g, ax - 4, ay, 30, 32);
							drawAnchored(g, 37, ax + 1 - 4 + 1, ay, 8,
									GameEngine.min(32, 32 * (phase - 128) / 164
											+ (GameEngine.roundTick + i + 1 & 1)), GameEngine.roundTick);
							drawAnchored(g, 37, ax - 1 + 22 - 4 - 1, ay, 8,
									GameEngine.min(32, 32 * (phase - 128) / 164
											+ (GameEngine.roundTick + i + 1 & 1)), GameEngine.roundTick + 1);
							restoreClip(g);
						}
						// Before phase 128 the pieces grow with (phase - 58) * 10 / 70 in 8-bit
						// fixed point: phase 93 gives 5 + 5 = 10, plus 0 or 1. From 128 on they
						// jitter between 13 and 15.
						if (phase < 128) {
							drawDice(ax, ay, 5
									+ ((phase - 58 << 8) * 10 / 70 >> 8)
									+ GameEngine.randomBelow(2));
						} else {
							drawDice(ax, ay, 13 + GameEngine.readBits(4) % 3);
						}
					}
					if (GameEngine.victimWindow == i) {
						drawCardSlot(GameEngine.victimWindow & 3, GameEngine.victimWindow >> 2);
					}
				}
				// Drifting particles on both side strips, then actors up to priority 1000 under
				// the spray, and the rest above it.
				GameEngine.drawDrifters(g, 0, 0, 17, 204, false);
				GameEngine.drawDrifters(g, 160, 0, 16, 204, true);
				g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawActorsInRange(0, 1000);
				g.translate(GameEngine.viewLeft, GameEngine.viewTop);
				Graphics ga = GameEngine.graphics;
				// The spray trail runs in 8-bit fixed point from the spray point to a fixed end
				// point in 20 steps. 4864 and 52224 are 19 and 204 in that format.
				int x = GameEngine.fromFixedPoint((int) (GameEngine.sprayPosition >> 32)) << 8;
				int y = GameEngine.fromFixedPoint((int) GameEngine.sprayPosition) << 8;
				int stepX = (4864 - x) / 20;
				int stepY = (52224 - y) / 20;
				ga.setColor(16777215);
				// arc starts at 180 << 8 and drops by 6 << 8 per segment. The sum of two sines,
				// one of them taken at arc squared / 180, each with amplitude 18 << 8, lifts each
				// segment by up to 36 pixels.
				int arc = 46080;
				int trailX = x;
				int trailY = y;
				int random = GameEngine.randomInt();
				// size starts at 8 pixels (2048) and loses 102/256 of a pixel per segment, so the
				// drops shrink toward the end point.
				int size = 2048;
				frameCount++;
				int seg = 20;
				while (--seg >= 0) {
					int wave = GameEngine.sinScaled((arc >> 8) * (arc >> 8) / 180, 4608)
							+ GameEngine.sinScaled(arc >> 8, 4608);
					// The two colors alternate per segment and shift each frame with frameCount,
					// so the stripes crawl along the trail.
					ga.setColor((seg + frameCount & 1) == 0 ? 15658751 : 12303359);
					int sz = size >> 8;
					// The ten segments nearest the end also get a block at the midpoint between
					// this segment and the previous one.
					if (seg < 10) {
						ga.fillRect(trailX + x >> 9, trailY + (y - wave) >> 9, 4, 4);
					}
					ga.fillRect((x >> 8) - (seg + frameCount & 1),
							(y - wave >> 8) + (seg + frameCount & 1),
							3 + (sz >> 1), 4 + (sz >> 1));
					ga.fillRect((x >> 8) - (sz >> 1) + (seg + frameCount & 1),
							(y - wave >> 8) + (sz >> 2) + 1,
							3 + (sz >> 2), 4 + (sz >> 2));
					ga.fillRect(x >> 8, y - wave >> 8, 2, 2);
					// Shifts random right by 2 and moves its low 2 bits to the top, so each
					// segment reads a new 3-bit jitter, capped by the drop size, from this frame's
					// seed.
					random = random >> 2 | (random & 3) << 30;
					int jitter = GameEngine.min(sz, random & 7);
					ga.drawLine((trailX >> 8) - (jitter & 1), (trailY >> 8) + jitter,
							(x >> 8) + (jitter & 1), (y - wave >> 8) + jitter);
					trailX = x;
					trailY = y - wave;
					x += stepX;
					y += stepY;
					arc -= 1536;
					size -= 102;
				}
				// Image 34 moves opposite to the spray point: by 1/16 of its horizontal distance
				// from 88 and 1/32 of its vertical distance from 102.
				drawAnchored(GameEngine.graphics, 34,
						3 + (88 - GameEngine.fromFixedPoint((int) (GameEngine.sprayPosition >> 32)) >> 4),
						4 + (102 - GameEngine.fromFixedPoint((int) GameEngine.sprayPosition) >> 5), 176,
						204, 0);
				g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawActorsInRange(1000, Integer.MAX_VALUE);
				g.translate(GameEngine.viewLeft, GameEngine.viewTop);
				popClip();
				break;
			}
			case 2: {
				pushClipFull(0, 0, 176, 204);
				Graphics g2 = GameEngine.graphics;
				g2.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				GameEngine.drawDrifters(g2, 40, 0, 136, 204, true);
				// The card tint pulses. blend is 105 plus a cosine of amplitude 100, so the
				// weights 255 - blend and blend stay positive while the tint swings between the
				// two colors.
				int blend = GameEngine.cosScaled(GameEngine.getElapsed() / 6, 100) + 105;
				drawCardTint(g2, blendColor(6710886, 255 - blend, 10013524, blend));
				long playerPos = GameEngine.heartCursor.position;
				int trackingY = 0;
				// When the cursor's cell is in state 2 the shadow moves up 7 pixels, matching the
				// lift drawCursor gives the cursor over a cell.
				if (Unit.getCellState(Unit.cursorSlot) == 2) {
					trackingY = -7;
				}
				// The cursor position is in world fixed point; subtracting the world origin gives
				// the screen position used for the shadow.
				long shadowPos = GameEngine.subFixed(playerPos, GameEngine.packLong(GameEngine.worldOriginX, GameEngine.worldOriginY));
				GameEngine.graphics.setColor(4473924);
				GameEngine.graphics.fillArc(
						GameEngine.fromFixedPoint(GameEngine.highWord(shadowPos)) - 7,
						GameEngine.fromFixedPoint(GameEngine.lowWord(shadowPos))
								+ trackingY - 9, 15, 8, 0, 360);
				g2.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawAllActors();
				// Drawn after all actors so this bar is on top; drawBarUnlessHovered stops the
				// actor from drawing it first.
				if (GameEngine.hoveredUnit != null
						&& ((Actor) GameEngine.hoveredUnit).state == 3) {
					int ux = GameEngine.fromFixedPoint(GameEngine.highWord(GameEngine.hoveredUnit.position));
					int uy = GameEngine.fromFixedPoint(GameEngine.lowWord(GameEngine.hoveredUnit.position));
					drawHealthBar(GameEngine.hoveredUnit, ux, uy);
				}
				g2.translate(GameEngine.viewLeft, GameEngine.viewTop);
				drawSlotRow(g2);
				drawStaticSprites();
				popClip();
				break;
			}
			case 3: {
				Graphics g = GameEngine.graphics;
				pushClipFull(0, 0, 176, 204);
				g.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				// While shakeTimer is above 0, the right strip is repainted with a blend weighted
				// 7 - shakeTimer against shakeTimer: 7 gives the second color fully, and lower
				// values move back toward the first.
				if (GameEngine.shakeTimer > 0) {
					int col = blendColor(2263278, 7 - GameEngine.shakeTimer, 15606323, GameEngine.shakeTimer);
					drawBarPanel(g, 153, 17, 160, col, 13493499);
				}
				GameEngine.drawDrifters(GameEngine.graphics, 0, 0, 17, 204, false);
				GameEngine.drawDrifters(GameEngine.graphics, 160, 0, 16, 204, true);
				// Updates GameEngine.crosshairX/Y, which are read after the cells are drawn.
				GameEngine.updateCrosshair();
				for (int i = 0; i < GameEngine.cellGrid.length; i++) {
					int data = GameEngine.cellGrid[i];
					if (data == 0) {
						continue;
					}
					// Scene-3 cells: bits 0-2 hold the type, bit 3 a flag, bits 4-11 the age, and
					// bits 24-25 a variant for type 1. Type 1 uses images 50 to 53, types 2 and 4
					// use image 53, and the rest use 55.
					int dtype = data & 7;
					int age = (data & 0xFF0) >> 4;
					int imgBase = dtype == 1 ? 50 : dtype != 2 && dtype != 4 ? 55 : 53;
					if (dtype == 1) {
						imgBase += data >> 24 & 3;
					}
					// A flagged type-3 cell blinks: it is drawn only when age & 3 is 0 or 1.
					if ((data & 8) == 0 || dtype != 3 || (age & 3) <= 1) {
						int slotY = GameEngine.getFigureTop(i);
						int cx = 28 + 31 * (i & 3) + 2;
						// A type-2 figure drops 2 pixels at expireAge and 1 pixel at the age
						// after.
						if (dtype == 2 && age == GameEngine.expireAge) {
							slotY += 2;
						} else if (dtype == 2 && age == GameEngine.expireAge + 1) {
							slotY++;
						}
						saveClip(g);
						// Clips to a 64-pixel band starting 32 pixels above the slot's top, so
						// figures moving up or down are cut off at the slot.
						intersectClip(g, 0, 44 + 52 * (i >> 2) - 32, 176, 64);
						drawAnchored(g, imgBase, cx, slotY, 22, 32, 0);
						// Cells other than type 3 get overlay 49. When the flag is set the overlay
						// moves by a sine of the age, offset by 30, with amplitude 28.
						if (dtype != 3) {
							if ((data & 8) != 0) {
								slotY += GameEngine.sinScaled(110 + (age - 30) * 10, 28);
							}
							drawAnchored(g, 49, cx, slotY, 22, 32, 0);
						}
						restoreClip(g);
					}
				}
				// Four 5-pixel arms around the crosshair center and four diagonal corner strokes,
				// all pushed outward by recoil.
				int cx = GameEngine.crosshairX;
				int cy = GameEngine.crosshairY;
				g.setColor(3211056);
				g.fillRect(cx - 8 - GameEngine.recoil, cy - 1, 5, 2);
				g.fillRect(cx + 3 + GameEngine.recoil, cy - 1, 5, 2);
				g.fillRect(cx - 1, cy - 8 - GameEngine.recoil, 2, 5);
				g.fillRect(cx - 1, cy + 3 + GameEngine.recoil, 2, 5);
				drawLine(g, cx - 5 - GameEngine.recoil, cy - 3, cx - 3,
						cy - 5 - GameEngine.recoil);
				drawLine(g, cx + 4 + GameEngine.recoil, cy - 3, cx + 2,
						cy - 5 - GameEngine.recoil);
				drawLine(g, cx - 5 - GameEngine.recoil, cy + 2, cx - 3,
						cy + 4 + GameEngine.recoil);
				drawLine(g, cx + 4 + GameEngine.recoil, cy + 2, cx + 2,
						cy + 4 + GameEngine.recoil);
				g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawAllActors();
				g.translate(GameEngine.viewLeft, GameEngine.viewTop);
				// The gun image follows a quarter of the crosshair's offset from x 88, using an
				// arithmetic shift; its y is aimBase plus recoil.
				drawAnchored(g, 54, -(88 - GameEngine.crosshairX) >> 2,
						GameEngine.aimBase + GameEngine.recoil, 176, 204, 0);
				popClip();
				break;
			}
			case 4: {
				pushClipFull(0, 0, 176, 204);
				Graphics g = GameEngine.graphics;
				g.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawSlotRow(g);
				// blend runs from 120 to 247. It scales one constant's red and blue parts and
				// another's green part by blend / 256, giving a flickering card tint.
				int blend = GameEngine.readBits(7) + 120;
				drawCardTint(g, blend * 16711782 >> 8 & 0xFF00FF
						| blend * 136 & 0xFF00);
				setClipRect(g, 0, 0, 176, 204);
				g.setColor(4473924);
				// Ground shadows for jumpers at last frame's positions. Height, clamped to 1 to
				// 157, widens the oval from 10 by 5 toward 20 by 10.
				for (int i = 0; i < 4; i++) {
					if (jumperPos[i] != 0) {
						int packed = jumperPos[i];
						int height = packed >> 16;
						int bx = packed & 0xFFFF;
						int clamped = GameEngine.min(GameEngine.max(1, height), 157);
						int shadowW = 10 + clamped * 10 / 157;
						int shadowH = 5 + clamped * 5 / 157;
						g.fillArc(bx - (shadowW >> 1), 172 - (shadowH >> 1), shadowW, shadowH, 0, 360);
					}
				}
				g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawAllShadows();
				g.translate(GameEngine.viewLeft, GameEngine.viewTop);
				setClipRect(g, 0, 0, 176, 204);
				// Catcher x is the lane's landing x minus 20, so catcherLane 0 gives 42 + 25 - 20
				// = 47. The catcher dips one pixel on the tick after a catch.
				int catcherX = 42 + (GameEngine.catcherLane + 1) * 126 / 5 - 20;
				int catcherY = 157 + (GameEngine.lastCatchTick == GameEngine.roundTick - 1 ? 1 : 0);
				drawAnchored(g, 57, catcherX, catcherY, 176, 204, 0);
				drawAnchored(g, 58, catcherX, catcherY, 176, 204, 0);
				// Where a jumper overlaps the catcher, tile 59 is redrawn clipped to a 10-pixel
				// column around the jumper, so that part of the catcher covers it.
				for (int i = 0; i < 4; i++) {
					int bx;
					if (jumperPos[i] != 0 && (bx = jumperPos[i] & 0xFFFF) + 4 > catcherX
							&& bx - 4 < catcherX + 41) {
						saveClip(g);
						intersectClip(g, bx - 4, 0, GameEngine.min(10, 176 - bx + 4), 204);
						drawTileAt(g, 59, catcherX, catcherY);
						restoreClip(g);
					}
				}
				// One saveClip covers all lanes; each intersectClip below is undone by restoreClip
				// to this saved clip before the next.
				saveClip(g);
				// Updates and draws each jumper lane. The cell packs from (bits 24-31), jump
				// (20-23), mode (16-19) and tick t (low 16 bits). This loop reads t, resets it to
				// 0 on a catch, and writes the repacked cell (or 0) back at the end of each mode.
				for (int lane = 0; lane < 4; lane++) {
					if (GameEngine.cellGrid[lane] == 0) {
						continue;
					}
					int cell = GameEngine.cellGrid[lane];
					int from = cell >>> 24;
					int jump = cell >> 20 & 0xF;
					int mode = cell >> 16 & 0xF;
					int t = cell & 0xFFFF;
					int[] cells = GameEngine.cellGrid;
					switch (mode) {
						case 1: {
							// Mode 1, t up to 28: for the first 9 ticks the jumper slides into its
							// window from the left, with an x offset of -(18 - 2t). Ticks 29 and
							// 30 push it down 1 and 2 pixels, and t 31 returns it. Lane 3 is off
							// screen, so nothing is drawn there.
							if (t <= 28) {
								if (lane != 3) {
									intersectClip(g, 38, laneBaseY[lane] - 17 - 3, 134, 23);
									drawImageId(g, 61, 42 + (t < 9 ? -(18 - (t << 1)) : 0),
											laneBaseY[lane], t < 10 ? t < 8 ? 1 : 2 : 0);
									restoreClip(g);
								}
							} else if (t < 31) {
								if (lane != 3) {
									intersectClip(g, 38, laneBaseY[lane] - 17 - 3, 134, 23);
									drawImageId(g, 61, 42, laneBaseY[lane] + (3 - (31 - t)), 1);
									restoreClip(g);
								}
							} else if (t == 31) {
								if (lane != 3) {
									intersectClip(g, 38, laneBaseY[lane] - 17 - 3, 134, 23);
									drawImageId(g, 61, 42, laneBaseY[lane], 0);
									restoreClip(g);
								}
							} else if (t <= (lane + 1) * 13 + 31 + 10 + 3) {
								boolean visible = true;
								boolean clipped = false;
								// Until t 41 the jumper is still inside its window and is clipped
								// to it; in lane 3 it stays hidden for that time.
								if (t <= 41) {
									if (lane == 3) {
										visible = false;
									}
									clipped = true;
									intersectClip(g, 38, laneBaseY[lane] - 34 - 3, 134, 40);
								}
								int progress = (t - 31 << 8) / ((lane + 1) * 13 + 10);
								int targetX = 42 + (lane + 1) * 126 / 5;
								int bx = 42 + ((targetX - 42) * GameEngine.sinScaled(progress * 90 >> 8, 255) >> 8);
								int groundY = laneBaseY[lane] + ((157 - laneBaseY[lane]) * progress >> 8);
								int arcY = laneBaseY[lane]
										+ GameEngine.cosScaled(((256 - progress) * 180 >> 8) + 90, 12);
								int by = arcY + ((groundY - arcY)
										* (255 - GameEngine.sinScaled(90 + (progress * 90 >> 8), 255)) >> 8);
								jumperPos[lane] = by << 16 | bx;
								if (visible) {
									drawImageId(g, 60, bx, by,
											t - 31 < lane + 1 << 3 ? t - 31 >> 1 & 3 : 3);
								}
								if (clipped) {
									restoreClip(g);
								}
								// On landing, a catcher in this lane sends the jumper on with from
								// = lane + 1 and jump = lane + 2. If from + jump is above 5 the
								// jumper leaves (mode 3, score entry 0); otherwise it bounces
								// (mode 2, entry 1). Lane 0 gives 1 + 2 = 3, a bounce.
								if (t >= (lane + 1) * 13 + 31 + 10) {
									if (GameEngine.catcherLane == lane) {
										from = lane + 1;
										jump = lane + 2;
										if (from + jump > 5) {
											GameEngine.addScore(GameEngine.packLong(GameEngine.toFixedPoint(bx) + GameEngine.worldOriginX,
													GameEngine.toFixedPoint(by) + GameEngine.worldOriginY),
													GameEngine.getTableValue(9, 0, 0));
											mode = 3;
										} else {
											GameEngine.addScore(GameEngine.packLong(GameEngine.toFixedPoint(bx) + GameEngine.worldOriginX,
													GameEngine.toFixedPoint(by) + GameEngine.worldOriginY),
													GameEngine.getTableValue(9, 0, 1));
											mode = 2;
										}
										GameEngine.lastCatchTick = GameEngine.roundTick;
										t = 0;
									} else if (t >= (lane + 1) * 13 + 31 + 10 + 3) {
										GameEngine.addScore(GameEngine.packLong(GameEngine.toFixedPoint(bx) + GameEngine.worldOriginX,
												GameEngine.toFixedPoint(by) + GameEngine.worldOriginY),
												-GameEngine.getTableValue(9, 0, 2));
										from = lane + 1;
										cell = 0;
										jumperPos[lane] = 0;
										Unit.createSpinner(GameEngine.instance, bx, by,
												by - (arcY + ((groundY - arcY) * (255 - GameEngine.sinScaled(90
														+ ((t - 31 - 1 << 8) / ((lane + 1) * 13 + 10) * 90 >> 8),
														255)) >> 8)));
									}
								}
							} else {
								// Past the miss window the lane is cleared without scoring.
								jumperPos[lane] = 0;
								cell = 0;
							}
							cells[lane] = cell != 0 ? from << 24 | jump << 20 | mode << 16 | t : 0;
							break;
						}
						case 2: {
							// Mode 2 bounces from slot from to slot from + jump. Slot x is 42 +
							// from * 25, and the hop spans jump * 25 pixels over 5 + jump * 9
							// ticks. arcY follows a cosine of amplitude jump * 25 / 2 above the
							// ground at 157, so jump 2 spans 50 pixels in 23 ticks.
							if (t <= 5 + jump * 9 + 3) {
								int bx = 42 + from * 25
										+ ((GameEngine.sinScaled(90 + (180 - ((GameEngine.min(t, 5 + jump * 9) << 8)
												/ (5 + jump * 9) * 180 >> 8)), jump * 25 >> 1)
												+ (GameEngine.sinScaled((t << 8) / (5 + jump * 9) * 90 >> 8, jump * 25)
														- (jump * 25 >> 1))) >> 1)
										+ (jump * 25 >> 1);
								int arcY = GameEngine.cosScaled(90 + (180 - ((t << 8) / (5 + jump * 9) * 180 >> 8)),
										jump * 25 >> 1);
								drawImageId(g, 60, bx, arcY + 157, 3);
								jumperPos[lane] = arcY + 157 << 16 | bx;
								// Landing with the catcher under the target slot is a catch: from
								// advances, and the jumper bounces again with the same jump, or
								// exits in mode 3 once from passes 4.
								if (t >= 5 + jump * 9 && GameEngine.catcherLane + 1 == from + jump) {
									from += jump;
									t = 0;
									if (from > 4) {
										GameEngine.addScore(GameEngine.packLong(GameEngine.toFixedPoint(bx) + GameEngine.worldOriginX,
												GameEngine.toFixedPoint(arcY + 157) + GameEngine.worldOriginY),
												GameEngine.getTableValue(9, 0, 0));
										mode = 3;
									} else {
										GameEngine.addScore(GameEngine.packLong(GameEngine.toFixedPoint(bx) + GameEngine.worldOriginX,
												GameEngine.toFixedPoint(arcY + 157) + GameEngine.worldOriginY),
												GameEngine.getTableValue(9, 0, 1));
										mode = 2;
									}
									GameEngine.lastCatchTick = GameEngine.roundTick;
								} else if (t == 5 + jump * 9 + 3) {
									from += jump;
									if (GameEngine.catcherLane + 1 != from) {
										GameEngine.addScore(GameEngine.packLong(GameEngine.toFixedPoint(bx) + GameEngine.worldOriginX,
												GameEngine.toFixedPoint(arcY + 157) + GameEngine.worldOriginY),
												-GameEngine.getTableValue(9, 0, 3));
										jumperPos[lane] = 0;
										cell = 0;
										Unit.createSpinner(GameEngine.instance, bx, arcY + 157,
												GameEngine.cosScaled(270, jump * 25 >> 1)
														- GameEngine.cosScaled(261, jump * 25 >> 1));
									}
								}
							} else {
								jumperPos[lane] = 0;
								cell = 0;
								int bx = (GameEngine.sinScaled(270, jump * 25 >> 1)
										+ (GameEngine.sinScaled(270, jump * 25) - (jump * 25 >> 1))) >> 1;
								int arcY = GameEngine.cosScaled(270, jump * 25 >> 1);
								Unit.createSpinner(GameEngine.instance, bx, arcY + 157,
										arcY - GameEngine.cosScaled(261, jump * 25 >> 1));
							}
							cells[lane] = cell != 0 ? from << 24 | jump << 20 | mode << 16 | t : 0;
							break;
						}
						// Mode 3 carries the jumper right on a longer arc of 5 + jump * 10 ticks,
						// and clears the lane once x - 13 reaches 176.
						case 3: {
							int bx = 42 + from * 25
									+ ((GameEngine.sinScaled(90 + (180 - ((t << 8) / (5 + jump * 10) * 180 >> 8)),
											jump * 25 >> 1)
											+ (GameEngine.sinScaled((t << 8) / (5 + jump * 10) * 90 >> 8, jump * 25)
													- (jump * 25 >> 1))) >> 1)
									+ (jump * 25 >> 1);
							if (bx - 13 >= 176) {
								cell = 0;
								jumperPos[lane] = 0;
							} else {
								int arcY = GameEngine.cosScaled(90 + (180 - ((t << 8) / (5 + jump * 10) * 180 >> 8)),
										jump * 25 >> 1);
								drawImageId(g, 60, bx, arcY + 157, 4 - t >> 1 & 3);
								jumperPos[lane] = arcY + 157 << 16 | bx;
							}
							cells[lane] = cell != 0 ? from << 24 | jump << 20 | mode << 16 | t : 0;
							break;
						}
						default:
							break;
					}
				}
				// Every fourth frame one sample enters each wave ring buffer. Each side eases from
				// its last target to a new random one, 7 to 11 pixels in 8.8 fixed point, while
				// its phase steps 90, 60, 30, 0. The sample is from + (to - from) *
				// cosScaled(phase, 255) / 256.
				if (++GameEngine.waveScroll > 3) {
					if ((GameEngine.leftWavePhase -= 30) < 0) {
						GameEngine.leftWavePhase = 90;
						GameEngine.leftWaveFrom = GameEngine.leftWaveTo;
						GameEngine.leftWaveTo = GameEngine.readBits(7) % 5 + 7 << 8;
					}
					if ((GameEngine.rightWavePhase -= 30) < 0) {
						GameEngine.rightWavePhase = 90;
						GameEngine.rightWaveFrom = GameEngine.rightWaveTo;
						GameEngine.rightWaveTo = GameEngine.readBits(7) % 5 + 7 << 8;
					}
					GameEngine.leftWave[GameEngine.waveHead] = (short) (GameEngine.leftWaveFrom
							+ ((GameEngine.leftWaveTo - GameEngine.leftWaveFrom) * GameEngine.cosScaled(GameEngine.leftWavePhase, 255) >> 8));
					GameEngine.rightWave[GameEngine.waveHead] = (short) (GameEngine.rightWaveFrom
							+ ((GameEngine.rightWaveTo - GameEngine.rightWaveFrom) * GameEngine.cosScaled(GameEngine.rightWavePhase, 255) >> 8));
					// The head wraps at waveLength.
					GameEngine.waveHead = (GameEngine.waveHead + 1) % waveLength;
					GameEngine.waveScroll = 0;
				}
				if (++GameEngine.puffScroll > 13) {
					GameEngine.puffScroll = 0;
				}
				// Java's % keeps the sign, so waveHead 0 gives -1 here, which is wrapped to the
				// last slot.
				int idx = (GameEngine.waveHead - 1) % waveLength;
				if (0 > idx) {
					idx = waveLength - 1;
				}
				// Draws the waterfall in 4-pixel rows from y 28 - waveScroll upward, newest sample
				// at the bottom and older samples higher. Each row widens by 50/256 of a pixel on
				// each side, and the inner stripe's width varies with idx & 3.
				int ys = 28 - GameEngine.waveScroll;
				int off = 0;
				while (ys + 4 > 0) {
					off += 50;
					int left = 18 - (GameEngine.leftWave[idx] + off >> 8);
					int width = GameEngine.leftWave[idx] + GameEngine.rightWave[idx] + (off << 1) >> 8;
					g.setColor(4469572);
					g.fillRect(left, ys, width, 4);
					g.setColor(4478293);
					g.fillRect(left + 3, ys, width - 7 - (idx & 3), 4);
					ys -= 4;
					if (0 > --idx) {
						idx = waveLength - 1;
					}
				}
				// Puff ovals every 13 pixels, scrolled by puffScroll (0 to 13), growing as they
				// near y 28.
				ys = 28 - GameEngine.puffScroll;
				g.setColor(8943496);
				while (ys > 0) {
					ys -= 13;
					int pw = (28 - ys) / 10 + 2;
					g.fillArc(18 - pw / 2, ys, pw, (28 - ys) / 16 + 2, 0, 360);
					g.fillArc(18 - (pw * 200 >> 8), ys + 1, pw * 160 >> 8,
							(28 - ys) / 20 + 2, 0, 360);
					g.fillArc(18, ys + 1, pw * 160 >> 8, (28 - ys) / 20 + 2, 0, 360);
				}
				drawAnchored(g, 56, 10, 23, 176, 204, frameCount++);
				g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawAllActors();
				g.translate(GameEngine.viewLeft, GameEngine.viewTop);
				setClipRect(g, 0, 0, 176, 204);
				drawStaticSprites();
				popClip();
				break;
			}
			case 5: {
				pushClipFull(0, 0, 176, 204);
				Graphics g = GameEngine.graphics;
				g.drawImage(GameEngine.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
				drawAllShadows();
				drawAllActors();
				g.translate(GameEngine.viewLeft, GameEngine.viewTop);
				popClip();
				break;
			}
			default:
				break;
		}
		// Status bar: time left against round length with a bar maximum of 720. Screen 70 does not
		// blink it, and a plus sign shows once the score meets the requirement outside story mode.
		pushClipAt(11534540L, 0, 0);
		drawStatusBar(true, GameEngine.timeLeft, GameEngine.roundLength, GameEngine.roundScore,
				GameEngine.currentIndex != 70, 720,
				!GameEngine.storyMode && GameEngine.roundScore >= GameEngine.requiredScore,
				14758191, true);
		popClip();
		drawSoftKeyLabels(false);
	}

	/**
	 * Screen 27 shows the current game's description (label 45 + currentGame) under a title;
	 * screen 26 shows the plain dialog.
	 */
	private void showMessage() {
		if (GameEngine.currentIndex == 27) {
			drawNoticeDialogBox(false, getLabel(27), getLabel(45 + GameEngine.currentGame));
			return;
		}
		drawNoticeDialogBox(false, null, null);
	}

	public final void drawToggle(int x, int y, boolean active) {
		// An active toggle steps a frame every two ticks; an inactive one holds frame 0.
		drawImageId(GameEngine.graphics, 69, x, y, active ? GameEngine.roundTick >> 1 : 0);
	}

	/**
	 * Maps types 1, 2 and 4 to frames 3, 2 and 1; other types use frame 0. Image 68 goes under
	 * image 66 for type 4 and over it otherwise, and image 67 is added between them when marked.
	 */
	final void drawSpriteSet(int x, int y, int type, boolean marked) {
		int index = 0;
		switch (type) {
			case 1: index = 3; break;
			case 2: index = 2; break;
			case 4: index = 1; break;
			default: break;
		}
		int ax = GameEngine.fromFixedPoint(x);
		int ay = GameEngine.fromFixedPoint(y);
		if (type == 4) {
			drawImageId(GameEngine.graphics, 68, ax, ay, index);
		}
		drawImageId(GameEngine.graphics, 66, ax, ay, index);
		if (marked) {
			drawImageId(GameEngine.graphics, 67, ax, ay, index);
		}
		if (type != 4) {
			drawImageId(GameEngine.graphics, 68, ax, ay, index);
		}
	}

	/**
	 * Pushes x, y, tx, ty, w, h, translates by (x, y) and narrows the clip to a w by h panel at
	 * the new origin. Because clipRect intersects, a panel cannot draw outside its parent's clip.
	 * Only tx and ty are added to the running offsets.
	 */
	private final void pushClip(int x, int y, int w, int h, int tx, int ty) {
		clipStack[clipStackTop++] = x;
		clipStack[clipStackTop++] = y;
		clipStack[clipStackTop++] = tx;
		clipStack[clipStackTop++] = ty;
		clipStack[clipStackTop++] = w;
		panelWidth = w;
		clipStack[clipStackTop++] = h;
		panelHeight = h;
		GameEngine.graphics.translate(x, y);
		intersectClip(GameEngine.graphics, 0, 0, w, h);
		offsetX += tx;
		offsetY += ty;
	}

	/**
	 * Pushes a 176-pixel-wide panel at x 0, moved down by y and h tall, relative to the current
	 * origin.
	 */
	private void pushClipFull(int x, int y, int w, int h) {
		pushClip(0, y, 176, h, 0, y);
	}

	/**
	 * Unpacks a rectangle stored as x << 48 | y << 32 | w << 16 | h, with x and y in screen
	 * coordinates. Subtracting the running offsets makes it relative to the current panel. The
	 * extra x and y shift only this panel and are not added to the offsets, as with the 76-pixel
	 * drop in drawNoticeDialog and the row step in drawChoiceList.
	 */
	final void pushClipAt(long rect, int x, int y) {
		int h = (int) rect & 0xFFFF;
		int w = (int) (rect >> 16) & 0xFFFF;
		int ty = ((int) (rect >> 32) & 0xFFFF) - offsetY;
		int tx = ((int) (rect >> 48) & 0xFFFF) - offsetX;
		pushClip(tx + x, ty + y, w, h, tx, ty);
	}

	/**
	 * Undoes pushClip. It skips the popped w and h, reads ty, tx, y and x, then takes the parent's
	 * w and h from the two slots now on top (the base pair 176, 204 at the outer level). The clip
	 * is reset to the whole parent panel, not to a narrower clip the parent had set, and each
	 * popClip must match exactly one push.
	 */
	final void popClip() {
		clipStackTop -= 2;
		int ty = clipStack[--clipStackTop];
		int tx = clipStack[--clipStackTop];
		int y = clipStack[--clipStackTop];
		int x = clipStack[--clipStackTop];
		int h = panelHeight = clipStack[clipStackTop - 1];
		int w = panelWidth = clipStack[clipStackTop - 2];
		GameEngine.graphics.translate(-x, -y);
		setClipRect(GameEngine.graphics, 0, 0, w, h);
		offsetX -= tx;
		offsetY -= ty;
	}

	/**
	 * Draws lineCount lines whose lengths start at lengths[lineStart], each line beginning where
	 * the last ended, 19 pixels apart at x 0.
	 */
	final void drawWrappedText(Graphics g, int x, int y, String text,
			int startIdx, short[] lengths, int lineStart,
			int lineCount, int headingFont, int bodyFont, int anchor) {
		int start = startIdx;
		int fontId = -1;
		for (int i = 0; i < lineCount; i++) {
			short len = lengths[lineStart + i];
			GameEngine.scanTagType(text, start + len - 2);
			fontId = pickFont(fontId, text, start, headingFont, bodyFont);
			// The box width is the current panel's w from the top six-slot frame; below six
			// entries only the base pair exists, so the full 176 by 204 screen is used.
			int top = clipStackTop;
			int boxWidth = unpackWidth(top < 6 ? packRect(0, 0, 176, 204)
					: packRect(clipStack[top - 6], clipStack[top - 5],
							clipStack[top - 2], clipStack[top - 1]));
			drawTextLine(g, fontId, text, start, len, 0, y, anchor,
					GameEngine.isJoinedWord(text, start, len), boxWidth);
			y += 19;
			start += len;
		}
	}

	/**
	 * Reads a sprite descriptor. Bytes 0-1 hold an index (7 skips the per-frame table), byte 2 the
	 * anchor, byte 3 the delay (bit 7 multiplies the low 7 bits by 10), bytes 4-5 a pixel offset,
	 * bytes 6-7 a cell size (0 means one image per frame), and byte 8 the frame count. Four bytes
	 * per frame follow: image frame, transform, x offset, y offset.
	 */
	private final void drawPackedSprite(Graphics g, int imgId, byte[] data,
			int x, int y, int frame) {
		int sx = x + data[4];
		int sy = y + data[5];
		int w = data[6] & 0xFF;
		int h = data[7] & 0xFF;
		byte alignment = data[2];
		int frames = data[8] & 0xFF;
		// A frame count of 0 draws nothing.
		if (frames == 0) {
			return;
		}
		int delay = (data[3] & 0x80) != 0 ? (data[3] & 0x7F) * 10
				: data[3] & 0x7F;
		// frame arrives as a tick count. With delay byte 0x83 (30) and 4 frames, tick 65 gives 65
		// / 30 = 2, then 2 % 4 = 2; a delay of 0 gives frame 0.
		frame = delay > 0 ? frame / delay % frames : 0;
		int orientation = 0;
		int index = (data[0] & 0xFF) << 8 | data[1] & 0xFF;
		if (index != 7) {
			int offset = 9 + (frame << 2);
			// The transform keeps the byte with bits 4-7 cleared.
			orientation = data[offset + 1] & ~0xF0;
			sx += data[offset + 2];
			sy += data[offset + 3];
			frame = data[offset + 0];
		}
		// Without a cell size the frame picks a separate image. A nonzero transform goes through
		// drawRegion with the descriptor's anchor.
		if (w == 0) {
			Image img = GameEngine.getImage(imgId, frame);
			if (orientation != 0) {
				drawImageRegion(g, img, 0, 0, img.getWidth(),
						img.getHeight(), orientation, sx, sy, alignment);
				return;
			}
			g.drawImage(img, sx, sy, alignment);
		} else {
			// With a cell size, drawRegion is called with TOP|LEFT, so the anchor bits (8 right, 1
			// horizontal center, 32 bottom, 2 vertical center) are applied to sx and sy here.
			if ((alignment & 8) > 0) {
				sx -= w;
			} else if ((alignment & 1) > 0) {
				sx -= w / 2;
			}
			if ((alignment & 32) > 0) {
				sy -= h;
			} else if ((alignment & 2) > 0) {
				sy -= h / 2;
			}
			// Odd transform values swap the cell's width and height before the region is cut.
			if (orientation % 2 == 1) {
				int t = w;
				w = h;
				h = t;
			}
			Image img;
			if ((img = GameEngine.getImage(imgId, 0)) != null) {
				int width = img.getWidth();
				// Cells are read row by row from the sheet: column frame % (sheet width / w) and
				// row frame / (sheet width / w).
				drawImageRegion(g, img, frame % (width / w) * w,
						frame / (width / w) * h, w, h, orientation, sx, sy,
						Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private final void drawTextLine(Graphics g, int fontId, String text,
			int offset, int length, int x, int y, int align,
			boolean joined, int boxWidth) {
		// Trailing spaces, tabs and '|' markers are not drawn.
		while (length > 0) {
			char ch = text.charAt(offset + length - 1);
			if (ch != ' ' && ch != '\t' && ch != '|') {
				break;
			}
			length--;
		}
		// A joined line drops its underscores, but a trailing underscore becomes a hyphen:
		// "ab_cd_" becomes "abcd-". The copy resets offset to 0.
		if (joined) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length; i++) {
				char ch = text.charAt(offset + i);
				if (ch != '_') {
					sb.append(ch);
				} else if (i == length - 1) {
					sb.append('-');
				}
			}
			text = sb.toString();
			offset = 0;
			length = text.length();
		}
		// An 'r' tag splits the line. Text up to 3 characters past the tag is drawn with the
		// current alignment; the rest goes to the recursive call below, right-aligned at the box's
		// right edge.
		int end = offset + length;
		int tagAt = GameEngine.indexOfTag(text, 'r', offset, end);
		if (tagAt >= offset) {
			end = tagAt + 3;
		}
		// tagKind 'c' switches to horizontal centering. Any other nonzero kind switches to left
		// alignment, and 'i' also indents by 17 pixels.
		if (GameEngine.tagKind != '\0') {
			if (GameEngine.tagKind == 'c') {
				align = (align | 0x01) & ~0x0C;
			} else {
				align = (align | 0x04) & ~0x09;
				if (GameEngine.tagKind == 'i') {
					x += 17;
				}
			}
		}
		// x is relative to the box: centered text moves to the box's middle and right-aligned text
		// to its right edge.
		if ((align & 0x01) != 0) {
			x += boxWidth / 2;
		} else if ((align & 0x08) != 0) {
			x += boxWidth;
		}
		int i = offset;
		// Walks brace tags ('{' is 123, '}' is 125). Text before each tag is drawn and x advances
		// by its width. A tag whose character before '}' is 't' moves x to the next multiple of
		// 17, so 20 becomes 34. A '{' with no '}' before end ends the line there.
		for (int next = text.indexOf(123, i); next >= 0 && next < end;
				next = text.indexOf(123, i)) {
			x += drawTextAny(fontId, g, text, i, next - i, x, y, align);
			if ((i = text.indexOf(125, i)) < 0 || i >= end) {
				i = end;
				break;
			}
			if (text.charAt(i - 1) == 't') {
				x = (x / 17 + 1) * 17;
			}
			i++;
		}
		drawTextAny(fontId, g, text, i, end - i, x, y, align);
		if (end < offset + length) {
			drawTextLine(g, fontId, text, end, offset + length - end, 0, y, Graphics.TOP | Graphics.RIGHT,
					joined, boxWidth);
		}
	}

	/**
	 * Full-screen dialog: a dark upper half, a black lower half with the banner image centered,
	 * stringTable lines centered 20 pixels apart, and two corner labels that depend on titleMode.
	 * With three lines and h 204, the first line's top is 102 - 30 + 0 - 20 = 52.
	 */
	private static void drawDialog(Graphics g, int w, int h, boolean titleMode) {
		g.setColor(40, 38, 38);
		g.fillRect(0, 0, w, h >> 1);
		g.setColor(0);
		g.fillRect(0, h >> 1, w, 2 + (h >> 1));
		if (GameEngine.bannerImage != null) {
			g.drawImage(GameEngine.bannerImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(16746530);
		String[] labels = stringTable;
		String okLabel = titleMode ? "\u786e\u5b9a" : "\u662f";
		String cancelLabel = titleMode ? "\u8fd4\u56de" : "\u5426";
		for (int i = 0; i < labels.length; i++) {
			g.drawString(labels[i], w >> 1, (h >> 1) - labels.length * 10
					+ i * 20 - 20, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString(okLabel, w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString(cancelLabel, 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Paints one frame under GameEngine.lock. The banner and exit dialogs replace everything else.
	 * Otherwise, unless paused, the timer and level advance first, so the drawing below sees the
	 * updated state.
	 */
	final void paintFrame(Graphics g, int clipX, int clipY) {
		synchronized (GameEngine.lock) {
			if (GameEngine.bannerShown) {
				drawDialog(g, 176, 204, true);
				return;
			}
			if (GameEngine.exitDialogShown) {
				drawDialog(g, 176, 204, false);
				return;
			}
			int h = 204;
			int w = 176;
			if (!GameEngine.isPaused()) {
				GameEngine.advanceTimer();
				GameEngine.updateLevel();
				GameEngine.clearReleasedKeys();
			}
			// Resets the clip to the full screen before any drawing.
			setClipRect(g, 0, 0, w, h);
			GameEngine.stateTime = GameEngine.getElapsed();
			// Redraws only when the engine marked the frame dirty, when table 0 flags the current
			// screen for redraw every frame, or while paused.
			boolean needsRedraw = (GameEngine.getTableValue(0, GameEngine.currentIndex, 1) & 0xFF) != 0;
			if (GameEngine.dirty || needsRedraw || GameEngine.isPaused()) {
				GameEngine.dirty = false;
				// The full-redraw request is copied for this pass and cleared at once, so a
				// request made while drawing applies to the next frame.
				fullRedraw = GameEngine.redrawAll;
				GameEngine.redrawAll = false;
				GameEngine.graphics = g;
				// Resets the clip stack to its base entries (176, 204) and zero offsets; the
				// outermost popClip reads these as its parent size.
				clipStackTop = 0;
				offsetX = 0;
				offsetY = 0;
				clipStack[clipStackTop++] = 176;
				panelWidth = 176;
				clipStack[clipStackTop++] = 204;
				panelHeight = 204;
				// While paused, the screen is cleared to black first, except on screen 51.
				if (GameEngine.currentIndex != 51 && GameEngine.isPaused()) {
					GameEngine.graphics.setColor(0);
					GameEngine.graphics.fillRect(0, 0, 176, 204);
				}
				switch (GameEngine.currentIndex) {
					case 1:
						drawChoiceList(false, getLabel(27), null);
						break;
					case 2:
						showInfo();
						break;
					case 3:
						if (GameEngine.currentIndex == 3) {
							int subtitleId = GameEngine.gameHelpCursor == 0 ? 44 : 42;
							drawNoticeDialogBox(false, getLabel(27), getLabel(subtitleId));
							break;
						}
						drawNoticeDialogBox(false, null, null);
						break;
					case 4:
						drawLoadProgress((String) null);
						break;
					case 5:
						drawNoticeDialogBox(false, null, null);
						break;
					case 6:
						drawChoiceList(false, getLabel(31), null);
						break;
					case 7:
						drawDialogPrompt();
						break;
					case 8:
						drawChoiceList(false, getLabel(0), null);
						break;
					case 9:
						drawDialogPrompt();
						break;
					case 10:
						drawGameMenu(true);
						break;
					case 11:
						drawGameMenu(false);
						break;
					case 12:
						drawGameFrame(true, true, true, true, true);
						drawSoftKeyLabels(false);
						break;
					case 13:
						drawProgress();
						break;
					case 14:
						drawScrollMenu();
						break;
					case 15:
						drawLoadProgress(getLabel(1));
						break;
					case 16:
						drawNoticeDialogBox(false, getLabel(45 + GameEngine.currentGame), null);
						break;
					case 17:
						drawLoadProgress(getLabel(1));
						break;
					case 18:
						drawChoiceList(true, null, null);
						GameEngine.dayTarget = 0;
						break;
					case 19:
						drawNoticeDialogBox(true, null, null);
						break;
					case 20:
						drawLoadProgress(getLabel(2));
						break;
					case 21:
						drawLoadProgress(getLabel(1));
						break;
					case 22:
						if (needsFullRedraw()) {
							pushClipAt(11534540L, 0, 0);
							fillScreen(0);
							drawTextAligned(0, "www.studio.example", Graphics.HCENTER | Graphics.VCENTER);
							popClip();
						}
						break;
					case 23: {
						int chapter = GameEngine.dayIndex;
						if (needsFullRedraw()) {
							drawNoticeDialog2(false, getLabel(chapter + 78), getLabel(chapter + 85));
						}
						break;
					}
					case 24:
						if (needsFullRedraw()) {
							drawNoticeDialog2(false, null, null);
						}
						drawHudPart(0, GameEngine.getDialoguePortrait(true), true, false, false);
						drawSoftKeyLabels(false);
						break;
					case 25:
						if (needsFullRedraw()) {
							drawNoticeDialog2(false, null, null);
						}
						drawHudPart(0, GameEngine.getDialoguePortrait(true), true, false, false);
						drawSoftKeyLabels(false);
						break;
					case 26:
						showMessage();
						break;
					case 27:
						showMessage();
						break;
					case 28:
						drawNoticeDialogBox(false, getLabel(0), null);
						break;
					case 29:
						drawNoticeDialogBox(false, getLabel(0), null);
						break;
					case 30:
						// Title sequence: one frame loads the image, it then shows on white for
						// 3000 progress units, and the stage advances. From stage 1 on only white
						// is drawn.
						if (titleStage < 1) {
							int now = GameEngine.getProgress();
							if (titleImage == null) {
								fillWhite();
								titleImage = GameEngine.loadImageSafe("/title" + (titleStage + 1 + 2) + ".png");
								titleStartTime = now;
							} else {
								if (needsFullRedraw()) {
									fillWhite();
								}
								if (now - titleStartTime > 3000) {
									titleStage++;
									titleImage = null;
								}
							}
						} else {
							fillWhite();
						}
						if (titleImage != null) {
							GameEngine.graphics.drawImage(titleImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
						}
						break;
					case 31:
						drawChoiceList(false, getLabel(25), null);
						break;
					case 32:
						drawNoticeDialogBox(false, getLabel(25), null);
						break;
					case 33:
						drawNoticeDialogBox(false, getLabel(25), null);
						break;
					case 34:
						drawLoadProgress(getLabel(1));
						break;
					case 35:
						drawNoticeDialogBox(false, getLabel(114), getLabel(85 + GameEngine.dayIndex));
						break;
					case 36:
						drawProgress();
						break;
					case 37:
						drawScrollMenu();
						break;
					case 38:
						drawProgress();
						break;
					case 39:
						drawScrollMenu();
						break;
					case 40:
						drawNoticeDialogBox(false, getLabel(GameEngine.isDayTargetMet() ? 117 : 118),
								getLabel(85 + GameEngine.dayIndex));
						break;
					case 41:
						drawNoticeDialogBox(false, getLabel(111), null);
						break;
					case 42:
						drawLoadProgress(getLabel(2));
						break;
					case 43:
						drawLoadProgress(getLabel(2));
						break;
					case 44: {
						boolean won = GameEngine.isDayCleared();
						drawChoiceList(false, getLabel(won ? 117 : 118),
								getLabel(85 + GameEngine.dayIndex + (won ? -1 : 0)));
						break;
					}
					case 45: {
						boolean won = GameEngine.isDayCleared();
						drawNoticeDialogBox(false, getLabel(won ? 117 : 118),
								getLabel(85 + GameEngine.dayIndex + (won ? -1 : 0)));
						break;
					}
					case 46:
						drawNoticeDialogBox(false, getLabel(107), null);
						break;
					case 47:
						drawLoadProgress(getLabel(2));
						break;
					case 48:
						drawNoticeDialogBox(false, getLabel(31), null);
						break;
					case 49:
						drawNoticeDialogBox(false, getLabel(0), null);
						break;
					case 50:
						drawNoticeDialogBox(false, getLabel(41), getLabel(29));
						break;
					case 53:
						drawChoiceList(false, getLabel(27), null);
						break;
					case 54:
						showInfo();
						break;
					case 55:
						showInfo();
						break;
					case 56:
						showNotice();
						break;
					case 57:
						showNotice();
						break;
					case 58:
						drawNoticeDialogBox(false, getLabel(39), null);
						break;
					case 59:
						drawNoticeDialogBox(false, getLabel(40), null);
						break;
					case 60:
						drawNoticeDialogBox(false, getLabel(31), null);
						break;
					case 61:
						drawNoticeDialogBox(false, getLabel(31), null);
						break;
					case 62:
						drawLoadProgress(getLabel(1));
						break;
					case 63:
						drawNoticeDialogBox(true, null, null);
						break;
					case 64:
						drawChoiceList(false, getLabel(26), null);
						break;
					case 65:
						drawLoadProgress(getLabel(2));
						break;
					case 66:
						drawNoticeDialogBox(false, getLabel(45 + GameEngine.currentGame), null);
						break;
					case 67:
						drawLoadProgress(getLabel(1));
						break;
					case 68:
						drawLoadProgress(getLabel(1));
						break;
					case 69:
						drawScreen();
						if (GameEngine.storyMode) {
							showOverlay(getLabel(GameEngine.getProgress() / 1000 + 144), "", 1000);
							break;
						}
						showScore();
						break;
					case 70:
						drawScreen();
						break;
					case 71:
						drawScreen();
						drawTextScreen();
						break;
					case 72:
						drawScreen();
						showScore();
						break;
					case 73:
						drawScreen();
						drawTextScreen();
						break;
					default:
						break;
				}
				// Clears the copied request so that needsFullRedraw reports only the pause state
				// until the next request. Also records that this state has been drawn.
				fullRedraw = false;
				GameEngine.stateDrawn = true;
			}
			GameEngine.handlePendingKey();
			// While paused, the pause bar is drawn on every call, after any redraw. barH is 68, so
			// the bar covers y 136 to 204.
			if (GameEngine.isPaused()) {
				int barH = GameEngine.max(44, 68);
				g.setColor(0);
				g.fillRect(0, 204 - barH, 176, barH);
				g.setColor(13421772);
				drawLine(g, 1, 204 - barH + 2, 174, 204 - barH + 2);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				g.drawString("\u6682\u505c", 88, 204 - barH + 6, Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u7ee7\u7eed", 174, 202, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	private static void drawScrollArrow(boolean pointUp, int outlineColor, int fillColor) {
		Graphics g = GameEngine.graphics;
		for (int i = 0; i < panelHeight; i++) {
			g.setColor(1040);
			int w = panelWidth - (i << 1);
			if (w > 0) {
				g.fillRect(i, pointUp ? panelHeight - i - 1 : i, w, 1);
			}
			if (i >= 1) {
				g.setColor(fillColor);
				int innerW = panelWidth - (i + 2 << 1);
				if (innerW > 0) {
					g.fillRect(i + 2, pointUp ? panelHeight - i - 1 : i, innerW, 1);
				}
			}
		}
	}

	/**
	 * Each direction's low 3 bits select a 4-bit field in each packed constant, and the field
	 * minus 1 gives the x and y offsets. The line runs from the anchor minus the start offsets to
	 * the anchor plus the end offsets.
	 */
	private void drawStarSpoke(Graphics g, int anchorX, int anchorY, int startDir, int endDir) {
		int startDx = (74273 >> ((startDir & 7) << 2) & 0xF) - 1;
		int startDy = ((19013888 >> ((startDir & 7) << 2)) & 0xF) - 1;
		int endDx = (74273 >> ((endDir & 7) << 2) & 0xF) - 1;
		int endDy = ((19013888 >> ((endDir & 7) << 2)) & 0xF) - 1;
		drawLine(g, anchorX - startDx, anchorY - startDy, anchorX
				+ endDx, anchorY + endDy);
	}

	static void drawHLine(Graphics g, int x, int y, int x2) {
		g.drawLine(x, y, x2, y);
	}

	/**
	 * Anchors text inside the current panel. Right and bottom anchors use the panel's far edge,
	 * center anchors its middle, and a baseline anchor moves down by the font's baseline. null
	 * text draws nothing and returns 0.
	 */
	private static int drawTextAligned(int fontId, String text, int align) {
		if (text == null) {
			return 0;
		}
		int dx = 0;
		int dy = 0;
		if ((align & 8) != 0) {
			dx += panelWidth;
		} else if ((align & 1) != 0) {
			dx += panelWidth / 2;
		}
		if ((align & 32) != 0) {
			dy += panelHeight;
		} else if ((align & 2) != 0) {
			dy += panelHeight / 2;
		} else if ((align & 64) != 0) {
			dy += GameEngine.fonts[fontId].getBaselinePosition();
		}
		return drawTextSegment(fontId, GameEngine.graphics, text, dx, dy, align);
	}

	private static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	private void drawTileAt(Graphics g, int id, int x, int y) {
		drawImageId(g, id, x, y, 0);
	}

	/**
	 * Draws the given frame of image id using that image's descriptor in GameEngine.imageBanks.
	 */
	final void drawImageId(Graphics g, int id, int x, int y, int frame) {
		drawPackedSprite(g, id, GameEngine.imageBanks[id], x, y, frame);
	}

	/**
	 * Moves the point by the descriptor's anchor bits within a frameW by frameH box. A
	 * horizontally centered image with x 30 and frameW 22 is drawn at 41; right and bottom anchors
	 * add the full size. The image then sits as if anchored in a box whose top-left is x, y.
	 */
	private void drawAnchored(Graphics g, int id, int x, int y,
			int frameW, int frameH, int frame) {
		byte bits;
		if (((bits = GameEngine.imageBanks[id][2]) & 8) > 0) {
			x += frameW;
		} else if ((bits & 1) > 0) {
			x += frameW >> 1;
		}
		if ((bits & 32) > 0) {
			y += frameH;
		} else if ((bits & 2) > 0) {
			y += frameH >> 1;
		}
		drawPackedSprite(g, id, GameEngine.imageBanks[id], x, y, frame);
	}

	private void drawPreviousArrow() {
		if (!TextPager.hasPrevious()) {
			return;
		}
		drawScrollArrow(true, 1040, 14758191);
	}

	private static void drawImageRegion(Graphics g, Image img, int srcX, int srcY,
			int w, int h, int transform, int dx, int dy, int anchor) {
		g.drawRegion(img, srcX, srcY, w, h, transform, dx, dy, anchor);
	}

	/**
	 * Draws a column of filled circles from startY upward in steps of startSize * 150 / 256. Size
	 * grows from startSize toward endSize, the sway amplitude grows to amplitude, phase falls by
	 * drift per step, and the center drifts by sway over the column. With startSize 7 and startY
	 * 88: step 4, 22 steps, and size grows by (5 << 8) / 22 = 58 per step. startY must be at least
	 * step, or the division by startY / step fails.
	 */
	private static void drawRotatingBars(Graphics g, int x, int startY, int phase,
			int startSize, int endSize, int amplitude, int drift, int sway) {
		int size = startSize << 8;
		int step = startSize * 150 >> 8;
		int growth = (endSize - startSize << 8) / (startY / step);
		int wave = 0;
		int waveStep = (amplitude << 8) / (startY / step);
		int swayStep = (sway << 8) / (startY / step);
		int shift = 0;
		for (int y = startY; y >= -endSize; y -= step) {
			int offset = shift + GameEngine.sinScaled(phase * 10, wave);
			g.fillArc(x - (offset + (GameEngine.sinScaled(phase * 25 + 60, wave) >> 2) >> 8) - (size >> 9),
					y, size >> 8, size >> 8, 0, 360);
			size += growth;
			wave += waveStep;
			phase -= drift;
			shift -= swayStep;
		}
	}

	private static int drawTextSegment(int fontId, Graphics g, String text,
			int x, int y, int align) {
		return drawTextAny(fontId, g, text, 0, text.length(), x, y, align);
	}

	/**
	 * Draws a String or char[] slice and returns its width; font 1 gets a different base color
	 * from the others. MIDP text cannot use VCENTER, so a VCENTER anchor becomes TOP and y moves
	 * up 9 pixels, about half of the 19-pixel line height.
	 */
	private static int drawTextAny(int fontId, Graphics g, Object text,
			int offset, int length, int x, int y, int align) {
		if (length == 0) {
			return 0;
		}
		if (fontId == 1) {
			g.setColor(3438688);
		} else {
			g.setColor(3342336);
		}
		Font font = GameEngine.fonts[fontId];
		g.setFont(font);
		if ((align & 2) != 0) {
			align = align ^ 2 | 0x10;
			y -= 9;
		}
		if (text instanceof String) {
			String str = (String) text;
			// Font-0 text first draws a shadow copy at each shadowOffsets entry in the base color,
			// then the text itself in the highlight color. One specific label reverses this: its
			// shifted copy uses the highlight color and its main text another color.
			if (fontId == 0) {
				if (str.equals("\u66f4\u591a\u6e38\u620f")) {
					g.setColor(16746530);
					g.drawSubstring(str, offset, length, x + 1, y + 1, align);
					g.setColor(16711680);
				} else {
					for (int i = 0; i < shadowOffsets.length; i++) {
						g.drawSubstring(str, offset, length,
								x + shadowOffsets[i][0],
								y + shadowOffsets[i][1], align);
					}
					g.setColor(16746530);
				}
			}
			g.drawSubstring(str, offset, length, x, y, align);
			return font.substringWidth(str, offset, length);
		}
		char[] chars = (char[]) text;
		if (fontId == 0) {
			for (int i = 0; i < shadowOffsets.length; i++) {
				g.drawChars(chars, offset, length,
						x + shadowOffsets[i][0], y + shadowOffsets[i][1],
						align);
			}
			g.setColor(16746530);
		}
		g.drawChars(chars, offset, length, x, y, align);
		return font.charsWidth(chars, offset, length);
	}

	private static void drawVLine(Graphics g, int x, int y1, int y2) {
		g.drawLine(x, y1, x, y2);
	}

	/**
	 * Four small rectangles around the source. Each offset is a nibble of pattern multiplied by
	 * scale / 16, so a pattern keeps its shape while scale sets how far it spreads.
	 */
	final void drawSparks(PooledActor src, int pattern, int color, int scale) {
		Graphics g = GameEngine.graphics;
		int px = GameEngine.toPixelX(src.position);
		int py = GameEngine.toPixelY(src.position);
		g.setColor(color);
		int spreadX = (pattern & 0xF0F0F0F) * scale >> 4;
		int spreadY = (pattern & 0xF0F0F0) * scale >> 4;
		g.fillRect(px + (spreadX & 0xF), py - (spreadY >> 4 & 0xF), 2, 1);
		g.fillRect(px - (spreadX >> 8 & 0xF), py + (spreadY >> 12 & 0xF) - 2,
				1, 2);
		g.fillRect(px + (spreadX >> 16 & 0xF), py - (spreadY >> 20 & 0xF),
				1, 1);
		g.fillRect(px - (spreadX >> 24 & 0xF), py - (spreadX & 0xF), 2, 2);
	}

	/**
	 * arcR is (17 - phase * 10 / 4) * 18 / 12, so phase 0 gives 25 and phase 2 gives 18. Four
	 * 26-degree arcs a quarter turn apart rotate with arcR + angle, so the ring turns as it
	 * shrinks. Phases below 3 add two crossing 7-pixel lines, and phase 2 adds a center dot.
	 */
	final void drawRing(PooledActor src, int phase, int angle) {
		Graphics g = GameEngine.graphics;
		g.setColor(16763955);
		int cx = GameEngine.toPixelX(src.position);
		int cy = GameEngine.toPixelY(src.position);

		int arcR = (12 - (phase * 10 >> 2) + 5) * 18 / 12;
		int arcS = arcR << 1;

		g.fillArc(cx - arcR + 1, cy - arcR, arcS, arcS, 75 + (arcR + angle), 26);
		g.fillArc(cx - arcR, cy - arcR, arcS, arcS, 165 + (arcR + angle), 26);
		g.fillArc(cx - arcR + 1, cy - arcR, arcS, arcS, 255 + (arcR + angle), 26);
		g.fillArc(cx - arcR + 1, cy - arcR, arcS, arcS, 345 + (arcR + angle), 26);

		g.fillRect(cx - 2, cy - 2, 5, 5);

		if (phase < 3) {
			g.setColor(16746530);
			drawLine(g,
					cx - GameEngine.sinScaled(arcR + phase, 7), cy - GameEngine.cosScaled(arcR + phase, 7),
					cx + GameEngine.sinScaled(arcR + phase, 7), cy + GameEngine.cosScaled(arcR + phase, 7));
			drawLine(g,
					cx - GameEngine.sinScaled(arcR + 90 + phase, 7),
					cy - GameEngine.cosScaled(arcR + 90 + phase, 7),
					cx + GameEngine.sinScaled(arcR + 90 + phase, 7),
					cy + GameEngine.cosScaled(arcR + 90 + phase, 7));
		}

		if (phase == 2) {
			g.setColor(16720384);
			g.fillRect(cx - 1, cy - 1, 3, 3);
		}
	}

	// The scale argument is ignored; the spread is always computed with 7.
	private void drawStar(Graphics g, int x, int y, int seed, int scale,
			boolean unused) {
		// The seed's low bit picks one of the two colors. Four spokes are placed by nibbles of
		// (seed & 0xF0F0F0F) * 7 / 16, and each spoke's directions come from the same spread
		// values.
		int lightColor = 11114891;
		int darkColor = 7759976;
		int spreadX = (seed & 0xF0F0F0F) * 7 >> 4;
		int spreadY = (seed & 0xF0F0F0) * 7 >> 4;
		g.setColor((seed & 1) == 0 ? darkColor : lightColor);
		drawStarSpoke(g, x + (spreadX & 0xF), y - (spreadY >> 4 & 0xF), spreadX, spreadX + 1);
		drawStarSpoke(g, x - (spreadX >> 8 & 0xF), y + (spreadY >> 12 & 0xF), spreadX >> 8, (spreadX >> 7) + 1);
		drawStarSpoke(g, x + (spreadX >> 16 & 0xF), y - (spreadY >> 20 & 0xF), spreadX >> 16, (spreadX >> 15) + 1);
		drawStarSpoke(g, x - (spreadX >> 24 & 0xF), y + (spreadY >> 28 & 0xF), spreadY >> 12, (spreadY >> 12) + 1);
	}

	/**
	 * Formats value into charBuffer, with the digits running from textStart to the end of the
	 * buffer. Clamps x to 15 pixels inside the view and raises the text by ((scale * scale >> 8) *
	 * 9) >> 8: scale 256 lifts it 9 pixels and scale 128 lifts it 2.
	 */
	static void drawScorePopup(PooledActor effect, int scale) {
		int textStart = GameEngine.formatNumber(effect.value, GameEngine.charBuffer, false);
		Graphics g = GameEngine.graphics;
		char[] text = GameEngine.charBuffer;
		int textLength = GameEngine.charBuffer.length - textStart;
		int dx = GameEngine.clamp(GameEngine.toPixelX(effect.position),
				GameEngine.viewLeft + 15, GameEngine.viewLeft + 176 - 15);
		drawTextAny(0, g, text, textStart, textLength, dx,
				GameEngine.toPixelY(effect.position) - ((scale * scale >> 8) * 9 >> 8), Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Places the blast at position plus moveStep * offset / 256 in fixed point. It advances
	 * src.frame on every draw, so each call also steps the animation.
	 */
	final void drawBlast(PooledActor src, int offset) {
		int dx = GameEngine.highWord(src.position) + ((int) (src.moveStep >> 32) * offset >> 8);
		int dy = GameEngine.lowWord(src.position) + ((int) src.moveStep * offset >> 8);
		drawImageId(GameEngine.graphics, 62,
				GameEngine.fromFixedPoint(dx),
				GameEngine.fromFixedPoint(dy), src.frame++);
	}

	/**
	 * value packs a target offset, x in the low 16 bits and y in the high 16. The drop sits
	 * (target - frame) * offset / 256 from the source, and its frame is offset / 128.
	 */
	final void drawSprayDrop(PooledActor src, int offset) {
		int ox = GameEngine.toPixelX(src.position);
		int oy = GameEngine.toPixelY(src.position);
		int dx = ox + (((src.value & 0xFFFF) - src.frame) * offset >> 8);
		int dy = oy + (((src.value >> 16) - src.frame) * offset >> 8);
		drawImageId(GameEngine.graphics, 38, dx, dy, offset >> 7);
	}

	/**
	 * The player's layer picks body tile 10, 11 or 12 and where the two animated images (22 and
	 * 21, stepped by tickCount) go. For any other layer no body is drawn and both images go to 0,
	 * 0.
	 */
	final void drawPlayerVehicle(int x, int y) {
		Graphics g = GameEngine.graphics;
		int ix = 0, tx = 0, ty = 0;
		switch (GameEngine.player.layer) {
			case 0:
				drawTileAt(g, 10, x, y);
				ix = x + 5;
				tx = x + 15;
				ty = y + 11;
				break;
			case 1:
				drawTileAt(g, 11, x, y);
				ix = x + 7;
				tx = x + 15;
				ty = y + 2;
				break;
			case 2:
				ix = x + 7;
				tx = x + 17;
				ty = y + 3;
				drawTileAt(g, 12, x, y);
				break;
			default:
				break;
		}
		drawImageId(g, 22, ix, ty, GameEngine.tickCount);
		drawImageId(g, 21, tx, ty, GameEngine.tickCount);
	}

	/**
	 * Fills everything below yBase, then stands columns on it from the 28-entry width and height
	 * tables, starting at index phase + 1 and wrapping, until x reaches 176. Returns the tallest
	 * column. Scenes 1 and 3 also get two tile-25 images.
	 */
	final int drawSkyline(Graphics g, int xStart, int yBase, int phase) {
		g.fillRect(0, yBase, 176, 204 - yBase);
		int maxHeight = 0;
		int idx = phase;
		int x = xStart;
		while (x < 176) {
			idx = (idx + 1) % 28;
			byte width = GameEngine.skylineWidths[idx];
			byte height = GameEngine.skylineHeights[idx];
			if (height > maxHeight) {
				maxHeight = height;
			}
			g.fillRect(x, yBase - height, width, height);
			x += width;
		}
		if (GameEngine.currentGame == 3 || GameEngine.currentGame == 1) {
			drawAnchored(g, 25, -79, 30, 176, 204, 0);
			drawAnchored(g, 25, 79, 30, 176, 204, 0);
		}
		return maxHeight;
	}

	final void drawBadge(int x, int y, boolean bright) {
		drawImageId(GameEngine.graphics, 13, x, y, bright ? 1 : 0);
	}

	/**
	 * Optionally fills the soft-key strip, then draws the primary label right-aligned and the
	 * secondary label left-aligned inside a nested label panel. The two pops match the two pushes.
	 */
	private void drawSoftKeys(boolean fillBackground, int color) {
		if (fillBackground) {
			pushClipAt(785990549525L, 0, 0);
			fillScreen(color);
			popClip();
		}
		pushClipAt(785990549525L, 0, 0);
		pushClipAt(1126690191900692L, 0, 0);
		drawTextAligned(0, GameEngine.getPrimaryLabel(), Graphics.RIGHT | Graphics.VCENTER);
		drawTextAligned(0, GameEngine.getSecondaryLabel(), Graphics.LEFT | Graphics.VCENTER);
		popClip();
		popClip();
	}

	final void drawCarAt(int x, int y, int type, boolean movingForward) {
		// Same type-to-image mapping as drawCar, at a plain pixel position; frame 1 when moving
		// forward.
		drawImageId(GameEngine.graphics, type == 0 ? 26 : type == 1 ? 27 : 28, x, y, movingForward ? 1 : 0);
	}

	final void drawHeartIcon(int x, int y) {
		drawTileAt(GameEngine.graphics, 15, x, y);
	}

	final void drawStarIcon(int x, int y) {
		drawTileAt(GameEngine.graphics, 14, x, y);
	}

	/**
	 * Moves one or two lines vertically over period units. The cycle maps to 0..290; values from
	 * 90 to 180 hold at 90, and later ones drop by 90 and are capped at 180. textY is |sin| of
	 * that times 102, mirrored to 204 - textY past 90, so the text comes in from the top, holds at
	 * the middle and leaves downward. Period 3000 at progress 500 gives angle 48.
	 */
	private void showOverlay(String text1, String text2, int period) {
		pushClipFull(0, 0, 176, 204);
		int elapsed = GameEngine.getProgress();
		elapsed = elapsed % period * 290 / period;
		if (elapsed > 90 && elapsed <= 180) {
			elapsed = 90;
		} else if (elapsed > 180) {
			elapsed -= 90;
		}
		elapsed = GameEngine.clamp(elapsed, 0, 180);
		int textY = GameEngine.abs(GameEngine.sinScaled(elapsed, 102));
		if (elapsed > 90) {
			textY = 204 - textY;
		}
		if (text1 != null) {
			drawTextSegment(0, GameEngine.graphics, text1, 88, textY, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (text2 != null) {
			drawTextSegment(0, GameEngine.graphics, text2, 88, textY + 19, Graphics.HCENTER | Graphics.VCENTER);
		}
		popClip();
	}

	/**
	 * While an overlay runs, bottomInset follows scaleMessageAlpha(elapsed) - 13 (0 when negative)
	 * and the frame is drawn without resetting the inset. From 300 units the full HUD part is
	 * drawn; before that it slides in by the same offset. Without an overlay the frame is drawn
	 * normally.
	 */
	private final void drawProgress() {
		if (GameEngine.overlayStartTime != 0) {
			int elapsed = GameEngine.storyClock.elapsed() - GameEngine.overlayStartTime;
			int offset;
			if ((offset = GameEngine.scaleMessageAlpha(elapsed) - 13) >= 0) {
				GameEngine.bottomInset = offset;
			} else {
				GameEngine.bottomInset = 0;
			}
			drawGameFrame(false, true, false, true, true);
			if (elapsed >= 300) {
				drawProgressBar(GameEngine.player.layer, true);
				return;
			}
			drawSlider(offset, GameEngine.player.layer);
		} else {
			drawGameFrame(true, true, true, true, true);
		}
	}

	/**
	 * Draws the play board: a colored field with four random tile-33 marks, one per quadrant,
	 * snapped to multiples of 12 in x and 5 in y. Then the borders, and a 4 by 3 grid of 22 by 32
	 * slots at x 30 + 31 * col, y 44 + 52 * row, each with a frame, a sill and a table-colored
	 * strip. The bottom bar goes 60 pixels below the last slot row's top.
	 */
	final void drawBoardFrame(Graphics g) {
		saveClip(g);
		g.setClip(17, 0, 142, 204);
		g.setColor(GameEngine.getTableValue(8, GameEngine.sceneVariant, 2));
		g.fillRect(17, 0, 142, 204);
		int sy = 0;
		for (int i = 0; i < 4; i++) {
			int ox = i < 2 ? 71 : 0;
			int oy = (i & 1) == 1 ? 76 : 0;
			// i < 2 adds the right-half offset of 71, and odd i the lower-half offset of 76.
			int px = ox + (GameEngine.randomBelow(71) + 17);
			int py = oy + (GameEngine.randomBelow(76) + 25);
			int wx = px - px % 12;
			sy = py - py % 5;
			drawTileAt(g, 33, wx, sy);
		}
		restoreClip(g);
		int borderColor = GameEngine.getTableValue(8, GameEngine.sceneVariant, 1);
		g.setColor(0);
		drawVLine(g, 17, 0, 204);
		drawVLine(g, 159, 0, 204);
		g.setColor(GameEngine.getTableValue(8, GameEngine.sceneVariant, 0));
		drawVLine(g, 18, 0, 204);
		drawVLine(g, 158, 0, 204);
		g.setColor(11184810);
		g.fillRect(18, 0, 141, 5);
		g.setColor(16777215);
		g.fillRect(19, 1, 138, 2);
		g.setColor(borderColor);
		g.fillRect(18, 5, 141, 2);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				int sx = 28 + col * 31 + 2;
				sy = 44 + row * 52;
				g.setColor(7829367);
				g.fillRect(sx, sy, 22, 32);
				g.setColor(4473924);
				g.fillRect(sx + 3, sy + 8, 16, 24);
				g.setColor(7829367);
				g.fillRect(sx + 3, sy + 8, 1, 1);
				g.fillRect(sx + 3 + 16 - 1, sy + 8, 1, 1);
				g.setColor(16777215);
				g.fillRect(sx - 2, sy - 2, 26, 2);
				g.fillRect(sx - 2, sy - 2, 2, 34);
				g.fillRect(sx + 22, sy - 2, 2, 34);
				g.setColor(8406609);
				drawHLine(g, sx, sy, sx + 22 - 1);
				drawVLine(g, sx, sy, sy + 32);
				drawVLine(g, sx + 22 - 1, sy, sy + 32);
				drawHLine(g, sx - 2, sy - 3, sx + 22 + 1);
				drawVLine(g, sx - 3, sy - 2, sy + 32);
				drawVLine(g, sx + 22 + 2, sy - 2, sy + 32);
				drawLine(g, sx - 2, sy - 2, sx - 1, sy - 1);
				drawLine(g, sx + 22 + 1, sy - 2, sx + 22, sy - 1);
				g.setColor(13382451);
				g.fillRect(sx - 3, sy + 32 + 1, 28, 3);
				g.setColor(10030090);
				drawHLine(g, sx - 1, sy + 32 + 3, sx + 22 + 1);
				g.setColor(0);
				drawHLine(g, sx - 2, sy + 32, sx + 22 + 1);
				drawHLine(g, sx - 2, sy + 32 + 4, sx + 22 + 1);
				drawVLine(g, sx - 3, sy + 32 + 1, sy + 32 + 3);
				drawVLine(g, sx - 3 + 22 + 5, sy + 32 + 1, sy + 32 + 3);
				g.setColor(GameEngine.getTableValue(8, GameEngine.sceneVariant, 1));
				g.fillRect(sx - 2, sy + 32 + 5, 26, 2);
			}
		}
		int bottomY = sy + 60;
		g.setColor(11184810);
		g.fillRect(18, bottomY, 141, 5);
		g.setColor(16777215);
		g.fillRect(19, bottomY + 1, 138, 2);
		g.setColor(borderColor);
		g.fillRect(18, bottomY + 5, 141, 2);
	}

	private void drawSoftKeyLabels(boolean flag) {
		drawSoftKeys(false, 15591376);
	}

	/**
	 * Draws the panel outline, then the bar, filled * panelWidth / barMax pixels wide; no bar is
	 * drawn when filledMax is 0. At or below one sixth of filledMax the bar blinks, shown during
	 * odd 300-unit intervals of the chosen clock; with filledMax 3840 that starts at filled 640.
	 */
	private void drawStatusBar(boolean useRoundClock, int filled, int filledMax, int value,
			boolean noBlink, int barMax, boolean showPlus, int fillColor, boolean showNumber) {
		Graphics g = GameEngine.graphics;
		pushClipAt(5629538198683658L, 0, 0);
		g.setColor(16777215);
		g.fillRect(0, 0, panelWidth - 1, panelHeight);
		g.fillRect(panelWidth - 1, 1, 1, panelHeight - 2);
		popClip();
		pushClipAt(5629546788487174L, 0, 0);
		g.setColor(13428735);
		g.fillRect(0, 0, panelWidth - 1, panelHeight);
		g.fillRect(panelWidth - 1, 1, 1, panelHeight - 2);
		int clockVal = useRoundClock ? GameEngine.roundClock.elapsed() : GameEngine.storyClock.elapsed();
		if (noBlink || filled * 6 > filledMax || (clockVal / 300 & 1) != 0) {
			g.setColor(fillColor);
			int barW = filledMax != 0 ? panelWidth * filled / barMax : 0;
			g.fillRect(0, 0, barW - 1, panelHeight);
			g.fillRect(barW - 1, 1, 1, panelHeight - 2);
		}
		popClip();
		pushClipAt(11534540L, 0, 0);
		// Tile 7 goes in its own panel between the bar and the number.
		drawTileAt(GameEngine.graphics, 7, 18, 14);
		popClip();
		// The number is right-aligned at the panel's bottom-right corner. Without it, smoothValue
		// is still called and its result discarded.
		if (showNumber) {
			pushClipAt(21955138383708178L, 0, 0);
			int num = GameEngine.formatNumber(GameEngine.smoothValue(value), GameEngine.charBuffer, showPlus);
			drawTextAny(0, GameEngine.graphics, GameEngine.charBuffer, num,
					GameEngine.charBuffer.length - num, panelWidth, panelHeight, Graphics.BOTTOM | Graphics.RIGHT);
			popClip();
			return;
		}
		GameEngine.smoothValue(value);
	}

	/**
	 * Loads the logo on first use and draws it centered horizontally, its center 50 pixels above
	 * the panel's bottom.
	 */
	private static void drawLogo() {
		Graphics g = GameEngine.graphics;
		if (logoImage == null) {
			try {
				logoImage = Image.createImage("/logo.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		g.drawImage(logoImage, panelWidth / 2, panelHeight - 49 - 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Fills a triangle across the panel, one column per pixel of width; column i is 2i + 1 tall
	 * and centered vertically. pointLeft puts the one-pixel tip at the left.
	 */
	private static void drawArrowhead(boolean pointLeft) {
		Graphics g = GameEngine.graphics;
		g.setColor(0);
		for (int i = 0; i < panelWidth; i++) {
			g.fillRect(pointLeft ? i : panelWidth - i - 1,
					panelHeight / 2 - i, 1, 1 + (i << 1));
		}
	}

	/**
	 * Draws the dispatch map. The static part (grid, streets, stations, status bar and title) is
	 * drawn on a full redraw or every 16th frame; emergency markers are drawn on every call. While
	 * choosing a region all stations show and the chosen one is framed; otherwise only the current
	 * region's markers show and the selected one is framed.
	 */
	private final void drawGameMenu(boolean choosingRegion) {
		int region;
		// region is the player's layer when vehicleChoice is 0, else vehicleChoice - 1.
		if (GameEngine.vehicleChoice == 0) {
			region = GameEngine.player.layer;
		} else {
			region = GameEngine.vehicleChoice - 1;
		}
		boolean homeRegion = GameEngine.vehicleChoice == 0;
		byte pendingSlot = choosingRegion ? (byte) 0 : GameEngine.selectedEmergency;
		boolean filterRegion = !choosingRegion;
		Graphics g = GameEngine.graphics;
		boolean initial = needsFullRedraw() || GameEngine.frameNumber % 16 == 0;
		if (initial) {
			pushClipAt(11534484L, 0, 0);
			fillScreen(9394979);
			// Grid lines every seventh of the width and every sixth of the height. Ten street bars
			// each way are spread over a 99-pixel-tall area starting at y 36.
			int gridStepX = panelWidth / 7;
			int gridStepY = panelHeight / 6;
			g.setColor(12154157);
			for (int x = gridStepX * 6 / 7; x < panelWidth; x += gridStepX) {
				drawVLine(g, x, 0, panelHeight);
			}
			for (int y = gridStepY / 3; y < panelHeight; y += gridStepY) {
				drawHLine(g, 0, y, panelWidth);
			}
			g.setColor(13931341);
			int icW = (panelWidth - 20) / 35;
			int icH = (panelHeight - 72) / 35;
			for (int i = 0; i <= 9; i++) {
				g.fillRect(10 + (panelWidth - 20 - icW) * i / 9, 36, icW, 99);
				g.fillRect(10, 36 + (99 - icH) * i / 9, panelWidth - 20, icH);
			}
			// Entries 0 to 2 are stations; entry 3, present only while the player is active, is
			// the player's own marker. Map coordinates scale from 110 by 80 to 156 by 99 pixels,
			// offset by (10, 36): map x 55 lands at 55 * 156 / 110 + 10 = 88.
			int total = GameEngine.player.active ? 4 : 3;
			for (int i = 0; i < total; i++) {
				if (i == 3) {
					if (choosingRegion || homeRegion) {
						int px = 156 * GameEngine.getMapX() / 110 + 10;
						int py = 99 * GameEngine.getMapY() / 80 + 36;
						boolean fill = choosingRegion && homeRegion;
						drawImageId(GameEngine.graphics, 9, px, py, GameEngine.player.layer);
						int x1 = px - 7 - 4;
						int y1 = py - 4 - 4 - 2;
						int x2 = px + 7 + 4 - 2;
						int y2 = py + 4 + 4;
						if (fill) {
							GameEngine.graphics.setColor(0);
							drawFrameBorder(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
							GameEngine.graphics.setColor(16770048);
							drawFrameBorder(x1, y1, x2, y2);
						}
					}
				} else if (choosingRegion || !homeRegion && region == i) {
					int bx = 156 * GameEngine.stationX[i] / 110 - 4 + 10;
					int by = 99 * GameEngine.stationY[i] / 80 - 4 + 36;
					int color = regionColors[i];
					boolean fill = choosingRegion && !homeRegion && region == i;
					Graphics gh = GameEngine.graphics;
					gh.setColor(color);
					gh.fillRect(bx - 3, by - 2, 7, 5);
					// roof rows, narrowing upwards
					int row = 1;
					for (int span = 10; span >= 0; span -= 2) {
						gh.setColor(0);
						drawHLine(gh, bx - span / 2, by - 2 - row, bx + span / 2);
						if (span != 0) {
							gh.setColor(color);
							drawHLine(gh, bx - span / 2 + 1, by - 2 - row, bx + span / 2 - 1);
						}
						row++;
					}
					gh.setColor(0);
					drawHLine(gh, bx - 3, by + 2 + 1, bx + 3);
					drawVLine(gh, bx - 3 - 1, by - 2, by + 2);
					drawVLine(gh, bx + 3 + 1, by - 2, by + 2);
					gh.setColor(3751978);
					drawHLine(gh, bx - 3 + 1, by + 2 + 2, bx + 3 + 1);
					drawHLine(gh, bx + 3 + 1, by + 2 + 1, bx + 3 + 1);
					drawHLine(gh, bx + 3 + 2, by - 2, bx + 3 + 3);
					drawVLine(gh, bx + 3 + 2, by - 2 + 1, by + 2 + 1);
					if (fill) {
						int x1 = bx - 3 - 6;
						int y1 = by - 6 - 6;
						int x2 = bx + 3 + 6;
						int y2 = by + 2 + 6;
						gh.setColor(0);
						drawFrameBorder(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
						gh.setColor(16770048);
						drawFrameBorder(x1, y1, x2, y2);
					}
				}
			}
			popClip();
			// The number alternates every 16 frames between the total score and the day target,
			// and the smoothed value is set to it first.
			boolean live = GameEngine.frameNumber / 16 % 2 == 0;
			int hitCurrent = live ? GameEngine.getTotalScore() : GameEngine.dayTarget;
			GameEngine.setSmoothedValue(hitCurrent);
			pushClipAt(11534540L, 0, 0);
			drawStatusBar(false, 3840 - (GameEngine.tickCount - GameEngine.dayStartTick),
					3840, hitCurrent, true, 3840, live && GameEngine.earnings >= GameEngine.dayTarget,
					10329501, true);
			popClip();
			// The day title sits on a strip centered at x 88. Its width is measured in font 1, and
			// end caps (image 8) go on both sides.
			String title = getLabel(78 + GameEngine.dayIndex);
			int w = stringWidth(1, title, 0, title.length());
			int rx = 88 - w / 2;
			g.setColor(15591376);
			g.fillRect(rx, -4, w, 19);
			g.setColor(3751978);
			drawHLine(g, rx, 15, rx + w);
			drawImageId(g, 8, rx - 22, 2, 0);
			drawImageId(g, 8, rx + w, 2, 1);
			drawTextSegment(1, g, title, rx + w / 2, 8, Graphics.HCENTER | Graphics.VCENTER);
		}
		pushClipAt(11534484L, 0, 0);
		// Each emergency's point comes from its kind's map tables. The marker's half-size is (4 +
		// (urgency - 1) * 2) / 2, so urgency 1 gives 2 and urgency 10 gives 11.
		for (int i = 0; i < GameEngine.emergencyCount; i++) {
			byte kind = GameEngine.typeOf(GameEngine.emergencyKinds[i]);
			if (filterRegion && region != kind) {
				continue;
			}
			byte col = GameEngine.emergencyPoints[i];
			byte mx = GameEngine.mapPointX[kind][col];
			byte my = GameEngine.mapPointY[kind][col];
			int size = GameEngine.getUrgency(i);
			int bx = mx * 156 / 110 + 10;
			int by = my * 99 / 80 + 36;
			boolean pulsing = kind == region;
			int baseColor = regionColors[kind];
			int fadeColor;
			// Current-region markers pulse. time folds to 0..500..0 every 1000 units and weights
			// black against the base color: fully black at 0, the base color at 500.
			if (!pulsing) {
				fadeColor = baseColor;
			} else {
				int time = GameEngine.getProgress() % 1000;
				if (time > 500) {
					time = 1000 - time;
				}
				fadeColor = blendColor(baseColor, time, 0, 500 - time);
			}
			g.setColor(fadeColor);
			boolean highlight = filterRegion && i == pendingSlot;
			Graphics gb = GameEngine.graphics;
			int radius = (4 + (size - 1) * 18 / 9) / 2;
			int diameter = radius << 1;
			gb.fillRect(bx - radius, by - radius, diameter + 1, diameter + 1);
			gb.setColor(0);
			drawHLine(gb, bx - radius, by - radius - 1, bx + radius);
			drawHLine(gb, bx - radius, by + radius + 1, bx + radius);
			drawVLine(gb, bx - radius - 1, by - radius, by + radius);
			drawVLine(gb, bx + radius + 1, by - radius, by + radius);
			gb.setColor(3751978);
			drawHLine(gb, bx - radius + 1, by + radius + 2, bx + radius + 1);
			drawHLine(gb, bx + radius + 1, by + radius + 1, bx + radius + 1);
			drawVLine(gb, bx + radius + 2, by - radius + 1, by + radius + 1);
			if (highlight) {
				int x1 = bx - radius - 6;
				int y1 = by - radius - 6;
				int x2 = bx + radius + 6;
				int y2 = by + radius + 6;
				gb.setColor(0);
				drawFrameBorder(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
				gb.setColor(16770048);
				drawFrameBorder(x1, y1, x2, y2);
			}
		}
		popClip();
		if (initial) {
			drawHudPart(0, region, true, false, true);
			// Arrows show while choosing a region, or when more than one emergency of the selected
			// type exists.
			boolean arrows = choosingRegion
					|| GameEngine.countEmergenciesOfType(GameEngine.getSelectedUnitType()) > 1;
			if (arrows) {
				pushClipAt(12948544713785353L, 0, 0);
				drawArrowhead(true);
				popClip();
				pushClipAt(46444066942353417L, 0, 0);
				drawArrowhead(false);
				popClip();
			}
			drawFooter(false);
		}
	}

	private void drawNoticeDialog2(boolean animate, String title, String subtitle) {
		drawNoticeDialog(animate, title, subtitle, true);
	}

	/**
	 * Draws the dialog background: a fill, three circle trees with fixed seeds, and a skyline
	 * along the bottom. Then either the logo (animate) or a framed text box: with both strings
	 * each gets its own line panel, otherwise the title alone is word-wrapped. A lower strip is
	 * filled last, pushed 76 pixels down.
	 */
	private void drawNoticeDialog(boolean animate, String title,
			String subtitle, boolean arrow) {
		Graphics g = GameEngine.graphics;
		pushClipAt(11534412L, 0, 0);
		fillScreen(2930646);
		g.setColor(1998225);
		int seed = 35436324;
		drawRotatingBars(g, panelWidth / 15, panelHeight,
				seed / 300, panelWidth / 25,
				panelWidth / 22, panelWidth / 65,
				panelWidth / 22, -panelWidth / 34);
		drawRotatingBars(g, panelWidth / 5, panelHeight,
				seed / 256, panelWidth / 25,
				panelWidth / 16, panelWidth / 30,
				panelWidth / 35, panelWidth / 15);
		drawRotatingBars(g, panelWidth * 97 / 128, panelHeight,
				seed / 200, panelWidth / 25,
				panelWidth / 13, panelWidth / 30,
				panelWidth / 35, panelWidth / 6);
		int gx = 0;
		int baseY = panelHeight;
		int i = 0;
		byte hillW;
		do {
			hillW = GameEngine.skylineWidths[i % 28];
			byte hillH = GameEngine.skylineHeights[i % 28];
			g.fillRect(gx, baseY - hillH, hillW, hillH);
			// gx advances by each hill width; the do-while draws at least one column.
			i++;
		} while ((gx += hillW) < panelWidth);
		if (animate) {
			drawLogo();
		} else if (title != null || subtitle != null) {
			pushClipAt(4785130447962157L, 0, 0);
			g.setColor(1310720);
			g.fillRect(2, 0, panelWidth - 4, panelHeight);
			drawVLine(g, 0, 2, panelHeight - 3);
			drawVLine(g, 1, 1, panelHeight - 2);
			drawVLine(g, panelWidth - 1, 2, panelHeight - 3);
			drawVLine(g, panelWidth - 2, 1, panelHeight - 2);
			pushClipAt(5911047534149669L, 0, 0);
			g.setColor(16695305);
			g.fillRect(1, 0, panelWidth - 2, panelHeight);
			drawVLine(g, 0, 1, panelHeight - 2);
			drawVLine(g, panelWidth - 1, 1, panelHeight - 2);
			popClip();
			drawTileAt(g, 6, panelWidth / 14, panelHeight / 4);
			drawTileAt(g, 6, panelWidth * 940 / 1024, panelHeight * 3 / 10);
			if (title != null && subtitle != null) {
				pushClipAt(7599897393627153L, 0, 0);
				drawTextAligned(0, title, Graphics.HCENTER | Graphics.VCENTER);
				popClip();
				pushClipAt(7318504021426194L, 0, 0);
				drawTextAligned(1, subtitle, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				pushClipAt(5911047534149669L, 0, 0);
				int boxW = panelWidth;
				int boxH = panelHeight;
				// split the text into lines that fit the box width
				int textH = 0;
				int pos = 0;
				int lines = 0;
				int font = -1;
				// Measures up to 20 lines until the text ends or their 19-pixel rows fill the box
				// height. Unused slots are set to -1, which stops the drawing loop.
				while (lines < 20 && pos < title.length() && textH < boxH) {
					font = pickFont(font, title, pos, 0, 0);
					lineLengths[lines] = (short) GameEngine.measureLine(font, boxW, title, pos);
					textH += 19;
					pos += lineLengths[lines];
					lines++;
				}
				for (; lines < 20; lines++) {
					lineLengths[lines] = -1;
				}
				int start = 0;
				int lineFont = -1;
				int ty = 0;
				short len;
				for (int n = 0; n < 20 && (len = lineLengths[n]) >= 0; n++) {
					lineFont = pickFont(lineFont, title, start, 0, 0);
					if (n == 0) {
						// Centers the block vertically: three lines in a 60-pixel box give textH
						// 57 and a first y of 30 - 28 + 9 = 11. The 9 puts each line's center
						// halfway into its 19-pixel row, which drawTextAny's VCENTER shift
						// expects.
						ty = ty + boxH / 2 - textH / 2 + 9;
					}
					drawTextLine(g, lineFont, title, start, len, 0, ty, Graphics.HCENTER | Graphics.VCENTER,
							GameEngine.isJoinedWord(title, start, len), boxW);
					ty += 19;
					start += len;
				}
			}
			// These two pops close the text panel and the framed box; the pop after this block
			// closes the dialog panel.
			popClip();
			popClip();
		}
		popClip();
		pushClipAt(11534540L, 0, 76);
		fillScreen(1998225);
		popClip();
	}

	private void drawSoftKeyBar() {
		drawSoftKeys(true, 1998225);
	}

	private void drawFooter(boolean cross) {
		drawSoftKeys(false, 1998225);
	}

	/**
	 * Redraws the dialog and soft keys only on a full redraw or when the cursor moved since the
	 * last draw; otherwise only the logo is refreshed when animate is set. The rows are drawn on
	 * every call.
	 */
	private void drawChoiceList(boolean animate, String title, String subtitle) {
		if (!needsFullRedraw() && GameEngine.getListCursor() == GameEngine.drawnListCursor) {
			if (animate) {
				pushClipAt(11534412L, 0, 0);
				drawLogo();
				popClip();
			}
		} else {
			drawNoticeDialog2(animate, title, subtitle);
			drawSoftKeyBar();
			GameEngine.drawnListCursor = GameEngine.getListCursor();
		}
		int target = GameEngine.getListCursor();
		int total = GameEngine.getListSize();
		// Keeps the cursor among the three visible rows, then keeps the window inside the list:
		// cursor 5 from scroll 0 gives scroll 3, and with 4 items that is pulled back to 1.
		if (target < listScroll) {
			listScroll = target;
		}
		if (target >= listScroll + 3) {
			listScroll = target - 3 + 1;
		}
		if (listScroll + 3 > total) {
			listScroll = GameEngine.max(0, total - 3);
		}
		int rowCount = GameEngine.min(3, GameEngine.getListSize());

		pushClipAt(2533626988658788L, 0, 0);
		for (int i = 0; i < rowCount; i++) {
			int item = i + listScroll;
			boolean selected = item == GameEngine.getListCursor();
			// Each row panel is moved down by i times the packed rectangle's height field (its low
			// 16 bits) plus 8.
			pushClipAt(1126264990335004L, 0,
					i * ((int) 1126264990335004L & 0xFFFF) + 8);
			int bgCol, topCol, bottomCol, leftCol, highCol;
			if (selected) {
				bgCol = 14823468;
				topCol = 9386800;
				bottomCol = 7939883;
				leftCol = 9974069;
				highCol = 16756124;
			} else {
				bgCol = 2930899;
				topCol = 3966115;
				bottomCol = 3046026;
				leftCol = 3966876;
				highCol = 7463934;
			}
			Graphics ga = GameEngine.graphics;
			pushClipAt(10977902057816089L, 0, 0);
			ga.setColor(1310720);
			ga.fillRect(2, 0, panelWidth - 2, panelHeight);
			drawVLine(ga, 0, 2, panelHeight - 3);
			drawVLine(ga, 1, 1, panelHeight - 2);
			popClip();
			pushClipAt(11540856306073622L, 0, 0);
			ga.setColor(bgCol);
			ga.fillRect(1, 0, panelWidth - 1, panelHeight);
			drawVLine(ga, 0, 1, panelHeight - 2);
			ga.setColor(topCol);
			drawHLine(ga, 1, 0, panelWidth);
			ga.setColor(leftCol);
			drawVLine(ga, 0, 1, panelHeight - 2);
			ga.setColor(bottomCol);
			drawHLine(ga, 1, panelHeight - 1, panelWidth);
			ga.setColor(highCol);
			drawHLine(ga, 2, 1, panelWidth);
			drawVLine(ga, 1, 2, panelHeight / 4);
			popClip();
			pushClipAt(13511185437556755L, 0, 0);
			drawTextAligned(0, GameEngine.getListItemName(item), Graphics.LEFT | Graphics.VCENTER);
			popClip();
			int flags = GameEngine.getListItemFlags(item);
			// The top nibble of flags picks an extra. 0x80000000 or 0x10000000 gives a check box:
			// 0x10000000 also draws the box frame, and bit 0 draws the tick. 0x40000000 gives an
			// icon whose frame is the low 24 bits.
			switch (flags & 0xF0000000) {
				case -2147483648:
				case 268435456: {
					pushClipAt(1126264981225496L, 0, 0);
					if ((flags & 0xF0000000) == 268435456) {
						Graphics gb = GameEngine.graphics;
						gb.setColor(1310720);
						gb.fillRect(7, 2, 18, 22);
						drawVLine(gb, 5, 4, 21);
						drawVLine(gb, 6, 3, 22);
						drawVLine(gb, 26, 4, 21);
						drawVLine(gb, 25, 3, 22);
						gb.setColor(1998225);
						gb.fillRect(7, 3, 18, 20);
						drawVLine(gb, 6, 4, 21);
						drawVLine(gb, 26, 4, 21);
					}
					if ((flags & 1) != 0) {
						drawTileAt(GameEngine.graphics, 5, 19, 10);
					}
					popClip();
					break;
				}
				case 1073741824:
					pushClipAt(1126264981225496L, 0, 0);
					drawImageId(GameEngine.graphics, 23, 0, 0, flags & 0xFFFFFF);
					popClip();
					break;
				default:
					break;
			}
			popClip();
		}
		popClip();
		// Arrows show while the list is scrolled or has rows below the window.
		if (listScroll > 0) {
			pushClipAt(21111379168460807L, 0, 0);
			drawScrollArrow(true, 1040, 14758191);
			popClip();
			pushClipAt(25333503819120647L, 0, 0);
			drawScrollArrow(false, 1040, 14758191);
			popClip();
		}
		if (listScroll < GameEngine.getListSize() - 3) {
			pushClipAt(25333503819120647L, 0, 0);
			drawScrollArrow(false, 1040, 14758191);
			popClip();
			pushClipAt(21111379168460807L, 0, 0);
			drawScrollArrow(true, 1040, 14758191);
			popClip();
		}
	}

	/**
	 * Draws the HUD part with portrait frame frame inside the status panel; force redraws its
	 * background as well.
	 */
	private void drawProgressBar(int frame, boolean force) {
		pushClipAt(11534540L, 0, 0);
		drawHudPart(0, frame, true, force, false);
		popClip();
	}

	/**
	 * Draws the loading screen: the dialog and soft keys on a full redraw, an optional title, and
	 * a framed bar.
	 */
	private void drawLoadProgress(String title) {
		if (needsFullRedraw()) {
			drawNoticeDialog2(false, null, null);
			drawSoftKeyBar();
		}
		Graphics g = GameEngine.graphics;
		if (title != null) {
			pushClipAt(515407609874L, 0, 0);
			drawTextAligned(0, title, Graphics.HCENTER | Graphics.VCENTER);
			popClip();
		}
		pushClipAt(4504033428504593L, 0, 0);
		fillScreen(0);
		g.setColor(16777215);
		g.drawRect(0, 0, panelWidth - 1, panelHeight - 1);
		int total = GameEngine.loadStats[0];
		int done = GameEngine.loadStats[1];
		// With no total known, the bar shows a fixed 3 of 5.
		if (total == 0) {
			done = 3;
			total = 5;
		}
		int width = (panelWidth - 4) * GameEngine.min(done, total) / total;
		g.setColor(16777215);
		if (width == 0) {
			barX = 0;
			barTarget = 0;
		}
		// The fill grows 40 pixels per frame toward the target; if the target shrinks, the
		// previous width stays. With a 100-pixel inner width and 3 of 5 done the target is 60, and
		// frames draw 0, 40, then 60.
		if (width >= barTarget) {
			if (barX <= width) {
				g.fillRect(2, 2, barX, panelHeight - 4);
				barX += 40;
			} else {
				g.fillRect(2, 2, width, panelHeight - 4);
			}
			barTarget = width;
		} else {
			g.fillRect(2, 2, barTarget, panelHeight - 4);
		}
		popClip();
	}

	/**
	 * Draws the HUD part 56 - offset pixels lower, so offset 56 puts it at its resting place.
	 */
	private void drawSlider(int offset, int frame) {
		int yOffset = 56 - offset;
		pushClipAt(11534540L, 0, 0);
		drawHudPart(yOffset, frame, true, false, false);
		popClip();
	}

	/**
	 * Draws two-pixel-thick corner brackets, each arm covering a third of its side: x1 0 and x2 30
	 * give arms 10 pixels long.
	 */
	private void drawFrameBorder(int x1, int y1, int x2, int y2) {
		Graphics g = GameEngine.graphics;
		int leftEnd = x1 + (x2 - x1) / 3;
		int rightStart = x2 - (x2 - x1) / 3;
		int topEnd = y1 + (y2 - y1) / 3;
		int bottomStart = y2 - (y2 - y1) / 3;
		drawHLine(g, x1, y1, leftEnd);
		drawHLine(g, x1, y1 + 1, leftEnd - 1);
		drawVLine(g, x1, y1, topEnd);
		drawVLine(g, x1 + 1, y1, topEnd - 1);

		drawHLine(g, rightStart, y1, x2);
		drawHLine(g, rightStart + 1, y1 + 1, x2);
		drawVLine(g, x2, y1, topEnd);
		drawVLine(g, x2 - 1, y1, topEnd - 1);

		drawHLine(g, x1, y2, leftEnd);
		drawHLine(g, x1, y2 - 1, leftEnd - 1);
		drawVLine(g, x1, bottomStart, y2);
		drawVLine(g, x1 + 1, bottomStart + 1, y2);

		drawHLine(g, rightStart, y2, x2);
		drawHLine(g, rightStart + 1, y2 - 1, x2);
		drawVLine(g, x2, bottomStart, y2);
		drawVLine(g, x2 - 1, bottomStart + 1, y2);
	}

	final void drawSideGradient(Graphics g, int height) {
		// Gradient only on the two 17-pixel edge strips, from the top down to height.
		drawBarPanel(g, height, 17, 159, 2263278, 13493499);
	}

	/**
	 * Draws a 16-band vertical gradient from topColor toward bottomColor. Each channel is moved to
	 * bits 16-23 so the per-band step keeps fraction bits below them, and band heights use 16.16
	 * fixed point so the 16 bands fill height. The left strip is leftWidth wide at x 0; unless it
	 * spans the full 176 pixels, a second strip runs from rightX to the right edge. The last band
	 * reaches 15/16 of the color difference.
	 */
	private static void drawBarPanel(Graphics g, int height, int leftWidth, int rightX,
			int topColor, int bottomColor) {
		int bars = 16;
		int startR = topColor & 0xFF0000, startG = topColor << 8 & 0xFF0000;
		int startB = topColor << 16 & 0xFF0000;
		int deltaR = ((bottomColor & 0xFF0000) - startR) / 16;
		int deltaG = ((bottomColor << 8 & 0xFF0000) - startG) / 16;
		int deltaB = ((bottomColor << 16 & 0xFF0000) - startB) / 16;
		int cy = 0;
		int barH = (height << 16) / 16;
		for (; --bars >= 0;) {
			g.setColor(startR & 0xFF0000 | startG >> 16 << 8 | startB >> 16);
			g.fillRect(0, cy >> 16, leftWidth, (cy + barH >> 16) - (cy >> 16));
			if (leftWidth != 176) {
				g.fillRect(rightX, cy >> 16, 176 - rightX,
						(cy + barH >> 16) - (cy >> 16));
			}
			cy += barH;
			startR += deltaR;
			startG += deltaG;
			startB += deltaB;
		}
	}

	private void drawAllActors() {
		drawActorsInRange(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Walks the active actor list from firstActor and renders on-screen actors whose priority lies
	 * in the inclusive range. next is read before render, so the walk continues from the successor
	 * found before the render.
	 */
	private static void drawActorsInRange(int minPriority, int maxPriority) {
		Actor next;
		for (Actor actor = GameEngine.firstActor(); actor != null; actor = next) {
			next = actor.findActiveNext();
			int priority;
			if (actor.onScreen && (priority = actor.getPriority()) >= minPriority && priority <= maxPriority) {
				actor.render();
			}
		}
	}

	/**
	 * Renders the shadow of every active actor, with no on-screen or priority check.
	 */
	private static void drawAllShadows() {
		Actor next;
		for (Actor actor = GameEngine.firstActor(); actor != null; actor = next) {
			next = actor.findActiveNext();
			actor.renderShadow();
		}
	}

	/**
	 * Draws the lower HUD part. Its background and rim are redrawn only when it is moved, on a
	 * full redraw, or when forced. In place it also gets a dashed line and the text pager frame,
	 * and the portrait (image 18, frame frame) is drawn every time. yOffset slides the whole part
	 * down.
	 */
	private void drawHudPart(int yOffset, int frame, boolean tall,
			boolean force, boolean showMoreDots) {
		Graphics g = GameEngine.graphics;
		if (yOffset != 0 || needsFullRedraw() || force) {
			pushClipAt(635666694179L, 0, yOffset);
			fillScreen(15591376);
			g.setColor(16777215);
			drawHLine(g, 1, 1, 174);
			drawHLine(g, 0, 2, 176);
			drawHLine(g, 0, 3, 1);
			drawHLine(g, 174, 3, 176);
			drawHLine(g, 0, 4, 0);
			drawHLine(g, 175, 4, 176);
			popClip();
			pushClipAt(785990549525L, 0, yOffset);
			fillScreen(15591376);
			popClip();
			if (yOffset == 0) {
				pushClipAt(781695582210L, 0, yOffset);
				for (int i = 1; i < 176; i += 6) {
					g.setColor(12169877);
					g.fillRect(i, 0, 3, 1);
					g.setColor(16777215);
					g.fillRect(i, 1, 3, 1);
				}
				popClip();
			}
		}
		if (yOffset == 0) {
			drawDialogFrame(false, showMoreDots);
		}
		pushClipAt(282054799917103L, 0, yOffset);
		drawImageId(g, 18, 0, 0, frame);
		popClip();
	}

	/**
	 * Paints the state's text pager, then page arrows when active, or three dots when more text
	 * follows. Each branch leaves one panel pushed for the final popClip; without a pager nothing
	 * is drawn.
	 */
	private void drawDialogFrame(boolean active, boolean showMoreDots) {
		TextPager pager;
		if ((pager = GameEngine.getStatePanel()) != null) {
			pager.paint(GameEngine.graphics);
			if (active && TextPager.hasMore()) {
				pushClipAt(25333503819120647L, 0, 0);
				if (TextPager.hasMore()) {
					drawScrollArrow(false, 1040, 14758191);
				}
				popClip();
				pushClipAt(21111379168460807L, 0, 0);
				drawPreviousArrow();
			} else if (active) {
				pushClipAt(21111379168460807L, 0, 0);
				drawPreviousArrow();
			} else {
				if (!showMoreDots || !TextPager.hasMore()) {
					return;
				}
				pushClipAt(635666694179L, 0, 0);
				GameEngine.graphics.setColor(0);
				int cx = panelWidth / 2 - 3 + 1;
				for (int i = 0; i < 3; i++) {
					GameEngine.graphics.fillRect(cx, panelHeight - 2 - 1, 2, 2);
					cx += 3;
				}
			}
			popClip();
		}
	}

	/**
	 * On a full redraw it draws the dialog, a white-rimmed text area when a pager exists, the soft
	 * keys and the pager. Otherwise it only refreshes the logo when animate is set.
	 */
	private void drawNoticeDialogBox(boolean animate, String title,
			String subtitle) {
		if (needsFullRedraw()) {
			drawNoticeDialog2(animate, title, subtitle);
			TextPager pager;
			if ((pager = GameEngine.getStatePanel()) != null) {
				pushClipAt(326429048929L, 0, 0);
				// pushClipFull is relative to the panel pushed just before it, and that panel's
				// clip still bounds it.
				pushClipFull(0, 1, 176, 95);
				fillScreen(16777215);
				popClip();
				GameEngine.graphics.setColor(16777215);
				drawHLine(GameEngine.graphics, 1, 0, 174);
				drawHLine(GameEngine.graphics, 1, 96, 174);
				pushClipFull(0, 5, 176, 86);
				fillScreen(15591376);
				popClip();
				GameEngine.graphics.setColor(15591376);
				drawHLine(GameEngine.graphics, 2, 3, 172);
				drawHLine(GameEngine.graphics, 1, 4, 174);
				drawHLine(GameEngine.graphics, 1, 91, 174);
				drawHLine(GameEngine.graphics, 2, 92, 172);
				popClip();
			}
			drawSoftKeyBar();
			drawDialogFrame(true, false);
			return;
		}
		if (animate) {
			pushClipAt(11534412L, 0, 0);
			drawLogo();
			popClip();
		}
	}

	/**
	 * Redraws the game frame with a 56-pixel bottom inset and the HUD when a full redraw is due or
	 * the shown amount still differs from earnings.
	 */
	private final void drawScrollMenu() {
		if (needsFullRedraw() || GameEngine.displayedAmount != GameEngine.earnings) {
			GameEngine.bottomInset = 56;
			drawGameFrame(false, true, true, true, true);
			drawHudPart(0, GameEngine.player.layer, true, false, false);
			drawSoftKeyLabels(false);
		}
	}

	private void drawDialogPrompt() {
		// The dialog background is redrawn only while paused; the footer is drawn on every call.
		if (GameEngine.isPaused()) {
			drawNoticeDialog(false, null, null, false);
		}
		drawFooter(false);
	}

	/**
	 * Draws the driving view: road, lane dashes, vehicles, warnings for vehicles ahead, actors,
	 * status bar, route marker and messages. initPos first recomputes bottomInset: 56 in dialogue,
	 * otherwise the message offset but at least 0. The view panel is shortened by that inset.
	 */
	private void drawGameFrame(boolean initPos, boolean hud,
			boolean showBonus, boolean side, boolean border) {
		Graphics g = GameEngine.graphics;
		if (initPos) {
			if (!GameEngine.inDialogue) {
				GameEngine.bottomInset = GameEngine.max(0, GameEngine.getMessageOffset());
			} else {
				GameEngine.bottomInset = 56;
			}
		}
		pushClipFull(0, 0, 176, 204 - GameEngine.bottomInset);
		// The backdrop is 22 by 30 pixels larger than the screen (see buildBackdrop) and shifts by
		// originY % 18 - 18, so the 18-pixel tiles scroll without a seam.
		g.drawImage(GameEngine.backBuffer, -11 + Vehicle.originX,
				Vehicle.originY % 18 - 18, 0);
		g.setColor(16772829);
		int laneX = -11 + Vehicle.originX + 99 - 31;
		for (int lane = 0; lane < 3; lane++) {
			// Dashes are 14 pixels long every 36 pixels. originY / 18 picks odd or even tile rows
			// to start on, so the dashes scroll with the road.
			for (int y1 = (Vehicle.originY / 18 & 1) * 18 + Vehicle.originY % 18 - 18;
					y1 < 222; y1 += 36) {
				g.fillRect(laneX, y1, 2, 14);
			}
			laneX += 31;
		}
		Vehicle vehicle;
		// Walks forward from the player while the next vehicle is within 60 pixels of the top;
		// drawLayer starts from that vehicle.
		for (vehicle = Vehicle.player; vehicle.next != null && vehicle.next.getScreenY() + 60 > 0; vehicle = vehicle.next) {
		}
		Vehicle.drawLayer(vehicle, 0);
		Vehicle.drawLayer(vehicle, 0);
		Vehicle.drawLayer(vehicle, 1);
		Vehicle.drawLayer(vehicle, 2);
		Vehicle.drawLayer(vehicle, 3);
		vehicle = Vehicle.player;
		int playerY = Vehicle.player.y + Vehicle.player.getScreenY();
		int shadowRange = 720 - Vehicle.player.getScreenY();
		while (vehicle.next != null) {
			Vehicle next = vehicle.next;
			vehicle = next;
			boolean eligible;
			switch (next.type) {
				case 2:
				case 5:
					eligible = true;
					break;
				case 3:
					eligible = !next.collided;
					break;
				default:
					eligible = false;
					break;
			}
			if (!eligible) {
				continue;
			}
			// Eligible vehicles above the screen and within shadowRange get a warning strip at the
			// top. closeness rises as the vehicle nears, turning the color from white toward red
			// and the strip up to 8 pixels tall. At half range closeness is 128, giving color
			// 0xFF7F7F and height 4. The walk ends at the first eligible vehicle beyond range.
			int distance = vehicle.y - playerY;
			if (distance > shadowRange) {
				break;
			}
			if (vehicle.getScreenY() + vehicle.getHeight() < 0) {
				int closeness = (shadowRange - distance << 8) / shadowRange;
				int sx = vehicle.getScreenX();
				int sw = vehicle.getWidth();
				int shadowCol = 0xFF0000 | 255 - closeness << 8 | 255 - closeness;
				int height = closeness * 9 >> 8;
				GameEngine.graphics.setColor(shadowCol);
				GameEngine.graphics.fillRect(sx, 0, sw, height);
			}
		}
		g.translate(-GameEngine.viewLeft, -GameEngine.viewTop);
		drawAllActors();
		g.translate(GameEngine.viewLeft, GameEngine.viewTop);
		popClip();
		boolean showNumber = true;
		int barColor = 16745472;
		boolean live = true;
		pushClipAt(11534540L, 0, 0);
		drawStatusBar(false, 3840 - (GameEngine.tickCount - GameEngine.dayStartTick),
				3840, live ? GameEngine.getTotalScore() : GameEngine.displayedAmount, false, 3840,
				GameEngine.earnings >= GameEngine.dayTarget, barColor, showNumber);
		popClip();
		Graphics g2 = GameEngine.graphics;
		pushClipAt(45317673114140774L, 0, 0);
		g2.setColor(16777215);
		g2.fillRect(0, 1, panelWidth, panelHeight - 2);
		g2.fillRect(1, 0, panelWidth - 2, 1);
		g2.fillRect(1, panelHeight - 1, panelWidth - 2, 1);
		g2.setColor(13428735);
		g2.fillRect(1, 1, panelWidth - 2, panelHeight - 2);
		popClip();
		pushClipAt(44754723160981606L, 0, 0);
		// The marker's y falls from panelHeight - 8 at the route's start to 0 at its end; at half
		// the route it is (panelHeight - 8) / 2.
		drawTileAt(g2, 17, 0, GameEngine.max(0, panelHeight - 8
				- ((Vehicle.player.y << 16) / GameEngine.getRouteLength() * (panelHeight - 8) >> 16)));
		popClip();
		// A message slides in for its first 300 units, shows in full until 2300, and otherwise
		// follows the message offset.
		if (showBonus && GameEngine.msgCount > 0) {
			int elapsed = GameEngine.storyClock.elapsed() - GameEngine.messageStartTime;
			if (elapsed >= 300 && elapsed < 2300) {
				drawProgressBar(GameEngine.messageTypes[0], false);
				return;
			}
			drawSlider(GameEngine.getMessageOffset(), GameEngine.messageTypes[0]);
		}
	}

	/**
	 * Fills a 198 by 234 buffer, 22 and 30 pixels larger than the screen, with 18-pixel tiles in
	 * 13 rows. Six columns run from x 37, the first one frame 2 and the rest frame 1, then a
	 * frame-3 column at 143, frame-4 columns left of 37, and frame-4 columns from 161 to the right
	 * edge.
	 */
	public final void buildBackdrop() {
		Graphics g = GameEngine.backGraphics;
		int x = 37;
		g.setColor(16777215);
		g.setClip(0, 0, 198, 234);
		g.fillRect(0, 0, 198, 234);
		int rows = 6;
		while (--rows >= 0) {
			int y = 0;
			int count = 13;
			while (--count >= 0) {
				drawImageId(g, 24, x, y, rows == 5 ? 2 : 1);
				y += 18;
			}
			x += 18;
		}
		int y = 0;
		int count = 13;
		while (--count >= 0) {
			drawImageId(g, 24, 143, y, 3);
			y += 18;
		}
		int colX = 37;
		int cols = 19;
		while (--cols >= 0) {
			colX -= 18;
			int ty = 0;
			int n = 13;
			while (--n >= 0) {
				drawImageId(g, 24, colX, ty, 4);
				ty += 18;
			}
		}
		for (int rx = 161; rx < 198; rx += 18) {
			for (int ry = 0; ry < 234; ry += 18) {
				drawImageId(g, 24, rx, ry, 4);
			}
		}
	}

	/**
	 * Builds the required-score line first and copies it out, then reuses textBuffer for the
	 * round-number line, and shows both through showOverlay on a 3000-unit cycle.
	 */
	private void showScore() {
		GameLoader.setStatusText(getLabel(149));
		int len = GameEngine.formatNumber(GameEngine.requiredScore, GameEngine.charBuffer, false);
		GameEngine.replaceToken(textBuffer, 0, String.valueOf(GameEngine.charBuffer, len, 11 - len));
		String subtitle = textBuffer.toString();
		GameLoader.setStatusText(getLabel(148));
		GameEngine.replaceToken(textBuffer, 0, String.valueOf(GameEngine.roundIndex + 1));
		showOverlay(textBuffer.toString(), subtitle, 3000);
	}

	/**
	 * Repaints a board slot's face in color with a half-bright inner panel, using the slot
	 * geometry of drawBoardFrame.
	 */
	private static void drawPlayerBox(Graphics g, int col, int row, int color) {
		int x = 28 + col * 31 + 2;
		int y = 44 + row * 52;
		g.setColor(color);
		g.fillRect(x + 1, y + 1, 20, 30);
		g.setColor((color & 0xFEFEFE) >> 1);
		g.fillRect(x + 3, y + 8, 16, 24);
		g.setColor(color);
		g.fillRect(x + 3, y + 8, 1, 1);
		g.fillRect(x + 3 + 16 - 1, y + 8, 1, 1);
	}

	/**
	 * Fills the current panel; panelWidth and panelHeight come from the last push or pop.
	 */
	private static void fillScreen(int color) {
		GameEngine.graphics.setColor(color);
		GameEngine.graphics.fillRect(0, 0, panelWidth, panelHeight);
	}

	/**
	 * Saves the clip and limits drawing to the shrinking bar that drawLabelBar draws without fill.
	 * The caller must call resetClip afterwards, and no other saveClip may come in between.
	 */
	final void clipToLabelBar(int x, int y, int startTick) {
		saveClip(GameEngine.graphics);
		int barW = 16 - GameEngine.min(16, GameEngine.roundTick - startTick);
		setClipRect(GameEngine.graphics, x - barW / 2, y - 20, barW, 20);
	}

	final void resetClip() {
		restoreClip(GameEngine.graphics);
	}

	static void saveClip(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipW = g.getClipWidth();
		savedClipH = g.getClipHeight();
	}

	final void restoreClip(Graphics g) {
		setClipRect(g, savedClipX, savedClipY, savedClipW, savedClipH);
	}

	static void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	private static void intersectClip(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	/**
	 * Packs in the layout pushClipAt and unpackWidth read: x in bits 48-63, y in 32-47, w in 16-31
	 * and h in 0-15.
	 */
	private static long packRect(int a, int b, int c, int d) {
		return (long) a << 48 | (long) b << 32 | c << 16 | d;
	}

	static final int unpackWidth(long packed) {
		return (int) (packed >> 16) & 0xFFFF;
	}

	static final int unpackHeight(long packed) {
		return (int) packed & 0xFFFF;
	}

	static final int pickFont(int prevFont, String text, int start,
	                                 int headingFont, int bodyFont) {
		// With no previous font, scans backward from start for an "{h}" tag that comes before any
		// '|' separator; a and b hold the two characters after position i. Fewer than three
		// characters left gives bodyFont.
		if (prevFont < 0) {
			if (text.length() - start > 2) {
				char a = text.charAt(start + 1);
				char b = text.charAt(start + 2);
				for (int i = start; i >= 0; i--) {
					char ch = text.charAt(i);
					if (ch == '{' && a == 'h' && b == '}') {
						return headingFont;
					}
					if (ch == '|') {
						return bodyFont;
					}
					b = a;
					a = ch;
				}
			}
			return bodyFont;
		}
		// A known font carries over inside a paragraph. A line at position 0 or right after '|'
		// switches to headingFont only if it starts with "{h}".
		if (start > 0 && text.charAt(start - 1) != '|') {
			return prevFont;
		}
		if (text.length() - start > 2 && text.charAt(start) == '{'
				&& text.charAt(start + 1) == 'h' && text.charAt(start + 2) == '}') {
			return headingFont;
		}
		return bodyFont;
	}

	private static String getLabel(int id) {
		// Negative ids give null, which drawTextAligned treats as no text.
		if (id < 0) {
			return null;
		}
		return GameTexts.texts[id];
	}

	static final boolean needsFullRedraw() {
		// True while the current redraw pass was requested as full, and on every frame while
		// paused.
		if (!fullRedraw && !GameEngine.isPaused()) {
			return false;
		}
		return true;
	}

	static final int fontCharWidth(int fontId, char ch) {
		return GameEngine.fonts[fontId].charWidth(ch);
	}

	private static int stringWidth(int fontId, Object text, int offset, int length) {
		return GameEngine.fonts[fontId].substringWidth((String) text, 0, length);
	}

	private final void fillWhite() {
		setClipRect(GameEngine.graphics, 0, 0, 176, 204);
		GameEngine.graphics.setColor(16777215);
		GameEngine.graphics.fillRect(0, 0, 176, 204);
	}

	/**
	 * Mixes c1 and c2 with weight r2 / (r1 + r2) in 8-bit fixed point, red and blue in one masked
	 * pass and green in another. r1 + r2 must not be 0. blendColor(0, 128, 0x0000FF, 128) gives
	 * frac 128 and blue 0x7F.
	 */
	private static int blendColor(int c1, int r1, int c2, int r2) {
		int frac = (r2 << 8) / (r1 + r2);
		return (c1 & 0xFF00FF) + (((c2 & 0xFF00FF) - (c1 & 0xFF00FF)) * frac >> 8)
				& 0xFF00FF | (c1 & 0x00FF00) + (((c2 & 0x00FF00) - (c1 & 0x00FF00)) * frac
				>> 8) & 0x00FF00;
	}
}
