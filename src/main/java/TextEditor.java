/*
 * A keypad text field. keyPressed maps digit keys to multi-tap character sets, handleKey inserts a
 * character, deletes one or moves the cursor, and tick drives key repeat and the password reveal
 * timeout. In multi-line mode, lineLength wraps the text against maxWidth using font widths.
 * lineCount, lineStart, indexAtX, updateCursorPosition and paint all walk the rows through
 * lineLength. Input mode 5 masks characters as '*'. setMaxWidth sets the wrap width and chooses
 * between single-line and multi-line mode.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextEditor {

    private StringBuffer text = new StringBuffer();
    private int cursorX; // cursor x position
    private int cursorY; // cursor y position
    private BitmapFont font; // font
    private int inputMode; // input mode/type
    private int keyCode; // current key code
    private int keyAction; // current key action
    private int holdTime; // key hold duration in ms
    private int charIndex; // current char index in input mode
    private int revealTime; // how long the last typed char stays visible in password mode
    private int cursor; // cursor position in text buffer
    private int blinkTimer; // cursor blink timer
    private char[] keyChars; // current chars for key
    private int maxWidth; // maximum line width in pixels
    private int maxLength = -1; // maximum text length, -1 for no limit
    private boolean lineBroken; // last measured line was broken inside a word
    private boolean multiLine; // multi-line mode
    // the chars of the digit keys '0' to '9', stepped through by pressing the key again
    private static final String[] KEY_CHARS = {" 0\n", ".,?!1", "abc2", "def3", "ghi4", "jkl5",
            "mno6", "pqrs7", "tuv8", "wxyz9"};

    public TextEditor(int inputMode, BitmapFont font) {
        this.inputMode = inputMode;
        this.font = font;
    }

    /**
     * The cursor ends up after the last character.
     */
    public final void setText(String s) {
        text.delete(0, text.length());
        text.append(s);
        cursor = s.length();
    }

    public final String getText() {
        return text.toString();
    }

    /**
     * Releasing the key stops the repeat and the password reveal at once; keyPressed is what
     * starts a hold.
     */
    public final void setHeld(boolean held) {
        if (!held) {
            holdTime = 0;
            revealTime = 0;
        }
    }

    private void moveRight() {
        if (cursor < text.length()) {
            cursor++;
            blinkTimer = 0;
        }
    }

    private void backspace() {
        if (cursor > 0) {
            cursor--;
            text.deleteCharAt(cursor);
            blinkTimer = 0;
        }
    }

    private void handleKey() {
        // A digit key inserts its currently selected character and then steps the cursor past it.
        if (keyChars != null) {
            insertPendingChar();
            moveRight();
            return;
        }
        // Key code −8 deletes the character before the cursor.
        if (keyCode == -8) {
            backspace();
            return;
        }
        // '4' and '6' move the cursor left and right, '2' and '8' up and down
        if (keyAction == Canvas.KEY_NUM4) {
            if (cursor > 0) {
                cursor--;
                blinkTimer = 0;
            }
        } else  if (keyAction == Canvas.KEY_NUM6) {
            moveRight();
        } else if (keyAction == Canvas.KEY_NUM2 || keyAction == Canvas.KEY_NUM8) {
            // Up and down keep the cursor's pixel x. The current row is cursorY divided by the row
            // height, and the new index is the character at that x on the neighbouring row.
            int rowHeight = getRowHeight();
            updateCursorPosition();
            int currentLine = (cursorY & 0xffff) / rowHeight;
            int targetLine = currentLine;
            if (keyAction == Canvas.KEY_NUM2) {
                if (targetLine > 0) {
                    targetLine--;
                }
            } else if (targetLine < lineCount() - 1) {
                targetLine++;
            }
            if (targetLine != currentLine) {
                cursor = indexAtX(lineStart(targetLine), cursorX);
                blinkTimer = 0;
            }
        }
    }

    private char visibleCharAt(int index) {
        // In mode 5, each character shows as '*' except the one just before the cursor while
        // revealTime is positive.
        if (inputMode == 5 && (index != cursor - 1 || revealTime <= 0)) {
            return '*';
        } else {
            return text.charAt(index);
        }
    }

    private void insertPendingChar() {
        // At the length limit nothing is inserted and the hold and reveal end. The value −1 never
        // equals a length, so it means no limit.
        if (text.length() == maxLength) {
            holdTime = 0;
            revealTime = 0;
            return;
        }
        if (keyChars != null) {
            // The modulo makes repeated taps cycle: on key '2', taps one to five give a, b, c, 2
            // and then a again.
            char ch = keyChars[charIndex % keyChars.length];
            // A newline in single-line mode ends the hold without inserting anything, and a
            // character the font has no glyph for is dropped.
            if (ch == '\n') {
                if (isSingleLine()) {
                    setHeld(false);
                    return;
                }
            } else if (!font.hasGlyph(ch)) {
                return;
            }
            text.insert(cursor, ch);
            blinkTimer = 0;
            if (ch == '\n' &&  cursor == text.length() - 1) {
                moveRight();
            }
        }
    }

    /**
     * A trailing newline opens an empty last row: "ab\n" in multi-line mode counts 2 rows, and
     * empty text counts 0.
     */
    private int lineCount() {
        int lines = 0;
        int len = text.length();
        for (int offset = 0; offset < len;) {
            offset += lineLength(offset);
            lines++;
        }
        if (len > 0 && visibleCharAt(len - 1) == '\n') {
            lines++;
        }
        return lines;
    }

    private int lineStart(int line) {
        int offset = 0;
        while (--line >= 0) {
            offset += lineLength(offset);
        }
        return offset;
    }

    /**
     * Returns the first character whose right edge passes targetX. With widths of 5 and targetX of
     * 12, that is startIndex + 2. If no character passes, it returns the row end, stepped back one
     * before a newline or a mid-word break so the cursor stays on this row; lineLength sets
     * lineBroken on the line above.
     */
    private int indexAtX(int startIndex, int targetX) {
        int currentX = 0;
        int len = startIndex + lineLength(startIndex);
        char ch = 0;
        int idx;
        for (idx = startIndex; idx < len; idx++) {
            ch = visibleCharAt(idx);
            if (ch != '\n') {
                currentX += font.charWidth(ch);
                if (currentX > targetX) {
                    return idx;
                }
            }
        }
        if (ch == '\n' || lineBroken) {
            return idx - 1;
        }
        return idx;
    }

    /**
     * A final newline adds no width.
     */
    private int measureWidth(int position, int length) {
        if (length == 0) {
            return 0;
        }
        int width = 0;
        int end = position + length - 1;
        for (int idx = position; idx < end; idx++) {
            char ch = visibleCharAt(idx);
            width += font.charWidth(ch);
        }
        char lastChar;
        if ((lastChar = visibleCharAt(end)) != '\n') {
            width += font.charWidth(lastChar);
        }
        return width;
    }

    private boolean isSingleLine() {
        return !multiLine;
    }

    /**
     * Returns how many characters the row starting at startIndex holds, counting a closing
     * newline. At the first character of each word, a word that would overflow moves to the next
     * row, or if the word opens the row, only as many of its characters as fit are taken. Example
     * with maxWidth 20 and widths of 5: "ab cdef" gives a row of 3, then "cdef" fills 20 exactly
     * and gives a row of 4.
     */
    private int lineLength(int startIndex) {
        lineBroken = false;
        if (isSingleLine()) {
            return text.length();
        }
        int idx = startIndex;
        int totalLength = text.length();
        int count = 0;
        int width = 0;
        boolean wordBoundary = false;
        while (idx < totalLength) {
            char ch = visibleCharAt(idx);
            if (ch == '\n') {
                return count + 1;
            }
            int charW = font.charWidth(ch);
            if (width + charW > maxWidth) {
                return count;
            }
            if (ch != ' ' && ch != '\t' && ch != '\n') {
                if (!wordBoundary) {
                    wordBoundary = true;
                    int fitInfo = measureWordFit(idx);
                    if (width + (fitInfo & 0xffff) > maxWidth) {
                        lineBroken = true;
                        if (width != 0) {
                            return count;
                        }
                        return (fitInfo >>> 16);
                    }
                }
            } else {
                wordBoundary = false;
            }
            width += charW;
            count++;
            idx++;
        }
        return count;
    }

    private int getRowHeight() {
        return font.getLineHeight();
    }

    /**
     * Computes the caret position in pixels relative to the field, walking whole rows until it
     * reaches the one containing the cursor.
     */
    private void updateCursorPosition() {
        if (isSingleLine()) {
            cursorX = measureWidth(0, cursor);
            cursorY = 0;
            return;
        }
        cursorX = 0;
        cursorY = 0;
        int rowHeight = getRowHeight();
        int cursorWidth = font.charWidth('|');
        int idx = 0;
        int totalLength = text.length();
        while (idx < totalLength) {
            int lineEnd = idx + lineLength(idx);
            if (cursor <= lineEnd) {
                lineEnd--;
                cursorX = 0;
                while (idx < lineEnd) {
                    if (cursor == idx) {
                        return;
                    }
                    char ch = visibleCharAt(idx);
                    cursorX += font.charWidth(ch);
                    idx++;
                }
                char lastChar = visibleCharAt(idx);
                if (cursor == idx) {
                    return;
                }
                boolean endsWithNewline = lastChar == '\n';
                if (!endsWithNewline) {
                    cursorX += font.charWidth(lastChar);
                }
                idx++;
                // A cursor at the end of a row with no newline stays on that row if the caret
                // fits. When the row was split inside a word, the caret is placed at the start of
                // the next row instead.
                if (!endsWithNewline && idx == cursor && cursorX + cursorWidth < maxWidth) { 
                    if (lineBroken) {
                        cursorX = 0;
                        cursorY += rowHeight;
                    }
                    return;
                }
            } else {
                idx = lineEnd;
            }
            if (idx != totalLength) {
                cursorY += rowHeight;
            }
        }
        // A cursor after a trailing newline sits at the start of the empty last row.
        if (totalLength > 0 && cursor == totalLength &&
            visibleCharAt(totalLength - 1) == '\n') {
            cursorY += rowHeight;
            cursorX = 0;
        }
    }

    // Returns the number of chars that fit in the high 16 bits and the full word width in the low 16 bits.
    private int measureWordFit(int wordStart) {
        // Example: with widths of 5 and maxWidth 12, the word "abcd" fits 2 characters and
        // measures 20, giving (2 << 16) | 20.
        int accumulatedWidth = 0;
        int charCount = 0;
        int wordEnd = wordStart + wordLength(wordStart);
        for (int idx = wordStart; idx < wordEnd; idx++) {
            char ch = visibleCharAt(idx);
            accumulatedWidth += font.charWidth(ch);
            if (accumulatedWidth <= maxWidth) {
                charCount++;
            }
        }
        return charCount << 16 | accumulatedWidth;
    }

    /**
     * Counts characters up to the first space, newline or tab, or up to the end of the text.
     */
    private int wordLength(int startIdx) {
        int totalLen = text.length();
        for (int idx = startIdx; idx < totalLen; idx++) {
            char ch = visibleCharAt(idx);
            if (ch == ' ' || ch == '\n' || ch == '\t') {
                return idx - startIdx;
            }
        }
        return totalLen - startIdx;
    }

    public final void tick(int delta) {
        blinkTimer += delta;
        if (holdTime > 0) {
            holdTime += delta;
            // Once a key has been held for 850 ms it repeats. Resetting holdTime to 800 makes it
            // repeat again every 50 ms after that.
            if (holdTime - 800 >= 50) {
                handleKey();
                holdTime = 800;
            }
        } else if (revealTime > 0) {
            // When the reveal runs out, the character is masked again and moveRight is called
            // once.
            revealTime -= delta;
            if (revealTime <= 0) {
                moveRight();
                revealTime = 0;
            }
        }
    }

    public final void setMaxWidth(int x, int y, int width, int height) {
        maxWidth = width;
        // A field at least two rows tall wraps its text.
        multiLine = height >= 2 * font.getLineHeight();
    }

    /**
     * A digit key types its chars multi-tap style: the same digit again within a second of its
     * char replaces that char with the key's next one. Holding a key repeats it.
     */
    public final void keyPressed(int keyCode, int keyAction) {
        // Every edit resets blinkTimer, so it doubles as the time since the last character was
        // typed. A repeat tap also requires that the character before the cursor is still the one
        // this key last gave.
        boolean again = keyCode == this.keyCode && keyChars != null && blinkTimer < 1000
                && cursor > 0 && text.charAt(cursor - 1) == keyChars[charIndex % keyChars.length];
        this.keyCode = keyCode;
        this.keyAction = keyAction;
        if (again) {
            charIndex++;
            backspace();
        } else {
            charIndex = 0;
            // Keys other than digits get no character set, so handleKey treats them as delete or
            // navigation keys.
            keyChars = keyCode >= '0' && keyCode <= '9' ? KEY_CHARS[keyCode - '0'].toCharArray() : null;
        }
        handleKey();
        holdTime = 1;
        // Password mode shows the typed character for 1000 ms.
        if (inputMode == 5 && keyChars != null) {
            revealTime = 1000;
        }
    }

    /**
     * Draws each line of visible chars at x, y and down, and in the focused field the caret while
     * the blink is in its on half.
     */
    public final void paint(Graphics g, int x, int y, boolean focused) {
        int rowY = y;
        // Each row spans one lineLength, its newline is dropped, and rowY steps down by one row
        // height per row.
        for (int offset = 0; offset < text.length(); rowY += getRowHeight()) {
            int end = offset + lineLength(offset);
            StringBuffer line = new StringBuffer();
            for (; offset < end; offset++) {
                char ch = visibleCharAt(offset);
                if (ch != '\n') {
                    line.append(ch);
                }
            }
            font.drawString(g, line.toString(), x, rowY, Graphics.TOP | Graphics.LEFT);
        }
        // The caret shows during the first 500 ms of every second, and since each edit resets
        // blinkTimer it appears right after typing.
        if (focused && blinkTimer % 1000 < 500) {
            updateCursorPosition();
            g.drawLine(x + cursorX, y + cursorY, x + cursorX, y + cursorY + getRowHeight() - 1);
        }
    }
}
