/*
 * Groups grid cells into one region and keeps the region's bounding box in step as cells or whole
 * clusters are added. Each new instance takes the next id from a static counter, so resetCount()
 * must run before a new analysis for ids to restart at 1. ClusterMerger folds one cluster into
 * another through mergeFrom, which appends the other's cells and widens this box by the other's
 * box. sortFrames then orders the cells left to right by origin x.
 */
package com.evnoro.news.horoscope.impl.cluster;

import com.evnoro.news.horoscope.impl.GridCell;
import com.evnoro.news.horoscope.impl.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Cluster {

    protected ClusterType clusterType;

    /**
     * Shared across all instances; reset by resetCount() at the start of each analysis.
     */
    private static int clusterCount;

    /**
     * Minus one marks a bound that is not yet set, so the first cell added sets all four.
     */
    protected int xMin = -1;
    protected int xMax = -1;
    protected int yMin = -1;
    protected int yMax = -1;

    protected int frameCount;
    protected List<GridCell> frames = new ArrayList<>();
    protected final int color;

    protected int clusterId;

    /**
     * Ids start at 1 and are unique per analysis; ClusterMerger writes them back into its label
     * grid.
     */
    public Cluster() {
        clusterCount += 1;
        clusterId = clusterCount;

        // Integer division of 0xFF000000, which is -16777216 as a signed int, gives values that
        // shrink in size as ids grow: -55924 for id 1 and -27962 for id 2.
        color = 0xFF000000 / (clusterCount * 300);
    }

    public int getXMin() {
        return xMin;
    }

    public int getXMax() {
        return xMax;
    }

    public int getYMin() {
        return yMin;
    }

    public int getYMax() {
        return yMax;
    }


    public List<GridCell> getFrames() {
        return frames;
    }


    /**
     * Each cell widens the box as it is added, so the bounds cover the cells added so far.
     */
    public void addFrame(final GridCell frame) {
        frames.add(frame);
        updateBounds(frame);
    }


    /**
     * Merges the cluster with the passed cluster.
     *
     * @param otherCluster - cluster to merge
     */
    public void mergeFrom(Cluster otherCluster) {

        // Cells are appended without being measured again; instead the box grows by the other
        // cluster's box, which already covers those cells. The other cluster keeps its own list.
        for (GridCell otherFrame : otherCluster.getFrames()) {
            frames.add(otherFrame);
        }
        updateBounds(otherCluster);
    }

    public static void resetCount() {
        clusterCount = 0;
    }

    public int getClusterId() {
        return clusterId;
    }

    /**
     * Sorts frames in place and returns that same list. Cells with equal origin x compare as 0 and
     * keep their relative order, because Collections.sort is stable.
     */
    public List<GridCell> sortFrames() {
        Collections.sort(this.frames, new Comparator<GridCell>() {
            @Override
            public int compare(GridCell first, GridCell second) {
                return compareFrames(first, second);
            }

           public int compareFrames(GridCell frame1, GridCell frame2) {
               if (frame1.getOrigin().getX() == frame2.getOrigin().getX()) return 0;
               return frame1.getOrigin().getX() < frame2.getOrigin().getX() ? -1 : 1;
           }
        });

       return this.frames;
    }

    /**
     * The x extent grows by getRows() and the y extent by getCols(), so the max bounds are
     * exclusive. For an empty cluster, a cell at origin (10, 20) with 5 rows and 8 columns gives
     * xMin 10, xMax 15, yMin 20 and yMax 28.
     */
    private void updateBounds(GridCell frame) {
        if (xMin == -1 || frame.getOrigin().getX() < xMin) {
            xMin = frame.getOrigin().getX();
        }
        if (xMax == -1 || frame.getOrigin().getX() + frame.getRows() > xMax) {
            xMax = frame.getOrigin().getX() + frame.getRows();
        }
        if (yMin == -1 || frame.getOrigin().getY() < yMin) {
            yMin = frame.getOrigin().getY();
        }
        if (yMax == -1 || frame.getOrigin().getY() + frame.getCols() > yMax) {
            yMax = frame.getOrigin().getY() + frame.getCols();
        }
    }

    private void updateBounds(Cluster cluster) {
        if (xMin == -1 || cluster.getXMin() < xMin) {
            xMin = cluster.getXMin();
        }
        if (xMax == -1 || cluster.getXMax() > xMax) {
            xMax = cluster.getXMax();
        }
        if (yMin == -1 || cluster.getYMin() < yMin) {
            yMin = cluster.getYMin();
        }
        if (yMax == -1 || cluster.getYMax() > yMax) {
            yMax = cluster.getYMax();
        }
    }

    private List<Point> colorPixels;
    private double averagePixel;

    @Override
    public String toString() {
        return "Cluster{" +
                "xMin=" + xMin +
                ", xMax=" + xMax +
                ", yMin=" + yMin +
                ", yMax=" + yMax +
                ", noOfFrames=" + frameCount +
                ", clusterId=" + clusterId +
                ", clusterType=" + clusterType +
                ", frames=" + frames +
                ", color=" + color +
                ", colorPixels=" + colorPixels +
                ", averagePixel=" + averagePixel +
                '}';
    }

    public enum ClusterType {

        HORIZONTAL,
        VERTICAL
    }
}
