/*
 * Renders one page of a single staff. jDraw strokes the staff lines, measure bars and edge bars
 * with GL each frame, while update adds child sprites for notes, ledger dashes, rests, the clef
 * and the time signature. Note and rest x positions come from pulses through pulsesPerPixel and
 * the page offset linePicker.getLinePulse() * pageNo, so drawNote and drawPause share one formula.
 * Pitches become y positions through fix, and gf chooses between two vertical layouts.
 * setNotePicker must come first, because update reads linePicker and the spacing fields that
 * setSprites derives from it.
 */
package com.jalritec.pianolearn.gui;

import android.graphics.Color;
import android.util.Log;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.StaffMode;
import com.jalritec.pianolearn.midi.NoteDuration;
import com.jalritec.pianolearn.midi.TimeSignature;
import com.jalritec.pianolearn.note.LinePicker;
import com.jalritec.pianolearn.note.NotePickAble;
import com.jalritec.pianolearn.util.KeyBoardOption;
import com.jalritec.pianolearn.widget.Dot;
import com.jalritec.pianolearn.widget.Pause;
import com.jalritec.pianolearn.widget.Quator;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.INodeVirtualMethods;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Primitives;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYPoint;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class NoteLine extends Node implements INodeVirtualMethods
{

	private static final float TEXT_SIZE = 19;

	private static final float LineWidth = AppHelper.scale2Ios_H(4);
	private static final int LINE_HEIGHT =10;
	public static final float DEVIDER=3;
	public static final StaffMode MODE = StaffMode.Normal;
	public static int LEFT_START = AppHelper.scale2Ios_W(100);

	public NoteLine(final Node target)
	{
		this.target = target;
		this.NUM_LINES = REAL_LINES + TOP_LINES + BUTTOM_LINES;
		this.mic = MIC;
		// Half of the target height after a scaled 100-unit margin is removed; the nine line slots
		// share this height.
		rollHeight =  (target.getHeight() - DP(AppHelper.scale2Ios_H(100)))  /2f;
		rollWidth =  target.getWidth() -  LEFT_START ;
		Log.d("mWi", target.getHeight()+";"+
				target.getWidth());
		gray1 = Color.rgb(0x10, 0x10, 0x10);
		gray2 = Color.rgb(0x5a, 0x5a, 0x5a);
		gray3 = Color.rgb(200, 200, 200);
		WHOLE = Texture2D.makePNG(R.drawable.quanyin);
		HALF = Texture2D.makePNG(R.drawable.kongxin);
		DOT = Texture2D.makePNG(R.drawable.shixin);
		EIGHT = Texture2D.makePNG(R.drawable.s_eight);
		SIXTEENTH = Texture2D.makePNG(R.drawable.s_sixteen);
		THIRTYSECOND = Texture2D.makePNG(R.drawable.s_thirtysecond);
		TRIPLET = Texture2D.makePNG(R.drawable.shu_line);
		LOVE_EIGHT = Texture2D.makePNG(R.drawable.shu_line);
		LOVE_SIXTEEN = Texture2D.makePNG(R.drawable.shu_line);
		LOVE_THIRTYSECOND = Texture2D.makePNG(R.drawable.shu_line);
		G = Texture2D.makePNG(R.drawable.gaoyin);
		F = Texture2D.makePNG(R.drawable.diyin);
		this.setNoDraw(true);
		this.setJavaVirtualMethods(this);
	}

	public void setGf(int gf)
	{
		this.gf = gf;
	}
	public void setSingle(boolean single)
	{
		this.single = single;
	}

	public boolean isSingle()
	{
		return single;
	}

	private void setSprites()
	{
		// 5 + 2 + 2 = 9 line slots give 8 gaps, so a rollHeight of 200 gives a lineSpace of 25,
		// truncated to int.
		float intervals = mergeLines(REAL_LINES, TOP_LINES, BUTTOM_LINES);
		lineSpace = (int) (rollHeight / intervals);
		// The page holds DEVIDER (3) measures, and pulsesPerPixel maps one measure's pulses onto
		// that width; e.g. 1920 pulses over 480 px gives 4.
		measureSpace = (rollWidth-LEFT_START-PADING_LEFT) / DEVIDER;
		pulsesPerPixel = linePicker.getMidiFile().getTime().getMeasure() / measureSpace;
	}

	private int mergeLines(int... num)
	{
		int space = 0;
		for (int i = 0; i < num.length; i++)
		{
			space = space + num[i];
		}
		// Counts the gaps between the summed lines; the result is 0 when there is at most one
		// line.
		return space > 1 ? space - 1 : 0;
	}

	@Override
	public void jDraw()
	{

		GL10 gl = Director.getInstance().gl;
		int minLine = TOP_LINES;
		// With 9 slots, slots 2 to 6 are the visible staff lines; the outer slots share the loop
		// but are stroked with zero alpha.
		int maxLine = NUM_LINES - 1 - BUTTOM_LINES;
		float top;
		
		
		for (int i = 0; i < NUM_LINES; i++)
		{
			
			top = lineSpace * i ;
			if (inRange(i,minLine, maxLine))
			{
				gl.glColor4f(1, 1, 1, 1);
			}else{
				gl.glColor4f(0, 0, 0, 0);
			}
	        gl.glLineWidth(LineWidth);
	        Primitives.drawLine(WYPoint.make(DP(0),NO(top)), WYPoint.make(DP(rollWidth-PADING_LEFT),NO(top)));
		}
		
		
		gl.glColor4f(1, 1, 1, 1);
//		entry measure line
		for (int i = 1; i < 3; i++)
		{
			// Bars between measures sit at 1 and 2 measure widths past LEFT_START and span only
			// the visible lines, from slot 2 to rollHeight minus two slots.
			int left = (int) (i * measureSpace + LEFT_START);

			Primitives.drawLine(WYPoint.make(DP(left),NO(lineSpace<<1)), WYPoint.make(DP(left),NO(rollHeight-(lineSpace<<1))));

		}
		
		
		
//         entry stick line
		switch (gf)
		{
		// For gf 0 the edge bars run down to 0 unless single is set; for gf 1 they run up to
		// rollHeight unless single is set.
		case 0:
			Primitives.drawLine(WYPoint.make(DP(1), single?(lineSpace<<1):0),
					WYPoint.make(DP(1), NO( rollHeight-(lineSpace<<1))));
			Primitives.drawLine(WYPoint.make(DP(rollWidth-PADING_LEFT),single?(lineSpace<<1):0),
					WYPoint.make(DP(rollWidth-PADING_LEFT), NO( rollHeight-(lineSpace<<1))));
			
	        
			
			break;
		case 1:
			Primitives.drawLine(WYPoint.make(DP(1), NO((lineSpace<<1))),
					WYPoint.make(DP(1), NO( rollHeight-(single?(lineSpace<<1):0))));
			Primitives.drawLine(WYPoint.make(DP(rollWidth-PADING_LEFT),NO((lineSpace<<1))),
					WYPoint.make(DP(rollWidth-PADING_LEFT), NO( rollHeight-(single?(lineSpace<<1):0))));
	        
			break;
		// Any other gf value keeps the edge bars within the staff lines.
		default:
			Primitives.drawLine(WYPoint.make(DP(1), NO((lineSpace<<1))),
					WYPoint.make(DP(1), NO( rollHeight-(lineSpace<<1))));
			Primitives.drawLine(WYPoint.make(DP(rollWidth-PADING_LEFT),NO((lineSpace<<1))),
					WYPoint.make(DP(rollWidth-PADING_LEFT), NO( rollHeight-(lineSpace<<1))));
			break;
		}
		gl.glLineWidth(LineWidth);
		switch (gf)
		{
		case 0:
			
			break;

		}
		gl.glLineWidth(LineWidth);
		
		gl.glColor4f(1, 1, 1, 1);
		gl.glPointSize(LineWidth);
	}

	public void drawNote(Note note)
	{
		// The start in pulses is taken relative to the page's first pulse, scaled to pixels and
		// shifted by LEFT_START; e.g. start 2400 on page 0 at 4 pulses per pixel gives 600 +
		// LEFT_START.
		int x0 = (int) ((note.start - linePicker.getLinePulse() * pageNo) / pulsesPerPixel + LEFT_START);
		int x1 = (int) (x0 + 28.5f);

		
		// The note is drawn when either x0 or x0 + 28.5 lies in 0..rollWidth inclusive; otherwise
		// nothing is added for it.
		if (inRange(x0, 0, (int) rollWidth) || inRange(x1, 0, (int) rollWidth))
		{


			// tu stays DOT unless the duration picks another texture. Dotted kinds and Triplet set
			// doted, and unlisted kinds fall back to the loved texture for both single and love.
			Texture2D tu=DOT;
			Texture2D single=null;
			Texture2D love=null;
			boolean doted=false;
			NoteDuration duration = linePicker.getMidiFile().getTime().GetStickNoteDuration(note.duration);
			switch (duration)
			{
			case Whole:
				tu=WHOLE;
				break;
			case DottedHalf:
				tu=HALF;
				single = Texture2D.makePNG(R.drawable.loved);
				love = Texture2D.makePNG(R.drawable.loved);
				doted=true;
				break;
			case Half:
				tu=HALF;
				single = Texture2D.makePNG(R.drawable.loved);
				love = Texture2D.makePNG(R.drawable.loved);
				break;
			case DottedQuarter:
				single = Texture2D.makePNG(R.drawable.loved);
				love = Texture2D.makePNG(R.drawable.loved);
				doted=true;
				break;
			case Quarter:
				tu=DOT;
				single = Texture2D.makePNG(R.drawable.loved);
				love = Texture2D.makePNG(R.drawable.loved);
				break;
			case DottedEighth:
				Log.d("dot?",note.duration+"::" +  measure );
				single = EIGHT;
				love = LOVE_EIGHT;
				doted=true;
				break;
			case Eighth:
				single = EIGHT;
				love = LOVE_EIGHT;
				break;
			case Triplet:
				single = SIXTEENTH;
				love = LOVE_SIXTEEN;
				doted=true;
				break;
			case Sixteenth:
				single = SIXTEENTH;
				love = LOVE_SIXTEEN;
				break;
			case ThirtySecond:
				single = THIRTYSECOND;
				love = LOVE_THIRTYSECOND;
				break;
			default:
				single = Texture2D.makePNG(R.drawable.loved);
				love = Texture2D.makePNG(R.drawable.loved);
				break;
			}
			Dot sprite= new Dot(tu, love,single, duration, isDown(note.tone),note,linePicker.getMidiFile().getTime().getNumerator(),doted);
			// fix counts half-line steps. With gf 0, fix 2 lands on slot 2, the lowest staff line.
			// With other gf values, fix -2 lands on slot 6, the top line. lineSpace * fix is
			// computed before halving, so lineSpace 25 and fix 3 give 37.
			int fix = fix(note.tone);
			int y;
			if (gf == 0)
			{
				y = lineSpace + lineSpace * fix / 2 ;
			}
			else
			{
				y = lineSpace * 7 + lineSpace * fix / 2 ;
			}
			// Ledger dashes become children of the note sprite, so they move with it.
			drawDashLine(sprite, fix);
			sprite.setPosition(DP(x0)+lineSpace/2, y);
			// The Quator group is created once, from the first drawn note; du is a measure divided
			// by the smaller of numerator and denominator, e.g. 1920 / min(6, 8) = 320.
			if (dots == null)
			{
				long du = linePicker.getMidiFile().getTime().getMeasure()
						/ Math.min(linePicker.getMidiFile().getTime().getNumerator(), linePicker.getMidiFile().getTime().getDenominator());
				dots = new Quator(note.start, du, this);
			}
			dots.addDot(sprite);
	
			

			// Notes in the keyboard range are activated at the default z order; others are put to
			// sleep and added at z -1, behind them.
			if (KeyBoardOption.isInRage(note, linePicker.getMidiFile()))
			{
				
				sprite.onDirect();
				addChild(sprite);
				
				
			}else{
				
				sprite.onSleep();
				addChild(sprite,-1);
			}
			// Registers the note with its sprite in the app context.
			MyApp.getContext().putNoteDots(note,sprite);

		}

	}

	private void drawDashLine(Dot sprite, int fix)
	{
		// Dashes live in the scaled sprite's local units, so the spacing is divided by its y
		// scale; pX and dY start at the sprite's centre.
		float lineSpace = this.lineSpace / sprite.getScaleY();
		float pX = sprite.getWidth() / 2;
		float dY = sprite.getHeight() / 2;

		int size = 0;
		// With gf 0, fix above 11 needs dashes above the staff and fix below 1 needs them below
		// it. E.g. fix 14 gives 7 - 5 = 2, and fix -3 gives 1 - (-1) = 2, since Java division
		// truncates toward zero. For odd fix the note sits between lines, so the first dash moves
		// half a space toward the staff.
		if (gf == 0)
		{ 
			if (fix > 11)
			{
				size = fix / 2 - 5;
				dY = dY - (fix%2==0?0:lineSpace/2);
			}
			if (fix < 1)
			{
				size = 1 - fix / 2;
				dY = dY + (fix%2==0?0:lineSpace/2);
			}

		}
		else
		{
			// Other gf values mirror the ranges: fix 0 gives 1 dash above, and fix -12 gives -5 +
			// 6 = 1 dash below.
			if (fix > -1)
			{
				size = fix / 2 + 1;
				dY = dY - (fix%2==0?0:lineSpace/2);
			}
			if (fix < -11)
			{
				size = -5 - fix / 2;
				dY = dY + (fix%2==0?0:lineSpace/2);
			}

		}
		for (int i = 0; i < size; i++)
		{
			Sprite dash = Sprite.make(R.drawable.heng_line_white );
			dash.setAnchor(0.5f, 0.5f);
			// Dashes step one lineSpace at a time, downward (sign -1) when the note is above the
			// staff and upward otherwise.
			float pY = ((gf==0&&fix>11) || (gf!=0&&fix>-1) ?-1:1) * i * lineSpace + dY;
			dash.setPosition(pX, pY);
			sprite.addChild(dash);
		}

	}

	@Override
	public void jOnEnter()
	{
	}

	@Override
	public void jOnExit()
	{
	}

	@Override
	public void jOnEnterTransitionDidFinish()
	{
	}

	// Maps a MIDI tone to a staff position offset (half line steps).
	private int fix(int i)
	{
		// Pitch classes map to seven steps, with neighbours sharing one (0 and 1 give 0, 5 and 6
		// give 3); each octave adds 7 and octave 5 is 0, so tone 60 gives 0, 67 gives 4 and 48
		// gives -7.
		int[] fixMap = new int[12];
		fixMap[2] = 1;
		fixMap[3] = 1;
		fixMap[4] = 2;
		fixMap[5] = 3;
		fixMap[6] = 3;
		fixMap[7] = 4;
		fixMap[8] = 4;
		fixMap[9] = 5;
		fixMap[10] = 5;
		fixMap[11] = 6;
		int base = ((i / 12) - 5) * 7;

		return fixMap[i % fixMap.length] + base;
	}

	private boolean isDown(int i)
	{
		// For gf 0 this is true above mic + 12 (72 with the default 60), for gf 1 above mic - 12
		// (48), and for any other gf it is false.
		return (gf == 0 && i > mic + 12) || (gf == 1 && i > mic - 12);
	}

	/**
	 * DP and NO both return their argument unchanged.
	 */
	private float DP(float v)
	{
		return v;
	}
	private float NO(float v)
	{
		return v;
		
	}

	/**
	 * Both ends are inclusive.
	 */
	public static boolean inRange(int value, int min, int max)
	{
		return (value >= min && value <= max);
	}

	private Label sinal;
	private int mic;
	/**
	 * Created lazily by drawNote; update draws it with drawLine(1).
	 */
	Quator dots;
	private boolean single;
	private int shade1;
	private float rollHeight;
	private float rollWidth;
	/**
	 * 0 selects the G clef texture and the gf 0 positions; any other value selects the F texture.
	 */
	private int gf = 1;

	private final Texture2D WHOLE;
	private final Texture2D HALF;
	private final Texture2D DOT;
	private final Texture2D EIGHT;
	private final Texture2D SIXTEENTH;
	private final Texture2D TRIPLET;
	private final Texture2D THIRTYSECOND;
	private final Texture2D LOVE_EIGHT;
	private final Texture2D LOVE_SIXTEEN;
	private final Texture2D LOVE_THIRTYSECOND;
	private final Texture2D G;
	private final Texture2D F;
	private int shade2;
	private int gray1;
	private int gray2;
	private int gray3;
	private final int NUM_LINES;
	private static final int REAL_LINES = 5;
	private static final int TOP_LINES = 2;
	private static final int BUTTOM_LINES = 2;

	public LinePicker linePicker;
	public double pulsesPerPixel;
	private double measureSpace;
	long measure;
	/**
	 * Pulse up to which the current measure is covered by notes or rests while PauseDraw runs.
	 */
	long lastX = 0;
	Vector<Pause> pauses;
	public int pageNo;
	private Node target;
	public int lineSpace;
	private static final int PADING_LEFT = 0;
    private static final int MIC = 60;
	private int leftTime;
	
	public void setNotePicker(final NotePickAble picker)
	{

		// A picker that is not a LinePicker makes this cast throw ClassCastException.
		this.linePicker = (LinePicker) picker;
		update();
	}


	public void update()
	{
		// Runs first because note, rest and label placement read lineSpace, measureSpace and
		// pulsesPerPixel.
		setSprites();
		NoteDraw();
		if(dots!=null)
		  this.dots.drawLine(1);
		PauseDraw();
		GFDraw();
		SinalDraw();
	}
	
	private void resetPause(int i){
		pauses = new Vector<Pause>();
		measure = linePicker.getMidiFile().getTime().getMeasure();
		// Starts at measure i's first pulse on this page; e.g. a 1920-pulse measure on page 0 with
		// i 1 gives 1920.
		lastX = pageNo * linePicker.getLinePulse() + measure * (i);
	}
	private void PauseDraw()
	{
		// Each pass takes one measure's notes from getPicker(i) and turns the gaps, including the
		// one after the last note, into rests. E.g. a note at 2400 lasting 480 in measure 1 gives
		// rests 1920–2400 and 2880–3840.
		for (int i = 0; i < 3; i++)
		{
			NotePickAble np = linePicker.getPicker(i);
			resetPause(i);
			if (np.size() > 0)
			{
				for (Note note : np.getNotes())
				{
					drawPause(note);
				}
			}
			Pause ex = new Pause();
			ex.start = lastX;
			ex.duration = pageNo * linePicker.getLinePulse() + measure * (i + 1) - lastX;
			if(ex.duration>0)
				pauses.add(ex);
			drawPause();
		}
    	
		
	}

	private void drawPause(Note note)
	{
		Pause p = new Pause();
		p.start = lastX;
		p.duration = note.start - lastX;
		// max keeps lastX from moving back when a note ends inside an earlier one; gaps of zero or
		// less are dropped.
		lastX = Math.max(lastX, note.start + note.duration);
		if (p.duration > 0)
			pauses.add(p);

	}

	public void drawPause()
	{
		Sprite s;
		int s1 = pauses.size();
		for (int i = 0; i < s1; i++)
		{
			Pause p = pauses.get(i);
			// Uses the same pulse-to-pixel mapping as drawNote; whole rests use their midpoint
			// instead.
			int x0 = (int) ((p.start - linePicker.getLinePulse() * pageNo) / pulsesPerPixel + LEFT_START);
			// The division runs first, so lineSpace 25 gives 12 * 10 = 120.
			int y0 = lineSpace / 2*10;
			// Rests use GetNoteDuration, while notes use GetStickNoteDuration; kinds not listed
			// produce no sprite.
			NoteDuration d = linePicker.getMidiFile().getTime().GetNoteDuration((int)p.duration);
			
			switch (d)
			{
			case Whole:
				x0 = (int) ((p.start + p.duration / 2 - linePicker.getLinePulse() * pageNo) / pulsesPerPixel + LEFT_START);
				s = Sprite.make(R.drawable.xiuzhi0);

				break;
			case DottedHalf:
				s = Sprite.make(R.drawable.xiuzhi2);

				break;
			case Half:
				s = Sprite.make(R.drawable.xiuzhi2);
				break;
			case DottedQuarter:
				s = Sprite.make(R.drawable.xiuzhi4);
				break;
			case Quarter:
				s = Sprite.make(R.drawable.xiuzhi4);
				break;
			case DottedEighth:
				s = Sprite.make(R.drawable.xiuzhi8);
				break;
			case Eighth:
				Log.d("durationX",p.duration+"");
				s = Sprite.make(R.drawable.xiuzhi8);
				break;
			case Triplet:
				s = Sprite.make(R.drawable.xiuzhi16);
				break;
			case Sixteenth:
				s = Sprite.make(R.drawable.xiuzhi16);
				break;
			case ThirtySecond:
				s = Sprite.make(R.drawable.xiuzhi32);
				break;
			default:
				s = null;
				break;
			}
			if (s != null)
			{
				s.setAnchor(0, 1);
				s.setPosition(x0, y0);
				s.setScale(0.4f);
				addChild(s);
			}
		}
		
	}

	private void SinalDraw()
	{
	}

	private void GFDraw()
	{
		Sprite sprite;
		final TimeSignature time = linePicker.getMidiFile().getTime();
		sinal = Label.make(time.getNumerator() + "/" + time.getDenominator(), 20f);
		sinal.setAnchorX(0);
		switch (gf)
		{
		case 0:
			sprite = Sprite.make(G);
			
			// Scales the clef so its drawn height equals rollHeight.
			sprite.setScale(rollHeight / G.getHeight());
			break;

		default:
			sprite = Sprite.make(F);
			sprite.setScale(rollHeight / F.getHeight());
			break;
		}
		
		sprite.setAnchor(0, 0.5f);
		
		sprite.setPosition(0, rollHeight/2);
		addChild(sprite);
		// The label sits just right of the scaled clef, one lineSpace below rollHeight.
		sinal.setPosition(sprite.getWidth()*sprite.getScaleX(), rollHeight - lineSpace * 1);
		addChild(sinal);
	}

	private void NoteDraw()
	{
		// When getNotes is null no notes are drawn and only the page number is logged.
		if (linePicker.getNotes() != null)
		{
			for (Note note : linePicker.getNotes())
			{
				drawNote(note);
			}
		}else{
			Log.d("novanul", "linpker = "+this.getPageNo());
		}
		
	}

	public void setPageNo(int pageNo)
	{
		this.pageNo = pageNo;
	}

	public int getPageNo()
	{
		return pageNo;
	}

	public void setMic(int mic)
	{
		this.mic = mic;
	}




}
