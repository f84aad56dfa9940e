/*
 * Tells key events apart by the device they come from and maps Android key codes to PC virtual-key
 * codes. The mapping returns 0 for keys it has no code for. isKeyboardEvent relies on that 0 when
 * the event's device can't be looked up. isDpadNumKey builds on isDirectionKey and isKeyboardEvent
 * to pick out remote-control keys that don't come from a full keyboard.
 */
package com.privilin.hmcp.utils;

import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * Sorts key events by their device and turns Android key codes into the PC virtual-key codes
 * the cloud instance takes.
 */
public class KeyMapUtil {

    /**
     * The PC virtual-key code of an Android key code, 0 for a key the instance has no code for.
     */
    public static int androidKeyCode2PASSKey(int keyCode) {
        // Android numbers A to Z consecutively, so an offset is enough. For example, KEYCODE_C is
        // two past KEYCODE_A and gives 0x41 + 2 = 0x43.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            return 0x41 + keyCode - KeyEvent.KEYCODE_A;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return 0x30 + keyCode - KeyEvent.KEYCODE_0;
        }
        // Numpad digits get their own range (0x60 to 0x69), apart from the top-row digits (0x30 to
        // 0x39).
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
            return 0x60 + keyCode - KeyEvent.KEYCODE_NUMPAD_0;
        }
        // Only F1 to F12 are covered, giving 0x70 to 0x7B; higher function keys fall through to 0.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return 0x70 + keyCode - KeyEvent.KEYCODE_F1;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL: return 0x08;
            case KeyEvent.KEYCODE_TAB: return 0x09;
            // Both Enter keys and the d-pad centre send the same code, so a remote's OK button
            // acts as Enter.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: return 0x0D;
            case KeyEvent.KEYCODE_SHIFT_LEFT: return 0xA0;
            case KeyEvent.KEYCODE_SHIFT_RIGHT: return 0xA1;
            case KeyEvent.KEYCODE_CTRL_LEFT: return 0xA2;
            case KeyEvent.KEYCODE_CTRL_RIGHT: return 0xA3;
            case KeyEvent.KEYCODE_ALT_LEFT: return 0xA4;
            case KeyEvent.KEYCODE_ALT_RIGHT: return 0xA5;
            case KeyEvent.KEYCODE_ESCAPE: return 0x1B;
            case KeyEvent.KEYCODE_SPACE: return 0x20;
            case KeyEvent.KEYCODE_PAGE_UP: return 0x21;
            case KeyEvent.KEYCODE_PAGE_DOWN: return 0x22;
            case KeyEvent.KEYCODE_MOVE_END: return 0x23;
            case KeyEvent.KEYCODE_MOVE_HOME: return 0x24;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 0x25;
            case KeyEvent.KEYCODE_DPAD_UP: return 0x26;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 0x27;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 0x28;
            case KeyEvent.KEYCODE_INSERT: return 0x2D;
            case KeyEvent.KEYCODE_FORWARD_DEL: return 0x2E;
            // Any key not listed, including gamepad buttons and media keys, maps to 0.
            default: return 0;
        }
    }

    /**
     * Only the four arrows count; DPAD_CENTER is not a direction key.
     */
    public static boolean isDirectionKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /** A direction or number key of a remote control (a d-pad device that is no keyboard). */
    public static boolean isDpadNumKey(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the top-row digits 0 to 9 count here, not the numpad digits.
        boolean dpadOrNum = isDirectionKey(keyCode)
                || (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9);
        return dpadOrNum && !isKeyboardEvent(event);
    }

    public static boolean isJoyPadKey(int keyCode) {
        return KeyEvent.isGamepadButton(keyCode);
    }

    /** A key of a full (alphabetic) keyboard. */
    public static boolean isKeyboardEvent(KeyEvent event) {
        // getDevice is null when the event's device id can't be resolved, and then the fallback
        // below guesses from the event itself.
        InputDevice device = event.getDevice();
        // The source mask must contain every keyboard bit, and the device must also be a full
        // alphabetic keyboard. A numeric-only keypad therefore fails even though it has a keyboard
        // source.
        if (device != null) {
            return (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                    && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
        }
        // Without a device, a key counts as a keyboard key only if it has a PC code and isn't an
        // arrow or the centre key, because a remote sends those too.
        return (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                && androidKeyCode2PASSKey(event.getKeyCode()) != 0 && !isDirectionKey(event.getKeyCode())
                && event.getKeyCode() != KeyEvent.KEYCODE_DPAD_CENTER;
    }
}
