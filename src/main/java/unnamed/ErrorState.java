/*
 * Keeps the text passed to enter and paints it line by line, in white on a black 240 by 320
 * screen.
 */
package unnamed;

import app.BreakQuestMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows an error message. It is registered before any resource is loaded,
 * so it draws with the system font.
 */
public final class ErrorState extends Widget {

    private String message = "";

    public ErrorState(String label, AppStateCanvas canvas) {
        super(label, canvas);
    }

    public final boolean enter(Object param) {
        // String.valueOf turns a null parameter into the text "null" instead of failing.
        message = String.valueOf(param);
        System.out.println("ErrorAppState: " + message);
        return true;
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int y = 10;
        int start = 0;
        int end;
        // Each newline ends a line drawn 5 px from the left, then moves down one font height. The
        // text after the last newline, which is empty if the message ends with one, is drawn last.
        while ((end = message.indexOf('\n', start)) != -1) {
            g.drawString(message.substring(start, end), 5, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            start = end + 1;
        }
        g.drawString(message.substring(start), 5, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void setPaused(boolean paused) {
        super.setPaused(paused);
        BreakQuestMIDlet.togglePause(paused);
    }
}
