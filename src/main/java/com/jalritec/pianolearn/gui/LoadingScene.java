/*
 * Shows a loading node with a hint label whose text can be changed.
 */
package com.jalritec.pianolearn.gui;

import com.wiyun.engine.nodes.Label;
import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Scene;

public class LoadingScene extends Scene {
	public Label getmHintLabel() {
		return mHintLabel;
	}

	private Label mHintLabel; 

	/**
	 * 构造方法
	 */
	public LoadingScene(Node loadingNode,Node label) {
		
		addChild(label);
		addChild(loadingNode);
		if (label instanceof Label)
			mHintLabel = (Label) label;

	}

	/**
	 * 更新加载提示信息
	 */
	public void updateLoadHintLabel(String name) {

		// Works only if the constructor's label was a Label; otherwise mHintLabel is null.
		mHintLabel.setText(name);

	}

}
