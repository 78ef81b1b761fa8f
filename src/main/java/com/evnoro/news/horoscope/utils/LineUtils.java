/*
 * Finds a line in a grid of colour values indexed [x][y] and measures lines held as point
 * collections. extractLine gathers a cluster's points and keeps those in a y band around root. It
 * hands those rows to selectLinePoints, which cuts each row into short x runs, extends each run
 * rightward with traceLine, scores it with scoreCandidate and keeps the best; extractLine then
 * widens the winner with addNeighbors. traceLine calls growLine round after round; growLine tries
 * a fan of slopes four cells at a time, may look one step ahead recursively, and memoizes results
 * in the static lineCache, which persists across calls until clearCache. The other static helpers
 * sort points and derive slope, length, span, offsets, density and strength from a collection's x-
 * or y-extreme points.
 */
package com.evnoro.news.horoscope.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.impl.GridCell;
import com.evnoro.news.horoscope.impl.cluster.Cluster;
import com.evnoro.news.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LineUtils {

    // memoized growLine results keyed by position, step and diagonal
    private static Map<String, PointCollection> lineCache = new ConcurrentHashMap<String, PointCollection>();

    /**
     * Same as the four-argument form with withWeight false.
     */
    public static Point averagePoint(List<Point> points, int idx, int radius) {
        return averagePoint(points, idx, radius, false);
    }

    /**
     * Returns the mean x and y of the points from idx - radius to idx + radius, skipping indices
     * outside the list; each in-range point counts once toward the weight. For example, x values
     * 0, 10 and 20 with idx 1 and radius 1 give x 10. Null or empty input gives null, and a window
     * that misses the list entirely gives the first point.
     */
    public static Point averagePoint(List<Point> points, int idx, int radius, boolean withWeight) {
        if (points == null || points.size() == 0) {
            return null;
        }
        int sumX = 0;
        int sumY = 0;
        int avgX = 0;
        int avgY = 0;
        double weight = 0.0;

        try {
            for (int j = (radius * -1); j <= radius; j++) {
                // Clips the window at both ends of the list, so idx 0 with radius 2 averages only
                // indices 0 to 2.
                if (points.size() > idx + j && idx + j >= 0) {
                    Point current = points.get(idx + j);
                    if (withWeight && j < 0) {
                        sumX = sumX + (current.getX() * 1);
                        sumY = sumY + (current.getY() * 1);
                        weight = weight + (0 * 0.5);
                    } else {
                        sumX = sumX + (current.getX() * 1);
                        sumY = sumY + (current.getY() * 1);
                    }
                    weight = weight + 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (weight == 0) {
            return points.get(0);
        }
        // The cast truncates toward zero: a sum of 7 over weight 2 gives 3.
        avgX = (int) (sumX / weight);
        avgY = (int) (sumY / weight);
        return new Point(avgX, avgY);

    }

    /**
     * Pools the cluster's frame points and keeps those whose y lies strictly within tolerance of
     * root's y and beyond limitY. selectLinePoints then chooses one run of them, and the method
     * returns the grid cells around that run. The result is empty when selectLinePoints finds
     * nothing or picks two points or fewer.
     */
    public static PointCollection extractLine(Cluster cluster, int[][] grid, Bitmap bitmap, int frameStartX,
                                              int frameEndX, int rowLimit, Point root, int tolerance,
                                              int maxDistance, LineType lineType, boolean isContinuous) {

        PointCollection lineCollection = new PointCollection();
        List<GridCell> frames = cluster.getFrames();
        List<Point> allPoints = new ArrayList<>();
        for (GridCell frame : frames) {
            allPoints.addAll(frame.getPoints());
        }

        // The sort is stable, so points sharing a y keep their frame order; each row is sorted by
        // x again inside selectLinePoints.
        Collections.sort(allPoints, new Comparator<Point>() {
            @Override
            public int compare(Point first, Point second) {
                return compareByY(first, second);
            }

            public int compareByY(Point first, Point second) {
                if (first.getY() == second.getY())
                    return 0;
                return first.getY() < second.getY() ? -1 : 1;
            }
        });
        Map<Integer, List<Point>> groupedByY = new HashMap<>();
        // HEAD_LINE rows must lie more than 8 past rowLimit and the other types more than 2, so
        // rowLimit 100 needs y above 108 or above 102.
        int limitY = lineType == LineType.HEAD_LINE ? rowLimit + 8
                : rowLimit + 2;

        for (Point point : allPoints) {
            int rowY = point.getY();
            // Both band bounds are strict: root y 200 with tolerance 30 lets rows 171 to 229 pass,
            // provided they also exceed limitY. Points sharing a y go into one list.
            if (rowY < root.getY() + tolerance && rowY > root.getY() - tolerance && rowY > limitY) {
                if (groupedByY.containsKey(rowY)) {
                    groupedByY.get(rowY).add(point);
                } else {
                    List<Point> row = new ArrayList<>();
                    row.add(point);
                    groupedByY.put(rowY, row);
                }
            }
        }

        // Returns null when no row spans 5 or more in x, which leaves orderedLinePoints empty.
        Set<Point> linePoints = selectLinePoints(groupedByY, grid, bitmap, allPoints, frameStartX, frameEndX,
                rowLimit, root, maxDistance, lineType);
        List<Point> orderedLinePoints = new ArrayList<>();
        if (linePoints != null) {
            orderedLinePoints.addAll(linePoints);
        }
        // Each chosen point contributes every cell within 2 in x and y whose luminance exceeds
        // GridCell.minDensity, so up to 25 cells per point.
        if (orderedLinePoints.size() > 2) {
            for (int ptIdx = 0; ptIdx < orderedLinePoints.size(); ptIdx++) {
                addNeighbors(orderedLinePoints.get(ptIdx), grid, lineCollection, allPoints, 2);
            }
        }
        return lineCollection;
    }

    /**
     * Scans the square of (2 * prad + 1) by (2 * prad + 1) grid cells centred on src, indexing
     * grid as [x][y]. Each cell whose luminance exceeds GridCell.minDensity is added to target as
     * a Point carrying the cell value.
     */
    public static void addNeighbors(
            Point src, int[][] grid, PointCollection target, List<Point> frame, int prad) {
        for (int i = (prad * -1); i <= prad; i++) {
            for (int j = (prad * -1); j <= prad; j++) {
                try {
                    // leaving the grid ends the current row
                    if (src.getX() > grid.length - 1 - i || src.getY() > grid[0].length - 1
                            - j || src.getX() + i < 0 || src.getY() + j < 0) {
                        break;
                    }
                    // Cells are read only after the bounds test, so an index outside the grid
                    // never reaches the array access.
                    Point current = new Point(
                            src.getX() + i, src.getY() + j,
                            grid[src.getX() + i][src.getY() + j]);
                    if (BitmapUtils.luminance(current.getValue()) > GridCell.minDensity) {
                        target.add(current);
                    }
                } catch (Exception e) {
                    // An exception is printed and the scan continues with the next offset.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a new x-sorted list and leaves the collection's own order alone. A null collection
     * or null point list gives an empty list, and on an exception whatever was copied so far is
     * returned.
     */
    public static List<Point> getSortedByX(PointCollection lineCollection) {
        List<Point> sorted = new ArrayList<>();
        if (lineCollection == null) {
            return sorted;
        }
        try {
            if (lineCollection.getPoints() == null) {
                return sorted;
            }
            sorted.addAll(lineCollection.getPoints());
            sortByX(sorted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sorted;
    }

    /**
     * Same as getSortedByX but ordered by y.
     */
    public static List<Point> getSortedByY(PointCollection lineCollection) {
        List<Point> sorted = new ArrayList<>();
        if (lineCollection == null) {
            return sorted;
        }
        try {
            if (lineCollection.getPoints() == null) {
                return sorted;
            }

            sorted.addAll(lineCollection.getPoints());
            sortByY(sorted);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return sorted;
    }

    /**
     * Sorts in place by ascending x; Collections.sort is stable, so points with equal x keep their
     * relative order.
     */
    public static void sortByX(List<Point> points) {
        Collections.sort(points, new Comparator<Point>() {
            @Override
            public int compare(Point first, Point second) {
                return compareByX(first, second);
            }

            public int compareByX(Point first, Point second) {
                if (first.getX() == second.getX())
                    return 0;
                return first.getX() < second.getX() ? -1 : 1;
            }
        });
    }

    /**
     * In-place ascending y sort, stable for equal y.
     */
    public static void sortByY(List<Point> points) {
        Collections.sort(points, new Comparator<Point>() {
            @Override
            public int compare(Point first, Point second) {
                return compareByY(first, second);
            }

            public int compareByY(Point first, Point second) {
                if (first.getY() == second.getY())
                    return 0;
                return first.getY() < second.getY() ? -1 : 1;
            }
        });
    }

    /**
     * Returns the best-scoring run across all rows, or null. Each row is x-sorted, rows narrower
     * than a fifth of the widest row are skipped, and only points left of the frame's midpoint are
     * walked. Each run is extended by traceLine and scored by scoreCandidate, and the top run of
     * each row competes with the other rows. A later row replaces the holder only with a strictly
     * higher score, so ties go to whichever row the HashMap yields first.
     */
    private static Set<Point> selectLinePoints(Map<Integer, List<Point>> groupedByY, int[][] grid, Bitmap bitmap,
                                               List<Point> allPoints, int frameStartX, int frameEndX, int rowLimit, Point root,
                                               int maxDistance, LineType lineType) {
        Set<Point> bestCandidate = null;
        Map<Integer, List<Point>> batchedGroupedByY = groupedByY;

        // More than 400 rows are merged in pairs of adjacent y values, halving the rows to walk;
        // each pair is keyed by its smaller y.
        if (groupedByY.size() > 400) {
            batchedGroupedByY = splitGroups(groupedByY, 2);
        }

        int widestRow = 0;

        for (Integer rowY : batchedGroupedByY.keySet()) {
            // spanX sorts each row list in place by x as a side effect.
            int spanX = Math.abs(spanX(batchedGroupedByY.get(rowY)));
            if (spanX > widestRow) {
                widestRow = spanX;
            }
        }
        if (widestRow < 5) {
            // Under 5, no row is wide enough to hold a run.
            return null;
        }
        try {

            // The first row that yields a run is taken through the bestCandidate null check; later
            // rows must beat this score.
            long bestScore = Integer.MIN_VALUE;
            Iterator<Integer> groupIt = batchedGroupedByY.keySet().iterator();
            while (groupIt.hasNext()) {
                Integer rowY = groupIt.next();
                List<Point> groupAtY = batchedGroupedByY.get(rowY);
                Collections.sort(groupAtY, new Comparator<Point>() {
                    @Override
                    public int compare(Point first, Point second) {
                        return compareByX(first, second);
                    }

                    public int compareByX(Point first, Point second) {
                        if (first.getX() == second.getX())
                            return 0;
                        return first.getX() < second.getX() ? -1 : 1;
                    }
                });
                // After the x sort, the first and last points give the row's width.
                int groupWidth = Math.abs(groupAtY.get(0).getX() - groupAtY.get(groupAtY.size() - 1).getX());
                // group must have at least 20% of the maximum width found over all the rows
                if (groupWidth < widestRow / 5) {
                    // Integer division: with a widest row of 23, rows narrower than 4 are skipped.
                    continue;
                }
                // The run starts at the row's first point, so the first gap test compares that
                // point with itself.
                int lastX = groupAtY.get(0).getX();
                Point previous = groupAtY.get(0);
                Set<Point> contLine = new HashSet<Point>();
                // Midpoint x of the frame: frameStartX 100 and frameEndX 300 give 200, and only
                // points at or left of it are walked.
                int scorePositionTolerance = frameStartX + ((frameEndX - frameStartX) / 2);
                Iterator<Point> pids = groupAtY.iterator();
                int pid = 0;
                int highestScore = Integer.MIN_VALUE;
                Set<Point> bestInRow = null;
                while (pids.hasNext()) {
                    Point currentPoint = pids.next();
                    if (currentPoint.getX() > scorePositionTolerance) {
                        // Rows are x-sorted, so once one point lies right of the midpoint all
                        // later ones do too; a run still open at that moment is not scored.
                        break;
                    }
                    try {
                        // A run closes on an x gap above 3 or once it exceeds 15 points; the
                        // current point then starts the next run. It also closes at the row's last
                        // point, or when the next point falls outside the frame's left half, with
                        // the current point as its last.
                        if ((currentPoint.getX() - lastX > 3 || contLine.size() > 15)
                                || (pid == groupAtY.size() - 1 || (groupAtY.get(pid + 1).getX() > scorePositionTolerance || groupAtY
                                .get(pid + 1).getX() < frameStartX))) {
                            // When a gap or size close coincides with the row end, the current
                            // point goes only to the next run, not to this one.
                            if (currentPoint.getX() - lastX <= 3 && contLine.size() <= 15) {
                                contLine.add(currentPoint);
                            }
                            if (previous != null) {
                                try {
                                    // Extends the run rightward up to x frameEndX; traceLine reads
                                    // only the hint's x, so the 1200 has no effect. A run of fewer
                                    // than 2 points comes back empty.
                                    PointCollection additionalLine = traceLine(
                                            contLine, grid, bitmap, 2, new Point(
                                            frameEndX, 1200), maxDistance, lineType, rowLimit);
                                    // Traced points join the run only when there are more than 2
                                    // of them, and the score then counts them, raising both the
                                    // luminance total and the x span.
                                    if (additionalLine.getPoints().size() > 2) {
                                        contLine.addAll(additionalLine.getPoints());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                System.out.println("prev point null!");
                            }

                            int candScore = scoreCandidate(root, contLine);

                            if (candScore > highestScore) {
                                highestScore = candScore;
                                bestInRow = contLine;
                            }
                            // A fresh set keeps bestInRow pointing at the closed run rather than
                            // at the next one.
                            contLine = new HashSet<Point>();
                        }

                        // Whether or not the current point closed a run, it is added to the open
                        // run here, so a point that ended one run can also begin the next.
                        lastX = currentPoint.getX();
                        contLine.add(currentPoint);
                        pid++;
                        previous = currentPoint;

                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception here ends the whole search and returns the best of earlier
                        // rows; the current row's best is discarded.
                        return bestCandidate;
                    }
                }

                if (bestInRow != null && (bestCandidate == null || highestScore > bestScore)) {
                    bestScore = highestScore;
                    bestCandidate = bestInRow;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bestCandidate;
    }

    /**
     * Extends linePoints rightward, starting from the point 80% of the way through them by x, and
     * returns only the cells growLine produced. Each round starts 4 columns further right, at the
     * y of the last cell found. The loop ends when the start passes hintPointRight's x, when
     * growLine finds nothing, or when the border check fails for the second time.
     */
    public static PointCollection traceLine(Set<Point> linePoints, int[][] grid, Bitmap bitmap,
                                            int incrementX, Point hintPointRight, int maxDistance, LineType lineType, int rowLimit) {
        if (linePoints.size() < 2) {
            return new PointCollection();
        }
        List<Point> linePointsAsList = new ArrayList<Point>();
        linePointsAsList.addAll(linePoints);
        LineUtils.sortByX(linePointsAsList);
        // (4 * size) / 5 stays below size for any size of 2 or more: 10 points give index 8, 2
        // points give index 1.
        Point startingPoint = linePointsAsList.get((4 * linePointsAsList.size()) / 5);

        int currentX = startingPoint.getX() + 1;
        int currentY = startingPoint.getY();
        double diag;
        double totalStrength = 0;
        for (Point p : linePoints) {
            totalStrength += BitmapUtils.luminance(p.getValue());
        }
        // The required strength starts at 90% of the run's mean luminance, so a mean of 100 gives
        // 90.
        double reqStrength = totalStrength / linePointsAsList.size();
        reqStrength = reqStrength * 9 / 10;
        // (-1, -1) tells isValidStep there is no previous point, so the first segment has no
        // distance limit.
        Point startIterationPoint = new Point(-1, -1);

        Point direction = new Point(currentX, currentY);
        PointCollection fullLine = new PointCollection();

        // HEAD_LINE starts from slope 0 and lets adjustScore penalise turns; the other types pass
        // the int minimum, which turns those penalties off and is never updated below.
        if (lineType == LineType.HEAD_LINE) {
            diag = 0.0;
        } else {
            diag = Integer.MIN_VALUE;
        }
        // On SDK levels above 19, growLine may recurse one more level (stepLimit 1 instead of 0).
        boolean newSdk = Build.VERSION.SDK_INT > 19;
        // Set by the first failed border check and never reset, so a second failure anywhere in
        // the trace ends it.
        boolean backtracked = false;

        // With a null hint the loop runs until growLine returns no cells or the border check fails
        // twice.
        while (hintPointRight == null || direction.getX() < hintPointRight.getX()) {
            // Arguments are depth 0, maxStep 4 and step 0, so accepted cells must lie less than 4
            // from the previous accepted cell on each axis.
            PointCollection line = growLine(linePoints, grid, bitmap, reqStrength, totalStrength,
                    startIterationPoint, direction, 0, 4, 0, newSdk ? 1 : 0, diag, lineType, rowLimit);
            if (line.getPoints().size() < 1) {
                break;
            }
            List<Point> lineAsList = getSortedByX(line);
            fullLine.merge(line);
            // The total grows by the new segment's mean, and the threshold moves halfway toward
            // total over point count: 90 with 1000 over 10 points gives 95.
            totalStrength += LineUtils.getAverageStrength(line);
            reqStrength = (reqStrength + totalStrength / fullLine.getPoints().size()) / 2;

            int lastY = lineAsList.get(lineAsList.size() - 1).getY();
            // x advances by 4 per round however far the segment reached, while y follows the
            // segment's right-most cell.
            currentX += 4;
            currentY = lastY;
            direction = new Point(currentX, currentY);
            startIterationPoint = lineAsList.get(lineAsList.size() - 1);

            if (diag != Integer.MIN_VALUE) {
                // Blends the old slope 1:3 with the segment's value: 0 and -0.5 give -0.375.
                diag = (1 * diag + line.getValue() * 3) / 4;
            }
            // Checks colour 5 pixels above and below the last cell.
            if (!isBorderClear(bitmap, maxDistance, startIterationPoint.getX(), startIterationPoint.getY(),
                    5, true)) {
                if (backtracked) {
                    return fullLine;
                } else {
                    backtracked = true;
                }
            }

        }
        return fullLine;
    }

    /**
     * Tries each slope from lowDiag up to 1.0 in 0.1 steps and walks four columns along it from
     * next. It may recurse one step further from where the slope ends. Each slope is scored by its
     * own cells' luminance plus the mean of the deeper result, adjusted by adjustScore against
     * scoreDiag. At step 0 the result is the best slope's own segment tagged with that slope; at
     * deeper steps it is that segment merged with its continuation.
     */
    private static PointCollection growLine(Set<Point> pointsToTrace, int[][] grid,
                                            Bitmap bitmap, double strengthMin, double totalStrength,
                                            Point last, Point next, int depth, int maxStep,
                                            int stepSoFar, int stepLimit, double scoreDiag, LineType lineType, int rowLimit) {
        // Math.round collapses scoreDiag, so HEAD_LINE slopes -0.375 and 0.2 both key as 0, while
        // the int minimum keys as itself.
        String cacheKey = next.getX() + ":" + next.getY() + ":" + stepSoFar + ":" + Math.round(scoreDiag);
        String leftK = (next.getX() - 1) + ":" + next.getY() + ":" + stepSoFar + ":"
                + Math.round(scoreDiag);
        String rightK = ((next.getX() + 1) + ":" + next.getY() + ":" + stepSoFar + ":" + Math
                .round(scoreDiag));
        String upK = (next.getX() + ":" + (next.getY() - 1) + ":" + stepSoFar + ":" + Math
                .round(scoreDiag));
        String downK = (next.getX() + ":" + (next.getY() + 1) + ":" + stepSoFar + ":" + Math
                .round(scoreDiag));
        try {
            // A hit on the exact key returns copy() of the entry, so the caller's later merges
            // work on the copy.
            if (lineCache.get(cacheKey) != null) {
                return lineCache.get(cacheKey).copy();
            } else if (stepSoFar > 0) {
                String sameK = (next.getX() + ":" + next.getY() + ":" + (stepSoFar - 1));
                if (lineCache.get(sameK) != null) {
                    return lineCache.get(sameK).copy();
                }
            } else {
                // At step 0, a cached result one cell left, right, above or below is reused with
                // that neighbour's own grid cell appended, instead of searching again.
                if (lineCache.get(leftK) != null) {
                    PointCollection subLeft = lineCache.get(leftK).copy();
                    subLeft.add(new Point(next.getX() - 1, next.getY(), grid[next.getX() - 1][next.getY()]));
                    return subLeft;

                } else if (lineCache.get(rightK) != null) {
                    PointCollection subRight = lineCache.get(rightK).copy();
                    subRight.add(new Point(next.getX() + 1, next.getY(), grid[next.getX() + 1][next.getY()]));
                    return subRight;

                } else if (lineCache.get(upK) != null) {
                    PointCollection subUp = lineCache.get(upK).copy();
                    subUp.add(new Point(next.getX(), next.getY() - 1, grid[next.getX()][next.getY() - 1]));
                    return subUp;

                } else if (lineCache.get(downK) != null) {
                    PointCollection subDown = lineCache.get(downK).copy();
                    subDown.add(new Point(next.getX(), next.getY() + 1, grid[next.getX()][next.getY() + 1]));
                    return subDown;
                }
            }
        } catch (Exception e) {
            // An index outside the grid during a neighbour lookup lands here, and the search then
            // runs normally.
            e.printStackTrace();
        }
        // Recursion stops past stepLimit steps. getAverageStrength returns 0 for the null result.
        if (stepSoFar > stepLimit) {
            return null;
        }
        PointCollection bestResult = new PointCollection();
        PointCollection bestLine = null;
        PointCollection bestSegment = null;
        double bestScore = 0.0;
        int startX = next.getX();
        int startY = next.getY();

        // HEART_LINE starts at -1.7 instead of -2.3, so it tries fewer negative slopes.
        double lowDiag = -2.3;
        if (lineType == LineType.HEART_LINE) {
            lowDiag = -1.7;
        }
        String lastDiag = "";
        // Not reset between slopes: a cell accepted on one slope becomes the distance reference
        // for the next slope's cells.
        Point lastKnownPoint = last;

        for (double diag = lowDiag; diag <= 1.0; diag += 0.1) {
            // Near-flat slopes with |diag| up to 0.1 are skipped; this continue, like the two
            // below, bypasses the lastDiag update at the end of the loop.
            if (Math.abs(diag) <= 0.1) continue;

            // Slopes with the same truncated offsets visit the same cells: -0.2 gives 0,0,0,0 and
            // -0.3 gives 0,0,0,-1. A repeat of the previous key is skipped together with one more
            // 0.1 step.
            String diagKey = formatAngles(diag, 4);
            if (diagKey.equals(lastDiag)) {
                diag += 0.1;
                continue;
            }

            try {
                PointCollection line = new PointCollection();
                line.setValue(diag);
                int levelIndex = 0;
                double diagStrength = 0.0;
                boolean skipBig = true;
                // Level 1 is next itself; level k is column startX + k - 1 at row startY + trunc(k
                // * diag). With diag -0.5 from (50, 100) that is (50,100), (51,99), (52,99),
                // (53,98).
                while (levelIndex < 4) {
                    levelIndex++;
                    double diagAngle = levelIndex * diag;
                    int diagDepth = Double.valueOf(diagAngle).intValue();
                    int levelX = startX + (levelIndex - 1);

                    if (levelX < grid.length && startY + diagDepth < grid[0].length
                            && levelX >= 0 && startY + diagDepth >= 0) {
                        int value = grid[levelX][startY + diagDepth];
                        double valLuminance = BitmapUtils.luminance(value);
                        // A rejected cell is skipped but later levels are still tried. strengthMin
                        // here is the caller's value for the first slope, and afterwards the
                        // factor computed for the last slope that got past the size check.
                        if (isValidStep(valLuminance, strengthMin, maxStep, bitmap, lastKnownPoint, levelX,
                                startY + diagDepth, rowLimit, diag, skipBig)) {
                            diagStrength += valLuminance;
                            line.add(new Point(levelX, startY + diagDepth, value));
                            lastKnownPoint = new Point(startX + (levelIndex - 1),
                                    startY + diagDepth, value);
                        }
                    } else {
                        // Leaving the grid ends this slope's walk, and its cells so far still
                        // count.
                        break;
                    }
                }
                // Fewer than 2 accepted cells drops the slope entirely.
                if (line.getPoints().size() < 2) {
                    continue;
                }
                // rest keeps this slope's own cells before the continuation is merged into line.
                PointCollection rest = new PointCollection();
                rest.merge(line);
                double newTotalStrength = totalStrength + diagStrength;
                // Mean strength per point so far: the total over the traced points, the cells
                // added by enclosing calls (depth) and this segment.
                double newStrengthFactor = (newTotalStrength / (pointsToTrace.size() + depth + line.getPoints()
                        .size()));
                strengthMin = newStrengthFactor;
                List<Point> lineAsList = getSortedByX(line);
                // The continuation starts 4 columns right of next, just past the last level, at
                // the y of the right-most accepted cell.
                Point newNext = new Point(startX + 4, lineAsList.get(lineAsList.size() - 1).getY());
                int newStepSoFar = stepSoFar + 1;
                int newDepth = depth + line.getPoints().size();

                // With stepLimit 0 this call returns null, so slopes are ranked on their own
                // cells; with stepLimit 1 one further segment is searched before the chain stops.
                PointCollection calculatedDiagLine = growLine(pointsToTrace, grid, bitmap, newStrengthFactor,
                        newTotalStrength, lastKnownPoint, newNext, newDepth, maxStep, newStepSoFar,
                        stepLimit, diag, lineType, rowLimit);
                // Only the mean of the continuation is added, so a long continuation counts about
                // as much as one typical cell.
                diagStrength += LineUtils.getAverageStrength(calculatedDiagLine);
                line.merge(calculatedDiagLine);
                double diagScore = adjustScore(diagStrength, diag, scoreDiag);


                // The first slope that reaches here is taken whatever its score, and later ones
                // only when strictly better.
                if (bestLine == null || diagScore > bestScore) {
                    bestLine = line;
                    bestScore = diagScore;
                    bestSegment = rest;
                    bestSegment.setValue(diag);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            lastDiag = diagKey;

        }
        // Step 0 returns just the chosen segment, so traceLine advances one segment per round
        // while the lookahead only steers the choice.
        if (stepSoFar == 0) {
            bestResult.merge(bestSegment);
        } else {
            bestResult.merge(bestLine);
        }

        synchronized (pointsToTrace) {
            // The stored copy lets later calls with the same position, step and rounded slope
            // return without searching.
            lineCache.put(cacheKey, bestResult.copy());
        }

        return bestResult;
    }

    /**
     * Averages the bitmap colour with radius offset at two points, offset away on either side of
     * (x, y): along y when vertical, along x otherwise. BitmapUtils.hueDifference against
     * maxDistance must be under 55 for both points.
     */
    private static boolean isBorderClear(Bitmap bitmap, int maxDistance, int x, int y, int offset, boolean vertical) {
        Point one;
        Point other;
        if (!vertical) {
            one = new Point(x + offset, y);
            other = new Point(x - offset, y);
        } else {
            one = new Point(x, y + offset);
            other = new Point(x, y - offset);
        }

        int c1 = BitmapUtils.averageColor(one, bitmap, offset);
        int c2 = BitmapUtils.averageColor(other, bitmap, offset);
        double h1 = BitmapUtils.hueDifference(c1, maxDistance);
        double h2 = BitmapUtils.hueDifference(c2, maxDistance);
        return h1 < 55 && h2 < 55;

    }

    /**
     * A cell is accepted when all of these hold. Its luminance is over minDensity. It lies within
     * maxStep of the last point on each axis, and -1 means no last point. Its y is past
     * rowLimit. It falls less than 0.48 short of the threshold.
     */
    public static boolean isValidStep(double additionalStrength, double threshold, int maxStep,
                                      Bitmap bitmap, Point lastKnownPoint, int targetX, int
                                              targetY, int rowLimit, double diag, boolean skipBigCheck) {
        // The comparisons are strict: with maxStep 4 a cell 4 away is rejected, and with threshold
        // 100 a luminance of 99.6 passes while 99.5 fails; any luminance above the threshold
        // passes that test.
        return (additionalStrength > GridCell.minDensity &&
                (lastKnownPoint.getX() == -1 || Math.abs(lastKnownPoint.getX() - targetX)
                        < maxStep) && (lastKnownPoint.getY() == -1 || Math.abs(lastKnownPoint.getY() -
                targetY) < maxStep) && (targetY > rowLimit) && ((threshold - additionalStrength) <
                0.48));
    }

    /**
     * Every slope loses |diag + 0.3| / 50. When it differs from the previous slope by more than
     * 0.3, it also loses |diff| / 37. For example, diag -0.5 after 0.0 loses 0.004 + 0.0135. A
     * previous slope of the int minimum (traceLine's sentinel) turns both penalties off.
     */
    private static double adjustScore(double diagScore, double diag, double scoreDiag) {
        if (scoreDiag == Integer.MIN_VALUE) {
            return diagScore;
        }
        double diff = diag - scoreDiag;
        double penal = 0;
        if (Math.abs(diff) > 0.3) {
            penal = Math.abs(diff) / 37;
        }
        // The pull is toward slope -0.3, which loses nothing here; slope 1.0 loses 0.026.
        diagScore -= Math.abs(diag + 0.3) / 50;
        diagScore -= penal;
        return diagScore;
    }

    /**
     * Joins the offsets diag * i for i from 1 to angleDepth, each truncated toward zero and
     * followed by a comma, so -0.6 gives 0,-1,-1,-2.
     */
    private static String formatAngles(double diag, int angleDepth) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 1; i <= angleDepth; i++) {
            sb.append(Double.valueOf(diag * i).intValue() + ",");
        }
        return sb.toString();
    }

    /**
     * Rise over run between the lowest- and highest-x points, so (0, 10) to (20, 0) gives -0.5;
     * equal end x gives |dy| instead. A null or empty collection gives the int minimum, unlike the
     * list form.
     */
    public static double getSlope(PointCollection lineCollection) {
        List<Point> sortedPoints = getSortedByX(lineCollection);
        if (sortedPoints == null || sortedPoints.size() == 0) {
            return Integer.MIN_VALUE;
        }
        Point firstPoint = sortedPoints.get(0);
        Point lastPoint = sortedPoints.get(sortedPoints.size() - 1);

        double slope;
        if (lastPoint.getX() - firstPoint.getX() != 0) {
            slope = (lastPoint.getY() - firstPoint.getY()) /
                    (double) (lastPoint.getX() - firstPoint.getX());
        } else {
            slope = Math.abs(lastPoint.getY() - firstPoint.getY());
        }
        return slope;
    }

    /**
     * Expects the list already sorted by x and reads only its ends; null or empty gives 0.0.
     */
    public static double getSlope(List<Point> sortedPoints) {

        if (sortedPoints == null || sortedPoints.size() == 0) {
            return 0.0;
        }
        Point firstPoint = sortedPoints.get(0);
        Point lastPoint = sortedPoints.get(sortedPoints.size() - 1);

        double slope;
        if (lastPoint.getX() - firstPoint.getX() != 0) {
            slope = (lastPoint.getY() - firstPoint.getY()) /
                    (double) (lastPoint.getX() - firstPoint.getX());
        } else {
            slope = Math.abs(lastPoint.getY() - firstPoint.getY());
        }
        return slope;
    }

    /**
     * Straight distance between the lowest- and highest-x points, so (0,0) and (3,4) give 5; a
     * null or empty collection gives 0.01.
     */
    public static double getLength(PointCollection lineCollection) {
        if (lineCollection == null || lineCollection.getPoints().size() == 0) {
            return 0.01;
        }

        List<Point> sortedPoints = getSortedByX(lineCollection);
        Point lastPoint = sortedPoints.get(sortedPoints.size() - 1);
        Point firstPoint = sortedPoints.get(0);
        double length = Math.sqrt(
                Math.pow(lastPoint.getX() - firstPoint.getX(), 2.0) +
                        Math.pow(lastPoint.getY() - firstPoint.getY(), 2.0));
        return length;
    }

    /**
     * Like getLength, but with the x term clamped; null or empty gives 0.01.
     */
    public static double getClampedLength(PointCollection lineCollection, int threshold,
                                          int minDef) {
        if (lineCollection == null || lineCollection.getPoints().size() == 0) {
            return 0.01;
        }

        List<Point> sortedPoints = getSortedByX(lineCollection);
        Point lastPoint = sortedPoints.get(sortedPoints.size() - 1);
        Point firstPoint = sortedPoints.get(0);
        // The x term is threshold when the last x exceeds threshold; otherwise it is minDef when
        // the x span is at most minDef, else the first point's x. With threshold 300 and minDef
        // 20, x 50 to 60 gives 20, x 50 to 200 gives 50 and x 50 to 350 gives 300.
        int clampedX = lastPoint.getX() <= threshold ? lastPoint.getX() - firstPoint.getX() <= minDef ?
                minDef : firstPoint.getX() : threshold;
        double length = Math.sqrt(
                Math.pow(clampedX, 2.0) +
                        Math.pow(lastPoint.getY() - firstPoint.getY(), 2.0));
        return length;
    }

    /**
     * Copies the points first because spanX sorts its argument in place; null or empty gives 0.
     */
    public static int getSpanX(PointCollection lineCollection) {
        if (lineCollection == null || lineCollection.getPoints() == null || lineCollection.getPoints()
                .size() == 0) {
            return 0;
        }
        List<Point> sortedPoints = new ArrayList<Point>();
        sortedPoints.addAll(lineCollection.getPoints());
        return spanX(sortedPoints);
    }

    /**
     * Sorts the given list in place by x and returns the last x minus the first, which is never
     * negative; callers see the reordered list.
     */
    public static int spanX(List<Point> sortedPoints) {
        if (sortedPoints == null || sortedPoints.size() == 0) {
            return 0;
        }
        sortByX(sortedPoints);
        int span = sortedPoints.get(sortedPoints.size() - 1).getX() -
                sortedPoints.get(0).getX();
        return span;
    }

    /**
     * Max minus min y over a copy of the points; null or empty gives 0.
     */
    public static int getSpanY(PointCollection lineCollection) {
        List<Point> sortedPoints = new ArrayList<Point>();
        if (lineCollection == null || lineCollection.getPoints() == null || lineCollection.getPoints()
                .size() == 0) {
            return 0;
        }
        sortedPoints.addAll(lineCollection.getPoints());
        sortByY(sortedPoints);
        int span = sortedPoints.get(sortedPoints.size() - 1).getY() -
                sortedPoints.get(0).getY();
        return span;
    }

    /**
     * Absolute difference between the line's x midpoint and (otherPoint x + otherWidth) / 2. Other
     * x 100 with width 300 gives 200, so a line from x 150 to 250 gives 0. Null or empty gives -1.
     */
    public static int getMidpointOffset(PointCollection lineCollection, Point otherPoint, int
            otherWidth) {
        if (lineCollection == null || lineCollection.getPoints().size() == 0) {
            return -1;
        }
        List<Point> sortedPoints = getSortedByX(lineCollection);
        Point firstPoint = sortedPoints.get(0);
        Point lastPoint = sortedPoints.get(sortedPoints.size() - 1);
        int otherCenter = (otherPoint.getX() + otherWidth) / 2;
        int thisCenter = (lastPoint.getX() + firstPoint.getX()) / 2;
        int offset = Math.abs(thisCenter - otherCenter);
        return offset;
    }

    /**
     * Signed: the line's x midpoint minus otherPoint's x, negative when the midpoint lies left of
     * it; null or empty gives -1.
     */
    public static int getCenterOffset(PointCollection lineCollection, Point otherPoint) {
        if (lineCollection == null || lineCollection.getPoints().size() == 0) {
            return -1;
        }
        List<Point> sortedPoints = getSortedByX(lineCollection);
        Point firstPoint = sortedPoints.get(0);
        Point lastPoint = sortedPoints.get(sortedPoints.size() - 1);
        int offset = (lastPoint.getX() + firstPoint.getX()) / 2 - otherPoint.getX();
        return offset;
    }

    /**
     * Points per unit of userWidth, so 30 points over 60 give 0.5; a userWidth of 0 gives infinity
     * from double division.
     */
    public static double getDensity(PointCollection lineCollection, double userWidth) {
        if (lineCollection == null || lineCollection.getPoints().size() == 0) {
            return 0.0;
        }
        double density = (double) lineCollection.getPoints().size() / userWidth;
        return density;
    }

    /**
     * Mean luminance of the points; null or empty gives 0.
     */
    public static double getAverageStrength(PointCollection lineCollection) {
        double strength = 0.0;
        if (lineCollection == null || lineCollection.getPoints().size() == 0) {
            return 0.0;
        }
        for (Point p : lineCollection.getPoints()) {
            strength += BitmapUtils.luminance(p.getValue());
        }
        strength = strength / (double) lineCollection.getPoints().size();
        return strength;
    }

    /**
     * Averages the y-sorted point at the 40% index with its two neighbours (10 points use indices
     * 3 to 5) and returns the reference y minus that y. No points gives the reference y itself.
     */
    public static int getYOffsetAt40(PointCollection lineCollection, Point verticalRefernce) {
        List<Point> sortedPoints = getSortedByY(lineCollection);
        Point at40 = averagePoint(sortedPoints, (sortedPoints.size() * 4) / 10, 1);
        int yOffset = verticalRefernce.getY() - (at40 != null ? at40.getY() : 0);
        return yOffset;
    }

    /**
     * Each point adds luminance * 15 divided by a distance factor: 2 within 9 rows of root, else
     * (d - 6) / 6, so d 10 divides by about 0.67, d 12 by 1 and d 18 by 2. The rounded total gains
     * 0.55 of the x span, truncated (span 20 adds 11). It loses |mean(root y - point y) / 6| under
     * integer division, so a mean of 13 costs 2. A null or empty set scores 0.
     */
    public static int scoreCandidate(Point root, Set<Point> contLine) {
        if (contLine == null || contLine.size() == 0) {
            return 0;
        }
        double pointScoreTotal = 0.0;
        long totalCurvature = 0;
        List<Point> asList = new ArrayList<>();
        asList.addAll(contLine);
        sortByX(asList);
        for (Point p : contLine) {
            double verticalDistance = Math.abs(root.getY() - p.getY());
            double distScore = verticalDistance >= 10 ? ((verticalDistance - 6) / 6) :
                    2;
            double value = BitmapUtils.luminance(p.getValue());
            pointScoreTotal += value * 15 / (distScore);
            totalCurvature += root.getY() - p.getY();
        }
        long avgCurve = totalCurvature / contLine.size();
        int span = spanX(asList);
        int score = Long.valueOf(Math.round(pointScoreTotal)).intValue();
        int spanScore = (int) (0.55 * span);
        score += spanScore;

        int yDiffToRoot = 1;
        int curve = Double.valueOf(avgCurve).intValue();
        score -= Math.abs(curve * yDiffToRoot / 6);
        return score;
    }

    /**
     * Sorts the row keys ascending and merges each run of batchSize consecutive rows into one list
     * keyed by the smallest y. Keys 10, 11 and 12 with batchSize 2 give key 10 holding rows 10 and
     * 11, and key 12 holding row 12. The lists are new but hold the same Point objects.
     */
    public static Map<Integer, List<Point>> splitGroups(Map<Integer, List<Point>> groupedByY,
                                                        int batchSize) {
        Map<Integer, List<Point>> batched = new HashMap<>();
        Set<Integer> groupKeys = groupedByY.keySet();
        List<Integer> keys = new ArrayList<>();
        keys.addAll(groupKeys);
        Collections.sort(keys, new Comparator<Integer>() {
            @Override
            public int compare(Integer first, Integer second) {
                return compareKeys(first, second);
            }

            public int compareKeys(Integer first, Integer second) {
                if (first == second)
                    return 0;
                return first < second ? -1 : 1;
            }
        });
        for (int i = 0; i < keys.size(); i += batchSize) {
            List<Point> batchPoints = new ArrayList<>();
            Integer batchKey = keys.get(i);
            int batchCount = 0;
            for (int j = i; j < keys.size() && batchCount < batchSize; j++) {
                batchPoints.addAll(groupedByY.get(keys.get(j)));
                batchCount++;
            }

            batched.put(batchKey, batchPoints);
        }
        return batched;
    }

    /**
     * Drops every memoized growLine result.
     */
    public static void clearCache() {
        lineCache.clear();
    }

    /**
     * growLine reads HEART_LINE for its slope range, and traceLine and extractLine read HEAD_LINE;
     * the int values are not read in this class.
     */
    public enum LineType {
        ALL(0), HEAD_LINE(1), HEART_LINE(2), LIFE_LINE(3);
        private final int value;

        LineType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * True only for more than minimum points, so minimum 2 needs 3.
     */
    public static boolean hasPointsAbove(PointCollection lineCollection, int
            minimum) {
        return (lineCollection != null && lineCollection.getPoints() != null && lineCollection.getPoints().size() > minimum);
    }

    /**
     * Replaces each x with offset minus x, which mirrors about offset / 2 rather than adding:
     * offset 400 turns x 100 into 300. y and value are kept. New points are built before the
     * collection is cleared, and an exception is printed and sent to ErrorReporter with ctx.
     */
    public static void shiftX(PointCollection lineCollection, int offset, Context ctx) {
        List<Point> tempPoints = new ArrayList<>();
        if (lineCollection == null || lineCollection.getPoints() == null || lineCollection.getPoints
                ().size() == 0) {
            return;
        }

        try {
            for (Point p : lineCollection.getPoints()) {
                int newX = offset - p.getX();
                Point shifted = new Point(newX, p.getY(), p.getValue());
                tempPoints.add(shifted);
            }
            lineCollection.clear();
            lineCollection.addAll(tempPoints);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(e, ctx);
        }
    }


}
