/*
 * Builds a layer with two buttons near the window's top-right corner, one for login and one for
 * registration, and forwards each press to the ControlListener given to the constructor. Both
 * buttons share the same nine-patch background and size and carry a centered black label from
 * string resources. The engine calls login() or register() by the method name passed to
 * Button.make.
 */
package com.jalritec.pianolearn.gui;

import com.jalritec.feeltraining.app.AppHelper;
import com.jalritec.pianolearn.R;
import com.wiyun.engine.nodes.Button;
import com.wiyun.engine.nodes.Director;
import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Layer;
import com.wiyun.engine.nodes.NinePatchSprite;
import com.wiyun.engine.opengl.Texture2D;
import com.wiyun.engine.types.WYColor3B;
import com.wiyun.engine.types.WYRect;
import com.wiyun.engine.types.WYSize;

public class LoginLayer extends Layer
{
	private ControlListener listener;
	
	public LoginLayer(ControlListener listener) {
		this.listener = listener;
		addLogin();
		addRegister();
	}

	private void addLogin() {
		final WYSize size = Director.getInstance().getWindowSize();
		NinePatchSprite mpb1d = NinePatchSprite.make(Texture2D.makePNG(
				R.drawable.button1_bg), WYRect.make(DP(6), DP(7), DP(7),
				DP(13)));
		NinePatchSprite mpb2d = NinePatchSprite.make(Texture2D.makePNG(
				R.drawable.button1_bg), WYRect.make(DP(6), DP(7), DP(7),
				DP(13)));
		mpb1d.setContentSize(AppHelper.scale2Ios_W(DP(159)),
				AppHelper.scale2Ios_W(DP(44)));
		mpb2d.setContentSize(AppHelper.scale2Ios_W(DP(159)),
				AppHelper.scale2Ios_W(DP(44)));
		// Normal and pressed states get separate sprite instances. The "login" string names the
		// public method below that the button invokes, so renaming login() means changing this
		// string too.
		Button btnLogin = Button.make(mpb1d, mpb2d, null, null, this,
				"login");
		// An anchor beyond 1 pushes the button left of and below its position. With button width w
		// and window width W, it spans W-2.1w to W-1.1w, leaving a 0.05w gap before the register
		// button, and its top sits 0.1 of its height below the window top.
		btnLogin.setAnchor(2.1f, 1.1f);
		btnLogin.setPosition(size.width, size.height);
		addChild(btnLogin);
		Label bLabel = Label.make(
				Director.getInstance().getContext()
						.getString(R.string.piano_login),
				AppHelper.px2dip(24f), null, false, getWidth());
		// centered text
		bLabel.setAlignment(1);
		bLabel.setColor(WYColor3B.make(0, 0, 0));
		bLabel.setPosition(btnLogin.getWidth() / 2, btnLogin.getHeight() / 2);
		btnLogin.addChild(bLabel);
	}
	
	private void addRegister() {
		final WYSize size = Director.getInstance().getWindowSize();
		NinePatchSprite mpb3d = NinePatchSprite.make(Texture2D.makePNG(
				R.drawable.button1_bg), WYRect.make(DP(6), DP(7), DP(7),
				DP(13)));
		NinePatchSprite mpb4d = NinePatchSprite.make(Texture2D.makePNG(
				R.drawable.button1_bg), WYRect.make(DP(6), DP(7), DP(7),
				DP(13)));
		mpb3d.setContentSize(AppHelper.scale2Ios_W(DP(159)),
				AppHelper.scale2Ios_W(DP(44)));
		mpb4d.setContentSize(AppHelper.scale2Ios_W(DP(159)),
				AppHelper.scale2Ios_W(DP(44)));
		Button btnRegist = Button.make(mpb3d, mpb4d, null, null, this,
				"register");
		// Spans W-1.05w to W-0.05w, so this button is the rightmost of the two.
		btnRegist.setAnchor(1.05f, 1.1f);
		btnRegist.setPosition(size.width, size.height);
		addChild(btnRegist);
		Label bLabel1 = Label.make(
				Director.getInstance().getContext()
						.getString(R.string.piano_regist),
				AppHelper.px2dip(24f), null, false, getWidth());
		// centered text
		bLabel1.setAlignment(1);
		bLabel1.setColor(WYColor3B.make(0, 0, 0));
		bLabel1.setPosition(btnRegist.getWidth() / 2, btnRegist.getHeight() / 2);
		btnRegist.addChild(bLabel1);
	}
	
	float DP(float f) {
		return f;
	}
	
	public void login() {
		listener.startLogin();
	}

	public void register() {
		listener.startSineUp();
	}
}
