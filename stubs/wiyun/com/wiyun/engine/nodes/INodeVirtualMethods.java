/*
 * Stand-in for the WiYun engine's INodeVirtualMethods: the Java callbacks a node can take over.
 * The stand-in calls jOnEnter / jOnEnterTransitionDidFinish when the node joins the running scene
 * and jOnExit when it leaves it; jDraw is never called, since nothing renders.
 */
package com.wiyun.engine.nodes;

public interface INodeVirtualMethods {

	void jDraw();

	void jOnEnter();

	void jOnExit();

	void jOnEnterTransitionDidFinish();
}
