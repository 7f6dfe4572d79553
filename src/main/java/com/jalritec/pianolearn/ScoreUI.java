/*
 * Builds a vertical, centered panel for rating a song: a title label, a rating bar preset to five
 * stars and a submit button. The constructor creates all three views before adding them. The
 * getters hand the views out so callers can read the rating or attach a click listener to the
 * button.
 */
package com.jalritec.pianolearn;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalritec.pianolearn.market.BBLinearLayout;

public class ScoreUI extends BBLinearLayout {

    public Button getButton() {
        return button;
    }

    public TextView getTitle() {
        return title;
    }

    public RatingBar getRatingBar() {
        return ratingBar;
    }

    TextView title;
    RatingBar ratingBar;
    Button button;

    public ScoreUI(Context context){
        super(context);

                setGravity(Gravity.CENTER);

                setBackgroundResource(R.drawable.icon);
                setOrientation(LinearLayout.VERTICAL);
                title = new TextView(context);
                title.setText("为歌曲打分");

                ratingBar = new RatingBar(context);
                ratingBar.setRating(5.0f);

                button = new Button(context);
                button.setText("提交");

                // The call order fixes the vertical order: title on top, rating bar in the middle,
                // button at the bottom.
                addTitle();
                addRating();
                addButton();
    }


    private void addButton(){
        // Here -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height, so each child spans the
        // panel's width.
        LinearLayout.LayoutParams lp = new LayoutParams(-1,-2);
        button.setLayoutParams(lp);
        addView(button);
    }
    private void addTitle(){
        LinearLayout.LayoutParams lp = new LayoutParams(-1,-2);
        title.setLayoutParams(lp);
        addView(title);
    }

    private void addRating(){
        LinearLayout.LayoutParams lp = new LayoutParams(-1,-2);
        ratingBar.setLayoutParams(lp);
        addView(ratingBar);
    }


}
