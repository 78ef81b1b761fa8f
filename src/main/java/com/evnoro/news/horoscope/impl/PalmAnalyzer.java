/*
 * Runs an image analysis pipeline on a hand photo and exposes the results. The constructor clears
 * static caches and the cluster counter, splits the pixels into 8x8 GridCells, clusters them, runs
 * ClusterMerger, and then prepares the line length, colour threshold and PalmLineExtractor that
 * the trace methods use. Each trace method gathers candidate lines, hands them to the extractor
 * under a line type and returns the extractor's pick. isHandPresent checks for nearly empty strips
 * of cells, and sendForDetection uploads the image and reacts to the server's reply
 * asynchronously.
 */
package com.evnoro.news.horoscope.impl;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evnoro.news.Application;
import com.evnoro.news.AnalyticsTracker;
import com.evnoro.news.horoscope.impl.cluster.Cluster;
import com.evnoro.news.horoscope.impl.cluster.ClusterMerger;
import com.evnoro.news.horoscope.utils.BitmapUtils;
import com.evnoro.news.horoscope.utils.LineFinder;
import com.evnoro.news.horoscope.utils.LineFinder2;
import com.evnoro.news.horoscope.utils.LineUtils;
import com.evnoro.news.horoscope.utils.PalmLineExtractor;
import com.evnoro.news.http.HttpTasksExecutor;
import com.evnoro.news.util.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public class PalmAnalyzer {
	private List<List<GridCell>> cellRows = new ArrayList<List<GridCell>>();

	/**
	 * Passed to CellClusterer as its cluster cap.
	 */
	private int cellLimit = 1500000;

	/**
	 * Indexed [x][y]: the first index runs over width and the second over height.
	 */
	private int[][] pixels;
	private Bitmap bitmap;
	private int width, height;
	private final int left, right, top, bottom;
	private final Point origin;
	private int threshold;
	private GridCell[][] cells;
	private ClusterMerger lineTracer;
	private PalmLineExtractor lineAssembler;
	private Bitmap image;
	private int lineLength;
	private CellClusterer clusterer;
	private int gridRows;
	private int gridCols;

	public PalmAnalyzer(int[][] pixels, Bitmap bitmap, int width, int height,
			int left, int right, int top, int bottom, Point origin,
			boolean darkBackground) {
		this.pixels = pixels;
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.origin = origin;
		this.image = bitmap;
		// Cleared before the grid is built, so cached data and cluster ids start fresh for this
		// image.
		LineFinder2.clearCaches();
		LineUtils.clearCache();
		Cluster.resetCount();
		buildGrid();
		// Search depth and width are both 1. This call must follow buildGrid because it reads
		// cells, gridRows and gridCols.
		clusterer = new CellClusterer(cellLimit, 1, 1, cells, gridRows,
				gridCols);
		clusterer.clusterCells();
		lineTracer = new ClusterMerger(clusterer.getClusters(),
				clusterer.getClusterIds(), pixels, left, right, top, bottom, 8,
				8, darkBackground);
		lineTracer.run();
		// Two fifths of the vertical span; for example, top 100 and bottom 600 give 200.
		lineLength = 2 * (bottom - top) / 5;
		threshold = BitmapUtils.averageColor(origin, bitmap, (right - left) / 8);
		lineAssembler = new PalmLineExtractor(origin, pixels, right, left,
				bottom, top);
	}

	public PointCollection traceHeadLine() {
		long time = System.currentTimeMillis();

		List<PointCollection> lines = lineTracer.scanLines(origin, lineLength,
				image, threshold);
		lineAssembler.putLines(LineUtils.LineType.HEAD_LINE, lines);
		long time2 = System.currentTimeMillis();
		// The millisecond difference is divided by an int, so whole seconds are printed and runs
		// under a second show 0.
		System.out.println("Time taken: " + (time2 - time) / 1000);
		return lineAssembler.extractHeadLine();
	}

	public PointCollection traceHeartLine() {
		long time = System.currentTimeMillis();

		List<PointCollection> lines = lineTracer.traceLines(origin, lineLength,
				image, threshold);
		lineAssembler.putLines(LineUtils.LineType.HEART_LINE, lines);
		long time2 = System.currentTimeMillis();
		System.out.println("Heart line Time taken: " + (time2 - time) / 1000);
		return lineAssembler.extractHeartLine();
	}

	public PointCollection traceLifeLine() {
		int xStep = right - origin.getX();
		long time = System.currentTimeMillis();

		// Seven eighths of the distance from the origin to the right edge; for example, right 400
		// and origin x 80 give 320, then 280.
		xStep = xStep * 7 / 8;
		List<PointCollection> lines = LineFinder.findVerticalLines(origin,
				xStep, pixels, image, bottom, top, right, cells);
		lineAssembler.putLines(LineUtils.LineType.LIFE_LINE, lines);
		long time2 = System.currentTimeMillis();
		System.out.println("Vertical line Time taken: " + (time2 - time) / 1000);
		return lineAssembler.extractLifeLine();
	}

	public boolean isHandPresent() {
		try {
			boolean blankLeft = false, blankRight = false, blankHorizontal = false;

			// cells[0].length counts cells along the height, so these calls average a strip of
			// cells at 45%, 55% and 50% of that count. A strip counts as blank when its mean
			// density is under 0.008.
			blankLeft = columnDensity(cells[0].length * 45 / 100) < 0.008;
			blankRight = blankLeft && columnDensity(cells[0].length * 55 / 100) < 0.008;
			blankHorizontal = blankRight
					|| columnDensity(cells[0].length / 2) < 0.008;
			// True when the 45% and 55% strips are both blank, or when the 50% strip is; the
			// checks below repeat this along the other index.
			if (blankHorizontal)
				return true;

			boolean blankTop = false, blankVertical = false;
			blankTop = rowDensity(cells.length * 2 / 5) < 0.008;
			blankVertical = blankTop
					&& rowDensity(cells.length * 3 / 5) < 0.008;
			blankVertical = blankVertical
					|| rowDensity(cells.length / 2) < 0.008;
			if (blankVertical)
				return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return false;
	}

	private double columnDensity(int column) {
		if (cells.length == 0)
			return 0;
		double density = 0;
		// The last index is left out of both the sum and the divisor. A null or out-of-range cell
		// throws, is printed and adds nothing.
		for (int i = 0; i < cells.length - 1; i++) {
			try {
				density += cells[i][column].getDensity();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// With cells.length of 1 the divisor is 0, and double division gives NaN, which fails
		// every < 0.008 test.
		return density / (cells.length - 1);
	}

	private double rowDensity(int row) {
		if (cells[0].length == 0)
			return 0;
		double density = 0;
		for (int i = 0; i < cells[0].length - 1; i++) {
			try {
				density += cells[row][i].getDensity();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return density / (cells[0].length - 1);
	}

	private void buildGrid() {
		// One slot for each 8-pixel step, plus one. Width 20 fills all three slots (x = 0, 8, 16);
		// width 16 fills two of three and leaves the last null.
		this.cells = new GridCell[width / 8 + 1][];
		gridRows = 0;
		gridCols = 0;
		int k = 0, l = 0;
		try {
			for (int i = 0; i < width; i += 8, k++) {
				this.cells[k] = new GridCell[height / 8 + 1];
				l = 0;
				for (int j = 0; j < height; j += 8, l++) {
					// gridRows counts cells along the height, taken in the first column, and
					// gridCols counts columns along the width. This matches the [column][row]
					// layout CellClusterer expects.
					if (i == 0)
						gridRows++;
					if (j == 0)
						gridCols++;
					// Each cell covers 8x8 pixels from (i, j); GridCell itself clips cells at the
					// far edges.
					cells[k][l] = new GridCell(new Point(i, j, pixels[i][j]),
							pixels, 8, 8);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendForDetection(Service service) {
		// A random integer from 0 to 19 and .jpg are appended to the base taken from the
		// upload.url system property or its default.
		String url = System.getProperty("upload.url", "http://upload.example:8000/upload/test")
				+ (int) (Math.random() * 20) + ".jpg";
		try {
			// The bitmap is saved as handImage and then read back under that name from the cache
			// directory, so the save must finish before the body is built.
			BitmapUtils.saveBitmap(image, "handImage", service, 60, true);
			AnalyticsTracker tracker = new AnalyticsTracker();
			tracker.trackEvent(((Application) service.getApplication()),
					"ClickEvent", "HandDetection", "ServiceRequested");
			File base = service.getCacheDir();
			File file = new File(base, "handImage");
			FileBody body = new FileBody(file);

			MultipartEntity entity = new MultipartEntity();
			entity.addPart("file", body);
			HttpTasksExecutor.postMultipartText(url, entity, service).continueWith(
					new bolts.Continuation<String, Object>() {

						@Override
						public Object then(bolts.Task<String> task) {
							try{
							// A reply containing nohand is tracked and also broadcasts an
							// INVALID_IMAGE intent; any other reply is tracked as detected. Any
							// exception while reading the result is tracked as ServiceFailed and
							// reported.
							if ((task.getResult()).contains("nohand")) {
								AnalyticsTracker tracker = new AnalyticsTracker();
								tracker.trackEvent(
										((Application) service.getApplication()),
										"ClickEvent", "HandDetection",
										"HandNotDetected");
								Intent intent = new Intent("android.intent.action.INVALID_IMAGE"); 
								service.sendBroadcast(intent);
							} else {
								AnalyticsTracker tracker = new AnalyticsTracker();
								tracker.trackEvent(
										((Application) service.getApplication()),
										"ClickEvent", "HandDetection",
										"HandDetected");
							}
							}catch(Exception e){
								AnalyticsTracker tracker = new AnalyticsTracker();
								tracker.trackEvent(
										((Application) service.getApplication()),
										"ClickEvent", "HandDetection",
										"ServiceFailed");
								e.printStackTrace();
								ErrorReporter.report(e, service);
							}
							return null;
						}
					});

		} catch (Exception ex) {
			// Only failures before the request is handed off reach here; errors in the reply are
			// handled inside the continuation.
			ErrorReporter.report(ex, service);
		}
	}
}
