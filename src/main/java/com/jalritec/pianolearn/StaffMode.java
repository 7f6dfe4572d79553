/*
 * Lists the three staff modes a caller can pick: GMode, FMode and Normal.
 */
package com.jalritec.pianolearn;

public enum StaffMode{
	GMode,
	FMode,
	Normal
}
