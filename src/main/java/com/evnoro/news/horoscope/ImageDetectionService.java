/*
 * Loads a saved palm photo, rotates and downscales it, and runs it through a chain of GPU filters
 * that includes an edge detector. It then finds the box of bright edge pixels, uses that box to
 * tune contrast, and hands a pixel grid to PalmAnalyzer, which traces the head, heart and life
 * lines. Each traced line is saved to a file and then queued in pendingLines. A START_DISPLAY
 * broadcast starts a display thread that shows the picture and then drains that queue, sending one
 * render broadcast per line. Meanwhile the worker thread polls until the display thread sets
 * finished, or until onDestroy sets destroyed.
 */
package com.evnoro.news.horoscope;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.IBinder;

import com.evnoro.news.horoscope.impl.GridCell;
import com.evnoro.news.horoscope.impl.PalmAnalyzer;
import com.evnoro.news.horoscope.impl.Point;
import com.evnoro.news.horoscope.impl.PointCollection;
import com.evnoro.news.horoscope.utils.BitmapUtils;
import com.evnoro.news.horoscope.utils.LineUtils;
import com.evnoro.news.horoscope.utils.LineUtils.LineType;
import com.evnoro.news.horoscope.utils.LocalStorage;
import com.evnoro.news.horoscope.utils.PointStore;
import com.evnoro.news.util.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter;

public class ImageDetectionService extends IntentService {

	/**
	 * Index 0 is head, 1 is heart and 2 is life; an entry is set when
	 * LineUtils.hasPointsAbove(line, 5) holds. The array is reallocated for each intent, and being
	 * static it is still reachable through the accessors once the instance is gone.
	 */
	private static boolean[] lineFlags;
	/**
	 * Bounds written by detectLineBounds; -1 means no column or row qualified.
	 */
	private int firstX = -1;
	private int lastX = -1;
	private int firstY = -1;
	private int lastY = -1;
	private int width;
	private int height;
	private int pixels[][];
	private boolean isLeft;
	private Bitmap displayBitmap;
	private Bitmap processedBitmap;
	private BroadcastReceiver displayReceiver;
	/**
	 * Appended to by the worker thread and removed from by the display thread, hence the
	 * synchronized wrapper created per intent.
	 */
	private List<LineType> pendingLines;
	/**
	 * Volatile because the worker thread, the display thread and its helper threads read these
	 * flags while other threads write them.
	 */
	private volatile boolean destroyed = false;
	private volatile boolean finished = false;
	private float imageRatio;
	private boolean useAltOffset;
	private boolean demoMode;

