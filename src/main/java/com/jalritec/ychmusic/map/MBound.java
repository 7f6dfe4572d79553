package com.jalritec.ychmusic.map;

/**
 * A latitude/longitude box given by its north-east (right top) and south-west (left bottom)
 * corners: the grid cell a map cluster gathers markers in.
 */
public class MBound {

	private double rightTopLat;
	private double rightTopLng;
	private double leftBottomLat;
	private double leftBottomLng;

	public MBound(double rightTopLat, double rightTopLng, double leftBottomLat, double leftBottomLng) {
		this.rightTopLat = rightTopLat;
		this.rightTopLng = rightTopLng;
		this.leftBottomLat = leftBottomLat;
		this.leftBottomLng = leftBottomLng;
	}

	public double getRightTopLat() {
		return rightTopLat;
	}

	public double getRightTopLng() {
		return rightTopLng;
	}

	public double getLeftBottomLat() {
		return leftBottomLat;
	}

	public double getLeftBottomLng() {
		return leftBottomLng;
	}
}
