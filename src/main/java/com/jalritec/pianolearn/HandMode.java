/*
 * Three hand choices, read by song selection and track trimming.
 */
package com.jalritec.pianolearn;

public enum HandMode {
	right, left,hole;
}
