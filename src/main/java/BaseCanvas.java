/*
 * Runs an abstract game canvas on its own thread. run() times each frame, passes the elapsed
 * milliseconds and the frame number to update, then repaints and blocks in serviceRepaints, so
 * paint calls render once per update. Key presses reach onKeyPressed along with their game action.
 * loadImages must run before loadTitle, because it builds the commands that loadTitle adds.
 * release stops the loop from any thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements CommandListener, Runnable {

    public GameMIDlet midlet;
    // settings[1] is the sound, 1 = on.
    public int[] settings = {0, 1};

    public Command exitCommand;
    public Command backCommand;
    public Command confirmCommand;
    public Command declineCommand;
    public Command recordCommand;
    public Command helpCommand;
    public Command aboutCommand;
    public Command soundOnCommand;
    public Command soundOffCommand;

    /**
     * Volatile because release writes these from another thread while run reads them.
     */
    private volatile boolean running = true;
    private volatile Thread loop;
    /**
     * Never reset, so the question commands are added at most once per canvas.
     */
    private boolean asked;

    public abstract void update(int deltaTime, int frameCount);

    public abstract void render(Graphics g);

    public abstract void onKeyPressed(int keyCode, int actionCode);

    /**
     * Despite its name, this only stores the MIDlet and builds commands; the cast fails unless a
     * GameMIDlet is passed.
     */
    public void loadImages(Object midlet) throws Exception {
        this.midlet = (GameMIDlet) midlet;
        exitCommand = command(0, Command.EXIT);
        helpCommand = command(1, Command.SCREEN);
        recordCommand = command(2, Command.SCREEN);
        backCommand = command(3, Command.BACK);
        confirmCommand = command(4, Command.OK);
        declineCommand = command(5, Command.CANCEL);
        soundOnCommand = command(6, Command.SCREEN);
        soundOffCommand = command(7, Command.SCREEN);
        // Indices 9 and 10 are skipped; both would give null labels.
        aboutCommand = command(11, Command.SCREEN);
    }

    /**
     * The string index doubles as the command priority, and MIDP places lower numbers first, so
     * exit (0) ranks ahead of about (11).
     */
    private Command command(int index, int type) {
        return new Command(midlet.getString(index), type, index);
    }

    public void loadTitle() {
        setCommandListener(this);
        addCommand(exitCommand);
        addCommand(recordCommand);
        addCommand(helpCommand);
        addCommand(aboutCommand);
        updateCommands();
    }

    /**
     * With sound on (1), this removes soundOn and adds soundOff, so the menu offers the opposite
     * switch; removing an absent command or adding a present one changes nothing, so repeated
     * calls keep a single sound command.
     */
    public void updateCommands() {
        removeCommand(settings[1] == 1 ? soundOnCommand : soundOffCommand);
        addCommand(settings[1] == 1 ? soundOffCommand : soundOnCommand);
    }

    // Asks once whether to play with sound.
    public void proceed() {
        if (asked) return;
        asked = true;
        addCommand(confirmCommand);
        addCommand(declineCommand);
    }

    public void refresh() {
        repaint();
    }

    public void commandAction(Command command, Displayable d) {
    }

    // The interrupt wakes a loop that waits in serviceRepaints for a paint that no longer comes.
    public void release() {
        running = false;
        if (loop != null) loop.interrupt();
    }

    protected void paint(Graphics g) {
        render(g);
    }

    protected void keyPressed(int keyCode) {
        onKeyPressed(keyCode, getGameAction(keyCode));
    }

    public void run() {
        // Stored so that release can interrupt this thread.
        loop = Thread.currentThread();
        long last = System.currentTimeMillis();
        for (int frame = 0; running; frame++) {
            long now = System.currentTimeMillis();
            // The first update gets a delta near 0 and frame 0; frames at 1000 ms and 1040 ms give
            // a deltaTime of 40.
            update((int) (now - last), frame);
            last = now;
            // Each frame is painted before the next update.
            repaint();
            // Skips the wait when release came during update, so the loop ends without waiting for
            // a paint.
            if (running) serviceRepaints();
        }
    }

}
