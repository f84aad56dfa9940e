/*
 * Turns gamepad stick and hat motion into remote-control messages, and classifies screen captures.
 * processJoystickInput reads six dead-zone-filtered axes through getCenteredAxis and branches on
 * mCurrentInputMode. Mode 4 maps the sticks and hat onto on-screen touch points through
 * sendMotionEvent. Mode 1 sends raw axis values as gamePad text over mWebSocketManager. Held
 * inputs are recorded in downEventMap and mapModeEventMap so their releases can be sent later, a
 * TrackBallRMoveThread can drag the right-stick point every 80 ms, and a TrackBallTask timer
 * delays the left stick's release.
 */
package com.privilin.hmcp.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.listeners.OnContronListener;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.TrackBallUtil;
import java.util.concurrent.ConcurrentHashMap;

public class HmcpVideoView extends IjkVideoView implements HmcpRequestManager.OnHmcpSaasRequestListener, View.OnClickListener {



	/**
	 * Supplies the d-pad touch points that mappingProcessDpad uses when mappingVersion is empty.
	 */
	protected ButtonMappings mCurrentButtonMappings;

	/**
	 * Left-stick state: centering acts only when it is 1, then sets it to 2, and TrackBallTask
	 * resets it to 0 after sending the up event.
	 */
	protected int mAxisStatus;
	protected PointCoord mTrackBallL;
	protected PointCoord mTrackBallR;
	protected PointCoord mTrackBallRZ;
	protected TrackBallTask mTrackBallTask;

	/**
	 * Right-stick state: 1 after the first deflection, set to 2 when the stick returns to center.
	 */
	protected int mAxisStatusR;
	/**
	 * When true, a deflected right stick drags its point continuously through TrackBallRMoveThread
	 * instead of offsetting it from a fixed center.
	 */
	protected boolean mTrackBallRMove;


	/**
	 * Hat touch point currently held down under the PointCoord mapping, kept so it can be lifted
	 * before another is pressed.
	 */
	protected PointCoord mHatCoord;
	protected TrackBallRMoveThread moveThread;

	protected ConcurrentHashMap<String, String> downEventMap;
	protected ConcurrentHashMap<String, String> mapModeEventMap;
	protected IWebSocket mWebSocketManager;

	/**
	 * Hat key code currently held under the versioned mapping; 0 means none is held.
	 */
	protected int pointCode;
	protected String mappingVersion;

	/**
	 * Step scale for TrackBallRMoveThread: each 80 ms tick adds moveSpeed times the stick value to
	 * the point.
	 */
	protected float moveSpeed;
	protected boolean morePointIsRun;
	protected Bitmap mLastCapture;
	private OnContronListener mOnContronListener;
	Paint paint;

	/**
	 * Axis values last sent in mode 1; they are compared so unchanged values are not sent again.
	 */
	protected float mLastX, mLastY, mLastZ, mLastRZ, mLastHatX, mLastHatY;


	/**
	 * Only 4 (touch mapping) and 1 (raw gamepad text) are handled; any other value makes
	 * processJoystickInput do nothing.
	 */
	protected int mCurrentInputMode;


