/*
 * Builds the side control panel. A top row of collection, market and gift buttons sits over a
 * background strip that shows the total score, with a column of lesson, song, play and next
 * buttons below it. Each button calls the method of this layer named in its Button.make call, and
 * most of those forward to the ControlListener given in the constructor. Play and next start
 * hidden and are shown or hidden by the lesson and song choice callbacks.
 */
package com.jalritec.pianolearn.gui;

import android.content.Context;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.MyApp;
import com.jalritec.pianolearn.R;
import com.jalritec.pianolearn.db.ScoreKeeper;
import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYSize;

public class ControlLayer extends Layer implements ControlListener,
		LessonChooseAble,OnSongChoosedListener {
	ControlListener listener;

	Button play;
	Button lessonList;
	Button songList;
	Button collection;
	Label score;
	Sprite bg;
	Button setting;
	Button next;
	Button market;
	Button gift;
	
	

	public ControlLayer(ControlListener listener) {

		this.listener = listener;
		// initnew must run first: init places lessonList under the collection button, and
		// freshScore writes to the score label, and initnew creates both.
		initnew();
		init();
		freshScore();
	}
	
	private void initnew(){
		WYSize s = Director.getInstance().getWindowSize();
		
		bg = Sprite.make(R.drawable.button_di);
		collection = Button.make(R.drawable.shoucang1,
				R.drawable.shoucang2, this, "chooseSong");
		market = Button.make(R.drawable.songlist1, R.drawable.songlist2, this,
				"market");
		gift = Button.make(R.drawable.gift1, R.drawable.gift2, this, "gift");
		score = Label.make("分数", 20);
		score.setColor(WYColor3B.make(0, 0xCC, 0XE4));
		
		AppHelper.scale2ios(collection);
		AppHelper.scale2ios(market);
		AppHelper.scale2ios(gift);
		AppHelper.scale2ios(score);
		AppHelper.scale2ios(bg);

		bg.setAnchor(0, 1);
		collection.setAnchor(0, 1);
		market.setAnchor(0, 1);
		gift.setAnchor(0, 1);
		score.setAnchor(1, 0.5f);

		collection.setPosition(0, s.height);
		bg.setPosition(0, s.height);
		// The top row runs left to right, each button starting where the previous one's scaled
		// width ends.
		market.setPosition(collection.getWidth() * collection.getScaleX(), s.height);
		gift.setPosition(market.getPositionX() + market.getWidth() * market.getScaleX(), s.height);
		// The score is right-aligned 5 scaled units inside the background's right edge and
		// centered on its height.
		score.setPosition(bg.getWidth()*bg.getScaleX() - AppHelper.scale2Ios_W(5), s.height - bg.getHeight()*bg.getScaleY() * 0.5f);
		
		addChild(bg);
		addChild(collection);
		addChild(market);
		addChild(gift);
		addChild(score);
	}

	private void init() {

		WYSize s = Director.getInstance().getWindowSize();

		lessonList = Button.make(R.drawable.lessonlist1,
				R.drawable.lessonlist2, this, "chooseLesson");
		next = Button.make(R.drawable.next1, R.drawable.next2, this, "next");
		play = Button.make(R.drawable.play1, R.drawable.play2, this, "play");
		songList = Button.make(R.drawable.songlist1, R.drawable.songlist2,
				this, "chooseSong");
		setting =Button.make(R.drawable.set1, R.drawable.set2, this, "onsetting");

		
		AppHelper.scale2ios(lessonList);
		AppHelper.scale2ios(next);
		AppHelper.scale2ios(play);
		AppHelper.scale2ios(songList);
		AppHelper.scale2ios(setting);
		
		lessonList.setAnchor(0, 1);
		next.setAnchor(0, 0);
		play.setAnchor(0, 1);
		songList.setAnchor(0, 1);
		setting.setAnchor(0, 0);

		lessonList.setPosition(0, s.height - collection.getHeight()*collection.getScaleY());
		// Bottom-anchored at 34.375% of the window height, e.g. 220 in a 640-high window; next and
		// setting share this spot.
		next.setPosition(0, s.height * 0.34375f);
		setting.setPosition(0, s.height * 0.34375f);
		
		// Each button sits 1 unit below the bottom of the one above, measured with that button's
		// unscaled height.
		songList.setPosition(0, lessonList.getPositionY() - lessonList.getHeight() -1);
		play.setPosition(0, songList.getPositionY() - songList.getHeight() -1);

		addChild(lessonList);
		addChild(next);
		addChild(play);
		addChild(songList);
		addChild(setting);
		
		// Only lessonList shows at first; the choice callbacks reveal the rest.
		setting.setVisible(false);
		next.setVisible(false);
		play.setVisible(false);
		songList.setVisible(false);
	}

	@Override
	public void next() {
		listener.next();
	}

	@Override
	public void play() {
		listener.play();
	}

	@Override
	public void chooseLesson() {
		listener.chooseLesson();
		// Picking a lesson again hides play and next until onChoosed reports a choice.
		next.setVisible(false);
		play.setVisible(false);
	}

	@Override
	public void chooseSong() {
		listener.chooseSong();
	}
	@Override
	public void market() {
		listener.market();
	}
	
	@Override
	public void gift() {
		listener.gift();
	}

	@Override
	public void onChoosed(long id) {
		// A chosen lesson can be played or skipped to the next.
		next.setVisible(true);
		play.setVisible(true);
	}

	@Override
	public void OnSongChoosed() {
		// A chosen song can only be played, so next stays hidden.
		play.setVisible(true);
		next.setVisible(false);
	}

	@Override
	public void vip() {
	}

	@Override
	public void onsetting() {
		listener.onsetting();
	}

	@Override
	public void startLogin() {
	}

	@Override
	public void startSineUp()  {
	}

	static final float devide = 1f;
	static final float padding = 0f;
	static final float topPadding = 30f;
	

	public void freshScore() {
		Context context = Director.getInstance().getContext();
		// Falls back to the application context when the Director has none. If both are missing,
		// the label keeps its old text.
		if (context == null) {
			context = MyApp.getInstance().getContext();
		}
		if (context != null) {
			score.setText(context.getString(
					R.string.piano_lesson_text_total_score,
					ScoreKeeper.getScore(context)));
		}
	}

}
