/*
 * Draws the game and turns device keys and screen touches into per-key states that GameController
 * polls. Key and pointer events only set bits in pressedKeys and releasedKeys; updateKeys folds
 * those bits into keyStates, so a press shows as just pressed for one update and as held until
 * release. While running stays true, run repaints every 50 ms by handing the buffer Graphics to
 * GameController.paint, and limitFrameRate paces its caller separately. Text uses the small system
 * font plus a bitmap font for bracket characters, and numbers come from a strip image of eleven
 * cells.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Runs after the game loop has ended: hideNotify stops sounds and may open the pause menu,
	 * then the digit image is dropped.
	 */
	public final void shutdown() {
		hideNotify();
		releaseDigitImage();
	}

	public final void showNotify() {
		if (Display.getDisplay(midlet).getCurrent() != this)
			Display.getDisplay(midlet).setCurrent(this);
		// The Graphics is fetched again on return, and redrawBorders forces a full redraw. If
		// scene 9 is at step 1, the pause menu opens and keys are cleared so a key held during the
		// interruption does not act on the menu.
		graphics = getGraphics();
		GameController.redrawBorders = true;
		paintEnabled = true;
		if (GameController.sceneId == 9 && GameController.sceneStep == 1) {
			GameController.openPauseMenu();
			resetKeys();
		}
	}

	public final void hideNotify() {
		GameController.redrawBorders = true;
		GameResources.stopSounds();
		// Any interruption during scene 9 opens the pause menu; clearing keys discards presses
		// that arrived before it.
		if (GameController.sceneId == 9) {
			GameController.openPauseMenu();
			resetKeys();
		}
	}

	public final void run() {
		// An interrupted sleep is ignored and the loop simply paints again.
		while(running){
			renderFrame();
			try{
				Thread.sleep(50);
			}catch(Exception e){}
		}
	}

	public final void keyPressed(final int keyCode) {
		// Only a bit for the key's index is recorded; keyStates change at the next updateKeys, and
		// codes that toKeyIndex does not know are ignored.
		lastKeyCode = keyCode;
		System.out.println("keyCode--->> "+keyCode);
		final int keyIndex;
		if ((keyIndex = toKeyIndex(keyCode)) != -1)
			pressedKeys |= 1 << keyIndex;
	}

	public final void keyReleased(final int keyCode) {
		final int keyIndex;
		if ((keyIndex = toKeyIndex(keyCode)) != -1)
			releasedKeys |= 1 << keyIndex;
		// Cleared on any release, even of a key other than the last one pressed.
		lastKeyCode = 0;
	}

	/**
	 * Edges are exclusive: for a box at x 5 with width 22, only x 6 to 26 count as inside.
	 */
	public static final boolean inBox(int inpx, int inpy, int bx, int by, int sx, int sy) {
		if (inpx > bx && inpx < bx + sx && inpy > by && inpy < by + sy) {
			return true;
		}
		return false;
	}

	// Touch areas are translated into the matching device key codes
	public final void pointerPressed(final int x, final int y) {
		// Soft key areas send codes 21 and 22, which toKeyIndex maps to indices 13 and 12; the
		// small corner boxes count only in scene 9.
		if (inBox(x, y, 0, GameController.leftSoftY, 90, 15) || (inBox(x, y, 0, 300, 20, 20) && GameController.sceneId == 9)) {
			keyPressed(21);
		} else if (inBox(x, y, 150, GameController.rightSoftY, 90, 15)) {
			keyPressed(22);
		} else if (inBox(x, y, 150, GameController.rightSoftY, 90, 15) || (inBox(x, y, 220, 300, 20, 20) && GameController.sceneId == 9)) {
			keyPressed(22);
		}
		// These boxes are tested after the soft keys without an else, so one touch can send both a
		// soft key and a digit. The last box covers the whole middle column from x 32 to 208, so
		// any other touch there acts as 0.
		if (inBox(x, y, 5, 60, 22, 30)) {
			keyPressed(KEY_NUM1);
			return;
		} else if (inBox(x, y, 5, 220, 22, 30)) {
			keyPressed(KEY_STAR);
			return;
		} else if (inBox(x, y, 5, 140, 22, 30)) {
			keyPressed(KEY_NUM7);
			return;
		} else if (inBox(x, y, 212, 60, 22, 30)) {
			keyPressed(KEY_NUM3);
			return;
		} else if (inBox(x, y, 212, 220, 22, 30)) {
			keyPressed(KEY_POUND);
			return;
		} else if (inBox(x, y, 212, 140, 22, 30)) {
			keyPressed(KEY_NUM9);
			return;
		} else if (inBox(x, y, 32, 0, 176, 320)) {
			keyPressed(KEY_NUM0);
			return;
		}
	}

	/**
	 * Mirrors pointerPressed box for box so each synthesized press gets its matching release;
	 * changing one without the other leaves a key held.
	 */
	public final void pointerReleased(final int x, final int y) {
		if (inBox(x, y, 0, GameController.leftSoftY, 90, 15) || (inBox(x, y, 0, 300, 20, 20) && GameController.sceneId == 9)) {
			keyReleased(21);
		} else if (inBox(x, y, 150, GameController.rightSoftY, 90, 15)) {
			keyReleased(22);
		} else if (inBox(x, y, 150, GameController.rightSoftY, 90, 15) || (inBox(x, y, 220, 300, 20, 20) && GameController.sceneId == 9)) {
			keyReleased(22);
		}
		if (inBox(x, y, 5, 60, 22, 30)) {
			keyReleased(KEY_NUM1);
			return;
		} else if (inBox(x, y, 5, 220, 22, 30)) {
			keyReleased(KEY_STAR);
			return;
		} else if (inBox(x, y, 5, 140, 22, 30)) {
			keyReleased(KEY_NUM7);
			return;
		} else if (inBox(x, y, 212, 60, 22, 30)) {
			keyReleased(KEY_NUM3);
			return;
		} else if (inBox(x, y, 212, 220, 22, 30)) {
			keyReleased(KEY_POUND);
			return;
		} else if (inBox(x, y, 212, 140, 22, 30)) {
			keyReleased(KEY_NUM9);
			return;
		} else if (inBox(x, y, 32, 0, 176, 320)) {
			keyReleased(KEY_NUM0);
			return;
		}
	}

	// Key state: 6 when newly pressed, 4 while held, 0 after release
	public final static void updateKeys() {
		// Bit 2 is set only on the first update after a press, and bit 4 stays set until release.
		// So isJustPressed and anyJustPressed are true for one update, while isHeld and anyHeld
		// stay true for the whole hold.
		for (int i = 0, keyFlag = 1; i < GameScreen.keyCount; i++, keyFlag <<= 1) {
			// A release bit resets the state outright, so a press and release both arriving before
			// the same update leave the key unseen.
			if ((GameScreen.releasedKeys & keyFlag) != 0)
				GameScreen.keyStates[i] = 0;
			else {
				// Trace: a press gives 6; the next update sees bit 2 and writes 4; while bit 4
				// stays set, a further press bit is ignored.
				if ((GameScreen.keyStates[i] & 2) != 0)
					GameScreen.keyStates[i] = 4;
				if ((GameScreen.pressedKeys & keyFlag) != 0 && (GameScreen.keyStates[i] & 4) == 0) {
					GameScreen.keyStates[i] = 6;
				}
			}
		}
		// Pending bits are consumed each update; events arriving later wait for the next call.
		releasedKeys = 0;
		pressedKeys = 0;
		// Opposite directions cancel: a new press on one side clears the other side.
		// An arrow key clears all eight direction digits.
		if (anyJustPressed(upKeys))
			clearKeys(downKeys);
		if (anyJustPressed(downKeys))
			clearKeys(upKeys);
		if (anyJustPressed(leftKeys))
			clearKeys(rightKeys);
		if (anyJustPressed(rightKeys))
			clearKeys(leftKeys);
		if (anyJustPressed(arrowKeys))
			clearKeys(directionDigitKeys);
	}

	public final static void clearKeys(final byte[] keysToClear) {
		for (int i = 0; i < keysToClear.length; i++)
			GameScreen.keyStates[keysToClear[i]] = 0;
	}

	/**
	 * Drops both key states and pending event bits, so nothing pressed before the call registers
	 * afterwards.
	 */
	public final static void resetKeys() {
		for (int i = 0; i < GameScreen.keyCount; i++)
			GameScreen.keyStates[i] = 0;
		GameScreen.releasedKeys = 0;
		GameScreen.pressedKeys = 0;
	}

	public final static boolean anyJustPressed(final byte[] keysToCheck) {
		for (int i = 0; i < keysToCheck.length; i++)
			if ((GameScreen.keyStates[keysToCheck[i]] & 2) != 0)
				return true;
		return false;
	}

	public final static boolean isJustPressed(final byte keyToCheck) {
		if ((GameScreen.keyStates[keyToCheck] & 2) != 0)
			return true;
		return false;
	}

	public final static boolean anyHeld(final byte[] keysToCheck) {
		for (int i = 0; i < keysToCheck.length; i++)
			if ((GameScreen.keyStates[keysToCheck[i]] & 4) != 0)
				return true;
		return false;
	}

	/**
	 * Indexes keyStates directly, so a value outside 0 to keyCount - 1 throws.
	 */
	public final static boolean isHeld(final int keyToCheck) {
		if ((GameScreen.keyStates[keyToCheck] & 4) != 0)
			return true;
		return false;
	}

	/**
	 * A frame lasts 31 ms, or 62 ms while bombTimer exceeds 1. When a frame runs late, the
	 * deadline restarts from now, so lost time is not made up with a burst of short frames.
	 */
	public final static void limitFrameRate() {
		// lastFrameTime keeps the previous call's time, so the gap between two calls is available
		// to the game.
		lastFrameTime = currentTime;
		currentTime = System.currentTimeMillis();
		try {
			if (nextFrameTime > currentTime) {
				Thread.sleep(nextFrameTime - currentTime);
				// On time: the deadline advances from the old deadline, keeping a steady cadence;
				// a deadline of 1000 at time 990 sleeps 10 ms and becomes 1031.
				if (GameController.bombTimer > 1) {
					nextFrameTime += 62;
				} else {
					nextFrameTime += 31;
				}
			} else {
				if (GameController.bombTimer > 1) {
					nextFrameTime = currentTime + 62;
				} else {
					nextFrameTime = currentTime + 31;
				}
				// Late: no sleep, only a yield so other threads get a turn. nextFrameTime starts
				// at 0, so the first call always takes this branch.
				Thread.yield();
			}
		} catch (final InterruptedException e) {
		}
		frameIndex++;
		tickCount++;
		// frameIndex cycles 0 to 31, while tickCount keeps growing.
		if (frameIndex == 32)
			frameIndex = 0;
	}

	/**
	 * Draws into the GameCanvas off-screen buffer, then flushGraphics copies it to the display.
	 */
	public final void renderFrame() {
		if (Display.getDisplay(midlet).getCurrent() != this)
			Display.getDisplay(midlet).setCurrent(this);
		graphics = getGraphics();
		paint(graphics);
		flushGraphics();
	}

	public GameScreen(final GameMidlet gameMidlet) {
		// false keeps key events flowing to keyPressed and keyReleased instead of suppressing the
		// game-action keys.
		super(false);
		setFullScreenMode(true);
		System.getProperty("microedition.platform");
		midlet = gameMidlet;
		// keyStates must exist before any key event or updateKeys call.
		GameScreen.keyStates = new int[GameScreen.keyCount];
		GameScreen.paintEnabled = true;
		display = Display.getDisplay(gameMidlet);
		display.setCurrent(this);
		// loadFont reads through midlet's class, so midlet has to be assigned first.
		loadFont("small.fnt");
		graphics = getGraphics();
		System.out.println("getGraphics");
		try {
			Image.createImage("/wg1.png");
		} catch (Exception ex) {
		}
	}// GameScreen()

	public final void paint(final Graphics g) {
		// The same Graphics goes to GameResources and GameController so their static drawing
		// targets this frame; nothing draws while paintEnabled is false.
		if (paintEnabled) {
			GameScreen.graphics = g;
			GameResources.graphics = g;
			GameController.gfx = g;
			GameController.paint(g);
		}
	}

	public final static void setGraphics(final Graphics g) {
		graphics = g;
	}

	public final static void setClipRect(final int x, final int y, final int width, final int height) {
		graphics.setClip(x, y, width, height);
	}

	public final static void intersectClip(final int x, final int y, final int width, final int height) {
		graphics.clipRect(x, y, width, height);
	}

	public final static void resetClipToFullScreen() {
		// The full screen is 240 by 320; resetClipToGameArea keeps only the left 176 pixels.
		setClipRect(0, 0, 240, 320);
	}

	public final static void resetClipToGameArea() {
		setClipRect(0, 0, 176, 320);
	}

	/**
	 * Font file as read here: an image name, whose image is that name plus g.png, then fontOffset
	 * and glyphSpacing, then records of a character field and three ints until a field reading
	 * END. An empty character field is taken as ',' and one extra byte is skipped; characters at
	 * 256 or above have their three ints read and discarded.
	 */
	public static final void loadFont(final String fontFileName) {
		try {
			final InputStream fontStream = midlet.getClass().getResourceAsStream("/" + fontFileName);
			final String fontImageFileName = GameResources.readField(fontStream);
			fontImage = Image.createImage("/" + fontImageFileName + "g.png");
			fontOffset = GameResources.readInt(fontStream);
			glyphSpacing = GameResources.readInt(fontStream);
			glyphOffsetX = new int[256];
			glyphOffsetY = new int[256];
			glyphWidth = new int[256];
			String characterDefinition;
			while ((characterDefinition = GameResources.readField(fontStream)).compareTo("END") != 0) {
				if (characterDefinition.length() == 0) {
					characterDefinition = ",";
					fontStream.skip(1L);
				}
				final int characterCode;
				if ((characterCode = characterDefinition.charAt(0)) < glyphOffsetX.length) {
					glyphOffsetX[characterCode] = GameResources.readInt(fontStream);
					glyphOffsetY[characterCode] = GameResources.readInt(fontStream);
					glyphWidth[characterCode] = GameResources.readInt(fontStream);
				} else {
					GameResources.readInt(fontStream);
					GameResources.readInt(fontStream);
					GameResources.readInt(fontStream);
				}
			}

			final int spaceCharacter = ' ';
			// Space gets a cell glyphSpacing wide at the right edge of the font image.
			glyphOffsetX[spaceCharacter] = fontImage.getWidth() - glyphSpacing;
			glyphOffsetY[spaceCharacter] = 0;
			glyphWidth[spaceCharacter] = glyphSpacing;
			fontStream.close();
		} catch (final Exception e) {
			System.out.println(e);
		}
	}

	// Lines are separated by '|'; only lines fromLine..toLine are drawn
	public final static int drawWrappedText(final String text, final int xPosition, int yPosition, final int fromLine, final int toLine, final int alignment) {
		int currentLine = 0;
		int characterIndex = 0;
		int wordBoundary = 0;
		int wordEnd = 0;
		final int textLength = text.length();
		while (characterIndex < textLength) {
			currentChar = text.charAt(characterIndex);
			final int characterWidth = font.charWidth(currentChar);
			if (currentChar == '|') {
				wordBoundary = wordEnd;
				wordEnd = characterIndex;
				currentChar = ' ';
			}

			if (currentChar >= 256)
				currentChar = ' ';
			if (wordBoundary != wordEnd) {
				if (currentLine >= fromLine && currentLine <= toLine) {
					drawAlignedText(text.substring(wordBoundary, wordEnd), xPosition, yPosition, alignment);
					yPosition += getFontHeight();
				}
				characterIndex = wordEnd;
				currentLine++;
			} else
				characterIndex++;
		}
		return yPosition;
	}

	public final static int drawAlignedText(final String text, int xPosition, final int yPosition, final int alignment) {
		// 1 right-aligns on xPosition, 2 centres on it, any other value draws from it; text 40
		// wide with alignment 2 at x 120 starts at 100.
		switch (alignment) {
		case 1: {
			xPosition -= getTextWidth(text);
			break;
		}
		case 2: {
			xPosition -= getTextWidth(text) >> 1;
			break;
		}
		}
		return drawText(text, xPosition, yPosition);
	}

	// Bracket characters are drawn from the bitmap font, all others with the system font
	public final static int drawText(final String text, final int startPosition, final int yPosition) {
		// The caller's clip is saved here and restored at the end, since each character narrows
		// it.
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipWidth = graphics.getClipWidth();
		savedClipHeight = graphics.getClipHeight();
		graphics.setClip(startPosition, yPosition, 240 - startPosition, 20);
		graphics.setColor(0xffffff);
		graphics.setFont(font);
		int xPosition = startPosition;
		for (int i = 0; i < text.length(); i++) {
			char character;
			// A bracket glyph is clipped to its width and to fontOffset below yPosition, and the
			// whole font image is shifted so its cell lands at xPosition. Other characters use the
			// system font; a '|' is skipped and adds no width.
			if ((character = text.charAt(i)) == '{' || character == '}' || character == '[' || character == ']') {
				graphics.setClip(xPosition, yPosition, 240 - xPosition, 20);
				graphics.clipRect(xPosition, 0, glyphWidth[character], fontOffset + yPosition);
				graphics.drawImage(fontImage, xPosition - glyphOffsetX[character], yPosition - glyphOffsetY[character], Graphics.TOP | Graphics.LEFT);
				xPosition += glyphWidth[character] + 1;
			} else if (character != '|') {
				graphics.setClip(xPosition, yPosition, 240 - xPosition, 20);
				graphics.drawChar(character, xPosition, yPosition, 0);
				xPosition += font.charWidth(character);
			}
		}
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
		// Returns the width actually drawn, in pixels.
		return xPosition - startPosition;
	}

	public final static int getFontHeight() {
		return fontHeight;
	}

	public final static int getCharSpacing() {
		return 8;
	}

	public final static int getTextWidth(final String text) {
		return font.stringWidth(text);
	}

	public final static void loadDigitImage() {
		final byte[] digitImageData;
		// The strip holds eleven equal cells plus one spare pixel column: digits 0 to 9, then an
		// extra glyph in cell 10; a 111-pixel strip gives cells 10 wide.
		digitImage = Image.createImage(digitImageData = GameResources.readData("numbers.png"), 0, digitImageData.length);
		digitHeight = digitImage.getHeight();
		digitWidth = (digitImage.getWidth() - 1) / 11;
	}

	public final static void releaseDigitImage() {
		digitImage = null;
	}

	public final static void drawNumberCentered(int xPosition, final int yPosition, final int value, final boolean showSuffix) {
		// Moves right one cell of digitWidth + 1 per pass: one pass for values up to 99, then one
		// per digit beyond the first. For 123 the right edge is xPosition + 3 * digitWidth + 2, so
		// the digits start at xPosition - 1.
		int remainingValue = value;
		do {
			remainingValue /= 10;
			xPosition += digitWidth + 1;

		} while (remainingValue > 9);
		drawNumberRight(xPosition + digitWidth, yPosition, value, showSuffix);
	}

	public final static void drawNumberRight(int xPosition, final int yPosition, int value, final boolean showSuffix) {
		// Draws from the last digit leftwards, clipping to one cell and shifting the strip so
		// digit d's cell lands there; the do-while makes 0 draw one digit.
		do {
			xPosition -= digitWidth + 1;
			final int digit = value % 10;
			resetClipToGameArea();
			intersectClip(xPosition, yPosition, digitWidth, digitHeight);
			graphics.drawImage(digitImage, xPosition - digit * digitWidth, yPosition, Graphics.TOP | Graphics.LEFT);
		} while ((value /= 10) != 0);
		if (showSuffix) {
			// The cell-10 glyph is drawn left of the digits with one more pixel of gap and a clip
			// one pixel wider.
			xPosition -= digitWidth + 2;
			resetClipToGameArea();
			intersectClip(xPosition, yPosition, digitWidth + 1, digitHeight);
			graphics.drawImage(digitImage, xPosition - 10 * digitWidth, yPosition, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * toKeyIndex yields indices 0 to 22, each also used as a bit position in pressedKeys and
	 * releasedKeys.
	 */
	public static byte keyCount = 22 + 1;
	public static GameMidlet midlet;
	public static int lastKeyCode;
	private static int fontOffset;
	public static int glyphSpacing;
	public static int[] glyphOffsetX;
	public static int[] glyphOffsetY;
	public static int[] glyphWidth;
	public static Image fontImage;
	private static int savedClipX;
	private static int savedClipY;
	private static int savedClipWidth;
	private static int savedClipHeight;
	private static char currentChar;
	/**
	 * Indices follow toKeyIndex: digits 0 to 9 map to themselves, 10 is star, 11 pound, and 15 to
	 * 18 come from the codes 1 to 4 and -1 to -4; each direction table mixes digit and direction
	 * indices.
	 */
	public final static byte[] upKeys = { 1, 2, 3, 15 };
	public final static byte[] downKeys = { 7, 8, 9, 16 };
	public final static byte[] leftKeys = { 1, 4, 7, 17 };
	public final static byte[] rightKeys = { 3, 6, 9, 18 };
	public final static byte[] fireKeys = { 5, 19, 12 };
	public final static byte[] menuLeftKeys = { 4, 17 };
	public final static byte[] menuRightKeys = { 6, 18 };
	public final static byte[] menuUpKeys = { 2, 15 };
	public final static byte[] menuDownKeys = { 8, 16 };
	public final static byte[] softKeys = { 13, 12 };
	public final static byte[] directionDigitKeys = { 1, 2, 3, 4, 6, 7, 8, 9 };
	public final static byte[] arrowKeys = { 17, 18, 15, 16 };
	/**
	 * Bit i means key index i had an event since the last updateKeys.
	 */
	public static int pressedKeys;
	public static int releasedKeys;
	public static int[] keyStates;
	public static boolean paintEnabled;
	public static Graphics graphics;
	public static Display display;
	public static boolean running = true;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int fontHeight = font.getHeight();
	private static Image digitImage;
	public static int digitWidth;
	public static int digitHeight;
	public static long lastFrameTime;
	public static long currentTime;
	public static long nextFrameTime;
	public static int frameIndex;
	public static int tickCount;

	// Maps a device key code to an index into keyStates, or -1 if unmapped
	public final static int toKeyIndex(final int keyCode) {
		switch (keyCode) {
		// Several raw codes share an index, such as -1 and 1 both giving 15, and pointerPressed's
		// 21 and 22 land on 13 and 12.
		case -50:
			return 21;
		case -26:
		case -20:
		case -5:
		case 20:
			return 19;
		case -22:
		case 22:
			return 12;
		case -21:
		case 21:
			return 13;
		case -11:
			return 22;
		case -10:
			return 14;
		case -8:
			return 20;
		case -4:
		case 4:
			return 18;
		case -3:
		case 3:
			return 17;
		case -2:
		case 2:
			return 16;
		case -1:
		case 1:
			return 15;
		case KEY_POUND:
			return 11;
		case KEY_STAR:
			return 10;
		case KEY_NUM0:
			return 0;
		case KEY_NUM1:
			return 1;
		case KEY_NUM2:
			return 2;
		case KEY_NUM3:
			return 3;
		case KEY_NUM4:
			return 4;
		case KEY_NUM5:
			return 5;
		case KEY_NUM6:
			return 6;
		case KEY_NUM7:
			return 7;
		case KEY_NUM8:
			return 8;
		case KEY_NUM9:
			return 9;
		default:
			return -1;
		}
	}

}// class GameScreen
