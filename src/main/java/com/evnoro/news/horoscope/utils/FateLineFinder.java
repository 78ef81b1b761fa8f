/*
 * Picks one palm line from clusters near a reference point, working in pixel coordinates.
 * findFateLines scans a window of the palm cluster grid, drops clusters with too few frames, and
 * extracts a point line from each remaining cluster on two threads. findBestFateLine then keeps
 * the lines that pass filterFateLines and isCandidate, scores each with scoreFateLine, and returns
 * the highest, or null when none qualifies.
 */
package com.evnoro.news.horoscope.utils;

import android.graphics.Bitmap;

import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FateLineFinder {

    /**
     * Keeps a cluster only when it has more than 14 points, its topmost and bottommost points lie
     * less than half the inner length of pixelGrid above and below reference.getY(), and its
     * x-span exceeds 15 pixels; empty clusters are skipped before any index is read.
     */
    public static List<PointCollection> filterFateLines(List<PointCollection> clustersList, Point reference, int[][] pixelGrid) {
        List<PointCollection> filteredFateLines = new ArrayList<>();
        for(PointCollection iCluster: clustersList) {
            if(iCluster.getPoints().size()==0)continue;

            boolean valid = true;
            List<Point> temp = new ArrayList<>();
            temp.addAll(iCluster.getPoints());
            LineUtils.sortByY(temp);

            if (reference.getY()-temp.get(0).getY() < pixelGrid[0].length/2 && temp.get(temp.size()-1).getY() - reference.getY() < pixelGrid[0].length/2 &&temp.size()>14) {
                valid = true;
            } else {
                valid = false;
            }
            LineUtils.sortByX(temp);
            if (valid && temp.get(temp.size()-1).getX()-temp.get(0).getX()>15) {
                valid= true;
            } else {
                valid = false;
            }

            if(valid)filteredFateLines.add(iCluster);
        }


        return filteredFateLines;
    }
    public static PointCollection findBestFateLine(List<PointCollection> clustersList, Point reference, int[][] pixelGrid, int startX, int endX) {

        List<PointCollection> filteredList = filterFateLines(clustersList, reference, pixelGrid);
        PointCollection bestCluster = null;
        double maxScore = Integer.MIN_VALUE;

        // Example: startX 0, endX 600 and reference x 200 give minX = 200 + 600/30 = 220, the
        // bound passed to getClampedLength.
        int minX = reference.getX() + (endX - startX)/30;

        for (PointCollection iPoints : filteredList) {
            double length = LineUtils.getClampedLength(iPoints, minX, startX);
            double slope = LineUtils.getSlope(iPoints);
            int yOffset = LineUtils.getYOffsetAt40(iPoints, reference);
            int midXOffset = LineUtils.getMidpointOffset(iPoints, reference, startX);
            // The median point by x sets an extra offset penalty: more than 8 pixels right of the
            // reference adds 16, up to 8 right adds 10, less than 10 left adds 4, and farther left
            // adds nothing.
            List<Point> xSorted = LineUtils.getSortedByX(iPoints);
            // Penalize lines whose middle lies to the right of the reference point
            if (xSorted.get(xSorted.size()/2).getX() > reference.getX() + 8) {
                midXOffset += 16;
            } else if (xSorted.get(xSorted.size()/2).getX() > reference.getX()) {
                midXOffset += 10;
            } else if (xSorted.get(xSorted.size()/2).getX() > reference.getX() - 10) {
                midXOffset += 4;
            }
            double density = LineUtils.getDensity(iPoints, length);
            double averageStrength = LineUtils.getAverageStrength(iPoints);

            boolean isCandidate = isCandidate(length, slope);

            if (isCandidate) {
                double localScore = scoreFateLine(length, averageStrength, slope, yOffset, midXOffset, density);
                if (localScore > maxScore)  {
                    bestCluster = iPoints;
                    maxScore = localScore;
                }
            }
        }

        // With no candidate, bestCluster stays null and null is returned, so callers must check
        // for it.
        if (bestCluster == null || bestCluster.getPoints().size()<=5) {
            System.out.println("No fate line found");
        }

        return bestCluster;
    }

    private static boolean isCandidate(double length, double slope) {
        return length > 5 && slope<0.8 && slope>-1.8;
    }


    /**
     * Builds the raw line list that findBestFateLine later filters and scores. Grid columns index
     * x and rows index y, and each cell holds a cluster id or -1. Any exception is printed, and
     * the lines collected so far are returned.
     */
    public static List<PointCollection> findFateLines(Point reference, int faceWidth, int[][] pixelGrid, Bitmap image,
                                                      int[][] palmClusterGrid, int palmClusterW, int palmClusterH,
                                                      Map<Integer, Cluster> palmClusters, int minX, int maxX, int minY, int threshold, boolean flipped){
        List<PointCollection> probableFateLines = Collections.synchronizedList(new ArrayList<PointCollection>());
        try {
            Map<Integer, Cluster> filteredPalmClusters = new HashMap<>();

            int endX = reference.getX()/palmClusterW - 1;

            // minY is divided by the cell height before scaling, so minY 100 with cells of 10
            // gives row 10 * 1.1 = 11.
            int startY = (int)(1.1*(minY/palmClusterH));
            int endY = reference.getY()+ 3*faceWidth/10;
            endY/=palmClusterH;

            int total = 0;
            int startX;
            // The start column moves one cell left only when it is beyond column 2, so it stays at
            // 2 or more in that case and is never pushed below zero.
            if (minX/palmClusterW>2) {
                startX = minX/palmClusterW - 1;
            } else {
                startX = minX/palmClusterW;
            }
            for ( int i = startX; i < endX; i++) {
                for (int j = startY; j < endY; j++) {
                    // Each distinct cluster id is counted once, so total is the number of clusters
                    // touching the window.
                    if (palmClusterGrid[i][j] != -1 && !filteredPalmClusters.keySet().contains(palmClusterGrid[i][j])) {
                        total++;
                        Cluster iCluster = palmClusters.get(palmClusterGrid[i][j]);
                        filteredPalmClusters.put(palmClusterGrid[i][j], iCluster);
                    }
                }
            }
            // The frame threshold grows with crowding: a total of 120 gives 4, so clusters with
            // fewer than 4 frames are dropped, while 40 or fewer clusters keep everything.
            int minClusterHeight = total>200?7:total>150?5:total>100?4:total>80?3:total>40?2:0;
            // Keys are gathered first and removed afterwards, because removing inside the keySet
            // loop would throw ConcurrentModificationException.
            List<Integer> invalid = new ArrayList<>();
            for (Integer iKey : filteredPalmClusters.keySet()) {
                if (filteredPalmClusters.get(iKey).getFrames().size() < minClusterHeight) invalid.add(iKey);
            }
            for (Integer i : invalid) {
                filteredPalmClusters.remove(i);
            }
            System.out.println("No of head line clusters: " + filteredPalmClusters.size());

            // The keys are copied into an array so both threads can index disjoint halves; with an
            // odd count, the second half gets the extra key.
            final Integer[] arr = new Integer[filteredPalmClusters.keySet().size()];
            filteredPalmClusters.keySet().toArray(arr);
            final Map<Integer, Cluster> clusters = filteredPalmClusters;

            // Each thread extracts lines from one half of the clusters
            Runnable firstHalf = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < arr.length/2; i++) {
                        Cluster cluster = clusters.get(arr[i]);
                        // sortFrames is called on each cluster before extractLine reads it; each
                        // key falls in exactly one half, so no cluster is touched by both threads.
                        cluster.sortFrames();
                        PointCollection points = LineUtils.extractLine(cluster, pixelGrid, image,
                                minX, (maxX - minX)/6 + reference.getX(), minY,
                                reference, faceWidth, threshold,
                                LineUtils.LineType.HEAD_LINE, flipped);
                        // Lines of 5 or fewer points are discarded; the synchronized list lets
                        // both threads add concurrently.
                        if (points.getPoints().size() > 5) {
                            probableFateLines.add(points);
                        }
                    }
                }
            };

            Thread firstThread = new Thread(firstHalf);

            Runnable secondHalf = new Runnable() {
                @Override
                public void run() {
                    for (int i = arr.length / 2; i < arr.length; i++) {
                    Cluster cluster = clusters.get(arr[i]);
                    cluster.sortFrames();
                    PointCollection points = LineUtils.extractLine(cluster, pixelGrid, image,
                            minX, (maxX - minX)/6 + reference.getX(), minY,
                            reference, faceWidth, threshold,
                            LineUtils.LineType.HEAD_LINE, flipped);
                    if (points.getPoints().size() > 5) {
                        probableFateLines.add(points);
                    }
                }
                }
            };
            Thread secondThread = new Thread(secondHalf);
            firstThread.start();
            secondThread.start();
            firstThread.join();
            secondThread.join();

            System.out.println("Probable fate lines: "+ probableFateLines.size());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return probableFateLines;
    }

    /**
     * Higher is better: length, average strength and density add to the score, while slope away
     * from -0.2, vertical offset and x offset subtract from it.
     */
    private static double scoreFateLine(double length, double strength, double slope, int yOffset, int xOffset, double density) {
        if (yOffset > 55) yOffset+=30;
        else if (yOffset > 45) yOffset +=10;
        else if (yOffset > 35) yOffset +=6;
        // Negative offsets become positive, with a steeper weight past -15: -20 becomes -16, then
        // |-16 * 3.2| = 51.
        if (yOffset < -15) {
            yOffset += 4;
            yOffset = (int) (Math.abs(yOffset * 3.2));
        } else if (yOffset < 0) {
            yOffset += 2;
            yOffset = Math.abs(yOffset);
        }

        // For offsets above 4, 8 is subtracted before squaring: 51 gives 43 squared times 0.01065,
        // about 19.7 points lost.
        double score = (length - 5) * 1.6  + 75 * strength -
                ((1) * (Math.pow(Math.abs(slope + 0.2) * 4, 2))) -
                ((0.01065) * ((Math.pow(Math.abs(yOffset) > 4 ? Math.abs(yOffset) - 8 : Math.abs(yOffset), 2)))) -
                (1.1 * xOffset) +
                (5 * density);
        return score;
    }
}
