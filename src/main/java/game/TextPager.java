package game;

import javax.microedition.lcdui.Graphics;

/**
 * Pages a text string into lines of 19 pixels each, in one of three modes: 1 scrolls, 2 reveals
 * characters over time, any other value pages on key presses.
 */
final class TextPager {
    private int mode;
    private int firstLine;
    private int lastLine;
    private int y2;
    private int x2;
    private int index;
    private long anchor;
    private boolean pauseScroll = false;
    private boolean dirty = false;
    private boolean finished = false;
    boolean wrap = false;
    private static String text;
    private static int pageStart;
    private static int pageSize;
    private static int pageOffset;
    /**
     * Width of each laid-out line, indexed by line number, for at most 100 lines; -1 marks a line
     * not measured yet.
     */
    private static short[] lineWidths = new short[100];
    private static int lastTick;
    private static int scrollX;
    private static int scrollY;
    private static int charPos;
    private static int charIndex;
    private static int pixelOffset;
    private static int lineY;
    private static boolean active2;

    TextPager(int mode) {
        this.mode = mode;
    }

    public final void paint(Graphics g) {
        GameEngine.currentLevel.pushClipAt(this.anchor, 0, 0);
        // While mode 2 is still revealing, the finished lines draw in full and only the current
        // line is cut short.
        if(this.mode == 2 && !this.getScreenY()) {
            if(Renderer.isScreenReady()) {
                GameEngine.currentLevel.drawWrappedText(g, 0, 0, text, pageOffset, lineWidths, pageStart, charIndex - pageStart, this.x2, this.y2, 20);
            }

            // temporarily cut the current line to the characters revealed so far
            short savedWidth = lineWidths[charIndex];
            lineWidths[charIndex] = (short)charPos;
            GameEngine.currentLevel.drawWrappedText(g, 0, lineY, text, pixelOffset, lineWidths, charIndex, 1, this.x2, this.y2, 20);
            lineWidths[charIndex] = savedWidth;
        } else {
            // Scrolling and paging draw the whole page, shifted by the scroll offsets.
            GameEngine.currentLevel.drawWrappedText(g, 0, scrollX + scrollY + 1, text, pageOffset, lineWidths, pageStart, pageSize, this.x2, this.y2, 20);
        }

        GameEngine.currentLevel.popClip();
    }

    /**
     * If the reveal is not finished, this shows the rest of the page at once; otherwise it moves
     * to the next page.
     */
    public final void select() {
        if(!this.getScreenY()) {
            // Skipped lines add their widths to pixelOffset, so it keeps pointing at the start of
            // charIndex's line.
            for(int line = charIndex; line < pageStart + pageSize - 1; ++line) {
                pixelOffset += lineWidths[line];
            }

            charIndex = pageStart + pageSize - 1;
            charPos = lineWidths[charIndex];
        } else {
            // The first press only clears the vertical scroll; the next one turns the page.
            if(this.pauseScroll && scrollY > 0) {
                scrollY = 0;
            } else {
                pageStart += pageSize;
                if(this.mode == 2) {
                    charPos = 0;

                    for(int line = charIndex; line < pageStart; ++line) {
                        pixelOffset += lineWidths[line];
                    }

                    charIndex = pageStart;
                    lineY = 0;
                }

                if(this.mode == 1) {
                    // Scroll mode starts one line back, so the line that was last stays visible at
                    // the top.
                    scrollX = -1;
                    --pageStart;
                }
            }

            this.getWidth();
        }

        lastTick = GameEngine.getElapsed();
        GameEngine.markDirty(true);
    }

    /**
     * True when nothing is left to reveal: always outside mode 2, and in mode 2 once the last line
     * of the page is fully shown.
     */
    private boolean getScreenY() {
        boolean revealed = true;
        if(this.mode == 2) {
            boolean onLastLine;
            if(charIndex == pageStart + pageSize - 1) {
                onLastLine = true;
            } else {
                onLastLine = false;
            }

            boolean lineDone;
            if(charPos >= lineWidths[charIndex]) {
                lineDone = true;
            } else {
                lineDone = false;
            }

            revealed = onLastLine && lineDone;
        }

        return revealed;
    }

    public static boolean hasMore() {
        return active2;
    }

    public static boolean hasPrevious() {
        return pageStart > 0 || scrollX < -1;
    }

