/*
 * Runs the opening screens of the game on top of BaseCanvas. update adds elapsed time into timer,
 * which first holds an optional two-image splash until 4000 and then calls proceed once, in a
 * window around 3000, while render draws only when needRedraw is set. Commands either open a Form
 * (record, help, about) that remembers the screen it replaced so Back can restore it, or act at
 * once: confirm and decline pass the choice to midlet.start, and the sound commands flip and save
 * a setting. drawTitle draws nothing, splash included, until loadTitle has loaded the title image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

public final class GameCanvas extends BaseCanvas {

    // Rendering state
    private boolean needRedraw = true;
    private Image titleImage;
    private Form form;

    // Game state
    public SaveData data;
    private boolean triggered = false;
    public String text;
    private boolean firstFrame = true;

    // Action flags
    public boolean actionDone;
    private Displayable previous;
    private int pendingAction; // 0 = none, 1 = confirm, 2 = decline
    private int timer = 0;

    // Splash screen images
    private Image logoImage;
    private Image bbxImage;

    // Timing
    private int seconds;
    private int tickCounter;

    /**
     * Passes true to midlet.start only for confirm (1), so decline (2) passes false, then marks
     * the action done and clears the pending choice.
     */
    private void applyPending() {
        midlet.start(pendingAction == 1);
        actionDone = true;
        pendingAction = 0;
    }

    public final void resetTimer() {
        timer = 0;
    }

    /**
     * Synchronized so commands do not interleave, and the base class sees every command first;
     * each branch returns so only one action runs.
     */
    public final synchronized void commandAction(Command command, Displayable d) {
        super.commandAction(command, d);

        if (command == exitCommand) {
            midlet.quit();
            return;
        }

        // Back only counts on the open Form; the timer restarts only when returning to this
        // canvas, so the splash and auto-proceed timing starts over.
        if (d == form && command == backCommand) {
            Display display = Display.getDisplay(midlet);
            if (previous == this) timer = 0;
            display.setCurrent(previous);
            previous = null;
            form = null;
            return;
        }

        if (command == confirmCommand) {
            pendingAction = 1;
            applyPending();
            return;
        }

        if (command == declineCommand) {
            pendingAction = 2;
            applyPending();
            return;
        }

        if (command == recordCommand) {
            form = new Form("\u8d8a\u72f1\u4e4b\u6551\u8d4e");
            form.addCommand(backCommand);
            form.setCommandListener(this);
            form.setTitle(midlet.getString(2));
            if (data.playTime > 0) {
                form.append("\u7ea7\u522b\uff1a  " + (Stage.level + 1) + "\n");
                form.append("\u88ab\u63a2\u6d4b\u5230\u603b\u6b21\u6570\uff1a  " + data.detections + "\n");
                // playTime counts in 25ths of a second; for example 93000 gives 3720 seconds, 62
                // minutes, and shows 1:02:00, with minutes and seconds padded to two digits by the
                // /10 and %10 pairs.
                int totalSeconds = data.playTime / 25;
                int totalMinutes = totalSeconds / 60;
                int hours = totalMinutes / 60;
                int secs = totalSeconds % 60;
                int mins = totalMinutes % 60;
                form.append("\u603b\u65f6\u95f4\uff1a  " + hours + ":" + mins / 10 + mins % 10 + ":" + secs / 10 + secs % 10 + "\u79d2\n");
            } else {
                form.append("\u6ca1\u8bb0\u5f55\u4fdd\u5b58\n");
            }
            Display display = Display.getDisplay(midlet);
            // The replaced screen is kept so the Back branch can return to it.
            previous = display.getCurrent();
            display.setCurrent(form);
            return;
        }

        if (command == helpCommand) {
            form = new Form("\u8d8a\u72f1\u4e4b\u6551\u8d4e");
            form.addCommand(backCommand);
            form.setCommandListener(this);
            form.setTitle(midlet.getString(1));
            form.append(text);
            Display display = Display.getDisplay(midlet);
            previous = display.getCurrent();
            display.setCurrent(form);
            return;
        }

        if (command == aboutCommand) {
            form = new Form("\u8d8a\u72f1\u4e4b\u6551\u8d4e");
            form.addCommand(backCommand);
            form.setCommandListener(this);
            form.setTitle(midlet.getString(11));
            form.append("\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u53d1\u884c\u65b9\n\u5ba2\u670d\u7535\u8bdd\uff1a\n5550100\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@publisher.example\n");
            Display display = Display.getDisplay(midlet);
            previous = display.getCurrent();
            display.setCurrent(form);
            return;
        }

        if (command == soundOnCommand || command == soundOffCommand) {
            // Increment then modulo 2 flips the sound setting between 0 and 1; it is then saved,
            // and sound is enabled only when it is 1.
            settings[1]++;
            settings[1] %= 2;
            updateCommands();
            data.save();
            SoundManager.setSoundEnabled(settings[1] == 1);
            refresh();
        }
    }

    public final void loadImages(Object midlet) throws Exception {
        super.loadImages(midlet);

        // If either splash image fails, logoImage is cleared, which skips the whole splash.
        try {
            logoImage = Image.createImage("/cmcc.png");
            bbxImage = Image.createImage("/bbx.png");
        } catch (Exception e) {
            logoImage = null;
        }
    }

    public final void loadTitle() {
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
            // Title image not found
        }

        // Clears any earlier choice and forces the title to be drawn on the next render.
        pendingAction = 0;
        actionDone = false;
        needRedraw = true;
        super.loadTitle();
    }

    public final void restartTimer() {
        timer = 0;
    }

    public final void update(int deltaTime, int frameCount) {
        try {
            // The counter resets to 0 rather than subtracting 20, so any remainder is dropped;
            // with deltaTime 15 it goes 15, then 30, which adds one second and resets.
            tickCounter += deltaTime;
            if (tickCounter > 20) {
                tickCounter = 0;
                seconds++;
            }

            timer += deltaTime;

            // Show logo splash screen
            if (logoImage != null) {
                needRedraw = true;
                // While the splash is up, every update asks for a redraw and returns until timer
                // reaches 4000; zeroing timer afterwards starts the title phase from 0.
                if (timer < 4000) return;
                logoImage = null;
                bbxImage = null;
                timer = 0;
            }

            // Proceed automatically once the timer reaches 3000
            if (timer + deltaTime >= 3000 && timer <= 4000 && !triggered) {
                triggered = true;
                proceed();
            }

            if (firstFrame) {
                firstFrame = false;
            }

            // Only sleeps 10 while no choice is pending; any exception, interruption included, is
            // swallowed.
            switch (pendingAction) {
                case 1:
                case 2:
                    break;
                default:
                    Thread.sleep(10L);
                    break;
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    public final void render(Graphics g) {
        g.setColor(0, 0, 0);

        // Clearing the flag means each request draws the screen only once.
        if (needRedraw) {
            needRedraw = false;
            drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) return;

        // Centres a 176 by 208 layout; on a 240 by 320 screen baseX is 32 and baseY is 56.
        int baseX = (getWidth() - 176) / 2;
        int baseY = (getHeight() - 208) / 2;

        // Show logo splash screen
        if (logoImage != null) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            int logoX = (176 - logoImage.getWidth()) / 2;
            int logoY = (208 - logoImage.getHeight()) / 2;

            // Switch to the second splash image once the timer reaches 2000
            if (timer >= 2000) {
                g.drawImage(bbxImage, baseX + logoX, baseY + logoY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(logoImage, baseX + logoX, baseY + logoY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Draw title screen
            int x = baseX + (176 - titleImage.getWidth()) / 2;
            int y = baseY + (208 - titleImage.getHeight()) / 2;
            g.drawImage(titleImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Any key proceeds, whatever its code.
     */
    public final void onKeyPressed(int keyCode, int actionCode) {
        proceed();
    }

    public final void showNotify() {
        super.showNotify();
        // The canvas was hidden, so the next render must draw the title again.
        needRedraw = true;
    }

    public final void release() {
        super.release();
        // 100000 lies beyond the 4000 limit, so update no longer auto-proceeds.
        timer = 100000;
        titleImage = null;
        logoImage = null;
        bbxImage = null;
    }

}
