/*
 * Collects touch input from the UI and passes it to the native game through the renderer.
 * onTouchEvent turns each MotionEvent into InputEvent records (down, up or move) and adds them to
 * touchEvents, but only while the renderer reports native code running. updateSynchronizeInput
 * later sends any pending back press and then every queued event to the renderer's native calls,
 * and empties the list. Both methods are synchronized on the view, so the list is never read and
 * appended at the same time. The last position of each pointer lives in static five-slot arrays,
 * where -1 means the pointer is up.
 */
package com.zenlelor.madtracks;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class mainGLSurfaceView extends GLSurfaceView {
	mainRenderer mRenderer;
	private static final int MOUSE_UP = 1;
	private static final int MOUSE_DOWN = 0;
	private static final int MOUSE_MOVE = 2;
	public boolean backPressed;
	public List<InputEvent> touchEvents = new ArrayList<InputEvent>();
	/**
	 * Last known position for each pointer, indexed by pointer id; only ids 0 to 4 are tracked,
	 * and -1 in both arrays marks a pointer that is not down. The arrays are static, so every
	 * instance shares them.
	 */
	private static float lastPosX[] = new float[5];
	private static float lastPosY[] = new float[5];

	private static final int INVALID_POINTER_ID = -1;

	public mainGLSurfaceView(main pContext) {
		super(pContext);
		// The renderer gets this view so it can reach the touch list and the input methods through
		// it.
		mRenderer = new mainRenderer(pContext, mainGLSurfaceView.this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setKeepScreenOn(true);
		setRenderer(mRenderer);
		// With RENDERMODE_WHEN_DIRTY the renderer draws only when a render is requested or the
		// surface changes, not continuously.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		Log.i("mainGLSurfaceView", "construct()");

		// Every slot starts at -1 so that no pointer counts as down and the move filter below
		// cannot match a stale coordinate.
		for (int x = 0; x < lastPosX.length; x++) {
			lastPosX[x] = lastPosY[x] = -1;
		}
	}

	// / <summary>
	// / Event Handler forTouch Events.
	// / </summary>
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {

		// Masking with ACTION_MASK strips the pointer-index bits, so secondary-finger events reach
		// the POINTER_DOWN and POINTER_UP cases.
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			Log.i("Input", "1.mouse DOWN");
			float x = event.getX();
			float y = event.getY();
			lastPosX[event.getPointerId(0)] = x;
			lastPosY[event.getPointerId(0)] = y;

			// When native code is not running, the event is dropped, though the finger's position
			// above is still recorded.
			if (mRenderer.m_bNativeRunning == true) {
				final InputEvent inp = new InputEvent(MOUSE_DOWN, x, y, -1, -1,
						System.currentTimeMillis());
				touchEvents.add(inp);
				Log.i("Input", "2.mouse DOWN");
			}
			break;
		}
		// The last finger left the screen; clearing its slot to -1 stops later moves from matching
		// its old position.
		case MotionEvent.ACTION_UP: {
			Log.i("Input", "1. mouse UP");
			float x = event.getX();
			float y = event.getY();
			if (event.getPointerId(0) < lastPosX.length) {
				lastPosX[event.getPointerId(0)] = -1;
				lastPosY[event.getPointerId(0)] = -1;
			}

			if (mRenderer.m_bNativeRunning == true) {
				final InputEvent inp = new InputEvent(MOUSE_UP, x, y, -1, -1,
						System.currentTimeMillis());
				touchEvents.add(inp);
				Log.i("Input", "2. mouse UP");
			}
			break;
		}
		// A cancelled gesture reaches the native side as MOUSE_UP, so it ends there just as a lift
		// would.
		case MotionEvent.ACTION_CANCEL: {
			Log.i("Input", "1. mouse UP");
			float x = event.getX();
			float y = event.getY();
			if (event.getPointerId(0) < lastPosX.length) {
				lastPosX[event.getPointerId(0)] = -1;
				lastPosY[event.getPointerId(0)] = -1;
			}

			if (mRenderer.m_bNativeRunning == true) {
				final InputEvent inp = new InputEvent(MOUSE_UP, x, y, -1, -1,
						System.currentTimeMillis());
				touchEvents.add(inp);
				Log.i("Input", "2. mouse UP");
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The pointer index sits in the high byte of the action. For example, action 0x0105
			// gives (0x0105 & 0xff00) >> 8 = 1, and its low byte 5 is POINTER_DOWN.
			final int pointer_index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointer_id = event.getPointerId(pointer_index);
			if (pointer_id != MotionEvent.INVALID_POINTER_ID && pointer_id < lastPosX.length) {
				Log.i("Input", "1.MOUSE_DOWN");
				// The cast to int truncates to whole pixels, so 120.7 is stored and sent as 120.0;
				// the first-finger and move cases keep fractions.
				float x = (int) event.getX(pointer_index);
				float y = (int) event.getY(pointer_index);
				lastPosX[pointer_id] = x;
				lastPosY[pointer_id] = y;
				if (mRenderer.m_bNativeRunning == true) {
					final InputEvent inp = new InputEvent(MOUSE_DOWN, x, y, -1,
							-1, System.currentTimeMillis());
					touchEvents.add(inp);
					Log.i("Input", "2.MOUSE_DOWN");
				}
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			final int pointer_index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			final int pointer_id = event.getPointerId(pointer_index);
			if (pointer_id != MotionEvent.INVALID_POINTER_ID && pointer_id < lastPosX.length) {
				Log.i("Input", "1.MOUSE_UP");
				float x = (int) event.getX(pointer_index);
				float y = (int) event.getY(pointer_index);
				lastPosX[pointer_id] = -1;
				lastPosY[pointer_id] = -1;

				if (mRenderer.m_bNativeRunning == true) {
					final InputEvent inp = new InputEvent(MOUSE_UP, x, y, -1,
							-1, System.currentTimeMillis());
					touchEvents.add(inp);
					Log.i("Input", "2.MOUSE_UP");
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			final int pointer_count = event.getPointerCount();
			// Each pointer in the event is checked on its own and may produce its own MOUSE_MOVE,
			// the highest index first.
			for (int i = pointer_count - 1; i >= 0; i--) {

				final int pointer_index = i;
				final int pointer_id = event.getPointerId(pointer_index);
				
				if (pointer_id != MotionEvent.INVALID_POINTER_ID && pointer_id < lastPosX.length) {
					float x = (event.getX(pointer_index));
					float y = (event.getY(pointer_index));
					// skip positions already recorded for any pointer
					boolean bEventReceivedTwice = false;
					for(int p = 0; p < lastPosX.length; p++)
					{
						// If pointer 1 was last stored at (50,80) and pointer 0 now reports
						// (50,80), pointer 0's move is also treated as a repeat and dropped.
						if (x == lastPosX[p] && y == lastPosY[p])
						{
							bEventReceivedTwice = true;							
						}
					}
					if (mRenderer.m_bNativeRunning == true && !bEventReceivedTwice) 
					{

						// The move carries the pointer's previous stored position, so the native
						// side gets both ends of the step.
						final InputEvent inp = new InputEvent(MOUSE_MOVE, x, y,
								lastPosX[pointer_id], lastPosY[pointer_id],
								System.currentTimeMillis());
						touchEvents.add(inp);
						// The stored position advances only when a move is queued, so while native
						// code is stopped it keeps the last queued or down position.
						lastPosX[pointer_id] = x;
						lastPosY[pointer_id] = y;
						Log.i("Input", "MOUSE_MOVE");
					}
				}
			}
			break;
		}
		}
		return true;
	}

	/**
	 * Drains the queue. The back press goes first, then touch events in arrival order, then the
	 * list is cleared. Being synchronized with onTouchEvent means no event can be added between
	 * the loop and the clear and then be lost.
	 */
	public synchronized void updateSynchronizeInput() {
		
		if (backPressed) {
			mRenderer.nativeAppBack();
		}
		// The flag is reset every time, so each back press is delivered once.
		backPressed = false;
		
		if (mRenderer.mGlSurfaceView.touchEvents != null) {
			int size = mRenderer.mGlSurfaceView.touchEvents.size();

			for (int i = 0; i < size; ++i) {
				InputEvent inp = mRenderer.mGlSurfaceView.touchEvents.get(i);
				if (inp != null) {
					// A failing native call is only logged, so the remaining events are still sent
					// and the list is still cleared.
					try {
						mRenderer.nativeTouchEvent(inp.eventType, inp.x,
								inp.y, inp.lastPosX, inp.lastPosY, inp.time);
					} catch (Exception e) {
						Log.i("MT", "Input >>> exc ");
					}

					Log.i("Input",
							"Send event: " + i + " type: " + inp.eventType
									+ " x: " + inp.x + " inp.y: " + inp.y);
				}
			}
			mRenderer.mGlSurfaceView.touchEvents.clear();
		}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		// The view's GL thread is paused first, then the renderer is told.
		mRenderer.onPause();
		Log.i("mainGLSurfaceView", "onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("mainGLSurfaceView", "onResume()");
		// An exception from the renderer's resume is printed and does not reach the caller.
		try {
			mRenderer.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy(boolean closeAppClean) {
		// The destroy call goes to a static on mainRenderer, not through the mRenderer instance.
		mainRenderer.appDestroy(closeAppClean);
		Log.i("mainGLSurfaceView", "onDestroy()");
	}
	
	/**
	 * One queued touch. lastPosX and lastPosY hold the previous position for moves and -1 for down
	 * and up events; time is wall-clock milliseconds from System.currentTimeMillis.
	 */
	static class InputEvent {
		public int eventType;
		public float x;
		public float y;
		public float lastPosX;
		public float lastPosY;
		public long time;

		public InputEvent(int _eventType, float _x, float _y, float _lastPosX,
				float _lastPosY, long _time) {
			this.eventType = _eventType;
			this.x = _x;
			this.y = _y;
			this.lastPosX = _lastPosX;
			this.lastPosY = _lastPosY;
			this.time = _time;
		}
	}

}
