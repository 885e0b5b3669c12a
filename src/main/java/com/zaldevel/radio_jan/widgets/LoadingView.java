/*
 * Animates an endless strip of copies of a loading texture that scrolls to the right on a
 * SurfaceView. When the surface is created, the view lays out the tile positions in curX and
 * starts a background thread. About once per drawDelayMilis, that thread locks the surface canvas,
 * calls draw and posts the frame. draw moves every tile forward and sends a tile that passes the
 * right edge back behind its neighbour, so the strip has no gaps. setHeight rescales the texture
 * and rebuilds the positions; destroying the surface sets both stop flags, so draw skips frames
 * and the thread loop ends.
 */
package com.zaldevel.radio_jan.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zaldevel.radio_jan.R;
import com.zaldevel.radio_jan.utils.Utils;

public class LoadingView extends SurfaceView implements SurfaceHolder.Callback {

	class SurfaceDrawingThread extends Thread {
		private volatile boolean stopThread = false;
		private LoadingView view = null;

		public SurfaceDrawingThread(LoadingView view) {
			this.view = view;
		}

		@Override
		public void run() {
			super.run();
			while (!stopThread) {

				long now = System.currentTimeMillis();
				// Spins without sleeping until at least drawDelayMilis have passed since the
				// previous frame finished; lastDrawTime is a field of the outer view.
				if (now - lastDrawTime < drawDelayMilis) {
					continue;
				}

				Canvas canvas = null;
				try {
					canvas = holder.lockCanvas(null);
					view.draw(canvas);

				} finally {
					if (canvas != null) {
						// release the canvas even if drawing threw
						holder.unlockCanvasAndPost(canvas);
					}
				}

				lastDrawTime = System.currentTimeMillis();
			}
		}

		public void stopRunning() {
			this.stopThread = true;
		}
	}

	private SurfaceHolder holder = null;
	private SurfaceDrawingThread drawingThread = null;

	private Paint paint = null;

	private boolean stopDrawing = false;

	private int drawDelayMilis = 1;
	private long lastDrawTime = 0;

	private Bitmap textureBitmap = null;

	private int textureWidth = 0;

	/**
	 * Left x of each texture tile, with as many tiles as fit in twice the view width; a 600px view
	 * and a 100px texture give 12 tiles starting at -300, -200, and so on up to 800.
	 */
	private int[] curX;

	private int progressSpeed = 2;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}



	public LoadingView(Context context, int defStyle, int rid) {
		super(context);
		init();
	}

	private void init() {



		// Pixels each tile moves per frame: 1.5dp, truncated to whole pixels.
		progressSpeed = (int)Utils.convertDpToPixel(1.5f, getContext());

		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();

		textureBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);

	}
public void setHeight(int height){
	// The width scales by the same factor as the height, e.g. a 40px-high texture set to 80 gives
	// k 2, so a 100px width becomes 200.
	float k = (float) height / textureBitmap.getHeight();
	Bitmap bitmap = Bitmap.createScaledBitmap(textureBitmap, (int) (textureBitmap.getWidth() * k),
			height, true);

	// The scaled copy is made before the source is recycled, and only the copy is kept.
	textureBitmap.recycle();
	textureBitmap = bitmap;
	textureWidth = textureBitmap.getWidth();

	// Needs a measured width and a non-zero texture width; the positions are laid out the same way
	// as in surfaceCreated.
	curX = new int[getMeasuredWidth() * 2 / textureWidth];
	for (int i = 0; i < curX.length; i++) {
		curX[i] = (i - 3) * textureWidth;
	}
}
	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {

		textureWidth = textureBitmap.getWidth();

		curX = new int[getMeasuredWidth() * 2 / textureWidth];
		for (int i = 0; i < curX.length; i++) {
			curX[i] = (i - 3) * textureWidth;
		}

		startDrawing();
	}

	public void stopDrawing() {
		stopDrawing = true;
		if (drawingThread != null) {

			drawingThread.stopRunning();
			drawingThread = null;
		}
	}

	public void startDrawing() {

		stopDrawing = false;

		if (drawingThread == null) {

			drawingThread = new SurfaceDrawingThread(this);
			drawingThread.start();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		stopDrawing();
	}

	@Override
	public void draw(Canvas canvas) {
		if (canvas == null || stopDrawing) {
			return;
		}
		super.draw(canvas);

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		for (int i = curX.length - 1; i >= 0; i--) {

			curX[i] += progressSpeed;

			// Tiles are visited from last to first, so tile i+1 has already moved this frame when
			// tile i wraps behind it.
			if (curX[i] > getRight()) {
				curX[i] = curX[(i+1) % curX.length] - textureWidth;
				// For the last tile the neighbour is tile 0, which has not moved yet this frame,
				// so adding progressSpeed keeps the spacing exact.
				if ((i + 1) % curX.length == 0) {
					curX[i] += progressSpeed;
				}
			}

			canvas.drawBitmap(textureBitmap, curX[i], 0, paint);

		}
	}
}
