/*
 * Runs a state machine for a dialog: menu states 0 to 3 built through FrameState, an editing state
 * 1000 with title and body TextEditor fields, an animation state 1001 and an end state 1002.
 * setPrompt, key events and menu actions only write nextState; each update first enters it through
 * applyState and enterState, then runs the current state. handleKeyEvent stores the key in
 * pendingKey for the following update, which clears it every tick. update returns 0 while running,
 * and 1 or 2 when the dialog ends, after clearing the menu and resetting both states to -1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DialogScreen
{
	/**
	 * State now running; -1 before the first update and after the dialog ends.
	 */
	private int lastState = -1;
	/**
	 * State to enter on the next update; -1 leaves lastState unchanged.
	 */
	private int nextState = -1;
	private int state = -1;
	private String text;
	private FrameState menu;
	private int padding;
	private int menuX;
	private int menuY;
	private int menuWidth;
	private MenuModel model;
	/**
	 * Time in the current state, reset by enterState.
	 */
	private int stateTime = 0;
	/**
	 * Last key action from handleKeyEvent, consumed and cleared by update.
	 */
	private int pendingKey = -1;
	private int halfWidth;
	private Animation sequencer;
	private static TextEditor titleField;
	private static TextEditor bodyField;
	private int textX;
	private int titleY;
	private int bodyX;
	private int bodyY;
	/**
	 * Half the screen height minus 6, fixed at class load; labels wrap to this width less
	 * contentLeft.
	 */
	private static final int CONTENT_WIDTH;
	private String[] titleLines;
	private String[] bodyLines;
	private int contentLeft;
	private int contentTop;
	private int bodyTop;
	/**
	 * Shared by all instances; each constructor replaces it.
	 */
	private static BitmapFont font = null;
	/**
	 * Which field gets key presses in state 1000: the body when set, the title otherwise.
	 */
	private boolean bodyFocused;
	
	public DialogScreen(MenuModel model, BitmapFont font)
	{
		this.model = model;
		DialogScreen.font = font;
		// The first update enters menu state 0.
		this.nextState = 0;
	}
	
	public final boolean setPrompt(String text) 
	{
		if (text != null) {
			this.text = text;
			// Only state 0 reacts: it re-enters state 0 when the model has an entry and moves to
			// state 1 otherwise, rebuilding the menu with the new text. The text is kept even when
			// false is returned.
			switch (this.lastState) {
			case -1:
				return false;
			case 0:				
				if (this.model.hasEntry()) {
					this.nextState = 0;
					return true;
				}
				this.nextState = 1;
				return true;
			case 1:
				return false;
			}
		}
		return false;
	}
	
	public final int update(int delta) 
	{
		int result = 0;
		int[] action;
		// Entering the next state comes before the state's own logic, so a change made in one
		// update takes effect at the start of the next.
		if (this.nextState != this.lastState) {
			this.applyState();
		}
		// The state's time stops growing once it passes 512, bounding it without overflow.
		if (this.stateTime <= 512) {
			this.stateTime += delta;
		}
		// The end state returns 2 once; the reset below then ends the dialog.
		if (this.lastState == 1002) {
			result = 2;
		}
		else { 
			if (this.lastState >= 1000) {
				switch (this.lastState) {
					case 1000:
						titleField.tick(delta);
						bodyField.tick(delta);
						// Key 21 copies both fields into the model and starts the animation; key
						// 11 ends the dialog with 1.
						if (this.pendingKey == 21) {
							titleField.setHeld(false);
							bodyField.setHeld(false);
							this.nextState = 1001;
							this.model.setTitle(titleField.getText());
							this.model.setBody(bodyField.getText());
						}
						else if (this.pendingKey == 11) {
							result = 1;
						}
						break;
					case 1001:
						if (this.sequencer != null) {
							this.sequencer.advance(delta);
							// The dialog reaches 1002 only after the sequencer's loops run out.
							if (this.sequencer.isFinished()) {
								this.nextState = 1002;
							}
						}
						break;
				}
			}
			else {
				if (this.menu != null) {			
					// pollAction gives an action array: kind 1 with value 0 starts the animation,
					// and kind 0 carries a key checked per menu state.
					if ((action = this.menu.pollAction(delta)) != null) {
						if (action[0] == 1) {
							if (action[1] == 0) {
								this.nextState = 1001;
							}
						}
						else if (action[0] == 0) {
							int key = action[1];
							switch (this.lastState) {
								case 0:
									if (key == 21 || key == Canvas.KEY_NUM5) {
										this.nextState = 1001;
									}
									else if (key == 11) {
										result = 1;
									}
									break;
						
								case 1:
									if (key == 2 || key == Canvas.KEY_NUM5) {			
										this.nextState = 1000;
									}
									else if (key == 7) {
										result = 1;
									}
									break;	
								case 2:
									if (key == 1 || key == Canvas.KEY_NUM5) {
										this.nextState = 1000;
									}
									break;
								case 3:
									if (key == 1 || key == Canvas.KEY_NUM5) {
										this.nextState = 1000;
									}
									break;
							}
						}
					}
				}
			}
		}
		// Cleared every tick so a key counts for one update only.
		this.pendingKey = -1;
		if (result != 0) {
			this.clearMenu();
			this.lastState = -1;
			this.nextState = -1;
		}
		return result;
	}
	
	private void applyState()
	{
		// -1 is never entered, so after the reset update does nothing until a new state is set.
		if (this.nextState != -1) {
			this.lastState = this.nextState;
			this.enterState(this.lastState);
		}
	}
	
	private void buildMenu(int type)
	{
		// Type 0 gets two columns, the others one.
		int columns = type == 0 ? 2 : 1;
		this.menu = GameMidlet.getInstance().createFrameState();
		this.menu.setHeader(1, columns, 1);
		this.menu.setSize(this.menuY, this.menuWidth);
		switch (type) {
			case 0:
				// addKey maps keys to slots; types 2 and 3 build the same menu.
				this.menu.addKey(21, 0);
				this.menu.addKey(11, 1);
				this.menu.addItem(0, 1, Platform.getString(-2), null, -1);
				this.menu.addItem(1, 1, this.text, null, -1);
				this.menu.addLabel(Platform.getString(-2), null, 1);
				break;
			case 1: 
				this.menu.addKey(2, 0);
				this.menu.addKey(7, 1);
				this.menu.addItem(0, 1, Platform.getString(-2), null, -1);
				this.menu.addLabel(Platform.getString(-2), null, 1);
				break;
			case 2:
				this.menu.addKey(1, 0);
				this.menu.addItem(0, 1, Platform.getString(-2), null, -1);
				this.menu.addLabel(Platform.getString(-2), null, 1);
				break;
			case 3:
				this.menu.addKey(1, 0);
				this.menu.addItem(0, 1, Platform.getString(-2), null, -1);
				this.menu.addLabel(Platform.getString(-2), null, 1);
				break;
		}
		this.menu.setStyle(2);
		this.menu.setBounds(this.padding, this.menuX, this.menuY, this.menuWidth);
		this.menu.show();
	}
	
	private void buildContent(int type)
	{
		String title;
		String body;		
		int lineWidth;
		int fieldWidth;
		switch (type) {
		case 1000:
			// e.g. with padding 6 the labels start at 21; a screen 320 high gives CONTENT_WIDTH
			// 154 and a line width of 133.
			this.contentLeft = this.padding + 15;
			lineWidth = CONTENT_WIDTH - this.contentLeft;
			this.titleLines = FrameState.wrapText(Platform.getString(-2), font, lineWidth);
			this.bodyLines = FrameState.wrapText(Platform.getString(-2), font, lineWidth);
			this.contentTop = this.menuX + 15;
			// Body labels start below the wrapped title lines plus a 15-pixel gap.
			this.bodyTop = this.contentTop + this.titleLines.length * font.getLineHeight() + 15;
			// Fields sit 15 pixels right of the label column and stretch to 15 pixels from the
			// screen's right edge.
			this.textX = this.contentLeft + lineWidth + 15;
			this.bodyX = this.contentLeft + lineWidth + 15;
			// Each field moves down half a line for every wrapped line after the first, e.g. three
			// title lines of height 16 place it 16 below contentTop.
			this.titleY = this.contentTop + (this.titleLines.length - 1) * (font.getLineHeight() / 2);
			this.bodyY = this.bodyTop + (this.bodyLines.length - 1) * (font.getLineHeight() / 2);
			fieldWidth = Platform.getScreenWidth() - 15 - this.textX;
			title = this.model.getTitle();
			body = this.model.getBody();
			// Missing model text becomes empty so the fields always get a string.
			if (title == null) {
				title = "";
			}
			if (body == null) {
				body = "";
			}
			// New editors are made each time the state is entered, replacing the static ones.
			titleField = new TextEditor(1, font);
			bodyField = new TextEditor(5, font);
			titleField.setText(title);
			bodyField.setText(body);
			titleField.setMaxWidth(this.textX, this.titleY, fieldWidth, 30);
			bodyField.setMaxWidth(this.bodyX, this.bodyY, fieldWidth, 30);
			titleField.setHeld(false);
			bodyField.setHeld(false);
			Platform.setKeyState(21, 0);
			Platform.setKeyState(11, 0);
			return;
		case 1001:
			this.sequencer = this.model.createAnimation();
			// The animation is painted centred horizontally at this half width.
			this.halfWidth = Platform.getScreenWidth() >> 1;
			break;
		}
	}
	
	private void enterState(int newState) 
	{
		Platform.resetLayout();
		this.menu = null;
		// e.g. a 240-wide screen gives menuWidth 180 and menuX (240 - 180) >> 1 = 30; the
		// subtraction binds before the shift.
		this.menuWidth = 3 * Platform.getScreenWidth() / 4;
		this.menuX = Platform.getScreenWidth() - this.menuWidth >> 1;
		this.menuY = Platform.getScreenHeight() - 12;
		this.padding = 6;
		// States below 1000 are menus; 1000 and up get content.
		if (newState < 1000) {
			this.buildMenu(newState);
		}
		else {
			this.buildContent(newState);
		}
		// The state's time restarts with every new state.
		this.stateTime = 0;
	}
	
	/**
	 * Takes the game's key events: action is the engine key, 0 on release. While the fields are
	 * shown a press goes to the focused one and fire moves the focus to the other.
	 */
	public final void handleKeyEvent(int keyCode, int action)
	{
		// The field is chosen before focus can toggle, so a release goes to the field focused at
		// that moment.
		TextEditor field = this.bodyFocused ? bodyField : titleField;
		if (action == 0) {
			if (this.lastState == 1000) {
				field.setHeld(false);
			}
			return;
		}
		// Stored for update; action 8 also toggles focus instead of typing.
		this.pendingKey = action;
		if (this.lastState == 1000) {
			if (action == 8) {
				this.bodyFocused = !this.bodyFocused;
			}
			else {
				field.keyPressed(keyCode, action);
			}
		}
	}
	
	/**
	 * Paints the labels and fields while editing, or the animation; menus are painted by Platform.
	 */
	public final void paint(Graphics graphics)
	{
		if (this.lastState == 1000) {
			this.drawLines(graphics, this.titleLines, this.contentTop);
			this.drawLines(graphics, this.bodyLines, this.bodyTop);
			titleField.paint(graphics, this.textX, this.titleY, !this.bodyFocused);
			bodyField.paint(graphics, this.bodyX, this.bodyY, this.bodyFocused);
		}
		else if (this.lastState == 1001) {
			this.sequencer.paint(graphics, this.halfWidth, Platform.getScreenHeight() / 2);
		}
	}
	
	private void drawLines(Graphics graphics, String[] lines, int top)
	{
		for (int i = 0; i < lines.length; i++) {
			// Lines stack down from top by the font's line height.
			font.drawString(graphics, lines[i], this.contentLeft, top + i * font.getLineHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void clearMenu() 
	{
		// Also drops the sequencer, so an ended dialog keeps no animation.
		this.menu = null;
		this.clearSequencer();
	}
	
	private void clearSequencer() 
	{
		this.sequencer = null;
	}

	static 
	{
		// Reads the screen height once, when the class loads.
		int screenHeight = Platform.getScreenHeight();
		CONTENT_WIDTH = (screenHeight >> 1) - 6;
	}
}
