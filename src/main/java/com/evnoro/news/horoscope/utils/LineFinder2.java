/*
 * Traces a line through a cluster's points on a pixel map. findBestLine picks the most populated
 * 2-pixel-wide column of points near a starting x. searchLine walks down from that column's first
 * point in 4-row segments, extendPath tries a range of slopes for each segment, isValidStep
 * screens every pixel and scorePath ranks the slopes. Results are memoized in three static maps
 * shared by all calls and threads; their keys hold only coordinates, so clearCaches must run
 * before another image is searched.
 */
package com.evnoro.news.horoscope.utils;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.evnoro.news.horoscope.impl.GridCell;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LineFinder2 {
    /**
     * Guards only the cache writes at the end of extendPath; the maps themselves are concurrent.
     */
    private static final Object lock = new Object();

    /**
     * Finished searchLine results, keyed by the first point of the seed column after sorting by y,
     * including empty results.
     */
    private static Map<Point, PointCollection> pointResults = new ConcurrentHashMap<Point, PointCollection>();
    /**
     * extendPath results for the isUp direction, keyed "x:y:level"; the key ignores strength and
     * slope, so any later caller at the same point and level gets the stored path.
     */
    private static Map<String, PointCollection> keyedResults = new ConcurrentHashMap<String, PointCollection>();
    /**
     * Same as keyedResults for the other direction, so the two directions never share entries.
     */
    private static Map<String, PointCollection> altKeyedResults = new ConcurrentHashMap<String, PointCollection>();

    public static PointCollection findBestLine(Cluster cluster,
                                               int[][] map,
                                               Bitmap bitmap,
                                               Point starting,
                                               int extent,
                                               int heightEnd,
                                               int height,
                                               int width,
                                               boolean isUp) {

        PointCollection bestResult = new PointCollection();
        try {

            List<GridCell> frames = cluster.getFrames();
            List<Point> points = new ArrayList<Point>();
            for (GridCell frame : frames) {
                points.addAll(frame.getPoints());
            }
            // Null here and below means no usable seed; a caught exception instead yields the
            // empty collection made above.
            if (points.size() < 2) return null;

            // из кластера отбираем точки только внутри отдельной идеальной полоски
            // и группируем их по x/2 - областям
            LineUtils.sortByX(points);
            // Bucket indices are relative to the smallest x, so they start at 0 whatever the image
            // position.
            int baseX = points.get(0).x;

            SparseArray<Set<Point>> baseLines = new SparseArray<Set<Point>>();
            Set<Point> bestBase = null;
            Set<Point> secondBase = null;
            for (int i = 0; i < points.size(); i++) {

                int pointX = points.get(i).x;
                // Keeps x strictly between starting.x - extent*3/4 and starting.x + extent; with
                // starting.x 100 and extent 40 that is 71 to 139.
                if (pointX >= starting.x + extent || pointX <= starting.x - extent * 3 / 4) continue;

                // Integer halving pairs neighbouring columns: with baseX 10, x 14 and 15 both land
                // in bucket 2.
                int xi = (pointX - baseX) / 2;
                if (baseLines.get(xi) != null) {
                    // для каждой x/2области формируем свой лайн
                    Set<Point> baseLine = baseLines.get(xi);
                    baseLine.add(points.get(i));

                    // Only a bucket that just grew is compared, so bestBase always ends as a
                    // largest bucket, with ties kept by the earlier one.
                    if (baseLine.size() > bestBase.size()) bestBase = baseLine;
                    else if (baseLine.size() > secondBase.size()) secondBase = baseLine;
                }
                else {
                    Set<Point> base = new HashSet<Point>();
                    base.add(points.get(i));
                    baseLines.put(xi, base);
                    // The first bucket becomes both best and second, so the size comparisons above
                    // never see null.
                    if (bestBase == null) secondBase = bestBase = base;
                }
            }

            if (bestBase == null || bestBase.size() < 1) return null;

            bestResult = searchLine(bestBase, map, bitmap, starting, extent, heightEnd, height, width, isUp);
            // The second column is searched only if it is a distinct set with at least two points,
            // and it wins only with a strictly larger vertical span.
            if (secondBase != bestBase && secondBase.size() > 1) {
                PointCollection secondResult = searchLine(secondBase, map, bitmap, starting, extent, heightEnd, height, width, isUp);
                if (LineUtils.getSpanY(secondResult) > LineUtils.getSpanY(bestResult)) {
                    bestResult = secondResult;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return bestResult;
    }

    private static PointCollection searchLine(Set<Point> baseLine,
                                              int[][] map,
                                              Bitmap bitmap,
                                              Point starting,
                                              int extent,
                                              int heightEnd,
                                              int height,
                                              int width,
                                              boolean isUp) {
        PointCollection bestResult = new PointCollection();
        try {
            List<Point> basePoints = new ArrayList<Point>();
            basePoints.addAll(baseLine);

            LineUtils.sortByY(basePoints);
            // The walk starts from the first point after LineUtils.sortByY, and that point is also
            // the cache key.
            Point bestBeginning = basePoints.get(0);

            if (pointResults.containsKey(bestBeginning)) {
                return pointResults.get(bestBeginning);
            }

            double baseSum = 0;
            for (Point baseLinePoint : baseLine) {
                baseSum += BitmapUtils.luminance(baseLinePoint.pixel);
            }

            // The step threshold starts at 60% of the seed's mean luminance: a sum of 300 over 3
            // points gives 60.
            double baseStrength = baseSum / baseLine.size() * 6d / 10d;

            Point prevPoint = new Point(-1, -1);
            // The walk begins one row past the seed start; row then advances by 4 each round,
            // matching extendPath's 4-row segments.
            Point newPoint = new Point(bestBeginning.x, bestBeginning.y + 1);
            PointCollection newLine = new PointCollection();
            double lastLinePower = Integer.MIN_VALUE;

            // Stops at 11/12 of the height, or earlier once a segment finds no valid pixel.
            for (int row = newPoint.y; newPoint.y < height * 11 / 12; row += 4) {
                // Level 0 with maxLevel 0 makes the nested extendPath call return null at once, so
                // each round extends only one segment; last true selects the -2.5 to 1.0 slope
                // sweep.
                PointCollection intermediateResult = extendPath(baseLine, map, width, bitmap, baseStrength, baseSum, prevPoint, newPoint, 0, 0, 0, isUp, lastLinePower, true);
                if (intermediateResult.getPoints().size() < 1) {
                    break;
                }
                List<Point> fPoints = LineUtils.getSortedByY(intermediateResult);
                newLine.merge(intermediateResult);
                baseSum += LineUtils.getAverageStrength(intermediateResult);
                // The threshold is averaged with the running mean, so it follows the line
                // gradually rather than jumping.
                baseStrength = (baseStrength + baseSum / newLine.getPoints().size()) / 2d;

                prevPoint = fPoints.get(fPoints.size() - 1);
                newPoint = new Point(fPoints.get(fPoints.size() - 1).x, row + 4);
                // Weights the newest slope 3 to 1: a previous 0.5 and a new -1.0 give -0.625.
                lastLinePower = lastLinePower == Integer.MIN_VALUE ? intermediateResult.getValue() : (lastLinePower * 1 + intermediateResult.getValue() * 3) / 4;
            }

            if (newLine.getPoints().size() > 1) {
                for (Point p : newLine.getPoints()) {
                    // The line is widened by handing each point to LineUtils.addNeighbors with a
                    // distance of 2, collecting into bestResult; a line of one point leaves the
                    // result empty.
                    LineUtils.addNeighbors(p, map, bestResult, null, 2);
                }
            }

            pointResults.put(bestBeginning, bestResult);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bestResult;
    }

    private static PointCollection extendPath(Set<Point> baseLine,
                                              int[][] map,
                                              int width,
                                              Bitmap bitmap,
                                              double baseStrength,
                                              double baseSum,
                                              Point prevPoint,
                                              Point point,
                                              int location,
                                              int level,
                                              int maxLevel,
                                              boolean isUp,
                                              double lastLinePower,
                                              boolean last) {
        // Ends the recursion; searchLine passes maxLevel 0, so the level-1 call returns null.
        if (level > maxLevel) {
            return null;
        }
        String key = point.x + ":" + point.y + ":" + level;
        if (isUp) {
            // Cached entries are returned as copies so callers can merge into them without
            // altering the cache; a miss falls back to the entry one level up.
            if (keyedResults.get(key) != null) {
                return keyedResults.get(key).copy();
            } else if (level > 0) {
                String prevKey = point.x + ":" + point.y + ":" + (level - 1);
                if (keyedResults.get(prevKey) != null) {
                    return keyedResults.get(prevKey).copy();
                }
            }
        } else {
            if (altKeyedResults.containsKey(key)) {
                return altKeyedResults.get(key).copy();
            } else if (level > 0) {
                String prevKey = point.x + ":" + point.y + ":" + (level - 1);
                if (altKeyedResults.containsKey(prevKey)) {
                    return altKeyedResults.get(prevKey).copy();
                }
            }

        }
        PointCollection bestResult = new PointCollection();
        PointCollection bestPathResult = new PointCollection();
        PointCollection bestLineResult = new PointCollection();
        PointCollection pathResult = new PointCollection();
        PointCollection lineResult = new PointCollection();
        int px = point.x;
        int py = point.y;
        double lineBestPower = Integer.MIN_VALUE;
        Point proxPoint = prevPoint;
        // With last true the sweep runs from -2.5 up to about 1.0 in 0.1 steps; with last false
        // the condition fails at once, no slope is tried, and an empty result is cached.
        for (double linePower = last ? -2.5 : 1d;
             linePower <= (last ? 1d : -2.5);
             linePower += 0.1d) {
            try {
                pathResult.getPoints().clear();
                pathResult.setValue(linePower);
                // Each slope's gap check starts from the point before this segment.
                proxPoint = prevPoint;

                double sum = 0;
                for (int i = 0; i < 4; i++) {
                    // horizontal offset of the step is clamped before it is applied
                    int dx = Double.valueOf((i + 1) * linePower).intValue();
                    if (dx >= 4) dx = 3;
                    else if (dx < -8) dx = -8;
                    int gx = px + dx;
                    int gy;
                    if (isUp) {
                        gy = py + i;
                    } else {
                        gy = py - i;
                    }
                    // map is indexed [x][y]; a step past the width or into the bottom 25 rows ends
                    // this slope instead of skipping one pixel.
                    if (gx >= width || gy >= map[0].length - 25 || gx < 0 || gy < 0) break;
                    int pixel = map[gx][gy];

                    double currentStrength = BitmapUtils.luminance(pixel);
                    // Gaps are measured from the last accepted pixel, so rejected pixels do not
                    // move the reference point.
                    if (isValidStep(currentStrength, baseStrength, 4, bitmap, proxPoint, gx, gy, linePower, false)) {
                        sum += currentStrength;
                        pathResult.add(new Point(gx, gy, pixel));
                        proxPoint = new Point(gx, gy, pixel);
                    }
                }
                if (pathResult.getPoints().size() < 1) {
                    continue;
                }
                lineResult.getPoints().clear();
                // lineResult keeps only this segment's pixels, while pathResult will also take the
                // deeper ones.
                lineResult.merge(pathResult);

                double newSum = baseSum + sum;
                int newCount = baseLine.size() + location + pathResult.getPoints().size();
                // Running mean over the seed points, the points already taken and this step.
                // Example: baseSum 300, sum 100, 3 seeds, location 2, 3 new points gives 400 / 8 =
                // 50.0.
                double newStrength = newSum / newCount;

                List<Point> fPoints = LineUtils.getSortedByY(pathResult);
                // The next segment starts under the last accepted pixel's x, 4 rows further in the
                // walk direction.
                Point newPoint = new Point(fPoints.get(fPoints.size() - 1).x, isUp ? py + 4 : py - 4);

                int newLocation = location + pathResult.getPoints().size();
                int newLevel = level + 1;

                PointCollection intermediateResult = extendPath(baseLine, map, width, bitmap, newStrength, newSum, proxPoint, newPoint, newLocation, newLevel, maxLevel, isUp, linePower, last);
                // The deeper segment adds only its average luminance, so the current segment's
                // pixels dominate the score.
                sum += LineUtils.getAverageStrength(intermediateResult);
                pathResult.merge(intermediateResult);

                double currentResult = scorePath(sum, linePower, lastLinePower);
                if (currentResult > lineBestPower) {
                    lineBestPower = currentResult;
                    bestPathResult.getPoints().clear();
                    bestPathResult.merge(pathResult);

                    lineResult.setValue(linePower);

                    bestLineResult.getPoints().clear();
                    bestLineResult.merge(lineResult);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Level 0 returns only its own segment because searchLine does the chaining; deeper levels
        // return the whole path below them.
        if (level != 0) {
            bestResult.merge(bestPathResult);
        } else {
            bestResult.merge(bestLineResult);
        }
        synchronized (lock) {
            if (isUp) {
                keyedResults.put(key, bestResult.copy());
            } else {
                altKeyedResults.put(key, bestResult.copy());
            }
        }
        return bestResult;
    }

    private static double scorePath(double currentResult, double linePower, double lastLinePower) {
        // With no previous slope (searchLine's first segment) the raw luminance sum is the score.
        if (lastLinePower == Integer.MIN_VALUE) {
            return currentResult;
        }
        double pathPenalty = linePower - lastLinePower;
        // A change of 0.4 or less in slope costs nothing; a larger one costs its size over 36.
        pathPenalty = Math.abs(pathPenalty) > 0.4d ? Math.abs(pathPenalty) / 36d : 0;
        // Favors slopes near -0.4. For a sum of 200, slope -1.0 and previous 0.0: 1/36 ≈ 0.028
        // plus 0.6/50 = 0.012 gives about 199.960.
        currentResult -= Math.abs(linePower + 0.4d) / 50;
        return currentResult - pathPenalty;
    }

    public static boolean isValidStep(double currentStrength,
                                      double baseStrength,
                                      int gapLimiter,
                                      Bitmap bitmap,
                                      Point prevPoint,
                                      int gx,
                                      int gy,
                                      double linePower,
                                      boolean isStart) {
        boolean isValid = true;

        // An x of -1 in prevPoint disables the gap checks; otherwise a move of gapLimiter or more
        // in x or y is refused.
        if (currentStrength <= GridCell.minDensity
                || prevPoint.x != -1 && Math.abs(prevPoint.x - gx) >= gapLimiter
                || prevPoint.y != -1 && Math.abs(prevPoint.y - gy) >= gapLimiter) {
            return false;
        }

        // gray line
        double grayStrength = baseStrength - currentStrength;
        // Refuses pixels at least 0.75 below the threshold: with a base of 60, luminance 59.3
        // passes and 59.2 does not.
        if (grayStrength >= 0.75d) return false;

        return isValid;
    }

    public static void clearCaches() {
        // Entries hold no reference to the map or bitmap, so without this a new image would get
        // paths found in the old one.
        pointResults.clear();
        keyedResults.clear();
        altKeyedResults.clear();
    }
}
