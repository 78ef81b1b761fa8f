package com.evnoro.news.horoscope.utils;

import android.graphics.Bitmap;

import com.evnoro.news.horoscope.impl.GridCell;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.impl.cluster.Cluster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds, filters and scores vertical line candidates from a grid of dense cells around the point
 * origin.
 */
public class LineFinder {

    /**
     * Cell indexes come from dividing origin and size by the rows and columns of cellsGrids[0][0], so
     * that cell must exist. Returns null if anything in the scan or the join throws.
     */
    public static List<PointCollection> findVerticalLines(Point origin, final int size, final int[][] grid,
                                                          final Bitmap bmp, final int maxY, final int minX, final int minY, GridCell[][] cellsGrids) {
        // Lowers the static threshold for this search only; restored on return.
        final double minDensity = GridCell.minDensity;
        GridCell.minDensity = 0.0065;
        // filled from two worker threads
        final List<PointCollection> lineCandidates = Collections.synchronizedList(new ArrayList<PointCollection>());
        int cellWidth = cellsGrids[0][0].getRows();
        int cellHeight = cellsGrids[0][0].getCols();
        try {

            final int startX = origin.getX()/cellWidth;

            final int startYCol = origin.getY()/cellHeight;
            final int endXCol = (startX + size/cellWidth)+1;

            Runnable firstHalf = new Runnable() {

                @Override
                public void run() {
                    // The column range is split at endXCol/2 between two threads. The first covers
                    // startX+1 up to that point, the second covers the rest, so no column is
                    // scanned twice.
                    for (int i = startX + 1; i < endXCol/2; i++) {
                        // Rows run from three below to three above startYCol, capped at three
                        // quarters of maxY in cell units. The second thread's window is shifted
                        // one row up.
                        for (int j = startYCol-3; j < maxY/cellHeight *3/4 && j < startYCol + 3; j++) {
                            PointCollection lineCandidate = LineFinder2.findBestLine(collectCluster(cellsGrids, i, j, 0, 0), grid,  bmp,
                                    origin, size, minX, maxY, minY, true);
                            // Candidates with five or fewer points are dropped before they reach
                            // the shared list.
                            if (lineCandidate != null && lineCandidate.getPoints().size() > 5) {
                                lineCandidates.add(lineCandidate);
                            }
                        }
                    }
                }
            };
            Thread firstThread = new Thread(firstHalf);
            firstThread.start();

            Runnable secondHalf = new Runnable() {

                @Override
                public void run() {
                    for (int i = endXCol/2; i < endXCol ; i++) {
                        for (int j = startYCol-2; j < maxY/cellHeight *3/4 && j < startYCol + 4; j++) {
                            PointCollection lineCandidate = LineFinder2.findBestLine(collectCluster(cellsGrids, i, j, 0, 0), grid, bmp, origin,
                                    size, minX, maxY, minY, true);
                            if (lineCandidate != null && lineCandidate.getPoints().size() > 5) {
                                lineCandidates.add(lineCandidate);
                            }
                        }
                    }
                }
            };
            Thread secondThread = new Thread(secondHalf);
            secondThread.start();

            // Both joins are needed before the list is read; otherwise its size and contents could
            // still change.
            firstThread.join();
            secondThread.join();
            System.out.println("Vertical lines Count: " + lineCandidates.size());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            GridCell.minDensity = minDensity;
        }
        return lineCandidates;
    }




    /**
     * Keeps lines with more than 5 points, a vertical span over 23, and a start not too far right
     * of origin.x. For example, with origin.x=100 and maxX=400, startX must be below 120 and endX above
     * 90.
     */
    public static List<PointCollection> filterValidLines(List<PointCollection> lines, Point origin, int maxX, int[][] grid) {
        List<PointCollection> validLines = new ArrayList<PointCollection>();
        for (PointCollection _line : lines) {
            if (_line == null || _line.getPoints() == null || _line.getPoints().size() < 2) {
                continue;
            }
            List<Point> _points = new ArrayList<Point>();
            _points.addAll(_line.getPoints());
            LineUtils.sortByY(_points);
            int yLength = _points.get(_points.size() - 1).getY() - _points.get(0).getY();
            LineUtils.sortByX(_points);
            // Uses the point at the first quartile of x order, so a few outlying points do not
            // decide the start.
            int startX = _points.get(1 * _points.size() / 4).getX() - origin.getX();
            int endX = _points.get(5 * _points.size() / 6).getX();

            boolean valid = _points.size() > 5 && yLength > 23 && startX < (maxX - origin.getX()) * 4 / 10
                    && endX > origin.getX() - 10;

            if (valid) {
                validLines.add(_line);
            }
        }
        return validLines;
    }

