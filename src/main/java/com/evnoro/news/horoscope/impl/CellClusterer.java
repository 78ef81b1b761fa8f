/*
 * Groups dense grid cells into clusters in one raster scan over a central window of the grid. Each
 * dense cell joins the cluster of a connected neighbour that has already been scanned, trying
 * left, then above, then a wider backward search; if none matches, it starts a new cluster.
 * Membership is kept in two places that must stay in step: clusterIds maps each cell position to
 * an id, with -1 for none, and clusters maps each id to its Cluster. Callers read both after
 * clusterCells has run.
 */
package com.evnoro.news.horoscope.impl;

import com.evnoro.news.horoscope.impl.cluster.Cluster;

import java.util.HashMap;
import java.util.Map;

public class CellClusterer {

	private final int clusterCap;
	private final int searchDepth;
	private final int searchWidth;
	private final GridCell[][] cells;
	private final int rows;
	private final int cols;
	/**
	 * Indexed [column][row] like cells; -1 means the cell belongs to no cluster, and every
	 * neighbour check tests for it.
	 */
	private final int[][] clusterIds;
	private final Map<Integer, Cluster> clusters = new HashMap<Integer, Cluster>();

	public CellClusterer(int clusterCap, int searchDepth, int searchWidth,
			GridCell[][] cells, int rows, int cols) {
		this.clusterCap = clusterCap;
		this.searchDepth = searchDepth;
		this.searchWidth = searchWidth;
		this.cells = cells;
		this.rows = rows;
		this.cols = cols;
		clusterIds = new int[cols][];
		initIds();
	}

	public void clusterCells() {
		// Only rows from 41% of the grid onward and columns from 8% up to just below 95% are
		// scanned; for example, 60 rows and 40 columns scan rows 24..59 and columns 3..37.
		// Row-major order means the left and upper neighbours have already been visited.
		for (int i = (int) (.41 * rows); i < rows; i++) {
			for (int j = (int) (.08 * cols); j < (int) (.95 * cols); j++) {

				// Any exception, such as a null cell slot, is printed and only that cell is
				// skipped.
				try {
					if (cells[j][i].isDense()) {
						// try to join the cluster of the cell at j - 1
						if (j > 0 && clusterIds[j - 1][i] != -1
								&& areConnected(cells[j][i], cells[j - 1][i])) {
							Cluster c = clusters.get(clusterIds[j - 1][i]);
							c.addFrame(cells[j][i]);
							clusterIds[j][i] = c.getClusterId();
							continue;
						}
						// then try the cluster of the cell at i - 1
						if (i > 0 && clusterIds[j][i - 1] != -1
								&& areConnected(cells[j][i], cells[j][i - 1])) {
							Cluster c = clusters.get(clusterIds[j][i - 1]);
							c.addFrame(cells[j][i]);
							clusterIds[j][i] = c.getClusterId();
							continue;
						}
						// Neither direct neighbour matched, so the wider search runs; it assigns
						// the id itself when it succeeds.
						if (!joinNeighbour(j, i)) {
							Cluster c = new Cluster();
							c.addFrame(cells[j][i]);
							clusterIds[j][i] = c.getClusterId();
							clusters.put(c.getClusterId(), c);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called as joinNeighbour(column, row), so here i is the column and j the row. It tries x in
	 * [0, searchDepth) columns back and y in [0, searchWidth) rows on either side, and returns at
	 * the first connected cell that already has a cluster.
	 */
	private boolean joinNeighbour(int i, int j) {
		for (int x = 0; x < searchDepth; x++) {
			for (int y = 0; y < searchWidth; y++) {
				try {
					// try the cell at (i - x, j - y)
					if (i > x
							&& j > y - 1
							&& clusterIds[i - x][j - y] != -1
							&& areConnected(cells[i][j], cells[i - x][j - y])) {
						Cluster c = clusters.get(clusterIds[i - x][j - y]);
						c.addFrame(cells[i][j]);
						clusterIds[i][j] = c.getClusterId();
						return true;
					}
					// try the cell at (i - x, j + y)
					if (i > x && j < clusterIds[0].length - y
							&& clusterIds[i - x][j + y] != -1
							&& areConnected(cells[i][j], cells[i - x][j + y])) {
						Cluster c = clusters.get(clusterIds[i - x][j + y]);
						c.addFrame(cells[i][j]);
						clusterIds[i][j] = c.getClusterId();
						return true;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Both densities must exceed GridCell.minDensity; then the pair links if their sum is above .8
	 * with a gap under .6, or if the gap alone is under .25. For example, 0.5 and 0.45 link (sum
	 * .95), while 0.1 and 0.4 do not (sum .5, gap .3).
	 */
	public boolean areConnected(GridCell cell1, GridCell cell2) {
		return cell1.getDensity() > GridCell.minDensity
				&& cell2.getDensity() > GridCell.minDensity
				&& (cell1.getDensity() + cell2.getDensity() > .8
						&& Math.abs(cell1.getDensity() - cell2.getDensity()) < .6 || Math
							.abs(cell1.getDensity() - cell2.getDensity()) < .25);
	}

	public Map<Integer, Cluster> getClusters() {
		return clusters;
	}

	/**
	 * Returns the internal array itself, so the caller sees the same ids the scan wrote.
	 */
	public int[][] getClusterIds() {
		return clusterIds;
	}

	private void initIds() {
		for (int i = 0; i < cols; i++) {
			clusterIds[i] = new int[rows];
			for (int j = 0; j < rows; j++) {
				clusterIds[i][j] = -1;
			}
		}
	}

}
