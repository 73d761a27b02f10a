/*
 * Lays out, pages and draws word-wrapped text inside a rectangle in one of three modes. Mode 1
 * scrolls by pixels, mode 2 reveals each page's characters over time, and the other modes step
 * through lines or paragraphs on repeated keys. All layout state is static, so every instance
 * shares one text, one cache of up to 100 measured line lengths and one page position. Callers run
 * setup, then setText, then update each tick and paint. update and select move the page and call
 * layoutPage, which measures new lines and sets pageSize and hasMoreText.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class TextPager {
    /**
     * 1 for pixel scrolling, 2 for timed reveal, and any other value for line or paragraph paging.
     */
    private int mode;
    private int viewWidth;
    private int viewHeight;
    private int bodyFont;
    private int headingFont;
    private int index;
    /**
     * Packed rectangle used for clipping in paint and unpacked into viewWidth and viewHeight.
     */
    private long bounds;
    /**
     * In mode 1, makes update scroll by itself over time instead of following keys, and makes
     * getKey report -128.
     */
    private boolean pauseScroll = false;
    private boolean dirty = false;
    private boolean finished = false;
    /**
     * In the paging mode, moves by whole paragraphs and makes layoutPage end a page after any line
     * that holds a 'p' mark.
     */
    boolean pageByParagraph = false;
    private static String text;
    private static int pageStart;
    /**
     * In mode 1 this also counts a bottom line that does not fully fit.
     */
    private static int pageSize;
    /**
     * Character offset of line pageStart, equal to the sum of the lengths before it.
     */
    private static int pageOffset;
    /**
     * Length in characters of each line by line number from the start of the text, or -1 while
     * unmeasured; layout stops at 100 lines.
     */
    private static short[] lineLengths = new short[100];
    private static int lastTick;
    /**
     * Pixel offset of the top line in mode 1: -1 at rest, lowered as the text scrolls forward, and
     * wrapped by 19 when a line leaves.
     */
    private static int topLineOffset;
    /**
     * An extra offset added when drawing in mode 1; while it is positive, the scroll keys change
     * it instead of topLineOffset.
     */
    private static int scrollY;
    private static int revealedChars;
    /**
     * The line being revealed in mode 2; revealOffset is its character offset and revealY its
     * pixel top.
     */
    private static int revealLine;
    private static int revealOffset;
    private static int revealY;
    private static boolean hasMoreText;

    TextPager(int mode) {
        this.mode = mode;
    }

    public final void paint(Graphics g) {
        GameEngine.renderer.pushClipAt(this.bounds, 0, 0);
        if(this.mode == 2 && !this.isRevealed()) {
            if(Renderer.needsFullRedraw()) {
                // Lines before revealLine are already complete, so they are drawn only when the
                // whole area is redrawn.
                GameEngine.renderer.drawWrappedText(g, 0, 0, text, pageOffset, lineLengths, pageStart, revealLine - pageStart, this.headingFont, this.bodyFont, 20);
            }

            // temporarily cut the current line to the characters revealed so far
            short savedWidth = lineLengths[revealLine];
            lineLengths[revealLine] = (short)revealedChars;
            GameEngine.renderer.drawWrappedText(g, 0, revealY, text, revealOffset, lineLengths, revealLine, 1, this.headingFont, this.bodyFont, 20);
            // The cache must be restored, because layout and paging read full line lengths from
            // it.
            lineLengths[revealLine] = savedWidth;
        } else {
            // The +1 puts the top line at y 0 while topLineOffset rests at -1.
            GameEngine.renderer.drawWrappedText(g, 0, topLineOffset + scrollY + 1, text, pageOffset, lineLengths, pageStart, pageSize, this.headingFont, this.bodyFont, 20);
        }

        GameEngine.renderer.popClip();
    }

    public final void select() {
        if(!this.isRevealed()) {
            // Skipped lines add their lengths to revealOffset, so it keeps pointing at the start of
            // line revealLine.
            for(int line = revealLine; line < pageStart + pageSize - 1; ++line) {
                revealOffset += lineLengths[line];
            }

            revealLine = pageStart + pageSize - 1;
            revealedChars = lineLengths[revealLine];
        } else {
            if(this.pauseScroll && scrollY > 0) {
                scrollY = 0;
            } else {
                pageStart += pageSize;
                if(this.mode == 2) {
                    revealedChars = 0;

                    for(int line = revealLine; line < pageStart; ++line) {
                        revealOffset += lineLengths[line];
                    }

                    revealLine = pageStart;
                    revealY = 0;
                }

                // Mode 1 counts a partly hidden bottom line in pageSize, so stepping back one line
                // makes that line the new top line at rest offset -1.
                if(this.mode == 1) {
                    topLineOffset = -1;
                    --pageStart;
                }
            }

            this.layoutPage();
        }

        // Restarts the timer so that scrolling or revealing on the new page counts from now.
        lastTick = GameEngine.getElapsed();
        GameEngine.markDirty(true);
    }

    /**
     * Outside mode 2 the page always counts as revealed; in mode 2 it counts only once the page's
     * last line is shown in full.
     */
    private boolean isRevealed() {
        boolean revealed = true;
        if(this.mode == 2) {
            boolean onLastLine;
            if(revealLine == pageStart + pageSize - 1) {
                onLastLine = true;
            } else {
                onLastLine = false;
            }

            boolean lineDone;
            if(revealedChars >= lineLengths[revealLine]) {
                lineDone = true;
            } else {
                lineDone = false;
            }

            revealed = onLastLine && lineDone;
        }

        return revealed;
    }

    public static boolean hasMore() {
        return hasMoreText;
    }

    public static boolean hasPrevious() {
        return pageStart > 0 || topLineOffset < -1;
    }

    public final int getKey() {
        return (hasMoreText || !this.isRevealed()) && !this.pauseScroll ? this.index : -128;
    }

    final void setup(long bounds, int bodyFont, int headingFont, int index) {
        this.bounds = bounds;
        this.viewWidth = Renderer.unpackWidth(bounds);
        this.viewHeight = Renderer.unpackHeight(bounds);
        this.bodyFont = bodyFont;
        this.headingFont = headingFont;
        pageStart = 0;
        pageOffset = 0;
        hasMoreText = true;
        this.index = index;
        // Line lengths depend on the bounds and sizes, so every cached length is cleared.
        clearLineLengths();
    }

    final void setText(String newText) {
        text = newText;
        clearLineLengths();
        pageStart = 0;
        pageOffset = 0;
        hasMoreText = true;
        topLineOffset = -1;
        scrollY = 0;
        revealedChars = 0;
        revealLine = 0;
        revealOffset = 0;
        revealY = 0;
        lastTick = GameEngine.getElapsed();
        // Lays out the first page right away, so pageSize and hasMoreText are valid before the first
        // paint.
        this.layoutPage();
    }

    static void closeActive() {
        // layoutPage and paint both read text, so setText must run again before any pager lays out
        // or paints.
        text = null;
    }

    final void update() {
        switch(this.mode) {
        case 1:
            if(this.pauseScroll) {
                int now = GameEngine.getElapsed();
                if(hasMoreText) {
                    // Scrolls one pixel per frameTime of elapsed time, and at least one per
                    // update. For example, 50 elapsed with a frameTime of 20 scrolls 2 pixels.
                    int steps = GameEngine.max((now - lastTick) / GameEngine.frameTime, 1);
                    lastTick = now;
                    if(scrollY > 0) {
                        scrollY -= steps;
                    } else {
                        topLineOffset -= steps;
                        Renderer.pickFont(-1, text, pageOffset, this.headingFont, this.bodyFont);
                        // After a line has scrolled fully off the top, the page start moves down
                        // one line and the offset gets 19 back. For example, topLineOffset -21 becomes
                        // line +1 with topLineOffset -2.
                        if(19 + topLineOffset < 0) {
                            ++pageStart;
                            topLineOffset = 19 + topLineOffset;
                        }
                    }

                    this.layoutPage();
                    GameEngine.markDirty(true);
                }
            } else {
                int key = GameEngine.getMoveDirection();
                int prevTopLineOffset = topLineOffset;
                int prevScrollY = scrollY;
                Renderer.pickFont(-1, text, pageOffset, this.headingFont, this.bodyFont);
                if(scrollY > 0) {
                    // Key 1 moves the text down 2 pixels, back toward the start, and key 4 moves
                    // it up 2 pixels, forward.
                    if(key == 1) {
                        scrollY += 2;
                    } else if(key == 4) {
                        scrollY -= 2;
                    }
                } else if(key == 1) {
                    topLineOffset += 2;
                } else if(key == 4) {
                    topLineOffset -= 2;
                }

                if(topLineOffset != prevTopLineOffset) {
                    if(topLineOffset < prevTopLineOffset) {
                        // Forward scrolling is refused once layout reports no more text (hasMoreText
                        // false).
                        if(hasMoreText) {
                            if(19 + topLineOffset < 0) {
                                ++pageStart;
                                topLineOffset = 19 + topLineOffset;
                            }
                        } else {
                            topLineOffset = prevTopLineOffset;
                        }
                    } else if(topLineOffset >= 0) {
                        if(pageStart > 0) {
                            --pageStart;
                            computePageOffset();
                            Renderer.pickFont(-1, text, pageOffset, this.headingFont, this.bodyFont);
                            topLineOffset = -19 + topLineOffset;
                        } else {
                            topLineOffset = -1;
                        }
                    }
                }

                if(topLineOffset != prevTopLineOffset || scrollY != prevScrollY) {
                    this.layoutPage();
                    GameEngine.markDirty(true);
                }
            }
            break;
        case 2:
            if(!this.isRevealed()) {
                boolean lineDone;
                if(revealedChars >= lineLengths[revealLine]) {
                    lineDone = true;
                } else {
                    lineDone = false;
                }

                // A finished line moves the reveal to the next line, 19 pixels lower, starting
                // with no characters shown.
                if(lineDone) {
                    revealedChars = 0;
                    Renderer.pickFont(-1, text, revealOffset, this.headingFont, this.bodyFont);
                    revealY += 19;
                    revealOffset += lineLengths[revealLine];
                    ++revealLine;
                } else {
                    int now = GameEngine.getElapsed();
                    // One character is shown per 30 elapsed. For example, 75 since lastTick
                    // reveals 2 characters, and since lastTick then jumps to now, the remaining 15
                    // are dropped. lastTick stays put when no step is due, so short ticks add up.
                    int steps = (now - lastTick) / 30;
                    revealedChars = GameEngine.min(revealedChars + steps, lineLengths[revealLine]);
                    if(steps > 0) {
                        lastTick = now;
                    }
                }

                // The finished page gets a slot refresh and a full redraw; during the reveal only
                // a partial redraw is requested.
                if(this.isRevealed()) {
                    GameEngine.refreshSlots();
                    GameEngine.markDirty(true);
                } else {
                    GameEngine.markDirty(false);
                }
            }
            break;
        default:
            // Acts only when getRepeatKey returns a tick of at least 0; that tick becomes lastTick
            // after a page change.
            int tick = GameEngine.getRepeatKey(lastTick, 800);
            if(tick >= 0) {
                int key = GameEngine.getMoveDirection();
                int prevStart = pageStart;
                if(key == 1) {
                    if(this.pageByParagraph) {
                        int offset = pageOffset;
                        Renderer.pickFont(-1, text, offset, this.headingFont, this.bodyFont);
                        boolean paragraphSeen = false;

                        int height;
                        int lineStart;
                        // step back line by line until a page is filled or a second paragraph mark is reached
                        for(height = 19; height <= this.viewHeight && pageStart > 0; height += 19) {
                            lineStart = offset - lineLengths[pageStart - 1];
                            int markPos;
                            // A 'p' mark inside the earlier line's span from lineStart to offset
                            // counts as a paragraph. The walk takes in the first marked line and
                            // stops before a second one.
                            if((markPos = GameEngine.indexOfTag(text, 'p', lineStart, offset)) >= lineStart && markPos < offset) {
                                if(paragraphSeen) {
                                    break;
                                }

                                paragraphSeen = true;
                            }

                            --pageStart;
                            offset = lineStart;
                            Renderer.pickFont(-1, text, lineStart, this.headingFont, this.bodyFont);
                        }
                    } else {
                        --pageStart;
                    }
                } else if(key == 4) {
                    if(this.pageByParagraph) {
                        // Paragraph paging jumps forward past the whole page, while plain paging
                        // moves one line.
                        pageStart += pageSize;
                    } else {
                        ++pageStart;
                    }
                }

                if(pageStart < 0) {
                    pageStart = 0;
                } else if(pageStart > prevStart && !hasMoreText) {
                    pageStart = prevStart;
                }

                if(pageStart != prevStart) {
                    this.layoutPage();
                    GameEngine.markDirty(true);
                    lastTick = tick;
                }
            }
        }

    }

    // Lays out the lines of the current page, measuring any line not measured yet.
    private void layoutPage() {
        // Height starts at the top line's pixel position, which is 0 at rest.
        int height = topLineOffset + 1;
        pageSize = 0;
        computePageOffset();
        int pos = pageOffset;
        int font = -1;

        while(pos < text.length() && height < this.viewHeight && pageStart + pageSize < 100) {
            font = Renderer.pickFont(font, text, pos, headingFont, bodyFont);
            // Only unmeasured lines are measured, so paging back and forth reuses the cache.
            if(lineLengths[pageStart + pageSize] < 0) {
                lineLengths[pageStart + pageSize] = (short)GameEngine.measureLine(font, this.viewWidth, text, pos);
            }

            height += 19;
            boolean fits;
            // Example with viewHeight 60 and offset -1: lines end at 19, 38 and 57 and fit, and
            // the next would end at 76. Mode 1 counts it as a partial fourth line, while the other
            // modes stop at 3.
            if(this.mode == 1) {
                fits = height < this.viewHeight;
            } else {
                fits = height <= viewHeight;
            }

            // pos moves only past lines that fit, so a partial mode-1 line is still left over as
            // more text.
            if(fits) {
                pos += lineLengths[pageStart + pageSize];
                if(this.mode != 1) {
                    ++pageSize;
                }
            }

            if(this.mode == 1) {
                ++pageSize;
            }

            int markPos;
            // With pageByParagraph set, a page ends after any line that holds a 'p' mark.
            if((markPos = GameEngine.indexOfTag(text, 'p', pos - lineLengths[pageStart + pageSize - 1], pos)) >= pos - lineLengths[pageStart + pageSize - 1] && markPos < pos && this.pageByParagraph) {
                break;
            }
        }

        boolean more;
        if(pos < text.length() && pageStart + pageSize < 100) {
            more = true;
        } else {
            more = false;
        }

        // hasMoreText records whether text follows this page; the scroll and paging limits read it.
        hasMoreText = more;
        GameEngine.refreshSlots();
    }

    // Sums the lengths of the lines before the current page.
    private static void computePageOffset() {
        pageOffset = 0;

        for(int line = 0; line < pageStart; ++line) {
            pageOffset += lineLengths[line];
        }

    }

    /**
     * -1 marks every line as unmeasured, so layoutPage measures it again.
     */
    private static void clearLineLengths() {
        for(int line = 0; line < 100; ++line) {
            lineLengths[line] = -1;
        }

    }
}
