package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Single full-screen canvas that passes key and pointer input to GameEngine.
 */
final class GameScreen extends GameCanvas {
    private Graphics graphics;
    private static GameScreen instance;
    public boolean loading;

    private GameScreen() {
        super(false);
        Runtime.getRuntime();
        this.loading = true;
        this.setFullScreenMode(true);
        this.graphics = this.getGraphics();
    }

    public static GameScreen getInstance() {
        if(instance == null) {
            instance = new GameScreen();
        }

        return instance;
    }

    // Shown again: paints the paused frame with its 暂停/继续 bar; a key resumes (onKeyPressed).
    protected final void showNotify() {
        GameEngine.updateDisplay();
    }

    protected final void hideNotify() {
        GameEngine.pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        GameEngine.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        GameEngine.onKeyReleased(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        // taps in the bottom corners act as the soft keys
        if(y > 183) {
            if(x < 60) {
                GameEngine.onKeyPressed(-21);
            } else if(x > 115) {
                GameEngine.onKeyPressed(-22);
            }
        }

    }

    protected final void pointerReleased(int x, int y) {
        if(y > 183) {
            if(x < 60) {
                GameEngine.onKeyReleased(-21);
            } else if(x > 115) {
                GameEngine.onKeyReleased(-22);
            }
        }

    }

    public final void paintLoading() {
        if(this.graphics == null) {
            this.graphics = this.getGraphics();
        }

        // While loading is true, a loading message is drawn centred on the 176x204 screen; once
        // loading ends, engine frames are drawn instead.
        if(this.loading) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, 176, 204);
            this.graphics.setColor(16776960);
            this.graphics.drawString("\u52a0\u8f7d\u4e2d...", 88, 102, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameEngine.renderer.paintFrame(this.graphics, 176, 204);
        }

        this.flushGraphics();
    }
}
