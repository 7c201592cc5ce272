/*
 * Loads a segmented sprite (a sheet image, a table of source rectangles, frames built from placed
 * parts, and sequences of frame indices) and then animates and draws it. The data comes either
 * from parsing a big-endian byte resource or from the arrays held by a loader object. update and
 * advanceTimer step frameInSequence through the current sequence every frameDelay ticks, and
 * wrapSequence sends it back to loopStart; setSequence picks the sequence and syncs frame.
 * drawPart blits each part of a frame, remapping offsets and per-part transforms for the requested
 * sprite transform and skipping parts that are off screen. The hit-box getters read the transform
 * that drawPart last stored to decide whether to mirror.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimSprite {
	/**
	 * transform is written by drawPart and read by getAttackBox and getHurtBox, so the boxes
	 * follow whichever transform was used in the most recent draw.
	 */
	byte layer, flags, transform;

	int width, height, originX, originY;
	/**
	 * Cursor into the byte array during parseData; readShort moves it forward two bytes per value,
	 * and load resets it to zero before each parse.
	 */
	private int readOffset = 0;

	/**
	 * Current frame index used for drawing
	 */
	int frame, sequence, frameInSequence, sequenceLength, loopStart;
	/**
	 * Ticks per sequence step; update and advanceTimer take frameTimer modulo this value, and load
	 * sets it to 1.
	 */
	byte frameDelay;
	/**
	 * Ticks since the last step; it returns to 0 each time it reaches a multiple of frameDelay.
	 */
	byte frameTimer = 2;
	private ResourceLoader spriteData;
	/**
	 * Source rectangles in the image: left and top give the sheet position, while right and bottom
	 * are used as width and height by the drawing and culling code.
	 */
	ShortRect[] frames;
	/**
	 * Each frame holds a body box, an attack box and rows of {rect index, x offset, y offset, part
	 * transform}.
	 */
	private AnimationFrame[] parts;
	Sequence[] sequences;
	Image image;

	public AnimSprite() {
	}

	/**
	 * Loads the data, then calls calcFrameBounds(0); its returned rectangle is not kept.
	 */
	public AnimSprite(String imagePath, String dataPath, int type) {
		load(imagePath, dataPath,type);
		calcFrameBounds(0);
	}

	public final void load(String imagePath, String dataPath, int type) {
		
		readOffset = 0;
		// Both paths are resolved under the /sprite resource folder, so callers pass names
		// relative to it.
		imagePath = "/sprite" + imagePath;
		dataPath = "/sprite" + dataPath;
		try {
			// Type 1 parses the data file into new arrays; any other type takes the arrays from
			// the loader object by reference rather than copying them.
			if (type == 1) {
				image = GameScreen.createImageSafe(imagePath);
				byte[] dataBytes = GameScreen.readResource(dataPath);
				// A missing data file leaves frames, parts and sequences as they were, which is
				// null on a new sprite.
				if (dataBytes != null) {
					parseData(dataBytes);
				}
			} else {
				this.image = GameScreen.loadCachedImage(imagePath);

				spriteData = GameScreen.loadCachedResource(dataPath);
				if (spriteData != null) {
					this.frames = spriteData.rects;
					this.parts = spriteData.frames;
					this.sequences = spriteData.sequences;

				}
			}

		} catch (Exception e) {
			// Any failure is only logged; the sprite keeps whatever was assigned before the
			// exception.
			System.out.println("ani: " + imagePath + "   " + dataPath);
		}
		// frameDelay starts at 0, so this assignment keeps the modulo in update and advanceTimer
		// from dividing by zero.
		frameDelay = 1;
	}

	/**
	 * An out-of-range id falls back to sequence 0. frameInSequence is kept when it still fits the
	 * new sequence, which preserves the animation position, and otherwise restarts at 0. Nothing
	 * happens while sequences is null.
	 */
	public final void setSequence(int id) {
		if (sequences == null) {
			return;
		}
		if (id < 0 || id >= sequences.length) {
			id = 0;
		}
		sequence = id;
		if (frameInSequence >= sequences[sequence].indices.length) {
			frameInSequence = 0;
		}
		frame = sequences[sequence].indices[frameInSequence];
		sequenceLength = sequences[sequence].indices.length;
	}

	/**
	 * Reads in a fixed order: a rect count and that many four-short rects; a frame count, then for
	 * each frame its part count, body box, attack box and part rows; a sequence count, then each
	 * sequence's length and indices. The order must match the file exactly, because readShort only
	 * moves forward.
	 */
	private void parseData(byte[] data) {
		int i;
		int j;
		int count;

		count = readShort(data);
		this.frames = new ShortRect[count];
		for (i = 0; i < count; i++) {
			// Read 4 shorts into a rect
			frames[i] = new ShortRect();
			frames[i].left = readShort(data);
			frames[i].top = readShort(data);
			frames[i].right = readShort(data);
			frames[i].bottom = readShort(data);
		}

		// --- Sprites ---
		int spriteCount = readShort(data);
		parts = new AnimationFrame[spriteCount];
		for (i = 0; i < spriteCount; i++) {
			short partCount = readShort(data);

			
			parts[i] = new AnimationFrame();

			// Read the body box and the attack box (2 rects = 8 shorts)
			parts[i].bodyBox.left = readShort(data);
			parts[i].bodyBox.top = readShort(data);
			parts[i].bodyBox.right = readShort(data);
			parts[i].bodyBox.bottom = readShort(data);

			parts[i].attackBox.left = readShort(data);
			parts[i].attackBox.top = readShort(data);
			parts[i].attackBox.right = readShort(data);
			parts[i].attackBox.bottom = readShort(data);

			// The part rows can only be allocated after the boxes are read, because the part count
			// comes first in the record.
			parts[i].parts = new short[partCount][4];

			for (int p = 0; p < partCount; p++) {
				parts[i].parts[p][0] = readShort(data);
				parts[i].parts[p][1] = readShort(data);
				parts[i].parts[p][2] = readShort(data);
				parts[i].parts[p][3] = readShort(data);
			}
		}

		// --- Sequences ---
		int seqCount = readShort(data);
		sequences = new Sequence[seqCount];
		for (i = 0; i < seqCount; i++) {
			sequences[i] = new Sequence();
			// The sequence length short is read first and sizes the index array, and the loop
			// below consumes exactly that many shorts.
			sequences[i].indices = new int[readShort(data)];
			for (j = 0; j < sequences[i].indices.length; j++) {
				sequences[i].indices[j] = readShort(data);
			}

		}
	}

	/**
	 * Returns index after drawing or after a caught exception, and returns 0 when index or img is
	 * invalid, so a 0 result can also mean frame 0.
	 */
	public final int drawPart(Graphics g, int x, int y, int index, Image img, int pTransform) {
		try {
			// Stored before validation, so later hit-box calls mirror by this transform even when
			// nothing was drawn.
			this.transform = (byte) pTransform;
			int m = 0;
			int w;
			int h;
			int partCount;

			if (index < 0 || index >= parts.length || img == null) {
				return 0;
			}

			partCount = parts[index].parts.length;

			for (int k = 0; k < partCount; k++) {
				m = parts[index].parts[k][0];
				w = parts[index].parts[k][1];
				h = parts[index].parts[k][2];
				int flip = parts[index].parts[k][3];
				// Transform 0 draws every part at its stored offset with its own transform.
				if (pTransform > 0) {

					ShortRect partRect = frames[m];

					// Move the part offset to follow the transformed sprite
					switch (pTransform) {
						// Example: with transform 1, a part at y offset 10 on a 16-high rect gets
						// h = -10 - 16 = -26, so it spans -26..-10, the mirror of 10..26 about y =
						// 0.
						case 1: {
							// Parts whose own transform passes keepsAxes are laid out
							// unrotated, so the rect's height mirrors vertically; otherwise its
							// width does.
							if (GameScreen.keepsAxes(flip)) {
								h = -h - partRect.bottom;
							} else {
								h = -h - partRect.right;
							}
							break;
						}
						// This is the horizontal counterpart of case 1: a part at x 5 and 8 wide
						// moves to -13, covering -13..-5.
						case 2: {
							if (GameScreen.keepsAxes(flip)) {
								w = -w - partRect.right;
							} else {
								w = -w - partRect.bottom;
							}
							break;
						}
						case 3: {
							if (GameScreen.keepsAxes(flip)) {
								w = -w - partRect.right;
								h = -h - partRect.bottom;
							} else {
								w = -w - partRect.bottom;
								h = -h - partRect.right;
							}
							break;
						}
						// Offsets are only swapped, with no negation, so the part moves across the
						// diagonal through the origin.
						case 4: {
							int tx = w;
							w = h;
							h = tx;
							break;
						}
						case 5: {
							int tx = w;
							if (GameScreen.keepsAxes(flip)) {
								w = -h - partRect.bottom;
							} else {
								w = -h - partRect.right;
							}
							h = tx;
							break;
						}
						case 6: {
							int tx = h;
							if (GameScreen.keepsAxes(flip)) {
								h = -w - partRect.right;
							} else {
								h = -w - partRect.bottom;
							}
							w = tx;
							break;
						}
						case 7: {
							int tx;
							if (GameScreen.keepsAxes(flip)) {
								tx = -h - partRect.bottom;
								h = -w - partRect.right;
							} else {
								tx = -h - partRect.right;
								h = -w - partRect.bottom;
							}
							w = tx;
							break;
						}
						default:
							break;
					}

					// Combine the sprite transform with the part's own transform
					int combined;
					// A part with no transform of its own simply takes the sprite's transform;
					// otherwise the table composes the two. For example, sprite 1 with part 1
					// gives 0 because the two flips cancel.
					if (flip == 0) {
						combined = pTransform;
					} else {
						combined = 0;
						switch (pTransform) {
							case 1:
								switch (flip) {
									case 0: combined = 1; break;
									case 1: combined = 0; break;
									case 2: combined = 3; break;
									case 3: combined = 2; break;
									case 4: combined = 6; break;
									case 5: combined = 7; break;
									case 6: combined = 4; break;
									case 7: combined = 5; break;
									default: break;
								}
								break;
							case 2:
								switch (flip) {
									case 0: combined = 2; break;
									case 1: combined = 3; break;
									case 2: combined = 0; break;
									case 3: combined = 1; break;
									case 4: combined = 5; break;
									case 5: combined = 4; break;
									case 6: combined = 7; break;
									case 7: combined = 6; break;
									default: break;
								}
								break;
							case 3:
								switch (flip) {
									case 0: combined = 3; break;
									case 1: combined = 2; break;
									case 2: combined = 1; break;
									case 3: combined = 0; break;
									case 4: combined = 7; break;
									case 5: combined = 6; break;
									case 6: combined = 5; break;
									case 7: combined = 4; break;
									default: break;
								}
								break;
							case 4:
								switch (flip) {
									case 0: combined = 4; break;
									case 1: combined = 5; break;
									case 2: combined = 6; break;
									case 3: combined = 7; break;
									case 4: combined = 0; break;
									case 5: combined = 1; break;
									case 6: combined = 2; break;
									case 7: combined = 3; break;
									default: break;
								}
								break;
							case 5:
								switch (flip) {
									case 0: combined = 5; break;
									case 1: combined = 4; break;
									case 2: combined = 7; break;
									case 3: combined = 6; break;
									case 4: combined = 2; break;
									case 5: combined = 3; break;
									case 6: combined = 0; break;
									case 7: combined = 1; break;
									default: break;
								}
								break;
							case 6:
								switch (flip) {
									case 0: combined = 6; break;
									case 1: combined = 7; break;
									case 2: combined = 4; break;
									case 3: combined = 5; break;
									case 4: combined = 1; break;
									case 5: combined = 0; break;
									case 6: combined = 3; break;
									case 7: combined = 2; break;
									default: break;
								}
								break;
							case 7:
								switch (flip) {
									case 0: combined = 7; break;
									case 1: combined = 6; break;
									case 2: combined = 5; break;
									case 3: combined = 4; break;
									case 4: combined = 3; break;
									case 5: combined = 2; break;
									case 6: combined = 1; break;
									case 7: combined = 0; break;
									default: break;
								}
								break;
							default:
								break;
						}
					}
					flip = combined;
				}

				// Culling uses the rect's width and height as stored, before any transform is
				// applied.
				int w2 = frames[m].right;
				int h2 = frames[m].bottom;

				int screenH = GameCanvas.screenHeight, screenW = GameCanvas.screenWidth;
				int screenX = 0;
				int screenY = 0;
				int partStart, partEnd, viewStart, viewEnd;
				partStart = h + y;
				partEnd = h + y + h2;
				viewStart = screenY;
				viewEnd = screenY + screenH;
				// The part's vertical span is tested against 0..screenHeight first, then its
				// horizontal span against 0..screenWidth. Spans that only touch an edge still
				// count as visible.
				if (viewEnd >= partStart && viewStart <= partEnd) {
					partStart = w + x;
					partEnd = w + x + w2;
					viewStart = screenX;
					viewEnd = screenX + screenW;
					if (viewEnd >= partStart && viewStart <= partEnd) {
						GameScreen.drawRegionClipped(g, img, frames[m].left, frames[m].top, frames[m].right, frames[m].bottom, x + w, y + h, flip, true);
					}
				}
			}
			// The clip is reset once all parts are drawn, so later drawing is not limited to the
			// last part.
			GameScreen.clipToScreen(g);
		} catch (Exception e) {
			// Exceptions, such as a part rect index past the end of frames, are printed, and the
			// method still returns index.
			e.printStackTrace();
		}
		return index;
	}

	public final int draw(Graphics g, int x, int y) {
		// Draws the current frame untransformed, which also resets the stored transform to 0 for
		// the hit-box getters.
		return drawPart(g, x, y, frame, image, 0);
	}

	public final ShortRect getFrame(int index) {
		// Returns null instead of throwing when the index is out of range.
		return (index >= 0 && index < frames.length) ? frames[index] : null;
	}

	public final void drawFrame(Graphics g, int x, int y, int frameIndex, int flip) {
		drawFrame(g, x, y, frameIndex, flip, null);
	}

	/**
	 * frameIndex indexes frames (the source rectangles), not composed frames, so this draws a
	 * single rect with no parts.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frameIndex, int flip, ShortRect clip) {

		if (frameIndex < 0 || frameIndex >= frames.length || image == null) {
			return;
		}

		GameScreen.drawRegionInRect(
				g,
				image,
				frames[frameIndex].left,
				frames[frameIndex].top,
				frames[frameIndex].right,
				frames[frameIndex].bottom,
				x,
				y,
				flip,
				clip);

		

	}

	/// Update
	public final void update() {
		// frame is set from the current position before the step, so after this call frame still
		// shows the position from before the advance.
		if (sequences == null) {
			return;
		}
		sequenceLength = sequences[sequence].indices.length;
		if (frameInSequence < sequenceLength) {
			frame = sequences[sequence].indices[frameInSequence];
		}
		frameTimer++;
		// Example: with frameDelay 3 and frameTimer 0, ticks take the timer to 1, 2 and 3; at 3, 3
		// % 3 == 0 advances the sequence and resets the timer.
		if (frameTimer % frameDelay == 0) {
			frameInSequence++;
			frameTimer = 0;
		}
		wrapSequence();
	}

	/**
	 * Steps the same way as update but leaves frame alone. It needs sequences to be non-null,
	 * because wrapSequence reads them unguarded.
	 */
	public final void advanceTimer() {
		frameTimer++;
		if (frameTimer % frameDelay == 0) {
			frameInSequence++;
			frameTimer = 0;
		}
		wrapSequence();
	}

	public void wrapSequence() {
		// Past the end, playback restarts at loopStart clamped to the last index. For example,
		// length 5 and loopStart 9 clamp to 4, so the sprite holds its last frame.
		if (frameInSequence >= sequences[sequence].indices.length) {
			if (loopStart >= sequences[sequence].indices.length) {
				loopStart = sequences[sequence].indices.length - 1;
			}
			frameInSequence = loopStart;
		}
	}

	/**
	 * The sign follows bit 15 of the first byte: bytes 0xFF 0xFE give -2, and 0x01 0x00 give 256.
	 */
	private short readShort(byte[] data) {
		// Joins two bytes as a big-endian value
		int b = (data[readOffset] & 0xFF) << 8 | (data[readOffset + 1] & 0xFF);
		readOffset += 2;
		return (short) b;

	}

	// ================= Collision / Part Helpers =================

	/// Get the bounding box for the specified body part in current frame
	public final ShortRect getPartBox(int partIndex) {
		// Builds a new box from the part's offset and its rect's width and height, in
		// untransformed coordinates, or returns null when there are no parts or frame is out of
		// range.
		int m = 0;
		int w;
		int h;

		if (parts != null && frame >= 0 && frame < parts.length) {
			// partIndex must be a valid part index for the current frame; it is not range-checked.
			w = parts[frame].parts[partIndex][1];
			h = parts[frame].parts[partIndex][2];
			m = parts[frame].parts[partIndex][0];
			int x2 = frames[m].right;
			int y2 = frames[m].bottom;

			ShortRect box = new ShortRect();
			box.left = (short) w;
			box.top = (short) h;
			box.right = (short) x2;
			box.bottom = (short) y2;
			return box;
		}
		return null;
	}

	/// Get attack box for a frame
	public final ShortRect getAttackBox(int frameIndex) {
		if (parts == null || frameIndex < 0 || frameIndex >= parts.length) {
			return null;
		}

		int sum = parts[frameIndex].attackBox.left + parts[frameIndex].attackBox.top + parts[frameIndex].attackBox.right + parts[frameIndex].attackBox.bottom;
		// A frame whose four attack-box values sum to zero is treated as having no attack box.
		if (sum == 0) {
			return null;
		}
		// Any nonzero transform mirrors only horizontally, with left becoming -left - width: left
		// 4 and width 10 give -14. Untransformed, the stored box object itself is returned, so
		// changing it changes the sprite data.
		if (transform == 0) {
			return parts[frameIndex].attackBox;
		} else {
			return new ShortRect(
					-parts[frameIndex].attackBox.left - parts[frameIndex].attackBox.right,
					parts[frameIndex].attackBox.top,
					parts[frameIndex].attackBox.right,
					parts[frameIndex].attackBox.bottom);
		}
	}

	/// Get hurt (body) box for a frame
	public final ShortRect getHurtBox(int frameIndex) {
		if (parts == null || frameIndex < 0 || frameIndex >= parts.length) {
			return null;
		}

		int sum = parts[frameIndex].bodyBox.left + parts[frameIndex].bodyBox.top + parts[frameIndex].bodyBox.right + parts[frameIndex].bodyBox.bottom;
		if (sum == 0) {
			return null; // no valid hurt box
		} else if (transform == 0) {
			return parts[frameIndex].bodyBox;
		} else {
			return new ShortRect(
					-parts[frameIndex].bodyBox.left - parts[frameIndex].bodyBox.right,
					parts[frameIndex].bodyBox.top,
					parts[frameIndex].bodyBox.right,
					parts[frameIndex].bodyBox.bottom);
		}

	}

	/// Get attack box for the current frame
	public final ShortRect getCurrentAttackBox() {
		// Uses frame as last set by update or setSequence.
		return getAttackBox(frame);
	}

	/// Get hurt box for the current frame
	public final ShortRect getCurrentHurtBox() {
		return getHurtBox(frame);
	}

	/**
	 * Reads the parts of frame 0. Min and max start at 0, so the result always contains the
	 * origin, and its right and bottom are far edges, not sizes. Example: one part at (-4, 6) of
	 * size 10x8 gives (-4, 0, 6, 14).
	 */
	ShortRect calcFrameBounds(int frameID) {
		final int frameIndex = 0;
		if (parts == null || frameIndex >= parts.length) {
			return null;
		}

		int partCount = parts[frameIndex].parts.length;

		int minX = 0, minZ = 0;
		int maxX = 0, maxZ = 0;

		for (int i = 0; i < partCount; i++) {
			int spriteIdx = parts[frameIndex].parts[i][0];
			int offX = parts[frameIndex].parts[i][1];
			int offZ = parts[frameIndex].parts[i][2];

			if (offX < minX) {
				minX = offX;
			}
			if (offZ < minZ) {
				minZ = offZ;
			}
			if (offX + frames[spriteIdx].right > maxX) {
				maxX = offX + frames[spriteIdx].right;
			}
			if (offZ + frames[spriteIdx].bottom > maxZ) {
				maxZ = offZ + frames[spriteIdx].bottom;
			}
		}

		return new ShortRect(minX, minZ, maxX, maxZ);

	}
}
