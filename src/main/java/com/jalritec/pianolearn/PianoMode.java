/*
 * Lists the four piano modes: freelearn, learn, free and show.
 */
package com.jalritec.pianolearn;

public enum PianoMode {
    freelearn,
    learn,
    free,
    show
}
