package game;

import javax.microedition.lcdui.Display;

final class GameThread extends Thread {
    private final __Entry entry;

    GameThread(__Entry entry) {
        this.entry = entry;
    }

    /**
     * Shows the canvas, then loads in order: canvas and sound, database, audio, game.
     */
    public final void run() {
        Display.getDisplay(__Entry.instance).setCurrent(GameScreen.getInstance());
        __Entry.waitForShutdown();
        new GameEngine(__Entry.instance);
        // Loading runs only on the first start; gameStatus 2 marks it as begun.
        if(GameEngine.gameStatus == 0) {
            GameEngine.gameStatus = 2;
            __Entry.waitForShutdown();
            GameLoader.initCanvas();
            __Entry.waitForShutdown();
            __Entry.waitForShutdown();
            GameLoader.loadDatabase();
            __Entry.waitForShutdown();
            __Entry.waitForShutdown();
            GameEngine.initAudio();
            __Entry.waitForShutdown();
            __Entry.waitForShutdown();
            GameEngine.initGame();
            __Entry.waitForShutdown();
            // Clearing ready switches paintLoading from the loading text to game frames.
            GameEngine.canvas.ready = false;
        }

    }
}