    public final int getKey() {
        // Returns -128 while scrolling is paused, or when no text follows and the page is fully
        // revealed.
        return (active2 || !this.getScreenY()) && !this.pauseScroll ? this.index : -128;
    }

    final void setup(long anchor, int y2, int x2, int index) {
        this.anchor = anchor;
        this.firstLine = Renderer.unpackWidth(anchor);
        this.lastLine = Renderer.unpackHeight(anchor);
        this.y2 = y2;
        this.x2 = x2;
        pageStart = 0;
        pageOffset = 0;
        active2 = true;
        this.index = index;
        // Line widths depend on the anchor and sizes, so every cached width is cleared.
        getMass();
    }

    final void setText(String newText) {
        text = newText;
        getMass();
        pageStart = 0;
        pageOffset = 0;
        active2 = true;
        scrollX = -1;
        scrollY = 0;
        charPos = 0;
        charIndex = 0;
        pixelOffset = 0;
        lineY = 0;
        lastTick = GameEngine.getElapsed();
        // Lays out the first page right away, so pageSize and active2 are valid before the first
        // paint.
        this.getWidth();
    }

    static void closeActive() {
        text = null;
    }

    final void update() {
        switch(this.mode) {
        case 1:
            if(this.pauseScroll) {
                int now = GameEngine.getElapsed();
                if(active2) {
                    // Moves at least one step per call, however short the time since lastTick.
                    int steps = GameEngine.max((now - lastTick) / GameEngine.frameCounter, 1);
                    lastTick = now;
                    if(scrollY > 0) {
                        scrollY -= steps;
                    } else {
                        scrollX -= steps;
                        Renderer.pickAlignOffset(-1, text, pageOffset, this.x2, this.y2);
                        // After a line has scrolled fully off the top, the page start moves down
                        // one line and the offset gets 19 back. For example, scrollX -21 becomes
                        // line +1 with scrollX -2.
                        if(19 + scrollX < 0) {
                            ++pageStart;
                            scrollX = 19 + scrollX;
                        }
                    }

                    this.getWidth();
                    GameEngine.markDirty(true);
                }
            } else {
                int key = GameEngine.getMoveDirection();
                int prevScrollX = scrollX;
                int prevScrollY = scrollY;
                Renderer.pickAlignOffset(-1, text, pageOffset, this.x2, this.y2);
                if(scrollY > 0) {
                    if(key == 1) {
                        scrollY += 2;
                    } else if(key == 4) {
                        scrollY -= 2;
                    }
                } else if(key == 1) {
                    scrollX += 2;
                } else if(key == 4) {
                    scrollX -= 2;
                }

                if(scrollX != prevScrollX) {
                    if(scrollX < prevScrollX) {
                        // Forward scrolling is refused once layout reports no more text (active2
                        // false).
                        if(active2) {
                            if(19 + scrollX < 0) {
                                ++pageStart;
                                scrollX = 19 + scrollX;
                            }
                        } else {
                            scrollX = prevScrollX;
                        }
                    } else if(scrollX >= 0) {
                        // Scrolling back past the top returns to the previous line, or stops at -1
                        // on the first line.
                        if(pageStart > 0) {
                            --pageStart;
                            getHeight();
                            Renderer.pickAlignOffset(-1, text, pageOffset, this.x2, this.y2);
                            scrollX = -19 + scrollX;
                        } else {
                            scrollX = -1;
                        }
                    }
                }

                if(scrollX != prevScrollX || scrollY != prevScrollY) {
                    this.getWidth();
                    GameEngine.markDirty(true);
                }
            }
            break;
        case 2:
            if(!this.getScreenY()) {
                boolean lineDone;
                if(charPos >= lineWidths[charIndex]) {
                    lineDone = true;
                } else {
                    lineDone = false;
                }

                if(lineDone) {
                    charPos = 0;
                    Renderer.pickAlignOffset(-1, text, pixelOffset, this.x2, this.y2);
                    lineY += 19;
                    pixelOffset += lineWidths[charIndex];
                    ++charIndex;
                } else {
                    int now = GameEngine.getElapsed();
                    // Reveals one character per 30 ms; 95 ms gives 3. lastTick stays put when
                    // steps is 0, so short frames add up.
                    int steps = (now - lastTick) / 30;
                    charPos = GameEngine.min(charPos + steps, lineWidths[charIndex]);
                    if(steps > 0) {
                        lastTick = now;
                    }
                }

                // The frame that finishes the reveal gets a full redraw and a text refresh;
                // earlier frames get a partial redraw.
                if(this.getScreenY()) {
                    GameEngine.refreshSlots();
                    GameEngine.markDirty(true);
                } else {
                    GameEngine.markDirty(false);
                }
            }
            break;
        default:
            // Page keys are read only when the 800 tick delay since the last page turn has passed.
            int tick = GameEngine.getRepeatKey(lastTick, 800);
            if(tick >= 0) {
                int key = GameEngine.getMoveDirection();
                int prevStart = pageStart;
                if(key == 1) {
                    if(this.wrap) {
                        int offset = pageOffset;
                        Renderer.pickAlignOffset(-1, text, offset, this.x2, this.y2);
                        boolean paragraphSeen = false;

                        int height;
                        int lineStart;
                        // step back line by line until a page is filled or a second paragraph mark is reached
                        for(height = 19; height <= this.lastLine && pageStart > 0; height += 19) {
                            lineStart = offset - lineWidths[pageStart - 1];
                            int markPos;
                            if((markPos = GameEngine.indexOfTag(text, 'p', lineStart, offset)) >= lineStart && markPos < offset) {
                                if(paragraphSeen) {
                                    break;
                                }

                                paragraphSeen = true;
                            }

                            --pageStart;
                            offset = lineStart;
                            Renderer.pickAlignOffset(-1, text, lineStart, this.x2, this.y2);
                        }
                    } else {
                        --pageStart;
                    }
                } else if(key == 4) {
                    if(this.wrap) {
                        pageStart += pageSize;
                    } else {
                        ++pageStart;
                    }
                }

                // pageStart never goes below 0, and never moves forward once no text follows.
                if(pageStart < 0) {
                    pageStart = 0;
                } else if(pageStart > prevStart && !active2) {
                    pageStart = prevStart;
                }

                if(pageStart != prevStart) {
                    this.getWidth();
                    GameEngine.markDirty(true);
                    lastTick = tick;
                }
            }
        }

    }

