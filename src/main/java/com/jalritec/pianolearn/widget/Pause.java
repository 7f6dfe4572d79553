/*
 * An engine node that holds only public start and duration longs.
 */
package com.jalritec.pianolearn.widget;

import com.wiyun.engine.nodes.Node;

public class Pause extends Node{
	public long duration;
	public long start;
}
