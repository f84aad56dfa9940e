/*
 * Turns TV remote, gamepad, keyboard and mouse input into text messages and virtual touches for
 * the remote instance. The superclass helpers send them, and the path depends on
 * mCurrentInputMode. Mode 2 drives an on-screen cursor through TcMouseManager and TVHandler. Mode
 * 4 maps keys and sticks to screen coordinates taken from ButtonMappingUtil. Mode 5 re-emits hat
 * and button presses as mapped key codes. Mode 1 forwards raw gamepad axes, and keys in modes
 * other than 2, 4 and 5 go out as keyDown and keyUp messages. WASD keys act as a virtual stick
 * animated by KeyboardDirectionTimer, a hover-mode mouse steers one held touch point, and server
 * messages can rotate the whole view.
 */
package com.privilin.hmcp.widgets;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alibaba.fastjson.JSONObject;
import com.privilin.hmcp.Constants;
import com.privilin.hmcp.R;
import com.privilin.hmcp.beans.IntroImageInfo;
import com.privilin.hmcp.beans.PointCoord;
import com.privilin.hmcp.beans.ResolutionInfo;
import com.privilin.hmcp.beans.TipsInfo;
import com.privilin.hmcp.business.WebSocketManager;
import com.privilin.hmcp.enums.ScreenOrientation;
import com.privilin.hmcp.utils.ButtonMappingUtil;
import com.privilin.hmcp.utils.ConfigUtil;
import com.privilin.hmcp.utils.CountlyUtil;
import com.privilin.hmcp.utils.KeyMapUtil;
import com.privilin.hmcp.utils.LogUtils;
import com.privilin.hmcp.utils.StringUtils;
import com.privilin.hmcp.utils.TrackBallUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class TelevisionVideoView extends HmcpVideoView {
    private static final String TAG = "TelevisionVideoView";
    /**
     * Operation values for the cursor manager; LOCKED is passed to TcMouseManager.init, and
     * getMouseOperation returns 1 or 0 with the same numbering.
     */
    public static final int MOUSE_OPERATION_LOCKED = 0;
    public static final int MOUSE_OPERATION_UNLOCKED = 1;
    //keyboard mode
    public static final int KEYBOARDPAD_MODE_MAP = 0;
    public static final int KEYBOARDPAD_MODE_INPUT = 1;
    /**
     * Switched by onInputMessage. In MAP, non-gamepad keys in mode 4 go through processKeyboard as
     * mapped touches. In INPUT they are sent as translated keystrokes, and keys with no
     * translation are dropped.
     */
    private int mCurrentKeyboardMode = KEYBOARDPAD_MODE_MAP;
    public static final int MSG_INIT_BUTTON_MAPPING = 0;
    /**
     * Message codes handled by TVHandler; setButtonMappingMode posts show and hide through the
     * handler rather than calling the mouse manager directly.
     */
    public static final int MSG_SHOW_MOUSE = 1;
    public static final int MSG_HIDE_MOUSE = 2;
    public static final int MSG_MOVE_MOUSE = 3;
    /**
     * Created in initMouseMrg during init, so it is non-null for the life of the view; moveMouse,
     * processMouseMove and setButtonMappingMode call it without a null check.
     */
    private TcMouseManager mMouseManager;

    /**
     * Filled from ButtonMappingUtil when meta info carries a keyboard map. It is keyed by Android
     * key code, by fncode * 1000 + keycode for Fn combinations, and by 888 for the virtual-stick
     * entry.
     */
    private ConcurrentHashMap<Integer, PointCoord> keyboardEventMap;
    /**
     * Latest left-stick X and Y while in mode 2, despite the names; processJoystickInput stores
     * AXIS_X and AXIS_Y here and moveMouse reads them on every 50 ms tick.
     */
    private float mZ, mRZ;
    private Handler mTVHandler;
    /**
     * True while a MSG_MOVE_MOUSE loop is running, so that a stream of stick samples starts only
     * one self-reposting loop instead of one per sample.
     */
    private boolean mMouseMoving;
    /**
     * Screen size in pixels, read once in init; processMouseMove uses it to detect the screen
     * edges and to turn pixel deltas into fractions of the screen.
     */
    private Point screenDisplay;

    public TelevisionVideoView(Context context) {
        super(context);
        init(context);
    }

    public TelevisionVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TelevisionVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs cursor actions on the handler's looper and holds the view only weakly. Messages still
     * queued after the view is collected are then dropped instead of keeping the view alive.
     */
    private static class TVHandler extends Handler {
        private final WeakReference<TelevisionVideoView> mVideoView;
        public TVHandler(TelevisionVideoView tvv) {
            mVideoView = new WeakReference<TelevisionVideoView>(tvv);
        }

        @Override
        public void handleMessage(Message msg) {
            // The view may already be collected when a delayed move message arrives; every branch
            // below dereferences it.
            if (mVideoView.get() == null) {
                return;
            }
            switch (msg.what) {
                case MSG_SHOW_MOUSE:
                    mVideoView.get().showMouse();
                    break;
                case MSG_HIDE_MOUSE:
                    mVideoView.get().hideMouse();
                    break;
                case MSG_MOVE_MOUSE:
                    // execute moveMouse() and schedule the next move after a delay
                    mVideoView.get().moveMouse();
                    // Re-posting itself makes the cursor keep moving every 50 ms while the stick
                    // is held; the loop ends when processJoystickInput calls removeMessages
                    // with a centred stick, or when setButtonMappingMode leaves cursor mode.
                    sendEmptyMessageDelayed(MSG_MOVE_MOUSE, 50);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /**
     * Moves the cursor by one step per axis from the stored stick deflection, ignoring values
     * within 0.1 of centre. Step size is the deflection times 3, truncated. For example, mZ = 0.9
     * gives (int) 2.7 = 2 pixels right, and mZ = 0.2 passes the dead zone but gives a step of 0.
     */
    public void moveMouse() {
        int stepSizeZ = Math.abs((int) (mZ * 3));
        int stepSizeRZ = Math.abs((int) (mRZ * 3));
        if (mZ > 0.1) {
            mMouseManager.dispatchKeyCodeToMouse(KeyEvent.KEYCODE_DPAD_RIGHT, stepSizeZ);
        } else if (mZ < -0.1) {
            mMouseManager.dispatchKeyCodeToMouse(KeyEvent.KEYCODE_DPAD_LEFT, stepSizeZ);
        }

        if (mRZ > 0.1) {
            mMouseManager.dispatchKeyCodeToMouse(KeyEvent.KEYCODE_DPAD_DOWN, stepSizeRZ);
        } else if (mRZ < -0.1) {
            mMouseManager.dispatchKeyCodeToMouse(KeyEvent.KEYCODE_DPAD_UP, stepSizeRZ);
        }
    }

    /**
     * Called by every constructor. It starts in mode 1, creates the mapping utility before meta
     * info can arrive, sets up the hidden cursor and caches the screen size used by mouse scaling.
     */
    private void init(Context context) {
        mTVHandler = new TVHandler(this);
        mCurrentInputMode = 1;
        buttonMappingUtil = new ButtonMappingUtil();
        initMouse();
        screenDisplay = new Point();
        ConfigUtil.getScreenSize(getContext(), screenDisplay);
    }

    private void showMouse() {
        if (mMouseManager != null) mMouseManager.setShowMouse(true);
    }

    private void hideMouse() {
        if (mMouseManager != null) mMouseManager.setShowMouse(false);
    }

    public void initMouse() {
        initMouseMrg();
    }

    /**
     * Builds the cursor manager in locked operation mode. It creates the cursor view and then
     * hides it, so the view exists but is only shown once setButtonMappingMode switches to mode 2.
     */
    public void initMouseMrg() {
        mMouseManager = new TcMouseManager();
        mMouseManager.init(this, MOUSE_OPERATION_LOCKED);
        mMouseManager.showMouseView();
        hideMouse();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.i(TAG, "=====onAttachedToWindow===========");
        // The USB receiver lives only while the view is attached, matching the unregister in
        // onDetachedFromWindow.
        registerReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LogUtils.i(TAG, "=====onDetachedFromWindow===========");
        unregisterReceiver();
    }

    /**
     * Registers for USB attach and detach broadcasts so that a gamepad plugged in or removed
     * mid-session toggles gamepad reporting on the instance.
     */
    private void registerReceiver() {
        if (usbDetectReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            getContext().registerReceiver(usbDetectReceiver, intentFilter);
        }
    }

    private void unregisterReceiver() {
        if (usbDetectReceiver != null) {
            try {
                LogUtils.i(TAG, "=====unregisterReceiver======usbDetectReceiver=====");
                getContext().unregisterReceiver(usbDetectReceiver);
            } catch (Exception e) {
                LogUtils.e(TAG, "==unregisterReceiver usbDetectReceiver==" + e.toString());
            }
        }

    }

    /**
     * Re-checks joyStickInsert on each USB broadcast instead of trusting the device in the intent.
     * gamepadEventDetected is changed only when sendMessageToInstance reports success, so a failed
     * start or stop is tried again on the next event.
     */
    BroadcastReceiver usbDetectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.e(TAG, action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                LogUtils.d(TAG, "BroadcastReceiver GAMEPAD_CONNECTED:" + joyStickInsert());
                if (!gamepadEventDetected && joyStickInsert()) {
                    if (sendMessageToInstance("startGamePad:")) {
                        gamepadEventDetected = true;
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                LogUtils.d(TAG, "BroadcastReceiver GAMEPAD_DISCONNECTED:" + !joyStickInsert()
                         + " :" + gamepadEventDetected);
                if (gamepadEventDetected && !joyStickInsert()) {
                    if (sendMessageToInstance("stopGamePad:")){
                        gamepadEventDetected = false;
                    }
                }
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Switches the input mode. It refuses when multi-point playback runs before the game starts,
     * and when the requested mapping mode has no mappings to use. On success it shows or hides the
     * cursor and releases whatever the old mode still held down.
     */
    @Override
    public boolean setButtonMappingMode(int mode) {
        if (!isGameStart && morePointIsRun) { return false; }
        LogUtils.d(TAG, "set button mapping mode: " + mode);
        // Mode 4 needs at least one of gamepad mappings, mapping events or keyboard mappings, and
        // is refused when the device is flagged as joypad-to-dpad.
        if (mode == 4 && ((mCurrentButtonMappings == null && MappingEventMapIsEmpty()&& KeyboardEventMapIsEmpty()) || isJoypad2Dpad)) {
            LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mode + "fail");
            return false;
        }

        // Mode 5 is the opposite case: it needs gamepad or mapping-event data and only works when
        // isJoypad2Dpad is set.
        if (mode == 5 && ((mCurrentButtonMappings == null && MappingEventMapIsEmpty()) || !isJoypad2Dpad)) {
            LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mode + "fail");
            return false;
        }

        mCurrentInputMode = mode;
        if (mCurrentInputMode == 2) {
            // Places the cursor at the point stored by setInitMousePoint before it becomes
            // visible.
            mMouseManager.setMousePoint(mouseX,mouseY);
            mTVHandler.sendEmptyMessage(MSG_SHOW_MOUSE);
        } else {
            mTVHandler.sendEmptyMessage(MSG_HIDE_MOUSE);
            // The cursor move loop ends with cursor mode.
            mMouseMoving = false;
            mTVHandler.removeMessages(MSG_MOVE_MOUSE);
        }
        // Must run after mCurrentInputMode is assigned, because clearAllKeyDown picks its branch
        // from the new mode.
        clearAllKeyDown();
        LogUtils.i("setButtonMappingMode", "set button mapping mode: " + mCurrentInputMode + "success");
        return true;
    }

    /**
     * Releases state left by the previous mode. With mode 2 and no mappings it replays the stored
     * release messages from downEventMap. With mode 2 and mappings it releases mapped touches and
     * Fn state. Otherwise it asks the cursor manager to clear its point.
     */
    private void clearAllKeyDown() {
        if (mWebSocketManager == null) return;
        if (mCurrentInputMode == 2 && mCurrentButtonMappings == null && MappingEventMapIsEmpty()  && KeyboardEventMapIsEmpty()) {
            // downEventMap values are the messages that return a stick to centre, so sending them
            // undoes held sticks.
            for (String key : downEventMap.keySet()) {
                // The hat entry stores an empty string, so its release is rebuilt here as two
                // zeroed hat-axis messages.
                if ("gamePadABS".equals(key)) {
                    String eventContent0 = String.format(Locale.US, "gamePad:ABS_HAT0X:%.4f",0f);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent0);
                    String eventContent1 = String.format(Locale.US, "gamePad:ABS_HAT0Y:%.4f",0f);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent1);
                } else {
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, downEventMap.get(key));
                }
            }
            downEventMap.clear();
        } else if (mCurrentInputMode == 2 &&
                (mCurrentButtonMappings!= null || !MappingEventMapIsEmpty() || !KeyboardEventMapIsEmpty())) {
            // Mapped touches and Fn combinations are released one by one before the maps are
            // emptied; otherwise the instance would keep those touches pressed.
            for (String key : mapModeEventMap.keySet()) {
                LogUtils.e(TAG, "clearAllKeyDown: " + key);
                clearMapModeEvent(key);
            }
            mapModeEventMap.clear();

            for (int key : mapFnModeEventMap.keySet()) {
                clearMapModeEvent2(key);
            }
            mapFnModeEventMap.clear();

            fnList.clear();
            mFnDown = false;
        } else {
            // Any other mode leaves only the cursor's pressed point to clear, and only when the
            // manager exists.
            if (mMouseManager != null) mMouseManager.clearFPoint();
        }
    }

    /**
     * After the superclass stores meta info, a non-empty "key_map_content" entry loads keyboard
     * mappings, switches to mode 4 and refreshes the maps used by processKeyboard and
     * processDpadKey. An empty entry leaves mode and maps unchanged.
     */
    @Override
    public void onReceiveMetaInfos(int level, HashMap<String, String> hashMap, List<TipsInfo> tipsList, List<ResolutionInfo> definition, List<IntroImageInfo> introImageList) {
        super.onReceiveMetaInfos(level, hashMap, tipsList, definition, introImageList);
        String keyboardContents = getMetaInfoByKey("key_map_content");
        if (!TextUtils.isEmpty(keyboardContents)) {
            buttonMappingUtil.initKeyboardMappings(keyboardContents);
            LogUtils.d(TAG, "initKeyboardMappings: " + keyboardContents);
            mCurrentInputMode = 4;
            keyboardEventMap = buttonMappingUtil.getKeyboardEventMap();
            mappingEventMap = buttonMappingUtil.getMappingEventMap();
            // Key 888 holds the virtual-stick coordinate that WASD moves; processKeyboard ignores
            // the stick keys when it is null.
            keyboardDirection = keyboardEventMap.get(888);
        }
    }

    private void usbDeviceInserted(UsbDevice usbDevice) {
        if (usbDevice == null) {
            LogUtils.e(TAG, "_usbDeviceInserted got device is null");
            return;
        }
        LogUtils.i(TAG, String.format("_usbDeviceInserted got inserted device: %s", usbDevice.toString()));
        if (isGamePad(usbDevice)) {
            if (sendMessageToInstance("startGamePad:")) {
                gamepadEventDetected = true;
            }
        }
    }

    private void usbDeviceRemoved(UsbDevice usbDevice) {
        if (usbDevice == null) {
            LogUtils.e(TAG, "_usbDeviceRemoved got device is null");
            return;
        }
        LogUtils.i(TAG, String.format("_usbDeviceRemoved got removed device: %s", usbDevice.toString()));

        if (isGamePad(usbDevice) && !hidDeviceInsert()) {
            if (sendMessageToInstance("stopGamePad:")) {
                gamepadEventDetected = false;
            }
        }
    }

    /**
     * First reports which device kind produced the key, then handles a few special keys, then
     * routes the key by input mode. It returns false in most cases, so the event still reaches
     * other handlers; the mouse BACK key is the exception.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyDown -----------: " + keyCode + ", " + event.getKeyCode() + "\n event: "+ event.getKeyCharacterMap() + "\n characters: " + event.getCharacters() + "\n unicode: "+ event.getUnicodeChar() + "\n source: "+ event.getSource() + "\n string: " + event.toString() + "\n scan: "+ event.getScanCode() + "\n number: "+ event.getNumber());
        LogUtils.d(TAG, "onKeyDown -----------: " + keyCode + " mCurrentInputMode, " + mCurrentInputMode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                // mouse
                sendInputDevice(2, 1);
            } else if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                // joystick
                sendInputDevice(3, 1);
            } else {
                // keyboard
                sendInputDevice(1, 1);
            }
        } else if (KeyEvent.isGamepadButton(keyCode)) {
            // Gamepad buttons always report device kind 3.
            sendInputDevice(3, 1);
        } else if (keyCode != KeyEvent.KEYCODE_MENU && keyCode > 28) {
            // Keys above 28 other than MENU report kind 2 only inside these two key-code ranges.
            // Keys outside them report nothing, and keys at or below 28 report kind 1.
            if ((keyCode <= 95 && keyCode >= KeyEvent.KEYCODE_A) || (keyCode <= 163 && keyCode >= KeyEvent.KEYCODE_ESCAPE)) {
                sendInputDevice(2, 1);
            }
        } else {
            sendInputDevice(1, 1);
        }
        // ESCAPE is never forwarded. A mouse-sourced BACK toggles hover mode and is consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                return false;
            case KeyEvent.KEYCODE_BACK: // 是否是返回键
                if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
                    // mouse
                    if (buttonMappingUtil != null && buttonMappingUtil.mSightbBeadCoord == null) {
                        // The mouse BACK toggles hover only when no key is mapped to the
                        // sight-bead function; otherwise processKeyboard handles that mapped key.
                        clickSightbeadButton();
                    }
                    // Unless the player is in state 3, hover is switched off and the held virtual
                    // touch is lifted, overriding the toggle above.
                    if (mPlayerState != 3) {
                        isListenHover = false;
                        upAndResetMouse();
                    }
                    return true;
                }
                // a back key not coming from a mouse falls through to the direction check
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // In mode 4 the first press of a direction key starts the d-pad stick touch;
                // auto-repeats are skipped so the touch is not pressed again.
                if (mCurrentInputMode == 4 && event.getRepeatCount() <=0 && KeyMapUtil.isDirectionKey(keyCode)){
                    processDpadInput(keyCode, 1);
                }
                break;
            default:
                break;
        }

        // Returns 0 when the Android key has no code in the instance's key set; the branches below
        // then send the key name or drop the key.
        int keyCodeToSend = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
        LogUtils.d(TAG, "keyCodeToSend:" + keyCodeToSend + " mCurrentInputMode: " + mCurrentInputMode);
        // Gamepad buttons go to mappingProcessKey. Numeric and centre keys go to keyboard handling
        // only when they come from a keyboard, and all other keys follow mCurrentKeyboardMode.
        if (mCurrentInputMode == 4) {
            if (KeyEvent.isGamepadButton(keyCode)) {
                // The first gamepad button seen also announces the gamepad to the instance; the
                // flag stays false if the send fails, so the next button retries.
                if (!gamepadEventDetected) {
                    if (sendMessageToInstance("startGamePad:")) {
                        gamepadEventDetected = true;
                    }
                }
                LogUtils.e(TAG, "onKeyDown -----------:KeyEvent.isGamepadButton(keyCode) " +
                        keyCode);
                mappingProcessKey(event, 1);
            } else if (KeyMapUtil.isDpadNumKey(event) || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (KeyMapUtil.isKeyboardEvent(event)) {
                    if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_MAP) {
                        processKeyboard(event, 1);
                    } else if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_INPUT && keyCodeToSend != 0) {
                        sendKeyboardEvent("keyDown", keyCodeToSend);
                    }
                }  else { mappingProcessKey(event, 1); }
            } else {
                if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_MAP) {
                    processKeyboard(event, 1);
                } else if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_INPUT && keyCodeToSend != 0) {
                    sendKeyboardEvent("keyDown", keyCodeToSend);
                }
            }
        } else if (mCurrentInputMode == 2) {
            // In cursor mode only button A and direction keys act, both as cursor operations
            // through processMouseMove.
            if (KeyEvent.isGamepadButton(keyCode)) {
                LogUtils.e(TAG, "onKeyDown -----------:KeyEvent.GAMEPAD_MODE_MOUSE(keyCode) " +
                        keyCode);
                // A fires only on the first press, so holding A does not repeat clicks.
                if (keyCode == KeyEvent.KEYCODE_BUTTON_A && event.getRepeatCount() == 0) {
                    processMouseMove(event);
                }
            } else if (KeyMapUtil.isDirectionKey(keyCode)) {
                // Direction keys pass on auto-repeat so a held key keeps moving the cursor; only
                // the centre key, 23, is limited to the first press.
                if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER || event.getRepeatCount() == 0) {
                    processMouseMove(event);
                }
            }
        } else if (mCurrentInputMode == 5) {
            // Mode 5 translates every key through the d-pad mapping, announcing the gamepad first
            // when a gamepad button arrives.
            if (KeyEvent.isGamepadButton(keyCode)) {
                if (!gamepadEventDetected) {
                    if (sendMessageToInstance("startGamePad:")) {
                        gamepadEventDetected = true;
                    }
                }
            }
            processDpadKey(event);
        } else {
            // Translated keys go as keyDown with the instance code; untranslated keys go as "1"
            // with the Android key name, for example "KEYCODE_MEDIA_PLAY".
            if (keyCodeToSend != 0) {
                sendKeyboardEvent("keyDown", keyCodeToSend);
            } else {
                sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }

        return false;
    }

    /**
     * Mirrors onKeyDown for releases, without device reporting or BACK handling. Every path
     * returns false so the key still reaches other handlers.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogUtils.d(TAG, "onKeyUp -----------: " + keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_ESCAPE:
                return false;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                // Releases the d-pad stick on any direction key-up in mode 4, including keys whose
                // press was a repeat.
                if (mCurrentInputMode == 4) {
                    processDpadInput(keyCode, 2);
                }
                break;
            default:
                break;
        }

        int keyCodeToSend = KeyMapUtil.androidKeyCode2PASSKey(keyCode);
        if (mCurrentInputMode == 4){
            if (KeyEvent.isGamepadButton(keyCode)) {
                if (!gamepadEventDetected) {
                    if (sendMessageToInstance("startGamePad:")) {
                        gamepadEventDetected = true;
                    }
                }
                LogUtils.e(TAG, "onKeyup -----------:KeyEvent.isGamepadButton(keyCode) " + keyCode);
                mappingProcessKey(event, 2);
            } else if (KeyMapUtil.isDpadNumKey(event) || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                LogUtils.e(TAG, "onKeyup  isNumKey(keyCode) -----------: mCurrentInputMode == GAMEPAD_MODE_MAP");
                if (KeyMapUtil.isKeyboardEvent(event)) {
                    if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_MAP) {
                        processKeyboard(event, 2);
                    } else if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_INPUT && keyCodeToSend != 0) {
                        sendKeyboardEvent("keyUp", keyCodeToSend);
                    }
                } else {
                    mappingProcessKey(event, 2);
                }
            } else {
                if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_MAP) {
                    processKeyboard(event, 2);
                } else if (mCurrentKeyboardMode == KEYBOARDPAD_MODE_INPUT && keyCodeToSend != 0) {
                    sendKeyboardEvent("keyUp", keyCodeToSend);
                }
            }
        } else if (mCurrentInputMode == 2) {
            if (KeyEvent.isGamepadButton(keyCode)) {
                LogUtils.e(TAG, "onKeyup -----------:KeyEvent.GAMEPAD_MODE_MOUSE(keyCode) " + keyCode);
                // A release of A is forwarded on every call, unlike the press, which is limited to
                // the first event.
                if (keyCode == KeyEvent.KEYCODE_BUTTON_A) {
                    processMouseMove(event);
                }
            } else if (KeyMapUtil.isDirectionKey(keyCode)) {
                processMouseMove(event);
            }
        } else if (mCurrentInputMode == 5) {
            if (KeyEvent.isGamepadButton(keyCode)) {
                if (!gamepadEventDetected) {
                    if (sendMessageToInstance("startGamePad:")) {
                        gamepadEventDetected = true;
                    }
                }
            }
            processDpadKey(event);
        } else {
            // Same fallback as onKeyDown, with "keyUp" for translated keys and "0" with the key
            // name otherwise.
            if (keyCodeToSend != 0) {
                sendKeyboardEvent("keyUp", keyCodeToSend);
            } else {
                sendKeyboardEvent("0", KeyEvent.keyCodeToString(event.getKeyCode()));
            }
        }

        return false;
    }

    /**
     * Passes only A, centre and the four directions to the cursor manager, which handles both
     * press and release from the event's own action; any other key is ignored. It always returns
     * true.
     */
    public boolean processMouseMove(KeyEvent event) {
        int keycode = event.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            default:
                return true;
        }
        mMouseManager.onclick(this, event);
        return true;
    }

    @Override
    protected void processDpadInput(int keycode, int actionType) {
        if (buttonDirection ==null) return;

        if (actionType == 1) {
            sendMotionEvent(actionType, buttonDirection);
            cacheModeMapEvent(actionType, 0, 0, buttonDirection);
            // Cancelling first keeps only one timer running when a second direction key is pressed
            // while one is held.
            cleanDpadTimer();
            startDpadTimer(keycode, buttonDirection);
        } else if (actionType == 2) {
            switch (keycode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    cleanDpadTimer();
                    // The lift is preceded by a move to the same point so the release lands where
                    // the stick last was, not where the timer stopped.
                    sendMotionEvent(ACTION_MOVE_TYPE, dpadPoint);
                    sendMotionEvent(actionType, dpadPoint);
                    cacheModeMapEvent(actionType, 0, 0, buttonDirection);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void processJoystickInput(MotionEvent event, int historyPos) {
        float x = 0, y = 0, z = 0, rz = 0, ax = 0, ay = 0;
        InputDevice mInputDevice = event.getDevice();
        if (mInputDevice == null) {
            return;
        }

        // x axis
        x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X, historyPos);

        // x hat
        ax = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_X, historyPos);

        // z axis
        z = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Z, historyPos);

        // y axis
        y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y, historyPos);

        // y hat
        ay = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_HAT_Y, historyPos);

        // rz axis
        rz = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_RZ, historyPos);

        // Cursor mode only records the left stick; movement itself runs from the TVHandler loop
        // started here and stopped when both axes return exactly to 0.
        if (mCurrentInputMode == 2) {
            mZ = x;
            mRZ = y;
            LogUtils.d(TAG, "processJoystickInput mRZ ---" + mZ + ", " + mRZ);
            if (mZ == 0 && mRZ == 0) {
                mMouseMoving = false;
                // stop MSG_MOVE_MOUSE
                mTVHandler.removeMessages(MSG_MOVE_MOUSE);
            } else {
                if (!mMouseMoving) {
                    mMouseMoving = true;
                    mTVHandler.sendEmptyMessage(MSG_MOVE_MOUSE);
                }
            }
        } else if (mCurrentInputMode == 4) {
            // Only used for logging; the mapped touches below are built from FPoint values
            // instead.
            String eventContent = String.format(Locale.US, "mode map:%.4f:%.4f:%.4f:%.4f", x, y, ax, ay);
            LogUtils.d("ButtonMapp", "processJoystickInput: " + eventContent);
            if (mTrackBallL != null) {
                // mAxisStatus tracks the left stick touch: 0 idle, 1 pressed, 2 released with the
                // track-ball task pending. Centring moves the touch back to the origin and starts
                // that task.
                if (x == 0 && y == 0) {
                    if (mAxisStatus == ACTION_DOWN_TYPE) {
                        mAxisStatus = ACTION_UP_TYPE;
                        sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallL);
                        cancelTimer(mTrackBallTask);
                        mTrackBallTask = new TrackBallTask(Constants.TRACK_BALL_TASK_TIMER, Constants.TRACK_BALL_TASK_TIMER);
                        mTrackBallTask.start();
                    }
                } else {
                    // A press is sent only from state 0; coming back from 2 returns to 1 without a
                    // second press.
                    if (mAxisStatus != ACTION_DOWN_TYPE) {
                        if (mAxisStatus == ACTION_DEFAULT_TYPE) {
                            sendMotionEvent(ACTION_DOWN_TYPE, mTrackBallL);
                            cacheModeMapEvent(ACTION_DOWN_TYPE, 0, 0, mTrackBallL);
                        }
                        mAxisStatus = ACTION_DOWN_TYPE;
                    } else {
                        // While held, the touch moves to origin plus radius times deflection. For
                        // example, x = 0.5 with rx = 0.2 gives an X offset of 0.1.
                        if (mAxisStatus == ACTION_DOWN_TYPE) {
                            LogUtils.d("ButtonMapp", "mAxisStatus == ACTION_DOWN_TYPE: " + eventContent);
                            // When distencePC rejects the raw pair, getPCdistence supplies
                            // replacement values as strings, which are parsed back before use.
                            if (TrackBallUtil.distencePC(x, y)) {
                                sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
                            } else {
                                String[] pointSt = TrackBallUtil.getPCdistence(x, y);
                                x = Float.parseFloat(pointSt[0]);
                                y = Float.parseFloat(pointSt[1]);
                                sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallL.x + mTrackBallL.rx * x, mTrackBallL.y + mTrackBallL.ry * y));
                            }
                        }
                    }
                }
            }

            // The right stick uses the same 0/1/2 states in mAxisStatusR. In track-ball move mode,
            // sendTrackBallRMove handles motion and release; otherwise it is a press, move and
            // lift around mTrackBallR.
            if (mTrackBallR != null) {
                if (z == 0 && rz == 0) {
                    if (mAxisStatusR == ACTION_DOWN_TYPE) {
                        mAxisStatusR = ACTION_UP_TYPE;
                        if (mTrackBallRMove) {
                            sendTrackBallRMove(false, z, rz);
                        } else {
                            sendMotionEvent(ACTION_MOVE_TYPE, mTrackBallR);
                            sendMotionEvent(ACTION_UP_TYPE, mTrackBallR);
                            cacheModeMapEvent(ACTION_UP_TYPE, 0, 0, mTrackBallR);
                        }
                    }
                } else {
                    if (mAxisStatusR != ACTION_DOWN_TYPE) {
                        mAxisStatusR = ACTION_DOWN_TYPE;
                        if (!mTrackBallRMove) {
                            sendMotionEvent(ACTION_DOWN_TYPE, mTrackBallR);
                            cacheModeMapEvent(ACTION_DOWN_TYPE, 0, 0, mTrackBallR);
                        } else{
                            sendMotionEvent(ACTION_DOWN_TYPE, mTrackBallR);
                            sendTrackBallRMove(true, z, rz);
                            cacheModeMapEvent(ACTION_DOWN_TYPE, 0, 0, mTrackBallR);
                        }
                    } else{
                        // A mapping with no radius gets 0.18, so z = 0.5 offsets X by 0.09 instead
                        // of not moving at all.
                        if (mTrackBallR.rx == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.rx" );
                            mTrackBallR.rx = 0.18f;
                        }
                        if (mTrackBallR.ry == 0) {
                            LogUtils.d(TAG, "init mTrackBallR.ry" );
                            mTrackBallR.ry = 0.18f;
                        }
                        if (mTrackBallRMove) {
                            sendTrackBallRMove(true, z, rz);
                        } else {
                            sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallR.x + mTrackBallR.rx * z, mTrackBallR.y + mTrackBallR.ry * rz));
                        }
                    }
                }
            }

            // L2 R2
            if (mTrackBallRZ != null && mTrackBallRZ.keyCode != 0) {
                // The trigger-mapped point follows the right stick with fixed gains from its
                // origin oX and oY. For example, z = 1 and rz = -0.5 give offsets of 0.06 and
                // -0.055. Moves are sent only while the stick is off-centre.
                if (rz != 0 || z != 0) {
                    if (!TrackBallUtil.distencePC(z, rz)) {
                        String[] pointSt = TrackBallUtil.getPCdistence(z, rz);
                        z = Float.parseFloat(pointSt[0]);
                        rz = Float.parseFloat(pointSt[1]);
                    }
                    mTrackBallRZ.x = mTrackBallRZ.oX + 0.06f * z;
                    mTrackBallRZ.y = mTrackBallRZ.oY + 0.11f * rz;
                    sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(mTrackBallRZ.x, mTrackBallRZ.y));
                }
            }

            // Hat values always go to the mapped d-pad, whatever the sticks did.
            mappingProcessDpad(ax, ay);
        } else if (mCurrentInputMode == 1) {
            if (mWebSocketManager != null) {
                boolean needSend = false;
                boolean needSend2 = false;
                if (mLastX != x) {
                    mLastX = x;
                    needSend = true;
                }
                if (mLastY != y) {
                    mLastY = y;
                    needSend = true;
                }

                if (mLastZ != z) {
                    mLastZ = z;
                    needSend2 = true;
                }
                if (mLastRZ != rz) {
                    mLastRZ = rz;
                    needSend2 = true;
                }

                if (needSend || needSend2) {
                    String eventContent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", x, y, z, rz);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent);

                    //lMove
                    if (needSend && x == 0 && y == 0) {
                        // downEventMap keeps, for each off-centre stick, a message that zeroes
                        // that stick while keeping the other; clearAllKeyDown replays it to
                        // release sticks on a mode switch.
                        downEventMap.remove("gamePadTrackBallL");
                    } else if (needSend) {
                        eventContent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", 0f, 0f, z, rz);
                        downEventMap.put("gamePadTrackBallL", eventContent);
                    }

                    //rMove
                    if (needSend2 && z == 0 && rz == 0) {
                        downEventMap.remove("gamePadTrackBallR");
                    } else if (needSend2) {
                        eventContent = String.format(Locale.US, "gamePad:MOVE_EVENT:%.4f:%.4f:%.4f:%.4f", x, y, 0f, 0f);
                        downEventMap.put("gamePadTrackBallR", eventContent);
                    }

                }

                // The hat is tracked separately; both hat axes are resent whenever either changes.
                needSend = false;
                if (mLastHatX != ax) {
                    mLastHatX = ax;
                    needSend = true;
                }
                if (mLastHatY != ay) {
                    mLastHatY = ay;
                    needSend = true;
                }
                if (needSend) {
                    String eventContent0 = String.format(Locale.US, "gamePad:ABS_HAT0X:%.4f",ax);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent0);
                    String eventContent1 = String.format(Locale.US, "gamePad:ABS_HAT0Y:%.4f",ay);
                    mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent1);
                    // An empty value only marks the hat as held; clearAllKeyDown builds the
                    // zeroing messages itself.
                    if (ay == 0 && ax == 0) {
                        downEventMap.remove("gamePadABS");
                    } else {
                        downEventMap.put("gamePadABS", "");
                    }
                }
            }
        } else if (mCurrentInputMode == 5) {
            boolean needSend = false;
            int keycode = 0;
            int actionType = 0;

            if (mLastHatX != ax) {
                mLastHatX = ax;
                needSend = true;
            }
            if (mLastHatY != ay) {
                mLastHatY = ay;
                needSend = true;
            }

            if (needSend) {
                LogUtils.d(TAG, " mCurrentInputMode == GAMEPAD_MODE_DPAD---" + ax + "   " + ay);
                // x: 994 = right, 995 = left (virtual hat key codes)
                if (ax > 0.5) {
                    keycode = 994;
                    actionType = 0;
                    rightIsDown = true;
                } else if (ax < -0.5) {
                    keycode = 995;
                    actionType = 0;
                    leftIsDown = true;
                } else if (ax == 0) {
                    if (rightIsDown) {
                        keycode = 994;
                        actionType = 1;
                        rightIsDown = false;
                    } else if (leftIsDown) {
                        keycode = 995;
                        actionType = 1;
                        leftIsDown = false;
                    }
                }

                if (keycode != 0) {
                    // KeyEvent(action, code) takes action 0 for down and 1 for up, which
                    // processDpadKey reads back through getAction.
                    processDpadKey(new KeyEvent(actionType, keycode));
                }

                keycode = 0;
                // y: 996 = down, 997 = up (virtual hat key codes)
                if (ay > 0.5) {
                    keycode = 996;
                    actionType = 0;
                    downIsDown = true;
                } else if (ay < -0.5) {
                    keycode = 997;
                    actionType = 0;
                    upIsDown = true;
                } else if (ay == 0) {
                    if (downIsDown) {
                        keycode = 996;
                        actionType = 1;
                        downIsDown = false;
                    } else if (upIsDown) {
                        keycode = 997;
                        actionType = 1;
                        upIsDown = false;
                    }
                }
                if (keycode != 0) {
                    processDpadKey(new KeyEvent(actionType, keycode));
                }
            }

        }
    }

    /**
     * Which virtual hat keys are held in mode 5, so a return to centre releases the right one.
     */
    boolean rightIsDown = false;
    boolean leftIsDown = false;
    boolean upIsDown = false;
    boolean downIsDown = false;

    public float getSensitivityMouse() {
        return sensitivityMouse;
    }

    /**
     * Accepts 0 to 1 and maps it linearly to a movement factor of 0.16 to 1.56. For example, 0.6
     * gives 0.6 * 1.4 + 0.16 = 1.0. Values out of range are ignored.
     */
    public void setSensitivityMouse(float sensitivityMouse) {
        if (sensitivityMouse < 0 || sensitivityMouse > 1) {
            return;
        }
        this.sensitivityMouse = sensitivityMouse;
        sensitivityMouseResult = (float) ((sensitivityMouse * 1.4) + 0.16);
        LogUtils.d(TAG, "sensitivityMouseResult:" + sensitivityMouseResult);
    }

    /**
     * When true, mouse hover and drag move the held virtual touch instead of being handled
     * normally; it is toggled by the sight-bead key or mouse BACK.
     */
    public boolean isListenHover = false;

    public int getMouseOperation() {
        return isListenHover ? 1 : 0;
    }

    /**
     * Reports mouse use, then handles hover in hover mode and joystick motion. While multi-point
     * input runs it returns false without calling the superclass. Any other event goes to the
     * superclass.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        LogUtils.d(TAG, " onGenericMotionEvent");
        if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            // mouse
            sendInputDevice(2, 1);
        }
        if (morePointIsRun) { return false; }
        // Hover in the mouse context
        if (event.getAction() == MotionEvent.ACTION_HOVER_MOVE && isListenHover) {
            LogUtils.d(TAG, "=============onGenericMotionEvent--------processMouseMove");
            int historySize = event.getHistorySize();
            // Batched hover samples are replayed oldest first so the touch follows the full path
            // before the current sample.
            for (int i = 0; i < historySize; i++) {
                processMouseMove(event, i);
            }
            processMouseMove(event, -1);
            return true;
        } else if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!gamepadEventDetected) {
                    if (sendMessageToInstance("startGamePad:")) {
                        gamepadEventDetected = true;
                    }
                }
                sendInputDevice(3, 1);
                // Process all historical movement samples
                // in the batch
                int historySize = event.getHistorySize();

                // Process the movements starting from the
                // earliest historical position in the batch
                for (int i = 0; i < historySize; i++) {
                    processJoystickInput(event, i);
                }

                // Process the current movement sample in
                // the batch (position -1)
                processJoystickInput(event, -1);
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * In hover mode a mouse primary press or release fires the default fire point unless a custom
     * fire key (keyCode other than -2) is mapped, in which case only a log line is written. Drags
     * move the held touch. All three cases consume the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent payload) {
        if ((payload.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE && isListenHover) {
            if (payload.getButtonState() == MotionEvent.BUTTON_PRIMARY &&
                    MotionEventCompat.getActionMasked(payload) == MotionEvent.ACTION_DOWN) {
                // 新‘开火’键,left mouse
                if (buttonMappingUtil.mFireCoord != null && buttonMappingUtil.mFireCoord.keyCode != -2) {
                    LogUtils.d(TAG, "==sendEventContent = 自定义开火键 down");
                } else {
                    LogUtils.d(TAG, "==sendEventContent = 鼠标左键映射开火键---down");
                    sendInputDevice(2, 1);
                    clickFireButton(1, buttonMappingUtil.mFireCoord);
                }
                return true;
            } else if (MotionEventCompat.getActionMasked(payload) == MotionEvent.ACTION_UP) {
                if (buttonMappingUtil.mFireCoord != null && buttonMappingUtil.mFireCoord.keyCode != -2) {
                    LogUtils.d(TAG, "==sendEventContent = 自定义开火键 up");
                } else {
                    LogUtils.d(TAG, "==sendEventContent = 鼠标左键映射开火键----up");
                    clickFireButton(2, buttonMappingUtil.mFireCoord);
                }
                return true;
            } else if (payload.getAction() == MotionEvent.ACTION_MOVE) {
                sendInputDevice(2, 1);
                LogUtils.d(TAG, "==processMouseMove = left mouse----down move");
                processMouseMove(payload, -1);
                return true;
            }
        }
        return super.onTouchEvent(payload);
    }

    /**
     * 1 while the hover touch is pressed, 0 after upAndResetMouse; processMouseMove presses first
     * when it is not 1.
     */
    protected int mAxisStatusMouse = 0;
    private float mLastMouseX, mLastMouseY;

    /**
     * Normalised screen position of the held hover touch; it resets to (0.6, 0.4) in
     * upAndResetMouse.
     */
    protected PointCoord mMouseDown = new PointCoord();
    protected float mMouseDownX = 0.6f;
    protected float mMouseDownY = 0.4f;
    /**
     * Half-widths of the box around (0.6, 0.4) the touch may wander in: x within 0.3 to 0.9 and y
     * within 0.2 to 0.6, bounds excluded.
     */
    private float mMouseDownRX = 0.3f;
    private float mMouseDownRY = 0.2f;
    /**
     * Fixed nudge applied when the pointer sits at a screen edge, so the view keeps turning even
     * though the pointer cannot move further.
     */
    private float edgeSpeed = 0.001f;


    private float sensitivityMouse = 0.6f;
    private float sensitivityMouseResult = 1;

    /**
     * Steers the held touch with pointer motion. The first call only presses at mMouseDown and
     * records the pointer. Later calls add the pixel delta, scaled to a screen fraction and
     * sensitivity, to the touch and send it as a move. When the touch leaves its box it is lifted
     * and pressed again at the centre.
     */
    private void processMouseMove(MotionEvent event, int historyPos) {
        InputDevice mInputDevice = event.getDevice();
        if (mInputDevice == null)
            return;

        if (mAxisStatusMouse != 1) {
            if (mMouseDown != null) {
                sendMotionEvent(ACTION_DOWN_TYPE, mMouseDown);
                mAxisStatusMouse = 1;
                // The baseline comes from getX and getY, while later samples use getCenteredAxis;
                // both are compared as pixel positions.
                mLastMouseX = event.getX();
                mLastMouseY = event.getY();
            }

        } else {
            float x, y;
            // x and y axis
            x = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_X,
                    historyPos);
            y = getCenteredAxis(event, mInputDevice, MotionEvent.AXIS_Y,
                    historyPos);
            LogUtils.d(TAG, "processMouseMove event AXIS_X:" + x + " AXIS_Y:" + y
                    + " last x: " + mLastMouseX + " last y: " + mLastMouseY +
                    " mAxisStatusMouse:" + mAxisStatusMouse);

            float distenceX = x - mLastMouseX;
            float distenceY = y - mLastMouseY;
            float fX, fY;
            fX = fY = 0;
            // No movement while the pointer is within 1 pixel of an edge means the user is pushing
            // past it, so the edge nudge is used instead of the delta.
            if (distenceX == 0) {
                if (x <= 1) { // left
                    LogUtils.d(TAG, "left-----------" + " axisX:" + x
                            + " axisY:" + y);
                    LogUtils.d(TAG, "left-----------" + " speed to left:");
                    fX = -edgeSpeed;
                }
                if (x >= screenDisplay.x - 1) { // right
                    LogUtils.d(TAG, "right-----------" + " axisX:" + x
                            + " axisY:" + y);
                    LogUtils.d(TAG, "right-----------" + " speed to right:");
                    fX = edgeSpeed;
                }
            }
            if (distenceY == 0) {
                if (y <= 1) { // top
                    LogUtils.d(TAG, "top-----------" + " axisX:" + x
                            + " axisY:" + y);
                    LogUtils.d(TAG, "top-----------" + " speed to  top:");
                    fY = -edgeSpeed;
                }
                if (y >= screenDisplay.y - 1) { // bottom
                    LogUtils.d(TAG, "bottom-----------" + " axisX:" + x
                            + " axisY:" + y);
                    LogUtils.d(TAG, "bottom-----------" + " speed to  bottom:");
                    fY = edgeSpeed;
                }
            }

            if (Math.abs(fX) > 0 || Math.abs(fY) > 0) {
                // Recentring before the move keeps the touch inside its box. The nudge is then
                // applied from the centre, for example 0.6 - 0.001 at sensitivity 1.0.
                if (!withinScope(x, y)) {
                    upAndResetMouse();
                    sendMotionEvent(ACTION_DOWN_TYPE, mMouseDown);
                    mAxisStatusMouse = 1;
                }
                String eventContent = String.format(Locale.US, "mode map:%.4f:%.4f", fX,
                        fY);
                LogUtils.d(TAG, "processMouseMove event format edge:"
                        + eventContent);
                mMouseDown.x += fX * sensitivityMouseResult;
                mMouseDown.y += fY * sensitivityMouseResult;
                sendMouseMotionEvent(3, new FPoint(mMouseDown.x, mMouseDown.y));
                mLastMouseX = x;
                mLastMouseY = y;
                return;
            }

            // Being out of the box lifts and re-presses at the centre first, so the delta below is
            // added to (0.6, 0.4).
            if (!withinScope(x, y)) {
                upAndResetMouse();
                sendMotionEvent(ACTION_DOWN_TYPE, mMouseDown);
                mAxisStatusMouse = 1;
            }

            LogUtils.d(TAG, "processMouseMove event distance x:" + distenceX
                    + " distance y:" + distenceY);

            // For example, a 96-pixel move on a 1920-pixel-wide screen at factor 1.0 gives 96 /
            // 1920 = 0.05, taking x from 0.60 to 0.65.
            fX = distenceX / screenDisplay.x * sensitivityMouseResult;
            fY = distenceY / screenDisplay.y * sensitivityMouseResult;
            String eventContent = String.format(Locale.US, "mode map:%.4f:%.4f", fX, fY);
            LogUtils.d(TAG, "processMouseMove event format:" + eventContent);
            mMouseDown.x += fX;
            mMouseDown.y += fY;
            sendMouseMotionEvent(3, new FPoint(mMouseDown.x, mMouseDown.y));
            mLastMouseX = x;
            mLastMouseY = y;
        }
    }

    /**
     * Tests only the current mMouseDown position against the box, with bounds excluded; a touch
     * exactly on an edge counts as outside.
     */
    private boolean withinScope(float x, float y) {
        if (mMouseDown.x > mMouseDownX - mMouseDownRX
                && mMouseDown.x < mMouseDownX + mMouseDownRX
                && mMouseDown.y > mMouseDownY - mMouseDownRY
                && mMouseDown.y < mMouseDownY + mMouseDownRY) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Lifts at the current point before recentring; the order matters, because lifting after the
     * reset would release at the centre instead of where the touch was.
     */
    private void upAndResetMouse() {
        sendMotionEvent(ACTION_UP_TYPE, mMouseDown);
        mMouseDown.x = mMouseDownX;
        mMouseDown.y = mMouseDownY;
        mAxisStatusMouse = 0;
    }

    /**
     * Reports the USB mouse sensitivity and operation mode as a scene change.
     */
    private void sendSceneUSBMouseMessage() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(getContext().getString(R.string.privilin_hmcp_scene_usb_mouse_sensitivity), sensitivityMouse);
        jsonObject.put(getContext().getString(R.string.privilin_hmcp_scene_usb_mouse_operation_mode), isListenHover ? 1 : 0);
        sendSceneChangedMessage(getContext().getString(R.string.privilin_hmcp_scene_usb_mouse_change), jsonObject.toJSONString());
    }

    /**
     * Presses or lifts at the fire point; with no fire point mapped nothing is sent.
     */
    private void clickFireButton(int actionType, PointCoord coord) {
        LogUtils.d(TAG, "clickFireButton actionType" + actionType + " coord==null? " + (coord ==null));
        if (coord == null) {
            return;
        }
        sendMotionEvent(actionType, coord);
    }

    /**
     * Lifts a held touch before turning hover off, so no touch stays pressed, then toggles and
     * reports the new state.
     */
    private void clickSightbeadButton() {
        if (isListenHover && mAxisStatusMouse == 1) {
            upAndResetMouse();
        }
        isListenHover = !isListenHover;
        sendSceneUSBMouseMessage();
        LogUtils.d(TAG, "clickSightbeadButton isListenHover " + isListenHover);
    }

    /**
     * The scene report is sent before hover is cleared, so it carries the state at stop time; the
     * lift must also precede the superclass stop.
     */
    @Override
    protected void stopPlay() {
        sendSceneUSBMouseMessage();
        isListenHover = false;
        upAndResetMouse();
        super.stopPlay();
    }

    /**
     * If hover was already on, the held touch is pressed as soon as video appears, so the first
     * pointer move is a move and not a press.
     */
    @Override
    public void onFirstFrameArrival() {
        if (isListenHover) {
            sendMotionEvent(ACTION_DOWN_TYPE, mMouseDown);
            mAxisStatusMouse = 1;
        }
        super.onFirstFrameArrival();
    }

    /**
     * Sends a cursor-style message such as "mouse:3:0.6500,0.4000". Without a socket manager the
     * event is lost and an error event with the current status and stack is recorded.
     */
    protected void sendMouseMotionEvent(int actionType, FPoint point) {
        if (mWebSocketManager != null) {
            String eventContent = String.format(Locale.US, "mouse:%d:%.4f,%.4f", actionType, point.x, point.y);
            LogUtils.d(TAG, "==sendEventContent = " + eventContent);
            mWebSocketManager.sendTextMessage(WebSocketManager.WebSocketType.TYPE_INSTANCE, eventContent);
        } else {
            CountlyUtil.recordErrorEvent("sendMotionEvent() mWebSocketManager == null; "
                    + currentStatusInfo() + Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Sets the cursor step and also derives mouse sensitivity as step / 10; step 6 gives 0.6 and
     * factor 1.0. Steps outside 0 to 10 still set the cursor step, but the sensitivity keeps its
     * old value.
     */
    public boolean setMouseMoveStep(int step) {
        if (mMouseManager == null) return false;
        mMouseManager.setMouseMoveStep(step);
        LogUtils.d(TAG, "progress step:" + step);
        setSensitivityMouse((float) (step * 1.0 / 10));
        return true;
    }

    /**
     * Builds a list with one JSON object describing the active gamepad and keyboard maps, or null
     * when meta info has neither. A JSON error leaves the list empty.
     */
    public List getButtonMappings() {
        List<org.json.JSONObject> buttonMappingsList = new ArrayList<>();
        String streamKeymap = getMetaInfoByKey("key_map_content_tv");
        String keyboardKeymap = getMetaInfoByKey("key_map_content");
        if (TextUtils.isEmpty(streamKeymap) && TextUtils.isEmpty(keyboardKeymap)) {
            LogUtils.e(TAG, "getButtonMappings:mButtonMappingsList数据为空");
            return null;
        }
        LogUtils.e(TAG, "getButtonMappings:" + streamKeymap);
        org.json.JSONObject jsonObject = new org.json.JSONObject();
        try {
            if (!TextUtils.isEmpty(streamKeymap)) {
                streamKeymap = StringUtils.replaceSpecialStr(streamKeymap);
                // Only the first entry of buttonMappingsList is used; a missing array or empty
                // list throws JSONException and yields an empty result.
                org.json.JSONObject buttonMappingsObject = new org.json.JSONObject(streamKeymap)
                        .getJSONArray("buttonMappingsList").getJSONObject(0);
                jsonObject.put("mappingName", buttonMappingsObject.getString("mappingName"));
                // With no mapping version the map is split by ButtonMappingUtil into joystick and
                // d-pad lists; with one, the raw mapping array is returned as the joystick list.
                if (TextUtils.isEmpty(mappingVersion)) {
                    jsonObject.put("joyKeymappingList", buttonMappingUtil.getKeymappingList(buttonMappingsObject, 0));
                    jsonObject.put("dpadKeymappingList", buttonMappingUtil.getKeymappingList(buttonMappingsObject, 1));
                } else {
                    jsonObject.put("joyKeymappingList", buttonMappingsObject.getJSONArray("mapping"));
                }

            }
            if (!TextUtils.isEmpty(keyboardKeymap)) {
                jsonObject.put("keyboardKeymappingList",  buttonMappingUtil.getKeymappingList(null, 2));
            }
            buttonMappingsList.add(jsonObject);
        } catch (JSONException e) {
            LogUtils.e(TAG, e.toString());
        }
        return buttonMappingsList;
    }

    /**
     * A map that was never loaded counts as empty, the same as a loaded but empty one.
     */
    private boolean KeyboardEventMapIsEmpty() {
        boolean isEmpty =  false;
        if (keyboardEventMap == null || keyboardEventMap.isEmpty()) {
            isEmpty =  true;
        }
        return isEmpty;
    }

    /**
     * Net WASD direction, each axis in -1 to 1. Opposite keys cancel, so W and S held together
     * give 0.
     */
    private PointCoord keyboardDirection = null;
    private int keyboardX = 0;
    private int keyboardY = 0;
    /**
     * True until that key has been pressed since the last reset. A release of such a key is
     * ignored, so a release without a matching press cannot push the direction sum out of range.
     */
    private boolean wIsDefault = true, aIsDefault = true, sIsDefault = true, dIsDefault = true;
    /**
     * Handles a keyboard key in mapped keyboard mode; only first presses and releases are used,
     * never repeats. WASD drives the virtual stick, the sight-bead key toggles hover, Fn keys
     * build combinations, and other keys press or lift their mapped point. It returns true when
     * the stick was driven or a touch was sent.
     */
    private boolean processKeyboard(KeyEvent event, int type) {
        if (event.getRepeatCount() == 0 && !KeyboardEventMapIsEmpty()) {
            int keycode =  event.getKeyCode();
            LogUtils.e("processKeyboard", keycode + " : " + type);
            // 摇杆转换
            if (KeyMapUtil.isJoyPadKey(event.getKeyCode())) {
                // Without the 888 entry the stick keys do nothing; missing radii fall back to the
                // keyboard defaults.
                if (keyboardDirection == null) return false;
                if (keyboardDirection.rx == 0) keyboardDirection.rx = Constants.KEYBOARD_RX;
                if (keyboardDirection.ry == 0) keyboardDirection.ry = Constants.KEYBOARD_RY;
                int tmpx = 0, tmpy = 0;
                switch (keycode) {
                    case KeyEvent.KEYCODE_W:
                        if (wIsDefault && type == 2) return false;
                        // type * 2 - 3 gives -1 on press (1) and +1 on release (2); S and D use
                        // the opposite sign. For example, W down then up changes keyboardY by -1
                        // and then +1.
                        tmpy += (type * 2 - 3);
                        wIsDefault = false;
                        break;
                    case KeyEvent.KEYCODE_A:
                        if (aIsDefault && type == 2) return false;
                        tmpx += (type * 2 - 3);
                        aIsDefault = false;
                        break;
                    case KeyEvent.KEYCODE_S:
                        if (sIsDefault && type == 2) return false;
                        tmpy += (3 - type * 2);
                        sIsDefault = false;
                        break;
                    case KeyEvent.KEYCODE_D:
                        if (dIsDefault && type == 2) return false;
                        tmpx += (3 - type * 2);
                        dIsDefault = false;
                        break;
                    default:
                        break;
                }
                // The first key away from centre presses the stick point before any move is sent.
                if (keyboardX == 0 && keyboardY == 0) {
                    sendMotionEvent(ACTION_DOWN_TYPE, keyboardDirection);
                    cacheModeMapEvent(ACTION_DOWN_TYPE, 0,0, keyboardDirection);
                }
                keyboardX += tmpx;
                keyboardY += tmpy;
                // Restarting with the new sum makes the stick glide toward the new direction from
                // the last sent point.
                startKeyboardDirectionTimer(keyboardDirection, keyboardX, keyboardY);
                // When the keys cancel out, the stick is moved back to its origin and lifted. The
                // last point is cleared so the next timer starts from the origin.
                if (keyboardX == 0 && keyboardY == 0) {
                    fX =0;fY = 0;
                    sendMotionEvent(ACTION_MOVE_TYPE, keyboardDirection);
                    sendMotionEvent(ACTION_UP_TYPE, keyboardDirection);
                    cacheModeMapEvent(ACTION_UP_TYPE, 0,0, keyboardDirection);
                }
                return true;
            }

            // 映射开火键，鼠标点击和lock
            if (buttonMappingUtil != null && buttonMappingUtil.mSightbBeadCoord != null && (keycode == buttonMappingUtil.mSightbBeadCoord.keyCode) && type == 1) {
                // Only the press toggles hover; the release of the same key then falls through to
                // the mapping lookup below.
                clickSightbeadButton();
                return false;
            }

            PointCoord coord = keyboardEventMap.get(keycode);

            // An unmapped key is ignored unless an Fn key is held, because the combined code may
            // still be mapped.
            if (coord == null && !mFnDown) { LogUtils.d(TAG, "processKeyboard coord is null"); return false; }
            boolean isSendFnEvent = false;
            // Fn keys never send a touch themselves: a press stacks the key in fnList, and a
            // release removes it and releases the combination touches it started.
            if (coord != null && coord.isFn) {
                if (type == 1) {
                    mFnDown = true;
                    fnList.add(keycode);
                    LogUtils.e(TAG, "onKeyDown -----------add fn "  + keycode);
                } else  {
                    for (int i = 0; i < fnList.size(); i++) {
                        if (fnList.get(i) == keycode) {
                            fnList.remove(i);
                            cleanFnModeMapEvent(keycode, true);
                            break;
                        }
                    }

                    if (fnList.isEmpty()) {
                        mFnDown = false;
                    }
                    LogUtils.e(TAG, "onKeyDown -----------remove fn "  + keycode);
                }
                return false;
            } else {
                LogUtils.e(TAG, "onKeyDown -----------actionType " + type + " keyCode" + keycode + " mFnDown" + mFnDown);
                if (type == 1) {
                    if (!mFnDown) return sendKeyboardEvent(type, coord);
                    // Held Fn keys are tried newest first, each combined as fncode * 1000 +
                    // keycode; for example, Fn 113 with key 51 looks up 113051. Multi-point
                    // entries start a point sequence and others send the combined touch.
                    for (int i = fnList.size(); i > 0; i--) {
                        int fncode = fnList.get(i - 1);
                        int code = fncode * 1000 + keycode;

                        if (keyboardEventMap.containsKey(code)) {
                            coord = keyboardEventMap.get(code);
                            if (coord.pointList != null && coord.pointList.size() > 0 && !morePointIsRun) {
                                sendMorePointEvent(coord, type);
                            } else if (!morePointIsRun) {
                                LogUtils.e(TAG, "onKeyDown -----------sendKeboardEvent actionType:" + type + " code :" + code);
                                sendKeboardEvent(coord, type, code);
                                isSendFnEvent = true;
                            }
                        }
                    }
                    // If no combination matched, the key's own mapping is used, unless a
                    // multi-point sequence is running.
                    if (!isSendFnEvent && !morePointIsRun) {
                        return sendKeyboardEvent(type, coord);
                    }
                } else {
                    LogUtils.d(TAG, "up action type" + type);
                    // With an Fn key held, a release frees the combination touches for this key
                    // instead of lifting the plain mapping.
                    if (!mFnDown) return sendKeyboardEvent(type, coord);
                    if (!morePointIsRun) {
                        cleanFnModeMapEvent(keycode, false);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Caches the coordinate only when the send succeeded, so the cache lists only touches the
     * instance actually received.
     */
    private boolean sendKeyboardEvent(int type, PointCoord coord) {
        boolean isSend = false;
        isSend =  sendMotionEvent(type, coord);
        if (isSend)
            cacheModeMapEvent(type, coord.x, coord.y, null);
        return isSend;
    }

    /**
     * Last stick point sent by KeyboardDirectionTimer; the next timer starts from it, and 0, 0
     * means start from the origin.
     */
    private float fX = 0, fY = 0;
    /**
     * Animates the keyboard stick toward origin plus direction times radius for about 250 ms, with
     * a tick every 50 ms. Each tick moves further, with a progress factor of (0.05 + 0.03 i) * i.
     */
    class KeyboardDirectionTimer extends CountDownTimer {

        private PointCoord coord;
        private int keyboardX = 0, keyboardY = 0;
        /**
         * The starting point (the previous fX, fY), not radii; both 0 means start at the stick
         * origin.
         */
        private float rx = 0, ry = 0;
        private int i = 0;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public KeyboardDirectionTimer(long millisInFuture, long countDownInterval, PointCoord coord, int keyboardX, int keyboardY, float rx, float ry) {
            super(millisInFuture, countDownInterval);
            this.coord = coord;
            this.keyboardX = keyboardX;
            this.keyboardY = keyboardY;
            this.rx = rx;
            this.ry = ry;
            LogUtils.d(TAG, "==WebSocketManager = " + rx + "   " + ry);
        }

        /**
         * No move is sent while the direction is neutral. The factor runs 0.08, 0.22, 0.42, 0.68
         * and reaches 1.0 at i = 5. For example, W alone with ry = 0.2 moves Y from the origin to
         * 0.2 above it.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (keyboardX == 0 && keyboardY == 0) { return; }
            i++;
            // 键盘虚拟摇杆 - 方向键 - 初始化默认摇杆rx,ry 
            if (rx == 0 && ry == 0) {
                fX=coord.x + keyboardX * coord.rx * (0.05f + 0.03f * i) * i;
                fY=coord.y + keyboardY * coord.ry * (0.05f + 0.03f * i) * i;
            } else {
                // From a previous point the direction first goes through getPCdistence, and the
                // move is interpolated from that point toward the resulting target.
                String[] pointSt = TrackBallUtil.getPCdistence(keyboardX, keyboardY);
                fX=rx + (coord.x + Float.parseFloat(pointSt[0]) * coord.rx - rx) * (0.05f + 0.03f * i) * i;
                fY=ry + (coord.y + Float.parseFloat(pointSt[1]) * coord.ry - ry) * (0.05f + 0.03f * i) * i;
            }
            sendMotionEvent(ACTION_MOVE_TYPE, new FPoint(fX, fY));
        }

        /**
         * The final call runs one more step with the next counter value.
         */
        @Override
        public void onFinish() {
            onTick(0);
        }
    }

    /**
     * Clears the virtual stick sums, flags and last point; called on release and when text input
     * stops, so no key is left counted as held.
     */
    private void setKeyboardDirectionDefault() {
        wIsDefault = true;
        aIsDefault = true;
        sIsDefault = true;
        dIsDefault = true;
        keyboardX = 0;
        keyboardY = 0;
        fX = 0;
        fY = 0;
    }

    @Override
    public void release() {
        setKeyboardDirectionDefault();
        super.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * "startIM" sends keys as keystrokes; "stopIM" resets the virtual stick first, so keys pressed
     * during input do not leave a stale direction, then returns to mapping.
     */
    @Override
    protected void onInputMessage(String payload) {
        if (payload.startsWith("startIM")) {
            mCurrentKeyboardMode = KEYBOARDPAD_MODE_INPUT;
        } else if (payload.startsWith("stopIM")) {
            setKeyboardDirectionDefault();
            mCurrentKeyboardMode = KEYBOARDPAD_MODE_MAP;
        }
    }

    /**
     * Expects JSON with an integer "orientation"; a malformed payload is logged and leaves the
     * view unchanged.
     */
    @Override
    protected void onInputMessageWsServer(String payload) {
        LogUtils.i(TAG, "====onInputMessageWsServer====="+ payload);
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(payload);
            int orientaion = jsonObject.getInt("orientation");
            switchOrientation(orientaion);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values 0 and 3 are the orientations named in the comments. Requesting the other orientation
     * rotates the view, requesting the current one animates back to normal, and any other value
     * does nothing.
     */
    protected void switchOrientation(int orientaion) {
        LogUtils.i(TAG, "====switchOrientation=====");
        if (mOrientation == ScreenOrientation.LANDSCAPE) {
            // 当前为横屏
            if (orientaion == 3) {
                // 转竖屏
                switchOrientationInternal();
            } else if (orientaion == 0) {
                returnToInitialState();
            }
        } else {
            // 当前为竖屏
            if (orientaion == 0) {
                // 转横屏
                switchOrientationInternal();
            } else if (orientaion == 3) {
                returnToInitialState();
            }
        }
    }

    private void switchOrientationInternal() {

        float width = mRenderView.getView().getMeasuredWidth();
        float height = mRenderView.getView().getMeasuredHeight();
        // Scaling both axes by height / width makes the rotated frame fit; for example, a 1920 by
        // 1080 view scales to 0.5625.
        float scrollScaleX = height / width;
        float scrollScaleY = height / width;
        // Landscape turns clockwise by 90 degrees and portrait turns counter-clockwise, over 260
        // ms.
        ObjectAnimator objectAnimatorRotation = ObjectAnimator.ofFloat(this, "rotation", mOrientation == ScreenOrientation.LANDSCAPE ? 90 : -90);
        ObjectAnimator objectAnimatorScaleX = ObjectAnimator.ofFloat(this, "scaleX", scrollScaleX);
        ObjectAnimator objectAnimatorScaleY = ObjectAnimator.ofFloat(this, "scaleY", scrollScaleY);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimatorRotation).with(objectAnimatorScaleX).with(objectAnimatorScaleY);
        animatorSet.setDuration(260);
        animatorSet.start();
    }

    private void returnToInitialState() {
        ObjectAnimator objectAnimatorRotation = ObjectAnimator.ofFloat(this, "rotation", 0);
        ObjectAnimator objectAnimatorScaleX = ObjectAnimator.ofFloat(this, "scaleX", 1);
        ObjectAnimator objectAnimatorScaleY = ObjectAnimator.ofFloat(this, "scaleY", 1);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimatorRotation).with(objectAnimatorScaleX).with(objectAnimatorScaleY);
        animatorSet.setDuration(260);
        animatorSet.start();
    }
    private KeyboardDirectionTimer keyboardTimer;
    /**
     * Keeps at most one timer. The first call always starts one; later calls cancel it and start a
     * new one only when the direction is not neutral. Each timer copies the current fX and fY as
     * its starting point.
     */
    protected void startKeyboardDirectionTimer(PointCoord coord, int keyboardX, int keyboardY) {
        if (keyboardTimer == null) {
            keyboardTimer = new KeyboardDirectionTimer(250, 50, coord, keyboardX, keyboardY, fX, fY);
            keyboardTimer.start();
        } else {
            keyboardTimer.cancel();
            keyboardTimer = null;
            if (keyboardX != 0 || keyboardY != 0) {
                keyboardTimer = new KeyboardDirectionTimer(250, 50, coord, keyboardX, keyboardY, fX, fY);
                keyboardTimer.start();
            }
        }
    }

    /**
     * Looks up the gamepad mapping for a key, including the virtual hat codes 994 to 997 from
     * processJoystickInput. It needs mCurrentButtonMappings to be non-null and returns null for
     * unlisted keys.
     */
    @Override
    protected PointCoord getMapPointCoord(int keyCode) {
        PointCoord coord = null;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
                coord = mCurrentButtonMappings.buttonA;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                coord = mCurrentButtonMappings.buttonB;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                coord = mCurrentButtonMappings.buttonX;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                coord = mCurrentButtonMappings.buttonY;
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                coord = mCurrentButtonMappings.buttonL1;
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                coord = mCurrentButtonMappings.buttonL2;
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                coord = mCurrentButtonMappings.buttonR1;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                coord = mCurrentButtonMappings.buttonR2;
                break;
            // virtual hat key codes
            case 996:
                coord = mCurrentButtonMappings.buttonDown;
                break;
            case 997:
                coord = mCurrentButtonMappings.buttonUp;
                break;
            case 995:
                coord = mCurrentButtonMappings.buttonLeft;
                break;
            case 994:
                coord = mCurrentButtonMappings.buttonRight;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                coord = mCurrentButtonMappings.buttonCenter;
                break;
            case KeyEvent.KEYCODE_0:
                coord = mCurrentButtonMappings.buttonNum0;
                break;
            case KeyEvent.KEYCODE_1:
                coord = mCurrentButtonMappings.buttonNum1;
                break;
            case KeyEvent.KEYCODE_2:
                coord = mCurrentButtonMappings.buttonNum2;
                break;
            case KeyEvent.KEYCODE_3:
                coord = mCurrentButtonMappings.buttonNum3;
                break;
            case KeyEvent.KEYCODE_4:
                coord = mCurrentButtonMappings.buttonNum4;
                break;
            case KeyEvent.KEYCODE_5:
                coord = mCurrentButtonMappings.buttonNum5;
                break;
            case KeyEvent.KEYCODE_6:
                coord = mCurrentButtonMappings.buttonNum6;
                break;
            case KeyEvent.KEYCODE_7:
                coord = mCurrentButtonMappings.buttonNum7;
                break;
            case KeyEvent.KEYCODE_8:
                coord = mCurrentButtonMappings.buttonNum8;
                break;
            case KeyEvent.KEYCODE_9:
                coord = mCurrentButtonMappings.buttonNum9;
                break;
        }
        return coord;
    }

    /**
     * Re-emits a key as the key it is mapped to, taken from the gamepad mappings or, when a
     * mapping version is set, from mappingEventMap. Unmapped keys and mappings with no positive
     * target key are dropped. The key's action picks down or up.
     */
    private void processDpadKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        PointCoord coord;
        if (TextUtils.isEmpty(mappingVersion)) {
            coord = getMapPointCoord(keyCode);
        } else {
            coord = mappingEventMap.get(keyCode);
        }

        if (coord == null) {
            return;
        }

        int realKey = coord.toKeyCode;
        if (realKey > 0) {
            int keyCodeToSend = KeyMapUtil.androidKeyCode2PASSKey(realKey);
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCodeToSend != 0) {
                    sendKeyboardEvent("keyDown", keyCodeToSend);
                } else {
                    // An untranslatable target falls back to the name of the original key code,
                    // not of the target key.
                    sendKeyboardEvent("1", KeyEvent.keyCodeToString(event.getKeyCode()));
                }
            } else {
                if (keyCodeToSend != 0) {
                    sendKeyboardEvent("keyUp", keyCodeToSend);
                } else {
                    sendKeyboardEvent("0", KeyEvent.keyCodeToString(event.getKeyCode()));
                }
            }
        }
    }

    /**
     * Stores the cursor start point for the next switch to mode 2; both values must lie in 0 to 1,
     * bounds included, or nothing changes and false is returned.
     */
    public boolean setInitMousePoint(float initX, float initY) {
        if (initX < 0 || initY < 0 || initX > 1 || initY > 1) {
            return false;
        }

        mouseX = initX;
        mouseY = initY;
        return true;
    }

    /**
     * Accepts only a non-empty URL and anchor type 0 or 1; a bad argument is logged and otherwise
     * ignored.
     */
    public void setMouseIcon(String mouseIconUrl, int anchorType) {
        if (TextUtils.isEmpty(mouseIconUrl) || (anchorType != 0 && anchorType != 1)) {
            LogUtils.d("MouseIcon", "param invalid");
            return;
        }

        if (mMouseManager != null) mMouseManager.setMouseIcon(mouseIconUrl, anchorType);
    }
}