    // Lays out the lines of the current page, measuring any line not measured yet.
    private void getWidth() {
        // Starts from the scroll offset, so a line partly scrolled off still uses up height.
        int height = scrollX + 1;
        pageSize = 0;
        getHeight();
        int pos = pageOffset;
        int layout = -1;

        // Stops at the end of the text, at the bottom of the view, or at the 100-entry width
        // table.
        while(pos < text.length() && height < this.lastLine && pageStart + pageSize < 100) {
            layout = Renderer.pickAlignOffset(layout, text, pos, x2, y2);
            if(lineWidths[pageStart + pageSize] < 0) {
                // A width is measured only once; later layouts reuse the cached value.
                lineWidths[pageStart + pageSize] = (short)GameEngine.measureLine(layout, this.firstLine, text, pos);
            }

            height += 19;
            boolean fits;
            if(this.mode == 1) {
                fits = height < this.lastLine;
            } else {
                fits = height <= lastLine;
            }

            if(fits) {
                pos += lineWidths[pageStart + pageSize];
                if(this.mode != 1) {
                    ++pageSize;
                }
            }

            // Scroll mode counts the line that crosses the bottom edge as well, so it is drawn
            // partly visible.
            if(this.mode == 1) {
                ++pageSize;
            }

            int markPos;
            // With wrap set, a page ends after any line that holds a 'p' mark.
            if((markPos = GameEngine.indexOfTag(text, 'p', pos - lineWidths[pageStart + pageSize - 1], pos)) >= pos - lineWidths[pageStart + pageSize - 1] && markPos < pos && this.wrap) {
                break;
            }
        }

        boolean more;
        if(pos < text.length() && pageStart + pageSize < 100) {
            more = true;
        } else {
            more = false;
        }

        // active2 records whether text follows this page; the scroll and paging limits read it.
        active2 = more;
        GameEngine.refreshSlots();
    }

    // Sums the widths of the lines before the current page.
    private static void getHeight() {
        pageOffset = 0;

        for(int line = 0; line < pageStart; ++line) {
            pageOffset += lineWidths[line];
        }

    }

    private static void getMass() {
        for(int line = 0; line < 100; ++line) {
            lineWidths[line] = -1;
        }

    }
}
