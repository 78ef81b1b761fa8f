/*
 * Represents one rectangular block of a pixel array and measures its content once, at
 * construction. Pixels whose luminance is above minDensity are collected, and their summed
 * luminance over the block area becomes the density. isDense and CellClusterer's connection test
 * compare that density with the shared minDensity.
 */
package com.evnoro.news.horoscope.impl;

import com.evnoro.news.horoscope.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class GridCell {
	private List<Point> points;
	private double density;
	/**
	 * Static and mutable, so one value serves every cell, the per-pixel test and both density
	 * tests.
	 */
	public static double minDensity = .023;
	private Point origin;
	private int rows;
	private int cols;
	private int[][] pixels;

	public GridCell(Point origin, int[][] pixels, int rows,
			int cols) {
		this.origin = origin;
		this.pixels = pixels;
		this.rows = rows;
		this.cols = cols;
		computeDensity();
	}

	private void computeDensity() {
		points = new ArrayList<Point>();
		double d = 0;

		try {
			// The loops stop at the array edges, but the divisor stays rows * cols, so a block
			// clipped at the image border gets a lower density.
			for (int i = origin.getX(); i < pixels.length && i < origin.getX() + rows; i++) {
				for (int j = origin.getY(); j < pixels[i].length && j < origin.getY() + cols; j++) {
					if (isDark(pixels[i][j])) {
						points.add(new Point(i, j, pixels[i][j]));
						d += BitmapUtils.luminance(pixels[i][j]);
					}
				}
			}
			// summed luminance of the dark pixels, spread over the whole cell area
			d = d / (double) (rows * cols);
		} catch (Exception ex) {
			// If scanning fails, density stays at its default 0 and points keeps whatever was
			// added before the failure.
			ex.printStackTrace();
			return;
		}
		try {
			density = d;
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public Point getOrigin() {
		return origin;
	}

	public int getRows() {
		return rows;
	}

	public int getCols() {
		return cols;
	}

	public List<Point> getPoints() {
		return points;
	}

	public double getDensity() {
		return density;
	}

	/**
	 * For 8x8 cells the second test needs at least sqrt(64) - 2 = 6 collected pixels.
	 */
	public boolean isDense() {
		return density > minDensity
				&& points.size() >= Math.sqrt(rows * cols) - 2;
	}

	private boolean isDark(int pixel) {
		return BitmapUtils.luminance(pixel) > minDensity;
	}
}
