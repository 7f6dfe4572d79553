/*
 * Lists three scene modes: lesson, play and fun, for a scene.
 */
package com.jalritec.pianolearn;

public enum SceneMode {
    lesson,
    play,
    fun
}