    /**
     * Returns an empty PointCollection, not null, when no line passes the filter. Ties keep the
     * earlier line.
     */
    public static PointCollection selectBestLine(List<PointCollection> lines, int grid[][], Point origin,
                                                       int sparse, int size, int maxX) {
        PointCollection selectedLine = new PointCollection();
        int maxScore = Integer.MIN_VALUE;

        for (PointCollection line : filterValidLines(lines, origin, maxX, grid)) {

            int score = scoreLine(line, origin, grid, size, maxX);
            if (score > maxScore) {
                maxScore = score;
                selectedLine = line;
            }
        }

        return (selectedLine);
    }
    /**
     * The fourth argument receives selectBestLine's size, not sparse. Higher scores are better:
     * longer vertical span and stronger strength raise it; offset from origin, a midpoint distance off
     * a quarter of (maxX - origin.x), and a far-off end x lower it.
     */
    private static int scoreLine(PointCollection line, Point origin, int[][] grid, int sparse, int maxX) {
        List<Point> _points = new ArrayList<Point>();
        _points.addAll(line.getPoints());
        LineUtils.sortByY(_points);
        int yLength = _points.get(_points.size() - 1).getY() - _points.get(0).getY();
        int threeQuarterY = (_points.get(3 * _points.size() / 4).getY()) -origin.getY();
        int fourFifthsY = (_points.get(4 * _points.size() / 5).getY()) - origin.getY();

        LineUtils.sortByX(_points);
        int startX = _points.get(1 * _points.size() / 6).getX() - origin.getX();
        int endX = _points.get(5 * _points.size() / 6).getX();

        int midLength = (int) Math.sqrt(Math.pow(_points.get(1 * _points.size() / 2).getX() - origin.getX(), 2)
                + Math.pow(_points.get(1 * _points.size() / 2).getY() - origin.getY(), 2));

         double strength= LineUtils.getAverageStrength(line);
        // A negative startX costs only 1 unless it is below -15. Otherwise the cost is two thirds
        // of startX.
        double score =  (yLength * 1.9) - ((startX < 0) ? (startX < -15 ? Math.abs(startX + 3) : 1)
                : startX * 2 / 3) + (strength * 11);
        int xDev = Math.abs(endX - (origin.getX() + maxX) / 2) - 20;

        score -= (xDev <= 0 ? 0.0 : xDev) * 0.12;
        score -= Math.abs(midLength - (maxX - origin.getX()) / 4) * 0.9;
        // When threeQuarterY is over 10 this term is zero, so only a small or negative threeQuarterY is
        // penalised.
        score -= ((threeQuarterY > 10 ? (threeQuarterY - 5) * 0 : Math.abs(threeQuarterY * 2)))
                * 0.9;
        score += fourFifthsY * 0.02;
        return Double.valueOf(score).intValue();
    }

    //line: a set of neighbors cells which have dense vector
    private static Cluster collectCluster(GridCell[][] grid, int col, int row, int maxCols, int maxRows) {
        Cluster cluster = new Cluster();
        for (int i = 0; i <= maxCols; i++) {
            for (int j = (maxRows * -1); j <= maxRows; j++) {

                // Indexes 0 are excluded on both axes, so the first row and column of cells never
                // join a cluster.
                if ((col + i) > 0 && (col + i) < grid.length && (row + j) > 0 && (row + j) < grid[col + i].length && grid[col + i][row + j] != null && grid[col + i][row + j].isDense()) {
                    cluster.addFrame(grid[col + i][row + j]);

                }
            }
        }
        return cluster;
    }
}