    public ImageDetectionService() {
        super("ImageDetection");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	try{
    		// The receiver is registered once per service instance and stays registered across
    		// intents until onDestroy.
    		if (displayReceiver == null) {
    			displayReceiver = new StartDisplayReceiver();
    			IntentFilter filter = new IntentFilter("android.intent.action.START_DISPLAY");
    			registerReceiver(displayReceiver, filter);
    		}
    		lineFlags = new boolean[3];
    		pendingLines = Collections.synchronizedList(new ArrayList<LineType>());
    		// the bounds of the last image are not this one's
    		firstX = lastX = firstY = lastY = -1;
    		useAltOffset = false;
    		isLeft = intent.getBooleanExtra("isLeft", false);
    		BitmapFactory.Options options = new BitmapFactory.Options();
    	    // Falls back to the app's internal files directory when LocalStorage has no base
    	    // directory.
    	    File dir = LocalStorage.getBaseDir() != null ? LocalStorage.getBaseDir() : getFilesDir();
    	    File localFile = new File(dir, "hand.jpg");
    	    options.inJustDecodeBounds = false;
    	    options.inScaled = false;
    	    // A sample size of 2 decodes at half width and half height, a quarter of the pixels.
    	    options.inSampleSize = 2;
    		Bitmap originalBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
    		if (originalBitmap == null) {
    		    // decoding failed, wait briefly and try again
    		    try {
    		        Thread.sleep(500);
    		        originalBitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
		        } catch (Exception e) {}
                // After the retry a null result is reported and the service stops itself.
                if (originalBitmap == null) {
				    ErrorReporter.report(new Exception("Null bitmap received in Service"), getApplication());
				    stopSelf();
				    return;
                }
			}
    		height = originalBitmap.getHeight();
    		width = originalBitmap.getWidth();

    		// For example, a 2000x1500 decode is exactly 3,000,000 pixels, which is not above
    		// 3,000,000, so ratio is 2; after rotation and scaling the result is 750x1000.
    		float ratio = 1f;
    		if(width*height>3000000)
    			ratio = 3f;
    		else if(width*height>300000)
    			ratio = 2f;
    		else if(width*height>150000)
    			ratio = 1.25f;

    		imageRatio = ratio;
    		Matrix matrix = new Matrix();
    		matrix.postRotate(90);
    		// transformBitmap reads the width and height fields as its source size, so they must
    		// hold the decoded size here; they are read again below because the rotation swaps
    		// them.
    		originalBitmap = transformBitmap(originalBitmap, ratio, matrix, true);

    		width = originalBitmap.getWidth();
    		height = originalBitmap.getHeight();

    		// Each filter runs on the previous output: contrast, Sobel edges, gamma, then
    		// exposure.
    		GPUImage imageManager = new GPUImage(this);
    		imageManager.setFilter(new GPUImageContrastFilter(1.11f));
    		processedBitmap = imageManager.getBitmapWithFilterApplied(originalBitmap);

    		imageManager.setFilter(new GPUImageSobelEdgeDetectionFilter());
    		processedBitmap = imageManager.getBitmapWithFilterApplied(processedBitmap);

    		imageManager.setFilter(new GPUImageGammaFilter(1.11f));
    		processedBitmap = imageManager.getBitmapWithFilterApplied(processedBitmap);

    		imageManager.setFilter(new GPUImageExposureFilter(0.05f));
    		processedBitmap = imageManager.getBitmapWithFilterApplied(processedBitmap);
    		if(destroyed)
				return;

    		// transformBitmap mirrored a left hand, and the display copy for a left hand is passed
    		// through BitmapUtils.flipHorizontally; the analysis keeps using processedBitmap.
    		if(isLeft) {
                displayBitmap = BitmapUtils.flipHorizontally(processedBitmap, getApplicationContext());
    		} else {
    			displayBitmap = processedBitmap;
			}
    		// Must run before the sampling below, which sizes its windows from firstX..lastY; if
    		// nothing qualifies, the bounds stay -1 and the window spans become 0.
    		detectLineBounds(processedBitmap);

			// For a 750x1000 image the point is (357, 556).
			Point abdomen = new Point((int)(processedBitmap.getWidth()*0.477), (int)(processedBitmap.getHeight()*0.556));
			if(isLeft)
				abdomen = new Point((int)(processedBitmap.getWidth()*0.477), (int)(processedBitmap.getHeight()*0.55));

			// The window is a seventh of the bounds span; with firstX 100 and lastX 450 the
			// horizontal size is 50.
			float originalBrightening = BitmapUtils.averageLuminance(processedBitmap, abdomen, (lastX-firstX)/7, (lastY-firstY)/7);
            System.out.println("Orgin brightness = " + originalBrightening);
            float density = BitmapUtils.densityAround(processedBitmap, abdomen, (lastX - firstX) / 7);
            System.out.println("Density = " + density);

			// Worked example with brightness 0.1 and density 0.6: 1 + 0.083*1.21 = 1.1004, plus
			// 0.02*0.161 gives 1.1037, plus 0.11*0.1261 gives about 1.1175. Density only matters
			// once brightness passes 0.017.
			if(originalBrightening>0.017) {
			    float contrast = new Double(1 + (originalBrightening - 0.017) * 1.21).floatValue();

			    if (originalBrightening > 0.08) {
                    contrast += (originalBrightening - 0.08) * 0.161;
                }

                if (density > 0.49) {
			        contrast += (density - 0.49) * 0.1261;
                }
                System.out.println("Contrast = " + contrast);

				imageManager.setFilter(new GPUImageContrastFilter(contrast));
	    		processedBitmap = imageManager.getBitmapWithFilterApplied(processedBitmap);
			}

			if(destroyed)
				return;

			// The grid is indexed [x][y], the order PalmAnalyzer receives along with the width and
			// height.
			pixels = toPixelArray(processedBitmap);

	    	if(destroyed)
				return;
    		// In demo mode no lines are traced; the thread sleeps twelve seconds and returns
    		// without waiting for finished.
    		if(!demoMode)
    		{
	    		PalmAnalyzer analyser = new PalmAnalyzer(pixels, originalBitmap, processedBitmap.getWidth(), processedBitmap.getHeight(), firstX, lastX, firstY, lastY, abdomen, useAltOffset);

	    		// A true result from isHandPresent ends the work with an INVALID_IMAGE broadcast,
	    		// so nothing is traced or queued.
	    		if (analyser.isHandPresent()) {
					sendBroadcast(new Intent("android.intent.action.INVALID_IMAGE"));
					return;
		   		}
	    		
	    		analyser.sendForDetection(this);
				if(destroyed)
					return;
				// Each line follows the same steps: trace, shift X by width for a left hand, set
				// its flag, save it to a current_ file, and only then queue it, so the display
				// thread animates a line only after its points are written.
				PointCollection head = analyser.traceHeadLine();
	    		if(isLeft)
	    			LineUtils.shiftX(head, width, getApplicationContext());
	    		if(LineUtils.hasPointsAbove(head, 5))
					lineFlags[0] = true;
	    		File file = LocalStorage.createFile("current_", LineType.HEAD_LINE.name(), getApplicationContext(), false);
	    		PointStore.savePoints(LocalStorage.getPoints(head), file, getApplicationContext());
				if(destroyed)
					return;
	    		pendingLines.add(LineType.HEAD_LINE);
	    		
	    		PointCollection heart = analyser.traceHeartLine();
	    		if(isLeft)
	    			LineUtils.shiftX(heart, width, getApplicationContext());
	    		if(LineUtils.hasPointsAbove(heart, 5))
					lineFlags[1] = true;
	    		file = LocalStorage.createFile("current_", LineType.HEART_LINE.name(), getApplicationContext(), false);
	    		PointStore.savePoints(LocalStorage.getPoints(heart), file, getApplicationContext());
				if(destroyed)
					return;
	    		pendingLines.add(LineType.HEART_LINE);

	    		PointCollection life = analyser.traceLifeLine();
	    		if(isLeft)
	    			LineUtils.shiftX(life, width, getApplicationContext());
	    		if(LineUtils.hasPointsAbove(life, 5))
					lineFlags[2] = true;
	    		file = LocalStorage.createFile("current_", LineType.LIFE_LINE.name(), getApplicationContext(), false);
	    		PointStore.savePoints(LocalStorage.getPoints(life), file, getApplicationContext());
				if(destroyed)
					return;
	    		pendingLines.add(LineType.LIFE_LINE);

	    		// Recycled only after all three traces, since PalmAnalyzer was given this bitmap.
	    		originalBitmap.recycle();
    		} else {
    			// wait for the testing screen
    			try {
					Thread.sleep(12000);
				} catch (InterruptedException ie) {
					
				}
    			return;
    		}
    		// keep the service alive until the receiver has played all animations
    		while(!finished && !destroyed) {
    			try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					ErrorReporter.report(e, getBaseContext());
				}
    		}

    	} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.report(e, getApplication());
		}
    }
    
    /**
     * The matrix already holds the 90 degree rotation; postScale applies after it, shrinking by
     * 1/ratio (0.5 for ratio 2) and using a negative x scale to mirror a left hand.
     */
    private Bitmap transformBitmap(Bitmap originalBitmap, float ratio, Matrix matrix, boolean smooth) {	
		if(null==matrix)
    			matrix = new Matrix();

    		if(isLeft)
    			matrix.postScale(-1/ratio, 1/ratio);
    		else
    			matrix.postScale(1/ratio, 1/ratio);
    		return Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, smooth);
    }
    
    /**
     * Each START_DISPLAY broadcast starts a new thread that first shows the processed picture
     * once, then plays the queued lines in order.
     */
    public class StartDisplayReceiver extends BroadcastReceiver {
        
    	@Override
        public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals("android.intent.action.START_DISPLAY")) {
	    			new Thread(new Runnable(){
						@Override
						public void run() {
							
							int count = 0;
				    		// Waits in one-second steps until displayBitmap exists, saves it as
				    		// "pic", sends the slide render, and pauses 4.1 seconds; count below 1
				    		// allows a single pass. Only the flipped left-hand copy is recycled,
				    		// because for a right hand displayBitmap is processedBitmap itself.
				    		while(count<1 && !destroyed) {
				    			if(null!=displayBitmap) {
			    					BitmapUtils.saveBitmap(displayBitmap, "pic", getBaseContext()==null?getApplicationContext():getBaseContext(),false);
			    		    		sendRenderIntent(false, "slide");
			    		    		count++;
				    		    	try {
								    	Thread.sleep(4100);
									} catch (InterruptedException e) {
										e.printStackTrace();
										ErrorReporter.report(e, getBaseContext());
									}
								    if(isLeft)
								    	try{
								    		displayBitmap.recycle();
								    	} catch(Exception e){
								    		e.printStackTrace();
											ErrorReporter.report(e, getApplication());
								    	}
				    				
				    			}
				    			else
				    				try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
											e.printStackTrace();
											ErrorReporter.report(e, getBaseContext());
									}
				    		}
				    		count = 0;
				    		// count rises once per queued line handled, so this loop stops after
				    		// three lines, or when the service is gone. pendingLines is filled by
				    		// the worker thread while this thread drains it.
				    		while(count<3 && !destroyed) {
				    			if(pendingLines.size()>0) {
				    				while(pendingLines.size()>0) {
				    					// The head line, queued first, gets an extra 5.8 second
				    					// delay before its animation.
				    					if(pendingLines.get(0)==LineType.HEAD_LINE)
				    						try {
				    							Thread.sleep(5800);
				    						} catch (InterruptedException e) {
				    							e.printStackTrace();
												ErrorReporter.report(e, getBaseContext());
				    						}
				    					// The size is checked again because the sleep above gives
				    					// the queue time to change.
				    					if(pendingLines.size()>0){
				    						try{
				    							playLineAnimation(pendingLines.get(0));
							    				pendingLines.remove(0);
				    						}
				    						catch(Exception e){
				    							ErrorReporter.report(e, getApplication());
				    						}
				    					}
				    					// Count rises once per pass, whether or not the animation
				    					// call threw.
				    					count++;
				    					try {
				    						Thread.sleep(3500);
				    					} catch (InterruptedException e) {
											e.printStackTrace();
											ErrorReporter.report(e, getBaseContext());
				    					}
				    				}
				    			} else
									try {
										Thread.sleep(700);
									} catch (InterruptedException e) {
										e.printStackTrace();
											ErrorReporter.report(e, getBaseContext());
									}
				    		}
				    		// Releases the worker thread's polling loop in onHandleIntent.
				    		finished = true;
						}
	    			}).start();
    		}
    	}
    }
    
    /**
     * Life maps to alongY, heart to alongXNeg, and any other type, meaning head, to alongX; the
     * send runs on its own thread so the queue loop's timing is not held up by it.
     */
    private void playLineAnimation(final LineType lineType) {
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					if(lineType==LineType.LIFE_LINE)
						sendRenderIntent(true, "alongY");
					else if(lineType==LineType.HEART_LINE)
						sendRenderIntent(true, "alongXNeg");
					else
						sendRenderIntent(true, "alongX");
				}
				catch(Exception e){
					e.printStackTrace();
					ErrorReporter.report(e, getBaseContext());
				}
			}
    	}).start();
    }
    
    
    /**
     * Every render is marked interim and carries the downscale ratio chosen in onHandleIntent.
     */
    private void sendRenderIntent(boolean showHand, String effects) {
    	try {
	    	Intent renderIntent = new Intent();
	    	renderIntent.putExtra("isInterim", true);
	    	renderIntent.putExtra("showHand", showHand);
	    	renderIntent.putExtra("animation", effects);
	    	renderIntent.putExtra("imgRatio", imageRatio);
			if(!destroyed)
	    		sendActionBroadcast("RENDER_IMAGE_INTENT", renderIntent);
    	}
    	catch(Exception e){
			e.printStackTrace();
			ErrorReporter.report(e, getBaseContext());
    	}
    }
    
    public void sendActionBroadcast(String action, Intent intent) {
    	if(!destroyed) {
			// The action gains the "android.intent.action." prefix, and file is always "pic", the
			// name the display thread saves under.
			intent.setAction("android.intent.action."+action);
			intent.putExtra("file", "pic");
	    	if(!destroyed)
				sendBroadcast(intent);
    	}
    }

	@Override
	public IBinder onBind(Intent intent) {
		// Binding throws, so the service can only be started with intents.
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/**
	 * Copies the pixels of the bitmap into an array indexed as [x][y].
	 * @param bitmap bitmap to read
	 * @return the pixel colours of the bitmap
	 */
	protected int[][] toPixelArray(Bitmap bitmap) {
		// One column array per x; a 750x1000 bitmap gives 750,000 ints, about 3 MB.
		int[][] pixels = new int[bitmap.getWidth()][];
		
		for (int i = 0; i < bitmap.getWidth(); i++) {
			pixels[i] = new int[bitmap.getHeight()];
			for (int j = 0; j < bitmap.getHeight(); j++) {
				pixels[i][j] = bitmap.getPixel(i, j);
			}
		}
		
		return pixels;
	}

	/**
	 * Scans x from 9.86% to 81.6% of the width and y from 45.5% (38% with useAltOffset) to 10/11
	 * of the height. It only writes the bound fields and never resets them, so it relies on the
	 * reset done per intent.
	 */
	private void detectLineBounds(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		// Both passes compare luminance against multiples of GridCell.minDensity.
		double densityThreshold = GridCell.minDensity*8.0;

		int startY = (int)(height*0.455);
		if(useAltOffset)
			startY = (int)(height*0.38);
		int startX = (int)(width*0.0986);
		int count = 0;

		// A column counts once it holds more than three bright pixels; firstX is set once, and
		// lastX keeps moving, so it ends as the rightmost such column.
		for(int x=startX;x<width*0.816;x++) {
			count = 0;
			// Integer arithmetic: a height of 1000 stops at 909.
			for(int y=startY;y<height*10/11;y++) {
				if(BitmapUtils.luminance(src.getPixel(x, y))>densityThreshold) {
					count++;
					if(count>3) {
						if(firstX==-1)
							firstX = x;
						lastX = x;
					}
				}
			}
		}

		// Rows use a looser threshold, 5/8 of the column one; firstY is the first row with more
		// than two such pixels, but lastY only moves for pixels above 10/8, so it can stay -1
		// while firstY is set.
		for(int y=startY;y<height*10/11;y++) {
			count = 0;
			for(int x=startX;x<width*0.816;x++) {
				int pixel = src.getPixel(x, y);
				if(BitmapUtils.luminance(pixel)>densityThreshold*5/8) {
					if(++count>2) {
						if(firstY==-1)
							firstY = y;
						if(BitmapUtils.luminance(pixel)>densityThreshold*10/8)
							lastY = y;
					}
				}
			}
    	}
    }

    @Override
	public void onDestroy() {
    	// Set first so the worker and display loops stop at their next check.
    	destroyed = true;
    	try{
    		// An exception here, such as when no receiver was registered, is ignored so that
    		// super.onDestroy still runs.
    		unregisterReceiver(displayReceiver);
    	} catch(Exception e){}
		super.onDestroy();
		this.stopSelf();
	}

    /**
     * Returns the shared array itself, which is null before the first intent.
     */
    public static boolean[] getLineFlags() {
        return lineFlags;
    }

    public static void setLineFlags(boolean[] lineFlags) {
        ImageDetectionService.lineFlags = lineFlags;
    }

}
