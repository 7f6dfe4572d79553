/*
 * Centers a child on this sprite when asked: with replace true, the node is anchored at its middle
 * and placed at half this sprite's width and height before it is attached.
 */
package com.jalritec.pianolearn.widget;

import com.wiyun.engine.nodes.Node;
import com.wiyun.engine.nodes.Sprite;
import com.wiyun.engine.opengl.Texture2D;

public class BlackBoard extends Sprite {

	public BlackBoard(Texture2D tex) {
		super(tex);
		setRelativeAnchorPoint(true);
	}

	public void addChild(Node node, boolean replace) {
		if(replace) {
			node.setAnchor(0.5f, 0.5f);
			node.setPosition(getWidth()/2, getHeight()/2);
		}
		super.addChild(node);
	}
}
