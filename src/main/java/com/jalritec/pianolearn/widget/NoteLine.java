/*
 * Draws one staff row: nine evenly spaced line slots with the middle five visible, three bar
 * lines, side borders, the clef label, the page number, and each note of its LinePicker as a
 * labelled oval. onMeasure derives the line spacing and the pulse-to-pixel scale that onDraw and
 * drawNote rely on. Notes are placed by that scale only after a measure pass made while the picker
 * was already set. setGf chooses the G or F layout, and setPageNo shifts note times to the page.
 */
package com.jalritec.pianolearn.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.jalritec.pianolearn.Note;
import com.jalritec.pianolearn.StaffMode;
import com.jalritec.pianolearn.midi.MidiNote;
import com.jalritec.pianolearn.note.LinePicker;
import com.jalritec.pianolearn.note.NotePickAble;

public class NoteLine extends View implements DrawNotes {

    private static final int MIC = 60;
    private static final float TEXT_SIZE = 19;
    public static final StaffMode MODE = StaffMode.Normal;
    private static final int BUTTOM_LINES = 2;
    private static final int TOP_LINES = 2;
    private static final int REAL_LINES = 5;
    private static final int LEFT_START = 200;
    private static final int LINE_HEIGHT = 10;
    
    private static final int PADING_LEFT = 100;
    private int lineSpace;
    private int rollHeight;
    private int rollWidth;
    private int curX;
    private int curY;
    private int leftTime;

    private double measureSpace;
    /**
     * Set only in onMeasure and only when a picker is present; it stays 0 until then.
     */
    private double pulsesPerPixel ;
    private  int shade1, shade2;
    /**
     * 0 selects the G layout and label, and any other value selects F, which is the default.
     */
    private int gf = 1;
    private LinePicker linePicker;
    private Paint paint = new Paint();
    private int gray1, gray2, gray3;
    private int pageNo;
    
    public void setGf(int i) {
        gf = i;
    }

    private final int NUM_LINES;


    public NoteLine(Context context) {
        super(context);

        paint.setAntiAlias(false);
        paint.setTextSize(TEXT_SIZE);
        gray1 = Color.rgb(16, 16, 16);
        gray2 = Color.rgb(90, 90, 90);
        gray3 = Color.rgb(200, 200, 200);

        NUM_LINES = REAL_LINES + TOP_LINES + BUTTOM_LINES;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int screenwidth = MeasureSpec.getSize(widthSpec);
        int screenheight = MeasureSpec.getSize(heightSpec);
        
        rollHeight = screenheight;
        rollWidth = screenwidth;

        int mergedLines = mergeLines(REAL_LINES, TOP_LINES, BUTTOM_LINES);
        // mergeLines gives 9 - 1 = 8 gaps, so a 200-pixel row gets lineSpace 25 and line slot 8
        // lies on the bottom edge.
        lineSpace = rollHeight/mergedLines;
        // The arithmetic is done in int before widening to double, so width 1000 gives (1000 - 200
        // - 100) / 3 = 233.
        measureSpace = (rollWidth - LEFT_START - PADING_LEFT)/3;
        // a row that has no picker yet (NoteBlockView's rows past the picker's size) has no notes
        // to place
        if (linePicker != null)
            pulsesPerPixel = linePicker.getMidiFile().getTime().getMeasure()/measureSpace;
        
        setMeasuredDimension(screenwidth, screenheight);
        
        invalidate();
    }
    

    public void update() {
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {

        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0x37, 0x37, 0x37));
        
        paint.setStyle(Paint.Style.STROKE);

        int start1 = BUTTOM_LINES;
        int stop = REAL_LINES + BUTTOM_LINES - 1;
        int i = 0;

        for(i = 0; i < NUM_LINES; i++) {

            int top = i * lineSpace;
            // Only slots 2 to 6 get a visible color; the others are drawn with a fully transparent
            // color and leave no mark.
            if(inRange(i, start1, stop)) {
                paint.setColor(gray3);
            } else {
                paint.setColor(Color.parseColor("#00000000"));
            }
            canvas.drawLine(PADING_LEFT, top, rollWidth - PADING_LEFT, top, paint);
        }

        paint.setColor(gray3);
        i = 0;
        while(i < 3)
        {
            int left = (int) (LEFT_START +  (i++ * measureSpace));
            // Bars run from slot 2 to slot 6: with lineSpace 25 and height 200 that is y 50 to
            // 150.
            canvas.drawLine(left, lineSpace * 2,
                    left, rollHeight - lineSpace * 2, paint);
        }