	/**
	 * A negative historyPos reads the current sample, otherwise the batched historical sample at
	 * that index, as getCenteredAxis shows.
	 */
	protected void processJoystickInput(MotionEvent event,
										int historyPos) {

		InputDevice mInputDevice = event.getDevice();

		// Without a device no motion ranges can be looked up, so the event is dropped.
		if (mInputDevice == null) {
			return;
		}

		float x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);
		float hatX = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);
		float z = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);

		float y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);
		float hatY = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
		float rz = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);
		// motion types: 1 = down, 2 = up, 3 = move
		switch (mCurrentInputMode) {
			case 4:
				String modeMapTxt = String.format("mode map:%.4f:%.4f:%.4f:%.4f", x, y, hatX, hatY);

				LogUtils.d("HmcpVideoView", "processJoystickInput: " + modeMapTxt);
				// left trackball
				if (mTrackBallL != null) {
					// On centering, the point moves back to its rest position and a fresh release
					// timer starts; the up event comes from TrackBallTask later. The old timer is
					// cancelled first so only one release is pending.
					if (x == 0 && y == 0) {
						if (mAxisStatus == 1) {
							mAxisStatus = 2;
							sendMotionEvent(3, mTrackBallL);
							cancelTimer(mTrackBallTask);
							mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER, Constants.TRACK_BALL_TASK_TIMER);
							mTrackBallTask.start();

						}
					} else if (mAxisStatus != 1) {
						LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + modeMapTxt);
						// When distencePC is false, the pair is replaced by the two values
						// getPCdistence returns, which are parsed from strings.
						if (!TrackBallUtil.distencePC(x, y)) {
							String[] axis = TrackBallUtil.getPCdistence(x, y);
							x = Float.parseFloat(axis[0]);
							y = Float.parseFloat(axis[1]);
						}
						// In portrait the axes are rotated: e.g. x=0.5, y=0 at point (0.5,0.5)
						// with rx=ry=0.2 gives (0.5+0.2·0, 0.5−0.2·0.5) = (0.5, 0.4).
						if (mOrientation == ScreenOrientation.PORTRAIT) {
							sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * y, mTrackBallL.y - mTrackBallL.ry * x));
						} else {
							sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
						}
					} else {
						if (TrackBallUtil.distencePC(x, y)) {
							sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
						} else {
							String[] axis = TrackBallUtil.getPCdistence(x, y);
							x = Float.parseFloat(axis[0]);
							y = Float.parseFloat(axis[1]);
							sendMotionEvent(3, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
						}
					}
				}
				// right trackball
				if (mTrackBallR != null) {
					// On centering after a press, a fixed point gets a move to center, an up, and
					// a cached release. In drag mode the thread is stopped instead and sends its
					// own up.
					if (z == 0 && rz == 0) {
						if (mAxisStatusR == 1) {
							mAxisStatusR = 2;
							if (!mTrackBallRMove) {
								sendMotionEvent(3, mTrackBallR);
								sendMotionEvent(2, mTrackBallR);
								cacheModeMapEvent(2, 0, 0, mTrackBallR);
							} else {
								sendTrackBallRMove(false, z, rz);
							}
						}
					} else if (mAxisStatusR != 1) {
						// First deflection presses at the point's center and caches the press
						// through cacheModeMapEvent; drag mode also starts or updates the thread.
						mAxisStatusR = 1;
						if (!mTrackBallRMove) {
							sendMotionEvent(1, mTrackBallR);
							cacheModeMapEvent(1, 0, 0, mTrackBallR);
						} else {
							sendMotionEvent(1, mTrackBallR);
							sendTrackBallRMove(true, z, rz);
							cacheModeMapEvent(1, 0, 0, mTrackBallR);
						}
					} else {
						// A zero radius would cancel every offset, so 0.18 is set once; e.g. z=0.5
						// then moves the point 0.09 right of center.
						if (mTrackBallR.rx == 0) {
							LogUtils.d("HmcpVideoView", "init mTrackBallR.rx");
							mTrackBallR.rx = 0.18F;
						}
						if (mTrackBallR.ry == 0) {
							LogUtils.d("HmcpVideoView", "init mTrackBallR.ry");
							mTrackBallR.ry = 0.18F;
						}
						if (mTrackBallRMove) {
							sendTrackBallRMove(true, z, rz);
						} else {
							sendMotionEvent(3, new FPoint(mTrackBallR.x + mTrackBallR.rx * z, mTrackBallR.y + mTrackBallR.ry * rz));
						}
					}
				}
				//for trackball_rz
				if (mTrackBallRZ != null && mTrackBallRZ.keyCode != 0) {
					if (rz != 0 || z != 0) {
						if (!TrackBallUtil.distencePC(z, rz)) {
							String[] axisRZ = TrackBallUtil.getPCdistence(z, rz);
							z = Float.parseFloat(axisRZ[0]);
							rz = Float.parseFloat(axisRZ[1]);
						}
						mTrackBallRZ.x = mTrackBallRZ.oX + 0.06F * z;
						mTrackBallRZ.y = mTrackBallRZ.oY + 0.11F * rz;
						sendMotionEvent(3, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
					}
				}


				// The hat is evaluated on every mode-4 event, whether or not it changed.
				mappingProcessDpad(hatX, hatY);
				break;

			case 1:
				if (mWebSocketManager == null)
					return;
				boolean isUpdateL = false;
				boolean isUpdateR = false;
				boolean isUpdateDPAD = false;
				// Left and right changes are tracked separately, so each stick's pending-release
				// entry below is updated only when that stick moved.
				if (mLastX != x) {
					mLastX = x;
					isUpdateL = true;
				}
				if (mLastY != y) {
					mLastY = y;
					isUpdateL = true;
				}
				if (mLastZ != z) {
					mLastZ = z;
					isUpdateR = true;
				}
				if (mLastRZ != rz) {
					mLastRZ = rz;
					isUpdateR = true;
				}
				if (isUpdateL || isUpdateR) {
					// Both sticks go in one message, even if only one of them changed.
					String stickString = String.format("gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", x, y, z, rz);
					mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, stickString);
					// For a stick that is off center, downEventMap holds a message that zeroes
					// that stick and keeps the other at its current value, so it can be released
					// later. Centering removes the entry.
					if (isUpdateL && x == 0 && y == 0) {
						downEventMap.remove("gamePadTrackBallL");
					} else if (isUpdateL) {
						String downEvent = String.format("gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", 0.0f, 0.0f, z, rz);
						downEventMap.put("gamePadTrackBallL", downEvent);
					}
					if (isUpdateR && z == 0 && rz == 0) {
						downEventMap.remove("gamePadTrackBallR");
					} else if (isUpdateR) {
						String downEvent = String.format("gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", x, y, 0.0f, 0.0f);
						downEventMap.put("gamePadTrackBallR", downEvent);
					}
				}
				if (mLastHatX != hatX) {
					mLastHatX = hatX;
					isUpdateDPAD = true;
				}
				if (mLastHatY != hatY) {
					mLastHatY = hatY;
					isUpdateDPAD = true;
				}
				// Both hat axes are sent whenever either of them changes.
				if (isUpdateDPAD) {
					String xstickString = String.format("gamePad:ABS_HAT0X:%.4f", hatX);
					mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, xstickString);
					String ystickString = String.format("gamePad:ABS_HAT0Y:%.4f", hatY);
					mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, ystickString);
					if (hatY == 0 && hatX == 0) {
						downEventMap.remove("gamePadABS");
					} else {
						String downEvent = "";
						downEventMap.put("gamePadABS", downEvent);
					}
				}
				break;
		}
	}


	/**
	 * A vertical direction overrides a horizontal one, so hatX=1, hatY=-1 selects up. With a
	 * direction held, each call lifts the held point or key and presses the chosen one again, even
	 * if it is unchanged. An empty mappingVersion uses PointCoord touches, any other value uses
	 * codes 994–997 through processKey2.
	 */
	protected void mappingProcessDpad(float hatX, float hatY) {
		if (TextUtils.isEmpty(mappingVersion)) {
			if (mCurrentButtonMappings == null) {
				LogUtils.d("HmcpVideoView", "mappingProcessDpad but mCurrentButtonMappings is null");
				return;
			}
			PointCoord pointCoord = null;
			if (hatX > 0.5) {
				pointCoord = mCurrentButtonMappings.buttonRight;
			} else if (hatX < -0.5) {
				pointCoord = mCurrentButtonMappings.buttonLeft;
			}

			if (hatY > 0.5) {
				pointCoord = mCurrentButtonMappings.buttonDown;
			} else if (hatY < -0.5) {
				pointCoord = mCurrentButtonMappings.buttonUp;
			}

			if (pointCoord != null) {
				if (mHatCoord != null) {
					sendMotionEvent(2, mHatCoord);
					mHatCoord = null;
				}
				sendMotionEvent(1, pointCoord);
				mHatCoord = pointCoord;
			} else {
				if (mHatCoord != null) {
					sendMotionEvent(2, mHatCoord);
					mHatCoord = null;
				}
			}
		} else {

			int pointCode2 = 0;
			if (hatX > 0.5) {
				pointCode2 = 994;
			} else if (hatX < -0.5) {
				pointCode2 = 995;
			}

			if (hatY > 0.5) {
				pointCode2 = 996;
			} else if (hatY < -0.5) {
				pointCode2 = 997;
			}

			// The previous key is released before the new one is pressed, so at most one hat key
			// is down.
			if (pointCode2 != 0) {
				if (pointCode != 0) {
					processKey2(pointCode, 2);
					pointCode = 0;
				}
				processKey2(pointCode2, 1);
				pointCode = pointCode2;
			} else {
				if (pointCode != 0) {
					processKey2(pointCode, 2);
					pointCode = 0;
				}
			}
		}
	}

	/**
	 * The first move creates the thread at mTrackBallR's current position, and later calls only
	 * update the direction. A stop clears the thread's flag and drops the reference; the thread
	 * then finishes its loop and sends its own release.
	 */
	protected void sendTrackBallRMove(boolean isMove, float x, float y) {
		if (isMove) {
			if (moveThread == null) {
				moveThread = new TrackBallRMoveThread(mTrackBallR.x, mTrackBallR.y);
				moveThread.setMoveSp(x, y);
				moveThread.start();
			} else {
				moveThread.setMoveSp(x, y);
			}
		} else {
			if (moveThread != null) {
				moveThread.setIsSend(false);
				moveThread = null;
			}
		}
	}


	/**
	 * Drags a touch point every 80 ms, clamped to [0,1]. At an edge it lifts the finger and
	 * presses again at the start point mx/my, so the drag can go on. It stops when isSend is false
	 * or morePointIsRun is true, and sends the final up and clears its map entry only if
	 * morePointIsRun is false.
	 */
	class TrackBallRMoveThread extends Thread {
		private boolean isSend = true;
		private float x, y, mx, my;
		private float z, rz;

		public TrackBallRMoveThread(float x, float y) {
			this.x = mx = x;
			this.y = my = y;
		}

		public void setIsSend(boolean isSend) {
			this.isSend = isSend;
		}


		/**
		 * In portrait, stick (1,0) becomes z=0, rz=-1, so the point moves upward.
		 */
		public void setMoveSp(float x, float y) {
			if (mOrientation == ScreenOrientation.PORTRAIT) {
				//竖屏需要将坐标系旋转坐标系90度，只按照当前轮询时间设置偏移步长，走一个坐标系往对应的整个屏幕走需要多长间距
				this.z = y;
				this.rz = -x;
			} else {
				this.z = x;
				this.rz = y;
			}
		}

		@Override
		public void run() {
			super.run();
			// The key's value is the start coordinates joined as text; the key is removed only on
			// a normal finish.
			mapModeEventMap.put("trackBallRMove", "" + this.x + this.y);
			while (isSend && !morePointIsRun) {
				x = chooseNo(x + moveSpeed * z);
				y = chooseNo(y + moveSpeed * rz);
				// Because chooseNo clamps, the edge test fires when the point reaches exactly 0 or
				// 1, e.g. x=0.98 plus a step of 0.05 clamps to 1.
				if (x <= 0 || x >= 1 || y <= 0 || y >= 1) {
					sendMotionEvent(3, new FPoint(x, y));
					sendMotionEvent(2, new FPoint(x, y));
					x = mx;
					y = my;
					LogUtils.e("sendMotionEvent", "x<=0||x>=1||y<=0||y>=1:" + x + " , " + y);
					sendMotionEvent(1, new FPoint(x, y));
					x = chooseNo(x + moveSpeed * z);
					y = chooseNo(y + moveSpeed * rz);
					sendMotionEvent(3, new FPoint(x, y));
				} else {
					LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
					sendMotionEvent(3, new FPoint(x, y));
				}
				try {
					sleep(80);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			LogUtils.e("sendMotionEvent", ":" + x + " , " + y);
			if (!morePointIsRun) {
				sendMotionEvent(3, new FPoint(x, y));
				sendMotionEvent(2, new FPoint(x, y));
				mapModeEventMap.remove("trackBallRMove");
			}
		}

		private float chooseNo(float x) {
			return Math.max(Math.min(x, 1), 0);
		}
	}


	/**
	 * Sends "gamePad:<keycode>:<down>". On "1" it stores a matching ":0" release under the
	 * keycode, and any other value removes the entry. With no socket, nothing is sent and the map
	 * is untouched.
	 */
	protected void sendKeyboardEvent(String down, String keycode) {
		if (mWebSocketManager != null) {
			String sendtoString = "gamePad:" + keycode + ":" + down;
			LogUtils.d("WebSocketManager", "sendKeyboardEvent---sendtoString==null:" + sendtoString);
			mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, sendtoString);
			if ("1".equals(down)) {
				String eventMap = "gamePad:" + keycode + ":0";
				downEventMap.put(keycode, eventMap);
			} else {
				downEventMap.remove(keycode);
			}
		}
	}


	/**
	 * Values within the axis's flat range read as 0, e.g. flat 0.1 turns 0.05 into 0. With no
	 * range, the current value is returned even when historyPos is set.
	 */
	protected static float getCenteredAxis(MotionEvent event,
			InputDevice device, int axis, int historyPos) {
		final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
		if (range != null) {
			final float flat = range.getFlat();
			final float value = historyPos < 0 ? event.getAxisValue(axis) : event.getHistoricalAxisValue(axis, historyPos);
			if (Math.abs(value) > flat) {
				return value;
			} else {
				return 0.0F;
			}
		} else {
			return event.getAxisValue(axis);
		}
	}

	/**
	 * Only onFinish acts: if the left stick is still in state 2, it sends the up event, caches the
	 * release, and resets the state to 0.
	 */
	class TrackBallTask extends CountDownTimer {

		public TrackBallTask(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			if (mAxisStatus == 2) {
				sendMotionEvent(2, mTrackBallL);
				cacheModeMapEvent(2, 0, 0, mTrackBallL);
				mAxisStatus = 0;
			}
		}
	}

	/**
	 * Normalized touch coordinates passed to sendMotionEvent; equals compares both floats exactly.
	 */
	static class FPoint {

		public FPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public FPoint() {

		}

		float x, y;

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof FPoint) {
				FPoint p = (FPoint) obj;
				return x == p.x && y == p.y;

			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			return "( x = " + x + " , y = " + y + ")";
		}
	}

	/**
	 * Forwards a result to mOnContronListener if one is set.
	 */
	private void getContronResult(boolean result, String message) {
		if (mOnContronListener != null) {
			mOnContronListener.contronResult(result, message);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if ("acme".equals("tv")) {

			LogUtils.d("HmcpVideoView", "acme draw circle stay bottom_left of background");

			paint.setAntiAlias(true);//打开抗锯齿
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL);//  FILL 实线  STROKE 空心圆/

			Point point = new Point();
			ConfigUtil.getScreenSize(getContext(), point);

			int a = 300;
			int b = mOrientation == ScreenOrientation.LANDSCAPE ? point.x / point.y * a : point.y / point.x * a;
			canvas.drawCircle(mOrientation == ScreenOrientation.LANDSCAPE ? b : a, point.y / 2 + (mOrientation == ScreenOrientation.LANDSCAPE ? a : b), 1, paint);

		}
	}
	/**
	 * @param bitmap
	 * @param blackproportion  0-100
	 * @return 2 transparent
	 * 4 black
	 * 1 static
	 * 3 unknown
	 */
	public int checkBitmap(Bitmap bitmap, float blackproportion) {
		// The previous capture is recycled before the new one is stored, so callers must not keep
		// using an earlier bitmap.
		if (mLastCapture != null) mLastCapture.recycle();
		mLastCapture = bitmap;
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();

		int i, j;
		int gameRGB = 0;
		int current = 0;
		int k = 0, l = 0;
		int stepX = 10;
		int stepY = 10;

		// Pixels are sampled every 10 px, column by column, and each sample is compared with the
		// one before it, across column boundaries too. gameRGB counts a run of equal samples, k
		// counts equal zero samples, and l counts equal opaque-black samples and is never reset.
		// Ratios divide by all pixels, not samples: a 1000×1000 bitmap gives 10,000 samples, so
		// blackproportion 0.5 needs 5,000 matches.
		for (i = 0; i < width; i = i + stepX) {
			for (j = 0; j < height; j = j + stepY) {

				int memory = bitmap.getPixel(i, j);

				String hex = Integer.toHexString(memory);
				if (memory == current) {
					if (memory == 0) {
						k++;
					}
					if ("ff000000".equals(hex))
						l++;
					gameRGB++;
				} else {
					gameRGB = 0;  //连续性算法
					k = 0;
				}

				if (((k * 100.0f) / (height * width)) >= blackproportion)
					return 2;

				if (((l * 100.0f) / (height * width)) >= blackproportion)
					return 4;

				if ((gameRGB * 100.0f / (height * width) >= blackproportion)) {
					return 1;
				}
				current = memory;
			}
		}

		// Returned when no ratio reaches blackproportion.
		return 3;
	}

	/**
	 * 获取当前截屏内容
	 *
	 * @return Bitmap
	 */
	public Bitmap getLastCapture() {
		return mLastCapture;
	}

	public int getmCurrentInputMode() {
		return mCurrentInputMode;
	}
}
