/*
 * Drives GameMIDlet through the emulator's display access, firing commands and number-key presses,
 * then checks the visible commands and sampled display pixels. Fixed sleeps give the canvas loop
 * and the splash timing time to act, so the checks depend on those delays. restart exits and
 * starts the MIDlet again on the same store, which lets tests check what a save keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

// Runs GameMIDlet in the emulator with no display, each test on a new in-memory record store, on a
// 240x320 phone whose canvas (240x276) is larger than the 176x208 that the art is laid out for.
public class GameMIDletTest {

    /**
     * Colours expected at the canvas centre at each stage of the opening, compared after masking
     * to 24 bits.
     */
    private static final int CMCC = 0x404040;
    private static final int BBX = 0x808080;
    private static final int TITLE = 0xffffff;

    private GameMIDlet midlet;
    private GameCanvas canvas;

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "org/microemu/device/default/large.xml", "--appclassloader", "system", "GameMIDlet"});
        started();
    }

    @After
    public void quit() throws Exception {
        // The MIDlet is quit only while it is still current, since some tests have already exited
        // it.
        if (MIDletBridge.getCurrentMIDlet() == midlet) midlet.quit();
    }

    // Exits and starts the MIDlet again on the same record store.
    private void restart() throws Exception {
        press(canvas.exitCommand);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
    }

    private void started() throws Exception {
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        while (current() == null) Thread.sleep(10);
        canvas = (GameCanvas) current();
    }

    private Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void press(Command command) throws Exception {
        // Sends the command as if it were chosen from the menu; the 100 ms sleep gives its
        // handling time to finish.
        access().commandAction(command, current());
        Thread.sleep(100);
    }

    // Presses a command that opens a form, and waits until the form shows.
    private void open(Command command) throws Exception {
        press(command);
        while (!(current() instanceof Form)) Thread.sleep(10);
    }

    private void key() throws Exception {
        // Any key does here; number 5 is used throughout.
        access().keyPressed(Canvas.KEY_NUM5);
        Thread.sleep(200);
    }

    private boolean shows(Command command) {
        // Matches by identity against the commands of the current UI.
        for (Object ui : access().getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand() == command) return true;
        }
        return false;
    }

    // The colour at the middle of the canvas.
    private int screen() throws Exception {
        // Half of the 240x276 canvas.
        return screen(120, 138);
    }

    // The colour at a point of the canvas; black is its background between two frames.
    private int screen(int x, int y) throws Exception {
        int[] pixel = new int[1];
        // Reads up to 10 times, 5 ms apart, while the pixel is black, so a point that really is
        // black returns 0 after about 50 ms.
        for (int i = 0; i < 10 && (pixel[0] & 0xffffff) == 0; i++) {
            Thread.sleep(5);
            // Canvas y is shifted by 22 in the display image.
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(pixel, 0, 1, x, 22 + y, 1, 1);
        }
        return pixel[0] & 0xffffff;
    }

    private String form() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer(form.getTitle());
        // Every item must be a StringItem, or the cast throws.
        for (int i = 0; i < form.size(); i++) text.append(((StringItem) form.get(i)).getText());
        return text.toString();
    }

    @Test
    public void splashThenTitleThenTheQuestion() throws Exception {
        // The centre should show CMCC at about 1 s, BBX at about 3 s and TITLE at about 5 s; the
        // question is absent at 5 s and present by 7.5 s.
        Thread.sleep(1000);
        assertEquals(CMCC, screen());
        Thread.sleep(2000);
        assertEquals(BBX, screen());
        Thread.sleep(2000);
        assertEquals(TITLE, screen());
        // The title's top left corner, with the 176x208 area centred on the canvas.
        assertEquals(TITLE, screen(32, 34));
        assertFalse(shows(canvas.confirmCommand));
        Thread.sleep(2500);
        assertTrue(shows(canvas.confirmCommand) && shows(canvas.declineCommand));
    }

    @Test
    public void anyKeyAsksOnce() throws Exception {
        key();
        assertTrue(shows(canvas.confirmCommand) && shows(canvas.declineCommand));
        press(canvas.declineCommand);
        // asked is already set, so a second key adds nothing.
        key();
        assertFalse(shows(canvas.confirmCommand) || shows(canvas.declineCommand));
    }

    @Test
    public void theAnswerSetsTheSoundAndIsKept() throws Exception {
        key();
        press(canvas.declineCommand);
        assertEquals(0, canvas.settings[1]);
        assertTrue(shows(canvas.soundOnCommand));
        restart();
        assertEquals(0, canvas.settings[1]);
        key();
        press(canvas.confirmCommand);
        assertEquals(1, canvas.settings[1]);
        assertTrue(shows(canvas.soundOffCommand));
    }

    @Test
    public void recordsShowTheSavedRecord() throws Exception {
        open(canvas.recordCommand);
        assertEquals(midlet.getString(2) + "\u6ca1\u8bb0\u5f55\u4fdd\u5b58\n", form());
        // The level is reset to 0 before the restart, so only the saved record can bring it back;
        // the expected text shows 3 for level 2, and 1:02:00 for 93000 ticks.
        Stage.level = 2;
        canvas.data.detections = 7;
        canvas.data.playTime = 93000;
        canvas.data.save();
        Stage.level = 0;
        restart();
        open(canvas.recordCommand);
        assertEquals(midlet.getString(2) + "\u7ea7\u522b\uff1a  3\n\u88ab\u63a2\u6d4b\u5230\u603b\u6b21\u6570\uff1a  7\n"
                + "\u603b\u65f6\u95f4\uff1a  1:02:00\u79d2\n", form());
    }

    @Test
    public void helpAndAboutForms() throws Exception {
        open(canvas.helpCommand);
        assertEquals(midlet.getString(1) + midlet.getString(8), form());
        press(canvas.backCommand);
        assertSame(canvas, current());
        open(canvas.aboutCommand);
        assertTrue(form().startsWith(midlet.getString(11) + "\u53d1\u884c\u5546"));
    }

    @Test
    public void backOnTheCanvasRestartsItsTimer() throws Exception {
        // By 2.5 s the opening has moved past CMCC, so seeing it again shows that returning to the
        // canvas restarted its timer.
        Thread.sleep(2500);
        open(canvas.aboutCommand);
        press(canvas.backCommand);
        Thread.sleep(300);
        assertEquals(CMCC, screen());
    }

    @Test
    public void soundKeyFlipsAndIsKept() throws Exception {
        assertTrue(shows(canvas.soundOffCommand));
        press(canvas.soundOffCommand);
        assertEquals(0, canvas.settings[1]);
        assertTrue(shows(canvas.soundOnCommand) && !shows(canvas.soundOffCommand));
        restart();
        assertEquals(0, canvas.settings[1]);
        press(canvas.soundOnCommand);
        assertTrue(shows(canvas.soundOffCommand) && !shows(canvas.soundOnCommand));
    }

    @Test
    public void exitEndsTheMidletAndItsLoop() throws Exception {
        press(canvas.exitCommand);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        Thread.sleep(200);
        // No thread may still be inside BaseCanvas.run, which shows that release ended the loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) assertFalse(frame.toString().contains("BaseCanvas.run"));
        }
    }

    @Test
    public void resetAndRestartTimerRestartTheSplash() throws Exception {
        // The sleeps move the opening on before each call, so CMCC can only come back through the
        // call.
        Thread.sleep(2500);
        canvas.resetTimer();
        Thread.sleep(300);
        assertEquals(CMCC, screen());
        Thread.sleep(2000);
        canvas.restartTimer();
        Thread.sleep(300);
        assertEquals(CMCC, screen());
    }

}
