import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private int[] spanOffsets = null;

	public byte[] widths = null;
	public byte[] heights = null;
	public byte[] offsetX = null;
	public byte[] offsetY = null;
	public byte[] parents = null;
	public byte[] pivots = null;
	
	public int currentFrame;
	public int frameCount;

	public short maxWidth;
	public short maxHeight;
	public short width;
	public short height;
	
	public Image image = null;
	public int drawX;
	public int drawY;
	
	public SpriteSheet(InputStream is, int imgLength) {		
		maxHeight = maxWidth = 0;
		try {
			// read the sprite sheet image
			byte[] data = new byte[imgLength];
			new DataInputStream(is).readFully(data);
			image = Image.createImage(data, 0 ,data.length);
			// read sprite sheet info

			// check the start sign
			if (is.read() != 65) {
				// Without the 'A' sign byte, the frame arrays stay null.
				return;
			}

			is.read();
			is.read();
			is.read();
			is.read();

			frameCount = is.read();
/**
 * Frame Image Width
 */
			width = (short) ((is.read() * 176) / 128);
/**
 * Frame Image Height
 */
			height = (short) ((is.read() * 176) / 128);

/**
 * Frame Image offset X
 */
			offsetX = new byte[frameCount];
/**
 * Frame Image offset Y
 */
			offsetY = new byte[frameCount];
/**
 * Frame Image Width
 */
			widths = new byte[frameCount];
/**
 * Frame Image Height
 */
			heights = new byte[frameCount];

			parents = new byte[frameCount];

			pivots = new byte[frameCount];

			spanOffsets = new int[frameCount];
		
			currentFrame = frameCount;

// read all six per-frame arrays
			int parsed = 0;
			int parseStep;
			do {
				parseStep = is.read(offsetX, parsed, offsetX.length - parsed);
				parsed += parseStep;
			} while (parseStep != -1 && parsed < offsetX.length);

			parsed = 0;
			do {
				parseStep = is.read(offsetY, parsed, offsetY.length - parsed);
				parsed += parseStep;
			} while (parseStep != -1 && parsed < offsetY.length);

			parsed = 0;
			do {
				parseStep = is.read(widths, parsed, widths.length - parsed);
				parsed += parseStep;
			} while (parseStep != -1 && parsed < widths.length);

			parsed = 0;
			do {
				parseStep = is.read(heights, parsed, heights.length - parsed);
				parsed += parseStep;
			} while (parseStep != -1 && parsed < heights.length);

			parsed = 0;
			do {
				parseStep = is.read(parents, parsed, parents.length - parsed);
				parsed += parseStep;
			} while (parseStep != -1 && parsed < parents.length);

			parsed = 0;
			do {
				parseStep = is.read(pivots, parsed, pivots.length - parsed);
				parsed += parseStep;
			} while (parseStep != -1 && parsed < pivots.length);
			
// create span
			int offset = 0;
			int[] spanStarts = new int[frameCount];
			int[] frameSpans = new int[frameCount];
			int currentSpanIdx = 0;
			int currentFrameIdx = 0;
			for (int i = 0; i < frameCount; i++)
			{
				// Scales by 176/128 (for example 64 becomes 88). A byte cast can turn the result
				// negative (100 becomes 137, stored as -119), so offsets, widths and heights are
				// masked with 0xFF wherever they are read to get 137 back.
				offsetX[i] = (byte) ((offsetX[i] * 176) / 128);
				offsetY[i] = (byte) ((offsetY[i] * 176) / 128);
				widths[i] = (byte) ((widths[i] * 176) / 128);
				heights[i] = (byte) ((heights[i] * 176) / 128);
			}

			// frames that are their own parent occupy a new horizontal span in the image;
			// other frames share the span of their parent
			for (int i = 0; i < frameCount; i++)
			{
				// This records where the current span starts before any width is added. For
				// example, two root frames of widths 20 and 30 give spans starting at 0 and 20.
				spanStarts[currentSpanIdx] = offset;
				frameSpans[i] = currentFrameIdx;

				if (parents[i] == i)
				{
					offset += widths[i] & 0xFF;
					currentFrameIdx++;
					currentSpanIdx++;

					if ((widths[i] & 0xFF) > maxWidth) {
						maxWidth = (short) (widths[i] & 0xFF);
					}
					if ((heights[i] & 0xFF) > maxHeight) {
						maxHeight = (short) (heights[i] & 0xFF);
					}
				} else
				{
					// The parent must come earlier in the frame order, because entries after i are
					// still 0 at this point.
					frameSpans[i] = frameSpans[parents[i]];
				}
			}
			
			for (int i = 0; i < frameCount; i++) {
				// This maps each frame to the x position of its span in the image.
				spanOffsets[i] = spanStarts[frameSpans[i]];
			}
		} catch (Exception ex) {
		}

		// This runs even after an early return or a caught exception.
		currentFrame = 0;
	}

	public final void drawFrame(int x, int y)
	{
	    drawX = x + (offsetX[currentFrame] & 0xFF);
	    // Frames starting at or past the right edge are skipped, and drawY keeps its previous
	    // value.
	    if (drawX >= GameCanvas.screenWidth)
	        return;
	    drawY = y + (offsetY[currentFrame] & 0xFF);
		
		GameCanvas.graphics.setClip(
				drawX,
				drawY,
				widths[currentFrame] & 0xFF,
				heights[currentFrame] & 0xFF
		);
		GameCanvas.graphics.drawImage(
				image,
				drawX - spanOffsets[currentFrame],
				drawY,
				0
		);
	}

	public final void drawFrameClipped(int x, int y, int clipX, int clipY, int drawWidth, int drawHeight)
	{
	    drawX = x + (offsetX[currentFrame] & 0xFF);
        if (drawX >= GameCanvas.screenWidth)
            return;
        drawY = y + (offsetY[currentFrame] & 0xFF);
		GameCanvas.graphics.setClip(
				drawX,
				drawY,
				widths[currentFrame] & 0xFF,
				heights[currentFrame] & 0xFF
		);
		// This intersects the frame clip with the caller's rectangle, so only the overlap is
		// drawn.
		GameCanvas.graphics.clipRect(clipX, clipY, drawWidth, drawHeight);
		GameCanvas.graphics.drawImage(
				image,
				drawX - spanOffsets[currentFrame],
				drawY,
				0
		);
	}
}
