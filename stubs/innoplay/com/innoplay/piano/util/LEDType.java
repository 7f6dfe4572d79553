/*
 * Stand-in for the innoplay piano SDK's LED commands: all key lights on or off.
 */
package com.innoplay.piano.util;

public enum LEDType {
	TYPE_ALL_OPEN,
	TYPE_ALL_CLOSE
}
