package com.jalritec.pianolearn.midi;

/**
 * Written note (and rest) values, shortest first.
 */
public enum NoteDuration {
	ThirtySecond, Sixteenth, Triplet, Eighth, DottedEighth, Quarter, DottedQuarter, Half, DottedHalf, Whole;

	/** The value's Chinese name, as the blackboard tells it; null gives an empty text. */
	public static String getPromt(NoteDuration duration) {
		if (duration == null) {
			return "";
		}
		switch (duration) {
		case ThirtySecond:
			return "三十二分音符";
		case Sixteenth:
			return "十六分音符";
		case Triplet:
			return "三连音";
		case Eighth:
			return "八分音符";
		case DottedEighth:
			return "附点八分音符";
		case Quarter:
			return "四分音符";
		case DottedQuarter:
			return "附点四分音符";
		case Half:
			return "二分音符";
		case DottedHalf:
			return "附点二分音符";
		default:
			return "全音符";
		}
	}
}
