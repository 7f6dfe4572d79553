/*
 * Declares a settings class that holds no fields or methods.
 */
package com.jalritec.pianolearn;

public class PianoSettings {
}
