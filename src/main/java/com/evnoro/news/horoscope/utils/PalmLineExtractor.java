/*
 * Picks the head, heart and life lines from candidate lists stored per line type, then widens each
 * picked line into a band of grid points. Callers fill the map with putLines, then call
 * extractHeadLine, extractHeartLine and extractLifeLine in that order, since each step reads the
 * head and heart selections kept in fields by the earlier ones. Before the heart pick, heart
 * candidates lose points shared with the head line. Before the life pick, life candidates lose
 * points shared with both lines, and each trimmed candidate is cut at its last gap.
 */
package com.evnoro.news.horoscope.utils;

import android.util.SparseArray;

import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PalmLineExtractor {
	private Point origin;
	/**
	 * Head line as chosen by extractHeadLine; extractHeartLine and extractLifeLine compare against
	 * it, and mergeLines refills its points.
	 */
	private PointCollection headLine;
	private PointCollection heartLine;
	/**
	 * Candidate lists keyed by LineType.getValue(); each extract step removes its own entry and
	 * extractLifeLine clears the rest.
	 */
	private SparseArray<List<PointCollection>> linesMap = new SparseArray<List<PointCollection>>(
			3);
	private int[][] grid;
	/**
	 * right - left is the span behind the length and scan limits below; top, bottom and right go
	 * to LineFinder.selectBestLine as its sparse, size and maxX arguments.
	 */
	private int right;
	private int left;
	private int bottom;
	private int top;

	public PalmLineExtractor(Point origin, int[][] grid, int right,
			int left, int bottom, int top) {
		this.origin = origin;
		this.grid = grid;
		this.right = right;
		this.left = left;
		this.bottom = bottom;
		this.top = top;
	}

	/**
	 * SparseArray.put replaces any list already stored for the same type.
	 */
	public void putLines(LineUtils.LineType key, List<PointCollection> mlines) {
		linesMap.put(key.getValue(), mlines);
	}

	public PointCollection extractHeadLine() {
		headLine = FateLineFinder.findBestFateLine(
				linesMap.get(LineUtils.LineType.HEAD_LINE.getValue()), origin, grid, left,
				right);
		// The head list is removed after selection, so a second call gets null mlines.
		linesMap.remove(LineUtils.LineType.HEAD_LINE.getValue());
		return thickenLine(headLine, true);
	}

	public PointCollection extractHeartLine() {
		List<PointCollection> mlines = linesMap.get(LineUtils.LineType.HEART_LINE
				.getValue());
		// Heart mlines are modified in place against the head line before the best heart line
		// is chosen.
		mergeHeartLines(headLine);
		// mlines was fetched before mergeHeartLines ran, so the pick is made from heart candidates
		// already trimmed in place.
		heartLine = HeartLineFinder.findBestHeartLine(mlines, origin, grid,
				left, right);
		linesMap.remove(LineUtils.LineType.HEART_LINE.getValue());
		return thickenLine(heartLine, true);
	}

	public PointCollection extractLifeLine() {
		List<PointCollection> mlines = linesMap.get(LineUtils.LineType.LIFE_LINE
				.getValue());
		// Trims the life candidates in place, so selectBestLine scores the trimmed lists;
		// candidates emptied here are dropped by filterValidLines, which skips lists under two
		// points.
		trimLifeLine(headLine, heartLine);
		PointCollection lifeLine = thickenLine(LineFinder.selectBestLine(mlines,
				grid, origin, top, bottom, right), false);
		linesMap.clear();
		return lifeLine;
	}

	private void mergeHeartLines(PointCollection headLine) {
		try {
			// The limit is a tenth of the span: with right=500 and left=100 a heart candidate must
			// be longer than 40 by LineUtils.getLength to be merged. Any exception is printed and
			// ends the merge.
			List<PointCollection> hearts = filterByLength(
					linesMap.get(LineUtils.LineType.HEART_LINE.getValue()),
					(right - left) / 10);

			if (hearts.size() > 0) {
				for (PointCollection heart : hearts) {
					mergeLines(headLine, heart);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes heart line points that lie on the same x as a head line point and within 6 in y. The
	 * scan runs only up to origin.x plus one eighth of (right - left). Both collections are then
	 * rewritten.
	 */
	private void mergeLines(PointCollection headLine, PointCollection heartline) {
		try {
			List<Point> headPoints = LineUtils.getSortedByX(headLine);
			List<Point> heartPoints = LineUtils.getSortedByX(heartline);
			// Nothing is removed unless the head line has at least 10 points and its third-to-last
			// x lies right of the heart line's first x.
			if (headPoints.size() < 10 || headPoints.get(headPoints.size() - 3).x <= heartPoints.get(0).x) {
				return;
			}

			int i = 0;
			int j = 0;
			// skip head line points left of the heart line start
			while (i < headPoints.size() && headPoints.get(i).x < heartPoints.get(0).x) {
				i++;
			}
			// Only head points left of origin.x + (right - left)/8 are compared; with
			// origin.x=200, right=500, left=100 the scan stops at x=250.
			while (i < headPoints.size() && headPoints.get(i).x < origin.x
					+ (right - left) / 8) {
				// filter the common points
				int k = j, m = i;
				// k moves to the first heart point whose x is not left of the current head x; j
				// keeps that place, so the heart list is walked once across all head points.
				while (k < heartPoints.size() && heartPoints.get(k).x < headPoints.get(m).x) {
					k++;
				}
				j = k;
				// remove(Object) drops the first heart point equal to the aligned one.
				if (j < heartPoints.size() && isAligned(headPoints.get(m), heartPoints.get(j), 6)) {
					heartPoints.remove(heartPoints.get(j));
				}
				i++;

			}
			// The remaining heart points are cut at their last x gap above 5 before both
			// collections are refilled.
			List<Point> lines = splitAtBreaks(heartPoints, 5, true);
			headLine.clear();
			heartline.clear();
			headLine.addAll(headPoints);
			heartline.addAll(lines);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sorts points in place by x or y and returns the sublist from the point before the last gap
	 * up to the second-to-last point; with fewer than 5 points, or no gap, the list comes back
	 * whole. A gap is an x step over diff when sortByX, else a y step over diff or a step longer
	 * than diff + 8. With x values 0,1,2,10,11,12 and diff 5 the result holds x 2, 10 and 11.
	 */
	private List<Point> splitAtBreaks(List<Point> points, int diff,
			boolean sortByX) {
		if (points.size() < 5) {
			return points;
		}
		List<Point> linepoints = points;
		if (sortByX) {
			LineUtils.sortByX(points);
		} else {
			LineUtils.sortByY(points);
		}
		Point prev = points.get(0);
		for (int i = 1; i < points.size(); i++) {
			int dist = (int) Math.sqrt(Math.pow(points.get(i).x - prev.x,
					2) + Math.pow(points.get(i).getY() - prev.getY(), 2));
			if ((sortByX && points.get(i).x - prev.x > diff)
					|| (!sortByX && (points.get(i).getY() - prev.getY() > diff || dist > diff + 8))) {
				linepoints = points.subList(i - 1, points.size() - 1);
			}
			prev = points.get(i);
		}
		return linepoints;
	}

	/**
	 * Shared means the exact same x and a y difference of at most diff.
	 */
	private boolean isAligned(Point point1, Point point2, int diff) {
		return point1.x == point2.x
				&& Math.abs(point1.getY() - point2.getY()) <= diff;
	}

	private List<PointCollection> filterByLength(
			List<PointCollection> pointCollections, int minLength) {
		List<PointCollection> longPointCollections = new ArrayList<PointCollection>();
		for (PointCollection points : pointCollections) {
			if (isLongerThan(points, minLength)) {
				longPointCollections.add(points);
			}
		}
		return longPointCollections;
	}

	private boolean isLongerThan(PointCollection points, int minLength) {
		return LineUtils.getLength(points) > minLength;
	}

	/**
	 * Runs two passes over the life candidates, first against the head line with a y tolerance of
	 * 17, then against the heart line with 11; a pass is skipped when its line has fewer than 2
	 * points.
	 */
	private void trimLifeLine(PointCollection headLine,
			PointCollection heartLine) {
		List<PointCollection> mlines = linesMap.get(LineUtils.LineType.LIFE_LINE
				.getValue());

		if (headLine != null && headLine.getPoints() != null
				&& headLine.getPoints().size() >= 2) {
			List<Point> headPoints = LineUtils.getSortedByX(headLine);

			Iterator<PointCollection> iterator = mlines.iterator();
			while (iterator.hasNext()) {
				try {
					PointCollection lives = iterator.next();
					List<Point> lifePoints = LineUtils.getSortedByX(lives);
					int oldSize = lifePoints.size();
					// Candidates with fewer than 4 points are left untouched.
					if (oldSize < 4) {
						continue;
					}
					int i = 0;
					int j = 0;
					// skip head line points left of the life line start
					while (i < headPoints.size() && headPoints.get(i).x < lifePoints.get(0).x) {
						i++;
					}
					while (i < headPoints.size() - 1) {
						// filter the common points
						int k = j, m = i;
						while (k < lifePoints.size() && lifePoints.get(k).x < headPoints.get(m).x) {
							k++;
						}
						j = k;
						if (j < lifePoints.size()
								&& isAligned(headPoints.get(m), lifePoints.get(j), 17)) {
							lifePoints.remove(lifePoints.get(j));
						}
						i++;

					}

					// The candidate is emptied before rebuilding, so an exception after this point
					// leaves it empty.
					lives.clear();

					// Cut first at the last y gap, then at the last x gap of what remains.
					List<Point> afterYBreaks = splitAtBreaks(lifePoints, 5, false);
					List<Point> afterXBreaks = splitAtBreaks(afterYBreaks, 5, true);

					// The cut points are kept only if more than a third survive, else the
					// candidate stays empty; 30 original points need at least 11.
					if (afterXBreaks.size() > oldSize / 3) {
						lives.addAll(afterXBreaks);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (heartLine != null && heartLine.getPoints() != null
				&& heartLine.getPoints().size() >= 2
				&& heartLine != null && heartLine.getPoints() != null
				&& heartLine.getPoints().size() >= 2) {
			List<Point> heart = LineUtils.getSortedByX(heartLine);

			Iterator<PointCollection> iterator = mlines.iterator();
			while (iterator.hasNext()) {
				try {
					PointCollection lives = iterator.next();
					List<Point> lifePoints = LineUtils.getSortedByX(lives);
					int oldSize = lifePoints.size();
					if (oldSize < 4) {
						continue;
					}
					int i = 0;
					int j = 0;
					// skip heart line points left of the life line start
					while (i < heart.size() && heart.get(i).x < lifePoints.get(0).x) {
						i++;
					}
					while (i < heart.size() - 1) {
						// filter the common points
						int k = j, m = i;
						while (k < lifePoints.size() && lifePoints.get(k).x < heart.get(m).x) {
							k++;
						}
						j = k;
						if (j < lifePoints.size()
								&& isAligned(heart.get(m), lifePoints.get(j), 11)) {
							lifePoints.remove(lifePoints.get(j));
						}
						i++;

					}

					lives.clear();

					List<Point> afterYBreaks = splitAtBreaks(lifePoints, 5, false);
					List<Point> afterXBreaks = splitAtBreaks(afterYBreaks, 5, true);

					// The heart pass needs more than a quarter: 30 original points need at least
					// 8.
					if (afterXBreaks.size() > oldSize / 4) {
						lives.addAll(afterXBreaks);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each point from LineUtils.averagePoint (window argument 28) is added with neighbours 1 and 2
	 * away in x when vertical, or in y otherwise, so each averaged point must lie at least 2 cells
	 * inside grid, which is indexed [x][y]. Null or empty lines are returned as given.
	 */
	private PointCollection thickenLine(PointCollection line, boolean vertical) {
		if (line == null || line.getPoints().size() == 0) {
			return line;
		}

		PointCollection dline = new PointCollection();
		Point avg;
		List<Point> vline;
		if (vertical) {
			vline = LineUtils.getSortedByX(line);
			for (int i = 0; i < vline.size(); i++) {
				avg = LineUtils.averagePoint(vline, i + 1, 28);

				// filter null values
				if (avg == null) {
					continue;
				}
				dline.add(new Point(avg.x, avg.getY(), grid[avg.x][avg.getY()]));
				dline.add(new Point(avg.x + 1, avg.getY(),
						grid[avg.x + 1][avg.getY()]));
				dline.add(new Point(avg.x + 2, avg.getY(),
						grid[avg.x + 2][avg.getY()]));
				dline.add(new Point(avg.x - 1, avg.getY(),
						grid[avg.x - 1][avg.getY()]));
				dline.add(new Point(avg.x - 2, avg.getY(),
						grid[avg.x - 2][avg.getY()]));

			}
		} else {
			vline = LineUtils.getSortedByY(line);
			for (int i = 0; i < vline.size(); i++) {
				avg = LineUtils.averagePoint(vline, i + 1, 28);

				// filter null values
				if (avg == null) {
					continue;
				}
				dline.add(new Point(avg.x, avg.getY(), grid[avg.x][avg.getY()]));
				dline.add(new Point(avg.x, avg.getY() + 1,
						grid[avg.x][avg.getY() + 1]));
				dline.add(new Point(avg.x, avg.getY() + 2,
						grid[avg.x][avg.getY() + 2]));
				dline.add(new Point(avg.x, avg.getY() - 1,
						grid[avg.x][avg.getY() - 1]));
				dline.add(new Point(avg.x, avg.getY() - 2,
						grid[avg.x][avg.getY() - 2]));
			}
		}
		vline.clear();
		vline.addAll(dline.getPoints());
		// Extra points from extractKeyPoints join vline and are appended to dline; it returns null
		// under 5 points, leaving dline as is.
		Set<Point> edgePoints = extractKeyPoints(vline,vertical);
		if (edgePoints != null) {
			edgePoints.addAll(vline);
			vline.clear();
			vline.addAll(edgePoints);
			dline.addAll(edgePoints);
		}
		if (vline != null && vline.size() > 0) {
			List<Point> backup = new ArrayList<Point>();
			backup.addAll(dline.getPoints());
			// Each of three passes sorts backup, takes the midpoint of every point with each of
			// its next five neighbours, and appends those not already in backup by equals; (10,20)
			// and (13,25) give (11,22) by integer division.
			for (int j = 0; j < 3; j++) {
				dline.clear();
				if (vertical) {
					LineUtils.sortByX(backup);
				} else {
					LineUtils.sortByY(backup);
				}
				for (int i = 0; i < backup.size() - 1; i++) {

					int ax = (backup.get(i).x + backup.get(i + 1).x)
							/ 2, ay = (backup.get(i).getY() + backup
							.get(i + 1).getY()) / 2;
					dline.add(new Point(ax, ay, grid[ax][ay]));
					if (i < backup.size() - 2) {
						ax = (backup.get(i).x + backup.get(i + 2).x) / 2;
						ay = (backup.get(i).getY() + backup
								.get(i + 2).getY()) / 2;
						dline.add(new Point(ax, ay, grid[ax][ay]));
					}
					if (i < backup.size() - 3) {
						ax = (backup.get(i).x + backup.get(i + 3).x) / 2;
						ay = (backup.get(i).getY() + backup
								.get(i + 3).getY()) / 2;
						dline.add(new Point(ax, ay, grid[ax][ay]));
					}
					if (i < backup.size() - 4) {
						ax = (backup.get(i).x + backup.get(i + 4).x) / 2;
						ay = (backup.get(i).getY() + backup
								.get(i + 4).getY()) / 2;
						dline.add(new Point(ax, ay, grid[ax][ay]));
					}
					if (i < backup.size() - 5) {
						ax = (backup.get(i).x + backup.get(i + 5).x) / 2;
						ay = (backup.get(i).getY() + backup
								.get(i + 5).getY()) / 2;
						dline.add(new Point(ax, ay, grid[ax][ay]));
					}
				}
				for (Point dpoint : dline.getPoints()) {
					if (!backup.contains(dpoint)) {
						backup.add(dpoint);
					}
				}
			}

			// The result is the last pass's midpoints followed by all of backup, so it can hold a
			// point twice.
			dline.addAll(backup);
		}

		return dline;
	}

	/**
	 * Counts how many sorted points in a row share the edge point's x (vertical) or y. When that
	 * coordinate changes after fewer than 6 repeats, it adds the edge point's two neighbours
	 * across the line and midpoints linking the edge, the new point and up to two earlier edges; 6
	 * to 9 repeats add only the edge-to-new midpoint, 10 or more nothing. For vertical x values
	 * 5,5,5,8 the change comes at 8 with streak 2, adding y±1 around the edge and a midpoint at x
	 * 6.
	 */
	private Set<Point> extractKeyPoints(List<Point> vline, boolean vertical) {
		if (vline.size() < 5) {
			return null;
		}
		if (vertical) {
			LineUtils.sortByX(vline);
		} else {
			LineUtils.sortByY(vline);
		}
		Point edgePoint = vline.get(0);
		Point previousEdge = vline.get(0);
		Point earlierEdge = vline.get(0);
		Set<Point> mlinePoints = new HashSet<Point>();
		int streak = 0;
		for (int i = 1; i < vline.size(); i++) {
			Point point = vline.get(i);
			if ((point.x == edgePoint.x && vertical)
					|| (point.getY() == edgePoint.getY() && !vertical)) {
				streak++;
			} else {
				if (streak < 6) {
					// add a first key point as non middle point that indicates
					// horizontal line
					int ax = vertical ? edgePoint.x : edgePoint.x + 1, ay = vertical ? edgePoint
							.getY() + 1 : edgePoint.getY();
					Point keyPoint = new Point(ax, ay, grid[ax][ay]);
					mlinePoints.add(keyPoint);
					// add a second key point on the other side of the edge point
					ax = vertical ? edgePoint.x : edgePoint.x - 1;
					ay = vertical ? edgePoint.getY() - 1 : edgePoint.getY();
					keyPoint = new Point(ax, ay, grid[ax][ay]);
					mlinePoints.add(keyPoint);
					// add a middle point between two previous points
					// (consider this case as pair horizontal lines)
					ax = (edgePoint.x + point.x) / 2;
					ay = (edgePoint.getY() + point.getY()) / 2;
					Point centerPoint = new Point(ax, ay, grid[ax][ay]);
					mlinePoints.add(centerPoint);
					if (i > 1) {
						ax = (edgePoint.x + previousEdge.x) / 2;
						ay = (edgePoint.getY() + previousEdge.getY()) / 2;
						centerPoint = new Point(ax, ay,
								grid[ax][ay]);
						mlinePoints.add(centerPoint);
						ax = (point.x + previousEdge.x) / 2;
						ay = (point.getY() + previousEdge.getY()) / 2;
						centerPoint = new Point(ax, ay, grid[ax][ay]);
						mlinePoints.add(centerPoint);
					}
					if (i > 2) {
						ax = (edgePoint.x + earlierEdge.x) / 2;
						ay = (edgePoint.getY() + earlierEdge.getY()) / 2;
						centerPoint = new Point(ax, ay,grid[ax][ay]);
						mlinePoints.add(centerPoint);
						ax = (previousEdge.x + earlierEdge.x) / 2;
						ay = (previousEdge.getY() + earlierEdge.getY()) / 2;
						centerPoint = new Point(ax, ay, grid[ax][ay]);
						mlinePoints.add(centerPoint);
					}

				} else if (streak < 10) {

					int ax = (edgePoint.x + point.x) / 2, ay = (edgePoint.getY() + point
							.getY()) / 2;
					Point keyPoint = new Point(ax, ay, grid[ax][ay]);
					mlinePoints.add(keyPoint);
				}
				// previousEdge and earlierEdge trail edgePoint by one and two changes of
				// coordinate.
				if (i > 1)
					earlierEdge = previousEdge;
				if (i > 0)
					previousEdge = edgePoint;
				edgePoint = point;
				streak = 0;
			}
		}
		return mlinePoints;
	}
}
