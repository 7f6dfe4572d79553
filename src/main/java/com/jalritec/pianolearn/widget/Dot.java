package com.jalritec.pianolearn.widget;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.gui.CheckAnswerAble;
import com.jalritec.pianolearn.midi.NoteDuration;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;

/**
 * One note on the staff: its head, its stem (with the flags of a note standing alone) and, for a
 * dotted value, the dot ("3" for a triplet). A whole note has no stem. A stem points up from the
 * right side of the head, or down from its left side when down is set. Notes beamed together by
 * a Quator get plain stems stretched to a common slanted line and beams between the stem ends.
 * Its look also tells the note's state: bright when the player plays it, dim when the piano does,
 * green once played right and red after a wrong key.
 */
public class Dot extends Sprite implements CheckAnswerAble {
	/** Length of a stem at scale 1, in the note's units; set from the stem texture. */
	public static float L = 1;

	private static final WYColor3B WHITE = WYColor3B.make(255, 255, 255);
	private static final WYColor3B GRAY = WYColor3B.make(150, 150, 150);
	private static final WYColor3B GREEN = WYColor3B.make(0x66, 0xff, 0x33);
	private static final WYColor3B RED = WYColor3B.make(0xff, 0x40, 0x40);
	private static final int DIM_ALPHA = 110;

	public Note note;
	public boolean down;

	private final NoteDuration duration;
	private final Texture2D love;
	private Sprite stem;
	private float stemScale = 1;
	private boolean beamed;

	/**
	 * @param head the note head
	 * @param love the plain stem used when the note is beamed, also the beam's texture
	 * @param single the stem with its flags for a note standing alone; null for none
	 * @param numerator the time signature's numerator (the note's look does not depend on it)
	 */
	public Dot(Texture2D head, Texture2D love, Texture2D single, NoteDuration duration,
			boolean down, Note note, int numerator, boolean dotted) {
		super(head);
		this.love = love;
		this.duration = duration;
		this.down = down;
		this.note = note;
		if (love != null) {
			L = love.getHeight();
		}
		if (single != null) {
			setStem(single, 1);
		}
		if (dotted) {
			Label mark = Label.make(duration == NoteDuration.Triplet ? "3" : ".",
					getHeight() * 0.8f);
			mark.setAnchor(0, 0.5f);
			mark.setPosition(getWidth() * 1.15f, getHeight() / 2);
			addChild(mark);
		}
	}

	/** Replaces the stem by one of the given texture, scale times its length. */
	private void setStem(Texture2D texture, float scale) {
		if (stem != null) {
			removeChild(stem, true);
		}
		stem = Sprite.make(texture);
		stem.setAnchor(0.5f, 0);
		stemScale = scale;
		placeStem();
		addChild(stem);
	}

	private void placeStem() {
		stem.setPosition(down ? 0 : getWidth(), getHeight() / 2);
		stem.setScaleY((down ? -1 : 1) * stemScale * L / stem.getHeight());
	}

	/** Where this note's stem ends, in its own coordinates. */
	private float stemEndX() {
		return down ? 0 : getWidth();
	}

	private float stemEndY() {
		return getHeight() / 2 + (down ? -1 : 1) * stemScale * L;
	}

	/**
	 * Beams this note to the next one of its group along a line of slope k. The first note of a
	 * group gets a stem base times the normal length; the next note's stem is made to reach the
	 * line and points the same way. Returns the next note's stem scale.
	 */
	public float loveDot(Dot next, float k, float base) {
		if (!beamed) {
			beamed = true;
			setStem(love, base);
		}
		float dx = next.getPositionX() - getPositionX();
		float dy = next.getPositionY() - getPositionY();
		float nextScale = stemScale + (down ? -1 : 1) * (dx * k - dy) / L;
		next.down = down;
		next.beamed = true;
		next.setStem(love, nextScale);

		int count = Math.min(flags(duration), flags(next.duration));
		float fromX = stemEndX();
		float fromY = stemEndY();
		float toX = dx + next.stemEndX();
		float toY = dy + next.stemEndY();
		float length = (float) Math.hypot(toX - fromX, toY - fromY);
		float angle = (float) Math.toDegrees(Math.atan2(toX - fromX, toY - fromY));
		float gap = L * 0.12f * (down ? 1 : -1);
		for (int i = 0; i < count; i++) {
			Sprite beam = Sprite.make(love);
			beam.setAnchor(0.5f, 0);
			beam.setPosition(fromX, fromY + i * gap);
			beam.setRotation(angle);
			beam.setScaleY(length / beam.getHeight());
			addChild(beam);
		}
		return nextScale;
	}

	/** Beams a value takes: one for eighths, two for sixteenths and triplets, three for 32nds. */
	private static int flags(NoteDuration d) {
		if (d == null) {
			return 0;
		}
		switch (d) {
		case Eighth:
		case DottedEighth:
			return 1;
		case Sixteenth:
		case Triplet:
			return 2;
		case ThirtySecond:
			return 3;
		default:
			return 0;
		}
	}

	private void look(WYColor3B color, int alpha) {
		setColor(color);
		setAlpha(alpha);
		for (Node child : getChildren()) {
			if (child instanceof Sprite) {
				((Sprite) child).setColor(color);
				((Sprite) child).setAlpha(alpha);
			} else if (child instanceof Label) {
				((Label) child).setColor(color);
			}
		}
	}

	/** The player plays this note. */
	@Override
	public void onDirect() {
		look(WHITE, 255);
	}

	/** The piano plays this note (it lies outside the keyboard's range). */
	@Override
	public void onSleep() {
		look(GRAY, DIM_ALPHA);
	}

	/** Played right. */
	@Override
	public void onHappy() {
		look(GREEN, 255);
	}

	/** A wrong key was pressed while this note was due. */
	@Override
	public void onWrong(int times) {
		look(RED, 255);
	}

	/** Not played. */
	@Override
	public void onFaild(float progress) {
		look(RED, DIM_ALPHA);
	}
}
