/*
 * Joins neighbouring clusters on a label grid in which each cell holds a cluster id, or -1 for no
 * cluster, and then hands the merged grid to the fate and heart line finders. run() scans rows in
 * order over the middle band of columns. For each labelled cell it tries the cell one row up, else
 * the cell one column left, else a small window, and merges when canMerge accepts the pair. A
 * merge widens the surviving cluster and relabels every cell of the absorbed one, so the labels
 * grid and the Cluster objects in the map change in place.
 */
package com.evnoro.news.horoscope.impl.cluster;

import android.graphics.Bitmap;

import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.utils.FateLineFinder;
import com.evnoro.news.horoscope.utils.HeartLineFinder;

import java.util.List;
import java.util.Map;

/**
 * Merges neighbouring clusters and determines lines from the result.
 */
public class ClusterMerger {

    private Map<Integer, Cluster> clusters;
    private final int cellHeight;
    private int[][] labels;
    private final int maxGap;
    private final int maxX;
    private int minY;
    private int maxY;

    private final int cellWidth;
    /**
     * These set the window for mergeWithNeighbour: row offsets 0 and 1 back, and column offsets 0
     * and 1 to either side.
     */
    private final int searchX = 2, searchY = 2;

    private final int minX;
    private final int[][] pixelGrid;
    private final boolean inverted;

    /**
     * Set up details required to calculate merges
     */
    public ClusterMerger(Map<Integer, Cluster> clusters, final int[][] labels, final int[][] pixelGrid,
                         final int minX, final int maxX, final int minY, final int maxY,
                         final int cellWidth, final int cellHeight, boolean inverted) {
        this.maxGap = 30;
        this.minX = minX;
        this.clusters = clusters;
        // The arrays and the map are kept by reference, so run() edits the caller's labels grid
        // and clusters.
        this.labels = labels;
        this.pixelGrid = pixelGrid;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.inverted = inverted;
    }

    /**
     * Looks at earlier rows near (x, y) and merges the current cluster into the first one canMerge
     * accepts. Returns that cluster, or null if none qualify. Out-of-range indexes are caught and
     * logged, so the scan carries on.
     */
    private Cluster mergeWithNeighbour(final int x, final int y) {
        // When i and j are both 0 and x is above 0, the first test picks the current cell itself,
        // and canMerge rejects that pair. The branch that looks to the right runs only when the
        // first test fails for that offset.
        for (int i = 0; i < searchX; i++) {
            for (int j = 0; j < searchY; j++) {
                try {
                    // The test y > j - 1 keeps y - j at or above 0.
                    if (x > i && y > j - 1 && labels[x - i][y - j] != -1) {

                        Cluster neighbourLabelledCluster = clusters.get(labels[x - i][y - j]);
                        Cluster currentCluster = clusters.get(labels[x][y]);

                        if (canMerge(neighbourLabelledCluster, currentCluster)) {
                            neighbourLabelledCluster.mergeFrom(currentCluster);
                            // Every cell of the absorbed cluster takes the new id; the absorbed
                            // cluster stays in the map.
                            relabel(labels[x][y], neighbourLabelledCluster.getClusterId());
                            return neighbourLabelledCluster;
                        }
                    } else if (x > i && y < labels[0].length - j && labels[x - i][y + j] != -1) {
                        Cluster neighbourLabelledCluster = clusters.get(labels[x - i][y + j]);
                        Cluster currentCluster = clusters.get(labels[x][y]);

                        if (canMerge(neighbourLabelledCluster, currentCluster)) {
                            neighbourLabelledCluster.mergeFrom(currentCluster);
                            relabel(labels[x][y], neighbourLabelledCluster.getClusterId());
                            return neighbourLabelledCluster;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void run() {
        mergeRegions();
    }

    /**
     * Relabels every cell holding the id from with the id to, so an absorbed cluster is not merged
     * again.
     */
    private void relabel(int from, int to) {
        // Each merge costs one full pass over the grid, rows times columns.
        for (int[] column : labels) {
            for (int k = 0; k < column.length; k++) {
                if (column[k] == from) column[k] = to;
            }
        }
    }

    /**
     * Both finders read labels and clusters as they stand, so run() must come first for them to
     * see merged clusters.
     */
    public List<PointCollection> scanLines(final Point origin, int noOfLines, Bitmap bm, int threshold) {
        return FateLineFinder.findFateLines(origin, noOfLines, pixelGrid, bm, labels, cellWidth, cellHeight, clusters, minX, maxX, minY, threshold, inverted);
    }

    public List<PointCollection> traceLines(final Point origin, int noOfLines, Bitmap bm, int threshold) {
        return HeartLineFinder.findHeartLines(origin, noOfLines, pixelGrid, bm, labels, cellWidth, cellHeight, clusters, minX, maxX, minY, threshold, inverted);
    }

    private void mergeRegions() {
        int startY = 0, endY = 0;

        // Only a middle band of columns is scanned. With 100 columns, endY is 70 and startY is
        // round(21.0) = 21, so columns 21 to 69 are visited. The rounded long is turned into a
        // string and parsed back to an int.
        endY = (int) (labels[0].length * 0.7);
        startY = Integer.parseInt(""
                + Math.round((endY * 0.3)));

        for (int x = 0; x < labels.length; x++) {
            for (int y = startY; y < endY; y++) {
                try {
                    if (labels[x][y] != -1) {
                        // Only one neighbour is tried per cell. If the cell one row up is labelled
                        // but canMerge refuses, neither the left cell nor the window is tried.
                        if (x > 0 && labels[x - 1][y] != -1) {
                            Cluster neighbourLabelledCluster = clusters.get(labels[x - 1][y]);
                            Cluster currentCluster = clusters.get(labels[x][y]);

                            if (canMerge(neighbourLabelledCluster, currentCluster)) {
                                neighbourLabelledCluster.mergeFrom(currentCluster);
                                relabel(labels[x][y], neighbourLabelledCluster.getClusterId());
                            }
                        } else if (y > 0 && labels[x][y - 1] != -1) {
                            Cluster neighbourLabelledCluster = clusters.get(labels[x][y - 1]);
                            Cluster currentCluster = clusters.get(labels[x][y]);

                            if (canMerge(neighbourLabelledCluster, currentCluster)) {
                                neighbourLabelledCluster.mergeFrom(currentCluster);
                                relabel(labels[x][y], neighbourLabelledCluster.getClusterId());
                            }
                        } else {
                            mergeWithNeighbour(x, y);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A merge needs two distinct objects (Cluster does not override equals, so this compares
     * identity), each less than 35 tall in y, and both cross-distances between one cluster's yMin
     * and the other's yMax under 35. For example, spans 10..20 and 25..40 have heights 10 and 15
     * and distances 30 and 5, so the pair passes.
     */
    private boolean canMerge(Cluster cluster, Cluster otherCluster) {
        int MAX_PX_HEIGHT = 35;

        return !cluster.equals(otherCluster)
                && (cluster.getYMax() - cluster.getYMin() < MAX_PX_HEIGHT
                    && otherCluster.getYMax() - otherCluster.getYMin() < MAX_PX_HEIGHT
                    && Math.max(Math.abs(cluster.getYMin() - otherCluster.getYMax()), Math.abs(otherCluster.getYMin() - cluster.getYMax())) < MAX_PX_HEIGHT);
    }
}
