/*
 * An engine Layer with no members or behavior of its own.
 */
package com.jalritec.pianolearn.gui;

import com.wiyun.engine.nodes.Layer;

public class ChooseLessonLayer extends Layer{

}
