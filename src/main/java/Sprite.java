import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/* Sprite and font, read from a chunk of the game's resource packs. The geometry (modules, frames,
 * animations, timing) is the real data; the art is a placeholder: a module is drawn as the outline
 * of its box in the palette colour, or, for a font glyph (an fmodule whose last byte holds its
 * character), as that character in the device font.
 *
 * Chunk layout (u16 = little-endian short):
 * u16 modules,  per module  u8 w, u8 h
 * u16 fmodules, per fmodule u8 module, s8 ox, s8 oy, u8 char
 * u16 frames,   per frame   u16 first fmodule, s8 x, s8 y, u8 w, u8 h (its rectangle)
 * u16 anims,    per anim    u16 first aframe
 * u16 aframes,  per aframe  u8 frame, u8 time, s8 ox, s8 oy, u8 flags
 * u8 palettes,  per palette u8 r, g, b
 * u8 line spacing
 */
public final class Sprite {

	public static byte[]	charMap;
	public static int		textHeight;

	public byte[]			moduleWidths;
	public byte[]			moduleHeights;
	public byte[]			frameModules;
	public short[]			frames;
	public byte[]			rects;
	public int[]			frameStarts;
	public byte[]			records;
	public int[]			colors;
	public int				palette;
	public int				paletteCount;
	public int				lineSpacing;

	/**
	 * Fields are read in the order of the layout above, pos moving past each section.
	 */
	public Sprite(byte[] data) {
		int pos = 0;
		int n = GameCanvas.readShort(data, pos);
		moduleWidths = new byte[n];
		moduleHeights = new byte[n];
		for (int i = 0; i < n; i++) {
			moduleWidths[i] = data[pos + 2 + 2 * i];
			moduleHeights[i] = data[pos + 3 + 2 * i];
		}
		pos += 2 + 2 * n;
		n = GameCanvas.readShort(data, pos);
		frameModules = new byte[4 * n];
		System.arraycopy(data, pos + 2, frameModules, 0, 4 * n);
		pos += 2 + 4 * n;
		n = GameCanvas.readShort(data, pos);
		frames = new short[n];
		rects = new byte[4 * n];
		for (int i = 0; i < n; i++) {
			frames[i] = GameCanvas.readShort(data, pos + 2 + 6 * i);
			System.arraycopy(data, pos + 4 + 6 * i, rects, 4 * i, 4);
		}
		pos += 2 + 6 * n;
		n = GameCanvas.readShort(data, pos);
		// One extra entry holds the aframe total, so frameCount works for the last animation too:
		// starts 0 and 4 with 9 aframes give counts 4 and 5.
		frameStarts = new int[n + 1];
		for (int i = 0; i < n; i++) {
			frameStarts[i] = GameCanvas.readShort(data, pos + 2 + 2 * i);
		}
		pos += 2 + 2 * n;
		frameStarts[n] = GameCanvas.readShort(data, pos);
		records = new byte[5 * frameStarts[n]];
		System.arraycopy(data, pos + 2, records, 0, records.length);
		pos += 2 + records.length;
		paletteCount = data[pos++];
		colors = new int[paletteCount];
		for (int i = 0; i < paletteCount; i++, pos += 3) {
			colors[i] = (data[pos] & 255) << 16 | (data[pos + 1] & 255) << 8 | data[pos + 2] & 255;
		}
		lineSpacing = data[pos];
	}

	public int frameCount(int anim) {
		return frameStarts[anim + 1] - frameStarts[anim];
	}

	public int frameDuration(int anim, int aframe) {
		return records[(frameStarts[anim] + aframe) * 5 + 1] & 255;
	}

	public int frameWidth(int frame) {
		return rects[(frame << 2) + 2] & 255;
	}

	public int frameHeight(int frame) {
		return rects[(frame << 2) + 3] & 255;
	}

	public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		// A frame's fmodules run to the next frame's first; the last frame runs to the end of
		// frameModules, 4 bytes per fmodule.
		int end = frame + 1 < frames.length ? frames[frame + 1] : frameModules.length >> 2;
		for (int i = frames[frame]; i < end; i++) {
			drawModule(g, 0, i, x + dx, y + dy, flags, 0, 0);
		}
	}

	public void paint(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
		int at = (frameStarts[anim] + aframe) * 5;
		drawFrame(g, records[at] & 255, x + records[at + 2], y + records[at + 3], flags, dx, dy);
	}

	public void drawModule(Graphics g, int pal, int fmodule, int x, int y, int flags, int dx, int dy) {
		int at = fmodule << 2;
		int module = frameModules[at] & 255;
		x += frameModules[at + 1] + dx;
		y += frameModules[at + 2] + dy;
		// A palette past paletteCount falls back to colour 0.
		g.setColor(colors[palette < paletteCount ? palette : 0]);
		if (frameModules[at + 3] != 0) {
			int h = moduleHeights[module] & 255;
			// Font size follows the glyph's module height: under 12 small, 12 and 13 medium, 14
			// and up large.
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, h < 12 ? Font.SIZE_SMALL : h < 14 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE));
			// Anchored at bottom left on y + h, so the glyph sits on the bottom of the module's
			// box.
			g.drawChar((char) (frameModules[at + 3] & 255), x, y + h, Graphics.BOTTOM | Graphics.LEFT);
		} else if ((moduleWidths[module] & 255) > 1) {
			// drawRect spans width + 1 pixels, hence the - 1 to cover exactly w by h.
			g.drawRect(x, y, (moduleWidths[module] & 255) - 1, (moduleHeights[module] & 255) - 1);
		}
	}
}
