/*
 * Builds a white, unoutlined default-font BitmapFont and a DialogScreen when the phase becomes 2.
 * Each update then prompts the dialog with the kept title, or string 0 while there is none, and
 * swaps in a fresh dialog when update returns 2, or sets quit when it returns 1. As the MenuModel
 * it stores the confirmed title and body and hands out an animation of frame set 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start: runs one dialog after another, keeping the title and body the last one confirmed.
 * Cancelling a dialog ends the MIDlet.
 */
public class Game extends GameMidlet implements MenuModel {
    /**
     * Pairs of decimal id and text; getString looks them up, and id 0 is the prompt used while no
     * title is kept.
     */
    private static final String[][] STRINGS = {
        {"-2", "Entry"},
        {"0", "(none)"},
    };
    public int phase = -1;
    private BitmapFont font;
    private DialogScreen dialog;
    private boolean prompted;
    private String title;
    private String body;

    /**
     * Only phase 2 creates the font and dialog, so updateGame must not run before setPhase(2);
     * paint and key handling instead skip a missing dialog.
     */
    public void setPhase(final int state) {
        phase = state;
        if (state == 2) {
            try {
                font = new BitmapFont(null, null, Font.getDefaultFont(), 0xffffff, -1);
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
            dialog = new DialogScreen(this, font);
        }
    }

    public synchronized void updateGame(final int frameTime) {
        if (!prompted) {
            // setPrompt is tried again on every update until it returns true.
            prompted = dialog.setPrompt(title != null ? title : getString(0));
        }
        final int result = dialog.update(frameTime);
        if (result == 2) {
            // A fresh dialog has not been prompted yet, so the flag is cleared with it.
            dialog = new DialogScreen(this, font);
            prompted = false;
        } else if (result == 1) {
            quit = true;
        }
    }

    public synchronized void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        g.setColor(0xffffff);
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    public synchronized void handleKeyEvent(final int keyCode, final int action) {
        if (dialog != null) {
            dialog.handleKeyEvent(keyCode, action);
        }
    }

    public String[][] getStringTable() {
        return STRINGS;
    }

    /**
     * Compares each key with the decimal text of id, so 0 finds "(none)"; an id not in the table
     * gives null.
     */
    public String getString(final int id) {
        final String[][] table = getStringTable();
        final String key = String.valueOf(id);
        for (int i = 0; i < table.length; i++) {
            if (table[i][0].equals(key)) {
                return table[i][1];
            }
        }
        return null;
    }

    /**
     * Only the title decides this; a body alone does not count as an entry.
     */
    public boolean hasEntry() {
        return title != null;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public void setTitle(final String text) {
        title = text;
    }

    public void setBody(final String text) {
        body = text;
    }

    public Animation createAnimation() {
        return new Animation(Animation.createFrame(0));
    }
}
