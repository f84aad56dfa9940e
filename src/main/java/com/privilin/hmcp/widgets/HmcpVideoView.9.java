/*
 * Turns gamepad, keyboard, mouse and joystick input on a video view into text messages sent over a
 * WebSocket to a remote instance. Gamepad key-ups in input mode 4 go to mappingProcessKey, which
 * uses the fixed ButtonMappings path (processKey) when mappingVersion is empty and the per-keycode
 * table (processKey2) otherwise. Mapped presses become touch points sent through sendMotionEvent.
 * Active presses are cached in mapModeEventMap and mapFnModeEventMap so they can be released
 * later, for example before a multi-point sequence starts. While morePointIsRun is true, mapped
 * keys and joystick motion are ignored; held Fn keys form combo codes computed as fn*1000+key.
 */
package com.privilin.hmcp.widgets;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.privilin.hmcp.beans.ButtonMappings;
import com.privilin.hmcp.beans.GamePadId;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.business.HmcpRequestManager;
import com.privilin.hmcp.business.IWebSocket;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class HmcpVideoView extends IjkVideoView implements
        View.OnClickListener, HmcpRequestManager.OnHmcpSaasRequestListener {
    /**
     * Channel for every outgoing message; when it is null, sendMessageToInstance reports false.
     */
    protected IWebSocket mWebSocketManager;
    /**
     * Becomes true only after a "startGamePad:" message actually went out, so the message is sent
     * at most once but retried while the socket is missing.
     */
    protected boolean gamepadEventDetected = false;
    /**
     * True while an Fn key is held: processKey sets it from buttonFn, and processKey2 keeps it
     * true while fnList is non-empty.
     */
    protected boolean mFnDown;
    /**
     * Value 4 routes gamepad keys in onKeyUp to the mapping path instead of keyboard forwarding.
     */
    protected int mCurrentInputMode;
    protected ButtonMappings mCurrentButtonMappings;
    protected PointCoord mTrackBallL;
    protected PointCoord mTrackBallR;
    /**
     * When mTrackBallR is null, the first mapped point pressed claims this slot; keyCode 0 means
     * the slot is free.
     */
    protected PointCoord mTrackBallRZ;
    protected PointCoord buttonDirection;
    protected FPoint dpadPoint;
    protected DpadTimer dpadtimer;
    /**
     * Pending releases for active presses. Plain points are keyed by x and y concatenated (x=0.5,
     * y=0.25 gives "0.50.25") and hold a ready-made release message; direction and trackball
     * entries use fixed names.
     */
    protected ConcurrentHashMap<String, String> mapModeEventMap;
    /**
     * Release messages for presses made by the processKey2 path, keyed by key code or combo code.
     */
    protected ConcurrentHashMap<Integer, String> mapFnModeEventMap;
    /**
     * Fn key codes in press order; combos are searched from the newest one back.
     */
    protected ArrayList<Integer> fnList;
    protected String mappingVersion;
    /**
     * Maps a key code, or a combo code fn*1000+key, to its touch point; consulted only by
     * processKey2.
     */
    protected ConcurrentHashMap<Integer, PointCoord> mappingEventMap;
    /**
     * Set true when sendMorePointEvent starts a sequence and stays true until
     * setMorePointIsRun(false) is called.
     */
    protected boolean morePointIsRun;

    /**
     * Vendor and product ID pairs that isGamePad accepts even when the device has no HID
     * interface.
     */
    protected static final GamePadId[] __GAME_PAD_LIST = new GamePadId[]{
            new GamePadId(0x20bc, 0x5500)
    };
    /**
     * Float coordinate pair handed to sendMotionEvent; equals compares both coordinates exactly.
     */
    static class FPoint {
        float x;
        float y;

        public FPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public FPoint() {
            this.x = 0f;
            this.y = 0f;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FPoint) {
                FPoint point = (FPoint) obj;
                return this.x == point.x && this.y == point.y;
            }
            return false;
        }

        @Override
        public String toString() {
            return "( x = " + x + " , y = " + y + ")";
        }
    }

    /**
     * Returns false on every path, so the event is never consumed. Outside mode 4, Back, Home and
     * Menu are dropped. Other keys become a "keyUp" code from KeyMapUtil; a result of 0 means no
     * mapping, so the Android key name is sent with type "0" instead. In mode 4, only gamepad
     * buttons are handled, as releases (action 2).
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d("HmcpVideoView", "onKeyUp -----------: " + keyCode);
        if (mCurrentInputMode == 4) {
            if (KeyEvent.isGamepadButton(keyCode)) {
                if (!gamepadEventDetected && sendMessageToInstance("startGamePad:")) {
                    gamepadEventDetected = true;
                }
                LogUtils.e("HmcpVideoView", "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) "+ keyCode);
                mappingProcessKey(event, 2);
            }
            return false;
        }
        if (interceptKey(keyCode)) {
            return false;
        }
        int key = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
        if (key != 0) {
            sendKeyboardEvent("keyUp", key);
        } else {
            sendKeyboardEvent("0", String.valueOf(KeyEvent.keyCodeToString(event.getKeyCode())));
        }
        return false;
    }

    /**
     * Keys listed here are never forwarded to the remote side.
     */
    private boolean interceptKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_MENU;
    }

    protected void processDpadInput(int keycode, int type) {
    }

    /**
     * dPad 定时器
     */
    protected void startDpadTimer(int keycode, PointCoord coord) {
        LogUtils.e("HmcpVideoView", "===startTimer ====");
        if (dpadtimer == null) {
            dpadtimer = new DpadTimer(80, 20, keycode, coord);
            dpadtimer.start();
        }
    }

    /**
     * dPad 定时器清除
     */
    protected void cleanDpadTimer() {
        // Nulling the field lets the next startDpadTimer create a fresh timer.
        if (dpadtimer != null) {
            LogUtils.e("mTimeOutTask", "cleanTimer");
            dpadtimer.cancel();
            dpadtimer = null;
        }
    }

    /**
     * Records analytics event "13001" as "1" for "startGamePad:" and "0" for anything else, even
     * when there is no socket. Returns true once the message is handed to the socket, which does
     * not confirm delivery.
     */
    protected boolean sendMessageToInstance(String msg) {
        if ("startGamePad:".equals(msg))
            CountlyUtil.recordEvent("13001", "1");
        else
            CountlyUtil.recordEvent("13001", "0");
        if (mWebSocketManager != null) {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, msg);
            return true;
        }
        return false;
    }

    protected void mappingProcessKey(KeyEvent keyEvent, int action) {
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:mappingProcessKey  mappingVersion" + mappingVersion);
        if (TextUtils.isEmpty(mappingVersion))
            processKey(keyEvent, action);
        else
            processKey2(keyEvent, action);
    }

    /**
     * Action 1 is a press and 2 a release. Repeats are ignored. The Fn button only sets mFnDown
     * and returns true. A key with no mapped point returns false.
     */
    public boolean processKey(KeyEvent keyEvent, int action) {
        if (keyEvent.getRepeatCount() != 0 || mCurrentButtonMappings == null) {
            return false;
        }
        PointCoord point = null;
        int keyCode = keyEvent.getKeyCode();
        if (mCurrentButtonMappings.buttonFn == keyCode) {
            if (action == 1)
                mFnDown = true;
            else
                mFnDown = false;
            return true;
        }
        point = getMapPointCoord(keyCode);
        if (point == null)
            return false;
        // With no right trackball, the first press also claims mTrackBallRZ. The release of that
        // same key sends the up at mTrackBallRZ's stored x,y rather than at the mapped point, then
        // returns early. Presses still fall through and send the point.
        if (point != null && mTrackBallR == null) {
            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = point.x;
                    mTrackBallRZ.oY = point.y;
                    mTrackBallRZ.x = point.x;
                    mTrackBallRZ.y = point.y;
                    mTrackBallRZ.keyCode = keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    return true;
                }
            }
        }
        // The point is known to be non-null here, so the event is sent and the press is cached for
        // later release.
        boolean addEvent = sendMotionEvent(action, point);
        if (addEvent)
            cacheModeMapEvent(action, point.x, point.y, null);
        return addEvent;
    }

    /**
     * Returns null for unlisted key codes or unset mapping fields, which callers treat as
     * unmapped.
     */
    protected PointCoord getMapPointCoord(int keyCode) {
        PointCoord point = null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                point = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                point = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                point = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                point = mCurrentButtonMappings.buttonY;
                break;
            // custom key codes for the d-pad directions
            case 997:
                point = mCurrentButtonMappings.buttonUp;
                break;
            case 995:
                point = mCurrentButtonMappings.buttonLeft;
                break;
            case 996:
                point = mCurrentButtonMappings.buttonDown;
                break;
            case 994:
                point = mCurrentButtonMappings.buttonRight;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                point = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                point = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                point = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                point = mCurrentButtonMappings.buttonR2;
                break;
            default:
                break;
        }
        return point;
    }

    protected boolean MappingEventMapIsEmpty() {
        return mappingEventMap == null || mappingEventMap.isEmpty();
    }

    /**
     * On press (1), a null point caches a "mouse:2:x,y" release message under the coordinate key.
     * Named points are matched by identity and store only that key. On release (2), the same entry
     * is removed; any other point is ignored.
     */
    protected void cacheModeMapEvent(int action, float x, float y, PointCoord point) {
        String key = x + "" + y;
        if (action == 1) {
            if (point == null) {
                String valueString = String.format("mouse:%d:%.4f,%.4f", 2, x, y);
                mapModeEventMap.put(key, valueString);
            } else if (point == buttonDirection) {
                mapModeEventMap.put("dpadDirection", key);
            } else if (point == mTrackBallL) {
                mapModeEventMap.put("trackBallL", key);
            } else if (point == mTrackBallR) {
                mapModeEventMap.put("trackBallR", key);
            }
        } else if (action == 2) {
            if (point == null) {
                mapModeEventMap.remove(key);
            } else if (point == buttonDirection) {
                mapModeEventMap.remove("dpadDirection");
            } else if (point == mTrackBallL) {
                mapModeEventMap.remove("trackBallL");
            } else if (point == mTrackBallR) {
                mapModeEventMap.remove("trackBallR");
            }
        }
    }

    /**
     * Release (2) drops the entry for keyCode. Any action other than 1 or 2 leaves the map
     * unchanged.
     */
    protected void cacheModeMapEvent2(int action, float x, float y, int keyCode) {
        if (action == 1) {
            String valueString = String.format("mouse:%d:%.4f,%.4f", 2, x, y);
            mapFnModeEventMap.put(keyCode, valueString);
        } else if (action == 2) {
            mapFnModeEventMap.remove(keyCode);
        }
    }

    /**
     * Returns false on every path. An Fn key only updates fnList and mFnDown, removing the first
     * matching entry on release and clearing mFnDown once no Fn key is held.
     */
    public boolean processKey2(KeyEvent keyEvent, int action) {
        PointCoord point = null;
        if (keyEvent.getRepeatCount() != 0 || MappingEventMapIsEmpty()) {
            return false;
        }
        int keyCode = keyEvent.getKeyCode();
        point = mappingEventMap.get(keyCode);
        if (point == null)
            return false;
        if (point.isFn) {
            if (action == 1) {
                mFnDown = true;
                fnList.add(keyCode);
            } else {
                for (int i = 0; i < fnList.size(); i++) {
                    if (fnList.get(i) == keyCode) {
                        fnList.remove(i);
                        cleanFnModeMapEvent(keyCode, true);
                        break;
                    }
                }

                if (fnList.isEmpty()) {
                    mFnDown = false;
                }
            }
            return false;
        }
        if (action == 1) {
            boolean addEvent = false;
            if (mFnDown) {
                // Example: with L1 (102) held and A (96) pressed, the combo code is 102*1000+96 =
                // 102096. Each held Fn key with a matching combo is handled, newest first.
                for (int i = fnList.size(); i > 0; i--) {
                    int fn = fnList.get(i - 1);
                    int morekKey = fn * 1000 + keyCode;
                    if (mappingEventMap.containsKey(morekKey)) {
                        point = mappingEventMap.get(morekKey);
                        if (null != point.pointList && point.pointList.size() > 0&&!morePointIsRun)
                            sendMorePointEvent(point, action);
                        else if(!morePointIsRun){
                            sendMappingEvent(point, action, morekKey);
                            addEvent = true;
                        }
                    }
                }
                // Falls back to the plain mapping only when no combo was sent and no sequence was
                // started.
                if (!addEvent && !morePointIsRun)
                    sendMappingEvent(point, action, keyCode);
            } else {
                // The single press is cached under point.keyCode rather than under the event's key
                // code.
                if (null != point.pointList && point.pointList.size() > 0&&!morePointIsRun)
                    sendMorePointEvent(point, action);
                else if(!morePointIsRun)
                    sendMappingEvent(point, action, point.keyCode);
            }
        } else {
            // Releases every cached entry whose low three digits equal the key, so releasing 96
            // also releases combo 102096.
            if(!morePointIsRun)
              cleanFnModeMapEvent(keyCode, false);
        }
        return false;
    }

    public void processKey2(int keyCode, int action) {
        // The first argument is used as the KeyEvent action. processKey2 reads only the key code
        // and the repeat count, which is 0 here, so that value has no effect.
        KeyEvent keyEvent = new KeyEvent(action, keyCode);
        processKey2(keyEvent, action);
    }

    /**
     * Always returns false, and does nothing for releases. It first replays every cached release
     * and clears both caches, so no earlier touch stays down, then starts the thread.
     */
    public boolean sendMorePointEvent(PointCoord point, int action) {
        boolean addEvent = false;

        if (action == 1) {
            setMorePointIsRun(true);
            Iterator<String> iterator = mapModeEventMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                clearMapModeEvent(key);
            }
            mapModeEventMap.clear();
            Iterator<Integer> iterator2 = mapFnModeEventMap.keySet().iterator();
            while (iterator2.hasNext()) {
                int key = iterator2.next();
                clearMapModeEvent2(key);
            }
            mapFnModeEventMap.clear();
            MorePointThread morePointThread = new MorePointThread(point);
            morePointThread.start();
        }
        return addEvent;
    }

    /**
     * Reads mapModeEventMap, so it must run before that map is cleared. Named entries send action
     * 3 and then 2 at their stored point. "morePointMove" wraps its stored value in codes 3 and 2.
     * Any other key sends its cached message as is.
     */
    protected void clearMapModeEvent(String key) {
        if ("dpadDirection".equals(key)) {
            sendMotionEvent(3, dpadPoint);
            sendMotionEvent(2, dpadPoint);
        } else if ("trackBallL".equals(key)) {
            sendMotionEvent(3, mTrackBallL);
            sendMotionEvent(2, mTrackBallL);
        } else if ("trackBallR".equals(key)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);
        } else if ("trackBallRMove".equals(key)) {
            sendMotionEvent(3, mTrackBallR);
            sendMotionEvent(2, mTrackBallR);
        } else if ("morePointMove".equals(key)) {
            String downString = String.format("mouse:%d:%s", 3, mapModeEventMap.get(key));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, downString);

            String upString = String.format("mouse:%d:%s", 2, mapModeEventMap.get(key));
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, upString);
        } else {
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapModeEventMap.get(key));
        }

    }

    protected void setMorePointIsRun(boolean isRun) {
        morePointIsRun = isRun;
    }

    protected void cleanFnModeMapEvent(int keyCode, boolean isfn) {
        LogUtils.d("HmcpVideoView", "cleanFnModeMapEvent keycode:" + keyCode + " isfn" + isfn);
        // Matching keys are collected first and released afterwards, so removals made by
        // sendMappingEvent do not alter the set being scanned. With isfn false, a key matches when
        // key % 1000 equals keyCode.
        ArrayList<Integer> temp = new ArrayList<Integer>();
        Iterator<Integer> iterator2 = mapFnModeEventMap.keySet().iterator();
        while (iterator2.hasNext()) {
            int key = iterator2.next();
            int event = isfn ? (key / 1000) : (key % 1000);
            if (keyCode == event && !isfn) {
                temp.add(key);
            }
        }
        if (temp.size() < 1) {
            return;
        }
        for (int key1 : temp) {
            sendMappingEvent(mappingEventMap.get(key1), 2, key1);
        }
    }

    /**
     * Same trackball claim and release logic as processKey, but each press is cached in
     * mapFnModeEventMap under keyCode. A claimed release removes both the coordinate entry and the
     * keyCode entry.
     */
    protected boolean sendMappingEvent(PointCoord point, int action, int keyCode) {
        boolean addEvent = false;
        LogUtils.e("HmcpVideoView", "onKeyDown -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + point + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));
        if (point != null && mTrackBallR == null) {
            if (action == 1) {
                if (mTrackBallRZ.keyCode == 0) {
                    mTrackBallRZ.oX = point.x;
                    mTrackBallRZ.oY = point.y;
                    mTrackBallRZ.x = point.x;
                    mTrackBallRZ.y = point.y;
                    mTrackBallRZ.keyCode = point.keyCode;
                }
            } else if (action == 2) {
                if (mTrackBallRZ.keyCode == point.keyCode) {
                    mTrackBallRZ.keyCode = 0;
                    sendMotionEvent(action, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                    cacheModeMapEvent(action, mTrackBallRZ.x, mTrackBallRZ.y, null);
                    cacheModeMapEvent2(action, point.x, point.y, keyCode);
                    LogUtils.d("HmcpVideoView", "cacheModeMapEvent cacheModeMapEvent2");
                    return true;
                }
            }
        }
        addEvent = sendMotionEvent(action, point);
        if (addEvent) {
            cacheModeMapEvent2(action, point.x, point.y, keyCode);
            LogUtils.d("HmcpVideoView", "cacheModeMapEvent2");
        }
        return addEvent;
    }
    /**
     * Like sendMappingEvent without the mTrackBallRZ handling. A null point sends nothing and
     * caches nothing.
     */
    protected boolean sendKeboardEvent(PointCoord point, int action, int keyCode) {
        boolean addEvent = false;
        LogUtils.e("HmcpVideoView", "sendKeboardEvent -----------:cleanFnModeMapEvent 0" + keyCode + " coord: " + point + " actionType" + action + " mTrackBallR==null：" + (mTrackBallR == null));

        addEvent = sendMotionEvent(action, point);
        if (addEvent) {
            cacheModeMapEvent2(action, point.x, point.y, keyCode);
            LogUtils.d("HmcpVideoView", "cacheModeMapEvent2");
        }
        return addEvent;
    }


    /**
     * Sends the cached release message stored for this key or combo code.
     */
    protected void clearMapModeEvent2(int key) {
        mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, mapFnModeEventMap.get(key));
    }


    /**
     * Returns false only when point is null; otherwise it forwards a copy of the coordinates as an
     * FPoint.
     */
    protected boolean sendMotionEvent(int action, PointCoord point) {
        if (null != point) {
            FPoint fPoint0 = new FPoint(point.x, point.y);
            sendMotionEvent(action, fPoint0);
            return true;
        }
        return false;
    }

    /**
     * True for any listed vendor and product pair, or for any device with at least one HID-class
     * interface.
     */
    protected boolean isGamePad(UsbDevice devices) {
        for (GamePadId gamePadId : __GAME_PAD_LIST) {
            if (gamePadId.vendorId == devices.getVendorId()
                    && gamePadId.productId == devices.getProductId()) {
                return true;
            }
        }
        for (int i = 0; i < devices.getInterfaceCount(); i++) {
            UsbInterface usbConfig = devices.getInterface(i);
            if (usbConfig.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse input is still reported while a sequence runs; all other motion is then dropped
        // with false.
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            sendInputDevice(2, 1);
        }
        if (morePointIsRun)
            return false;

        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK)
                == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Process the movements starting from the
            // earliest historical position in the batch
            if (!gamepadEventDetected && sendMessageToInstance("startGamePad:")) {
                gamepadEventDetected = true;
            }

            // Joystick movement is consumed and never reaches the superclass.
            sendInputDevice(3, 1);
            final int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; i++) {
                // Process the event at historical position i
                processJoystickInput(event, i);
            }

            // Process the current movement sample in the batch (position -1)
            processJoystickInput(event, -1);
            return true;
        }
        return super.onGenericMotionEvent(event);
    }
}
