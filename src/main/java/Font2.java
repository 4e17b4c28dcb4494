import javax.microedition.lcdui.Graphics;

/**
 * The bitmap font. A glyph's frame is its character code minus 32, and glyphs are one pixel
 * apart.
 */
public class Font2 {
	public static AnimSprite[] fonts;
	public static int fontIndex = 0;

	public static int width(String text) {
		return text.length() * (fonts[fontIndex].width + 1);
	}

	/**
	 * x and y are the text's top-left corner. Characters without a glyph leave a gap.
	 */
	public static void draw(Graphics g, String text, int x, int y) {
		AnimSprite font = fonts[fontIndex];
		for (int i = 0; i < text.length(); i++) {
			int frame = text.charAt(i) - 32;
			if (frame > 0 && frame < font.frameCount)
				font.drawFrame(g, frame, x + (font.width >> 1), y + (font.height >> 1));
			x += font.width + 1;
		}
	}

	/**
	 * Splits text at spaces into lines no wider than width. Beside a speaker's portrait, which
	 * drawDialog puts at x 103 or moves the text 23 pixels right for, lines are 92 pixels at most.
	 */
	public static String[] wrap(String text, int width, boolean hasSpeaker) {
		if (hasSpeaker && width > 92)
			width = 92;
		int perLine = width / (fonts[fontIndex].width + 1);
		String[] lines = new String[text.length() + 1];
		int count = 0;
		text = text.trim();
		while (text.length() > perLine) {
			int cut = text.lastIndexOf(' ', perLine);
			if (cut <= 0)
				cut = perLine;
			lines[count++] = text.substring(0, cut).trim();
			text = text.substring(cut).trim();
		}
		lines[count++] = text;
		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}
}
