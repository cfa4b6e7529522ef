/*
 * Starts the game. startApp builds the canvas, loads the save into the canvas's settings, applies
 * the sound setting, builds and shows the commands, and starts the canvas loop on a new thread.
 * start applies the answer to the opening question and saves it. quit stops the loop, then the
 * sound, then ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

    // The program's strings; 9 and 10 are not used.
    private static final String[] STRINGS = {
        "\u9000\u51fa",
        "\u5e2e\u52a9",
        "\u8bb0\u5f55",
        "\u8fd4\u56de",
        "\u6709\u58f0",
        "\u65e0\u58f0",
        "\u5f00\u542f\u58f0\u97f3",
        "\u5173\u95ed\u58f0\u97f3",
        "\u6309\u4efb\u610f\u952e\u5f00\u59cb\u6e38\u620f\uff0c\u9009\u62e9\u6709\u58f0\u6216\u65e0\u58f0\u3002",
        null,
        null,
        "\u5173\u4e8e"
    };

    /**
     * Set only in startApp, so start and quit must come after it.
     */
    private GameCanvas canvas;

    protected void startApp() {
        canvas = new GameCanvas();
        // The save is read before sound is set, so a saved 0 starts the game silent.
        canvas.data = new SaveData(canvas.settings);
        SoundManager.setSoundEnabled(canvas.settings[1] == 1);
        canvas.text = getString(8);
        try {
            canvas.loadImages(this);
        } catch (Exception e) {
            // Ignore
        }
        canvas.loadTitle();
        Display.getDisplay(this).setCurrent(canvas);
        // This thread runs canvas.run until release clears its flag.
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * An index outside 0 to 11 throws ArrayIndexOutOfBoundsException, and 9 or 10 gives null.
     */
    public final String getString(int index) {
        return STRINGS[index];
    }

    // The answer to the opening question: play with sound or without.
    public final void start(boolean sound) {
        // The setting is written before updateCommands so that the sound command swaps to match,
        // and before save so that the record keeps it.
        canvas.settings[1] = sound ? 1 : 0;
        canvas.removeCommand(canvas.confirmCommand);
        canvas.removeCommand(canvas.declineCommand);
        canvas.updateCommands();
        SoundManager.setSoundEnabled(sound);
        canvas.data.save();
    }

    public final void quit() {
        canvas.release();
        try {
            // Errors are dropped so that notifyDestroyed is always reached.
            SoundManager.stopSound();
        } catch (Exception e) {
            // Ignore
        }
        notifyDestroyed();
    }

}