        paint.setColor(gray3);
        canvas.drawLine(PADING_LEFT, 0, PADING_LEFT, rollHeight, paint);
        canvas.drawLine(rollWidth - PADING_LEFT, 0, rollWidth - PADING_LEFT, rollHeight, paint);


        if(linePicker != null && linePicker.getNotes() != null) {
            for (Note name : linePicker.getNotes()) {
                drawNote(name, canvas);
            }
        } else {
        	Log.d("novanul", "linpker = " +getPageNo());
        }
        
        String text = "";
        if (gf == 0) {
            text = "G:";
        } else {
            text = "F:";
        }

        canvas.drawText(text, 0, text.length(), PADING_LEFT, rollHeight/2, paint);
        
        text = "pageNo: " + pageNo;
        canvas.drawText(text, 0, text.length(), PADING_LEFT, TEXT_SIZE, paint);
    }

    public void drawNote(Note name, Canvas canvas) {
        RectF rectF = new RectF();
        Log.d("starttime", "curPulse =" + name.start + "leftStart = " + linePicker.getNote(0).start);
        // x is the note's pulse offset from the start of this page (getLinePulse times pageNo),
        // scaled to pixels and moved right of LEFT_START.
        int left = (int) ((name.start - linePicker.getLinePulse() * pageNo)/pulsesPerPixel + LEFT_START);
        int right = (int) (left + 28.5f);
        // A note is skipped only when both edges fall outside 0..rollWidth, so a partly visible
        // note still draws.
        if(!inRange(left, 0, rollWidth) && !inRange(right, 0, rollWidth)) {
            return;
        }

        if (gf == 0) {
            // The oval is lineSpace/2 tall, and each step of fix raises it by half a line space
            // using int math. For the G layout, tone 60 gives fix 0, so with lineSpace 25 the top
            // is 175 - 9.5 = 165.5.
            rectF.set(left, lineSpace * 7 - 9.5f - fix(name.tone) * lineSpace / 2,
                    right, lineSpace * 7 - 9.5f - fix(name.tone) * lineSpace / 2 + lineSpace / 2);
        } else {
            // The F layout measures from y 0 instead, so tone 60 starts at -9.5 and lower tones
            // move down the row.
            rectF.set(left, -9.5f - fix(name.tone) * lineSpace / 2,
                    right, -9.5f - fix(name.tone) * lineSpace / 2 + lineSpace / 2);
        }

        paint.setColor(gray1);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawOval(rectF, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(gray3);
        canvas.drawText(MidiNote.getNotenName(name.tone), rectF.left + 3.8f, rectF.bottom - 1.9f, paint);
    }

    /**
     * Turns a tone into a step count from MIC: remainders 1, 3, 6, 8 and 10 share the step of the
     * remainder below, and each 12 tones add 7. For example, 64 gives 2, 72 gives 0 + 7 = 7, and
     * 59 gives 6 + 0 - 7 = -1.
     */
    public static int fix(int tone) {
        int modt = 0;
        int fixt = 0;
        int[] adjust = new int[12];
        adjust[2] = 1;
        adjust[3] = 1;
        adjust[4] = 2;
        adjust[5] = 3;
        adjust[6] = 3;
        adjust[7] = 4;
        adjust[8] = 4;
        adjust[9] = 5;
        adjust[10] = 5;
        adjust[11] = 6;

        modt = tone % adjust.length;
        fixt = adjust[modt];

        int num = (tone - MIC)/12;
        fixt += num * 7;
        // Integer division truncates toward zero, so tones below 60 that are not whole octaves
        // below it (59 gives num 0, 47 gives -1) need the extra -7; 48 gives -1 exactly.
        if(tone < MIC && (tone - MIC) % 12 != 0) {
            fixt -= 7;
        }
        return fixt;
    }


    public static boolean inRange(int num, int lower, int upper) {
        return num >= lower && num <= upper;
    }

    /**
     * Counts the gaps between the lines as the sum minus one, or 0 when the sum is 0 or 1.
     */
    private int mergeLines(int ...lines) {
        int total = 0;
        for (int i = 0; i < lines.length; i++) {
            total += lines[i];
        }

        if(total > 1)  {
            total = total - 1;
        } else {
            total = 0;
        }
        return total;
    }


	@Override
	public void setNotePicker(NotePickAble notePicker) {
		// Any NotePickAble other than a LinePicker makes this cast throw ClassCastException.
		// update only redraws and leaves pulsesPerPixel as the last measure set it.
		linePicker = (LinePicker)notePicker;
        update();
	}

	public void setPageNo(int notePicker) {
		pageNo = notePicker;
	}
	
	public int getPageNo() {
		return pageNo;
	}
}
