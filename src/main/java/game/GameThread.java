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
        __Entry.paintLoadingAndWait();
        new GameEngine(__Entry.instance);
        // Loading runs only on the first start; gameStatus 2 marks it as begun.
        if(GameEngine.gameStatus == 0) {
            GameEngine.gameStatus = 2;
            __Entry.paintLoadingAndWait();
            GameLoader.initCanvas();
            __Entry.paintLoadingAndWait();
            __Entry.paintLoadingAndWait();
            GameLoader.loadDatabase();
            __Entry.paintLoadingAndWait();
            __Entry.paintLoadingAndWait();
            GameEngine.initAudio();
            __Entry.paintLoadingAndWait();
            __Entry.paintLoadingAndWait();
            GameEngine.initGame();
            __Entry.paintLoadingAndWait();
            // Clearing loading switches paintLoading from the loading text to game frames.
            GameEngine.canvas.loading = false;
        }

    }
}
