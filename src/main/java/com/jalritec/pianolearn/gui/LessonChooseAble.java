/*
 * Single callback telling the implementer which lesson id was chosen.
 */
package com.jalritec.pianolearn.gui;

public interface LessonChooseAble {

	public void onChoosed(long id);
}
