/*
 * Finds the heart line among palm clusters near a reference point. findHeartLines scans a grid
 * window around and to the right of the reference, drops thin clusters, extracts a point line per
 * cluster on two threads, and runs filterHeartLines over the result. findBestHeartLine scores
 * those lines with scoreHeartLine after the isCandidate check and returns the best one, or an
 * empty collection when none passes.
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

public class HeartLineFinder {
    /**
     * Requires more than 13 points, with top and bottom less than half the inner length of
     * pixelGrid from reference.getY(); then, after sorting by x, the median point must be less
     * than 22 pixels left of the reference, the fourth-from-last point more than 8 to its right,
     * and the x-span over 20.
     */
    public static List<PointCollection> filterHeartLines(List<PointCollection> clustersList, Point reference, int[][] pixelGrid) {
        List<PointCollection> filteredHeartLines = new ArrayList<>();
        for(PointCollection iCluster: clustersList) {

            boolean valid = true;
            List<Point> temp = new ArrayList<>();
            temp.addAll(iCluster.getPoints());
            LineUtils.sortByY(temp);

            if (reference.getY()-temp.get(0).getY() < pixelGrid[0].length/2 && temp.get(temp.size()-1).getY() - reference.getY() < pixelGrid[0].length/2 &&temp.size()>13) {
                valid = true;
            } else {
                valid = false;
            }
            LineUtils.sortByX(temp);

            if(valid) {
                int midXOffset = temp.get(temp.size()/2).getX() - reference.getX();
                // size()-4 cannot go below 10 here, since only lists of more than 13 points reach
                // this step.
                int endXOffset = temp.get(temp.size()  - 4).getX() - reference.getX();
                if (midXOffset > -22 && endXOffset >8 && temp.get(temp.size() - 1).getX() - temp.get(0).getX() > 20)
                    valid = true;
                else
                    valid=false;
            }
            if(valid)filteredHeartLines.add(iCluster);

        }


        return filteredHeartLines;
    }
    public static PointCollection findBestHeartLine(List<PointCollection> clustersList, Point reference, int[][] pixelGrid, int startX, int endX) {
        // Because it starts from an empty collection rather than null, the method returns that
        // empty collection when no line passes isCandidate.
        PointCollection bestCluster = new PointCollection();
        double maxScore = Integer.MIN_VALUE;
        int minX = reference.getX();
        int distance = (endX-startX)/6;
        // The centre offset is measured against endX plus half the reference x: endX 600 and
        // reference x 200 give 700 to subtract.
        int xOffsetConst = endX + reference.getX()/2;
        for (PointCollection iPoints : clustersList) {
            double length = LineUtils.getLength(iPoints);
            double slope = LineUtils.getSlope(iPoints);
            int yOffset = LineUtils.getYOffsetAt40(iPoints, reference);
            int midXOffset = LineUtils.getCenterOffset(iPoints, reference) - xOffsetConst;
            double density = LineUtils.getDensity(iPoints, length);
            double averageStrength = LineUtils.getAverageStrength(iPoints);

            boolean isCandidate = isCandidate(length, slope);

            if (isCandidate) {
                double localScore = scoreHeartLine(length, averageStrength, slope, yOffset, midXOffset, density);
                if (localScore > maxScore)  {
                    bestCluster = iPoints;
                    maxScore = localScore;
                }
            }
        }

        if (bestCluster == null || bestCluster.getPoints().size()<=5) {
            System.out.println("No fate line found");
        }

        return bestCluster;
    }
    private static boolean isCandidate(double length, double slope) {
        // Heart lines must be longer than 19, a stricter bound than fate lines, with slope
        // strictly between -1.5 and 1.3.
        return length > 19 && slope<1.3 && slope>-1.5;
    }


    public static List<PointCollection> findHeartLines(Point reference, int faceWidth, int[][] pixelGrid, Bitmap image, int[][] palmClusterGrid, int palmClusterW, int palmClusterH, Map<Integer, Cluster> palmClusters, int minX, int maxX, int minY, int threshold, boolean flipped) {
        List<PointCollection> probableHeartLines = Collections.synchronizedList(new ArrayList<PointCollection>());
        try {
            Map<Integer, Cluster> filteredPalmClusters = new HashMap<>();


            int total = 0;
            // Rows run from one cell above (reference y - faceWidth) down to 0.4 faceWidth below
            // the reference; columns start four cells left of the reference column and stop before
            // maxX's column.
            int startX = reference.getX()/palmClusterW;
            int startY = (reference.getY()-faceWidth)/palmClusterH-1;
            int endY = (reference.getY()+ 4*faceWidth/10)/palmClusterH;
            for (int i = startX-4; i < maxX / palmClusterW; i++) {
                for (int j = startY; j < endY; j++) {
                    if (palmClusterGrid[i][j] != -1 && !filteredPalmClusters.keySet().contains(palmClusterGrid[i][j])) {
                        total++;
                        Cluster iCluster = palmClusters.get(palmClusterGrid[i][j]);
                        filteredPalmClusters.put(palmClusterGrid[i][j], iCluster);
                    }
                }
            }
            // Uses the same crowding thresholds as the fate search: a total of 90 needs at least 3
            // frames per cluster.
            int minClusterHeight = total>200?7:total>150?5:total>100?4:total>80?3:total>40?2:0;
            List<Integer> invalid = new ArrayList<>();
            for (Integer iKey : filteredPalmClusters.keySet()) {
                if (filteredPalmClusters.get(iKey).getFrames().size() < minClusterHeight) invalid.add(iKey);
            }
            for (Integer i : invalid) {
                filteredPalmClusters.remove(i);
            }

            System.out.println("No of heart line clusters: " + filteredPalmClusters.size());

            final Integer[] arr = new Integer[filteredPalmClusters.keySet().size()];
            filteredPalmClusters.keySet().toArray(arr);
            final Map<Integer, Cluster> clusters = filteredPalmClusters;
            // sharedLines aliases the synchronized list, so both threads append to the one object
            // that is filtered afterwards.
            final List<PointCollection> sharedLines = probableHeartLines;
            // Each thread extracts lines from one half of the clusters
            Runnable firstHalf = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < arr.length / 2; i++) {
                        Cluster cluster = clusters.get(arr[i]);
                        // Unlike the fate search, no sortFrames call comes before extraction, and
                        // the x window runs from an eighth of (maxX - minX) left of the reference
                        // up to maxX.
                        PointCollection points = LineUtils.extractLine(cluster, pixelGrid, image,
                                reference.getX() - (maxX-minX)/8, maxX, minY,
                                reference, faceWidth, threshold,
                                LineUtils.LineType.HEART_LINE, flipped);
                        // Lines need more than 4 points here, one fewer than the fate search
                        // requires.
                        if (points.getPoints().size() > 4) {
                            sharedLines.add(points);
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
                    PointCollection points = LineUtils.extractLine(cluster, pixelGrid, image,
                            reference.getX() - (maxX-minX)/8, maxX, minY,
                            reference, faceWidth, threshold,
                            LineUtils.LineType.HEART_LINE, flipped);
                    if (points.getPoints().size() > 4) {
                        sharedLines.add(points);
                    }
                }
                }
            };
            Thread secondThread = new Thread(secondHalf);
            firstThread.start();
            secondThread.start();
            firstThread.join();
            secondThread.join();

            // Filtering replaces the list with a new plain ArrayList, which is what the caller
            // receives.
            if(probableHeartLines.size()>0) {
                probableHeartLines = filterHeartLines(probableHeartLines, reference, pixelGrid);
            }


        } catch (Exception e) {
            // On an exception, the lines gathered so far are returned unfiltered.
            e.printStackTrace();
        }

        return probableHeartLines;
    }

    /**
     * Higher is better; unlike the fate score there is no slope term, and small x offsets are
     * penalised most.
     */
    private static double scoreHeartLine(double length, double strength, double slope, int yOffset, int xOffset, double density) {
        if (yOffset > 60) yOffset+=30;
        else if (yOffset > 50) yOffset +=10;
        else if (yOffset > 40) yOffset +=4;
        // Offsets below -13 get 5 added and are then scaled: -20 becomes -15, then |-15 * 2.5| =
        // 37; smaller negatives scale by 4/3, so -6 becomes 8.
        if (yOffset < -13) {
            yOffset += 5;
            yOffset = (int) (Math.abs(yOffset * 2.5));
        } else if (yOffset < 0) {
            yOffset= Math.abs(yOffset*4/3);
        }
        int modX = 0;
        // Offsets under 2 gain 50, so an offset of 0 costs 0.8 * 50 = 40 points while 2 costs only
        // 1.6.
        if (xOffset <2) {
            modX = xOffset+50;
        } else {
            modX = xOffset;
        }
        // Offsets above 5 lose 10 before squaring: 37 gives 27 squared times 0.009, about 6.6.
        double score = (length - 5) * 1.7  + 60 * strength -
                ((0.009) * ((Math.pow(Math.abs(yOffset) > 5 ? Math.abs(yOffset) - 10 : Math.abs(yOffset), 2)))) -
                (0.8 * modX) +
                (5 * density);
        return score;
    }
}
