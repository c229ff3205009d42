/*
 * Bridges a full-screen SurfaceView to native code, forwarding surface lifecycle, focus, pointer,
 * joystick, key and text input, each call carrying the handle in m_NativeHandle. Every key press
 * reaches native code as a key event. Editing and printable keys are also sent as character
 * events, gamepad A and B are mirrored as Enter and Back, and any key native code does not capture
 * is offered as a gamepad event. The soft keyboard is shown and hidden through InputMethodManager,
 * whose result receiver keeps m_IsKeyboardShown current for isKeyboardShown. A window is built
 * with a handle, realize makes it the activity's content view, and destroy zeroes the handle.
 */
package com.g5e;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

@SuppressWarnings("unused")
public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback
{
    protected long m_NativeHandle;
    protected boolean m_IsKeyboardShown;
    /**
     * Shared by both showKeyboard paths; results update m_IsKeyboardShown on the thread of the
     * Handler created in the constructor.
     */
    protected ResultReceiver m_KeyboardResultReceiver;

    private KDNativeWindow(Context context) {
        super(context);

        // Lets the view take focus in touch mode, so it still receives key events and an input
        // connection.
        setFocusableInTouchMode(true);

        m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Any result other than the two hidden codes counts as shown, so RESULT_SHOWN and
                // RESULT_UNCHANGED_SHOWN both set true.
                m_IsKeyboardShown = resultCode != InputMethodManager.RESULT_UNCHANGED_HIDDEN
                        && resultCode != InputMethodManager.RESULT_HIDDEN;
            }
        };

        // Registers this view for the surface callbacks that forward to native code.
        getHolder().addCallback(this);
    }

    public KDNativeWindow(Context context, long nativeHandle) {
        this(context);
        m_NativeHandle = nativeHandle;
    }

    /**
     * Replaces the activity's whole content with this view filling it; the context must be a
     * KDNativeActivity.
     */
    public void realize() {
        ((KDNativeActivity)getContext()).setContentView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.FILL));

        requestFocus();

        // onWindowFocusChanged() may not be called when this view is created
        if(hasWindowFocus()) {
            onWindowFocusChanged(true);
        }
    }

    public void destroy() {
        // Clear the handle so later callbacks reach native code with a null handle.
        m_NativeHandle = 0;
    }

    public void setSize(int width, int height) {
        // Fixes the surface buffer size while the view still fills the screen, so the system
        // scales the buffer to the view.
        getHolder().setFixedSize(width, height);
    }

    public void showKeyboard(int show) {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(show != 0) {
            // Both calls pass the receiver, so the shown flag follows the outcome the input method
            // reports rather than the request.
            manager.showSoftInput(this, 0, m_KeyboardResultReceiver);
        }
        else {
            manager.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
        }
    }

    /**
     * Returns 0 when the keyboard is hidden; otherwise it returns the whole-number percent of view
     * height outside the visible frame, e.g. height 2000 and frame 1200 give (2000-1200)*100/2000
     * = 40.
     */
    public int isKeyboardShown() {
        if(!m_IsKeyboardShown) {
            return 0;
        }

        final Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        return ((getHeight() - r.height()) * 100 / getHeight());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Hands the new Surface to native code; surfaceChanged forwards nothing.
        nativeOnSurfaceCreated(m_NativeHandle, holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        nativeOnSurfaceDestroyed(m_NativeHandle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Pointer-class sources such as mouse go to the pointer handler and joystick axes to the
        // joystick handler; anything else falls back to View.
        if((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            return nativeOnPointerEvent(m_NativeHandle, event);
        }
        else if((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            return nativeOnJoystickEvent(m_NativeHandle, event);
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch and hover share the pointer handler, whose result decides whether the event is
        // consumed.
        return nativeOnPointerEvent(m_NativeHandle, event);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return nativeOnPointerEvent(m_NativeHandle, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Native code sees every key first, and its answer decides the return value.
        boolean captured = nativeOnKeyEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);

        switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_DEL:
                // Delete and Enter also send a fixed character code, so native text input can edit
                // and submit.
                nativeOnCharEvent(m_NativeHandle, 8, event);
                break;
            case KeyEvent.KEYCODE_ENTER:
                nativeOnCharEvent(m_NativeHandle, 10, event);
                break;
            // Remap gamepad buttons A and B to Enter and Back.
            case KeyEvent.KEYCODE_BUTTON_A:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
                break;
            default: {
                // Other keys send their Unicode character when they have one; 0 means no
                // character, as for arrow keys.
                int c = event.getUnicodeChar();
                if(c != 0) {
                    nativeOnCharEvent(m_NativeHandle, c, event);
                }
            }
        }

        // Keys native code did not capture are offered as gamepad events, which can still consume
        // them.
        return (captured) ? captured :
                nativeOnGamepadEvent(m_NativeHandle, event.getAction(), event.getKeyCode(),
                        event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean captured = nativeOnKeyEvent(m_NativeHandle, event.getAction(), event.getKeyCode(), event);

        switch(event.getKeyCode()) {
            // Ignore. Already handled on ACTION_DOWN
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER:
                break;
            // Remap gamepad buttons A and B to Enter and Back.
            case KeyEvent.KEYCODE_BUTTON_A:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_ENTER, event);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                nativeOnKeyEvent(m_NativeHandle, event.getAction(), KeyEvent.KEYCODE_BACK, event);
                break;
        }

        return (captured) ? captured :
                nativeOnGamepadEvent(m_NativeHandle, event.getAction(), event.getKeyCode(),
                        event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // Text committed as one multi-character event arrives with KEYCODE_UNKNOWN; each char
            // is sent separately, and returning false leaves the event to default handling.
            for(char c : event.getCharacters().toCharArray()) {
                nativeOnCharEvent(m_NativeHandle, c, event);
            }
        }

        return false;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Done action, no extract UI, and no suggestions, autocorrect or autocomplete, so input
        // tends to arrive as plain commits instead of composing text.
        outAttrs.actionId = EditorInfo.IME_ACTION_DONE;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        outAttrs.inputType |= EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT;
        outAttrs.inputType &= ~EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE;

        // A fullEditor value of false makes BaseInputConnection a dummy editor that delivers
        // committed text as key events to this view.
        return new BaseInputConnection(KDNativeWindow.this, false) {
            private final KeyEvent delKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
            private final KeyEvent delKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Keyboard deletes arrive here rather than as key presses, so one Delete down/up
                // pair is simulated per call, whatever the lengths.
                onKeyDown(KeyEvent.KEYCODE_DEL, delKeyDownEvent);
                onKeyUp(KeyEvent.KEYCODE_DEL, delKeyUpEvent);
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwarded after the base class; realize also calls this directly when the window already
        // has focus.
        nativeOnFocusChanged(m_NativeHandle, hasFocus);
    }

    static native void nativeOnSurfaceCreated(long nativeHandle, Surface surface);
    static native void nativeOnSurfaceDestroyed(long nativeHandle);
    static native boolean nativeOnJoystickEvent(long nativeHandle, MotionEvent event);
    static native boolean nativeOnPointerEvent(long nativeHandle, MotionEvent event);
    /**
     * keyCode is separate from event so the A/B remaps can report a different code with the
     * original event.
     */
    static native boolean nativeOnKeyEvent(long nativeHandle, int action, int keyCode, Object event);
    static native boolean nativeOnCharEvent(long nativeHandle, int ch, Object event);
    static native boolean nativeOnGamepadEvent(long nativeHandle, int action, int keyCode, Object event);
    static native void nativeOnFocusChanged(long nativeHandle, boolean focused);
}
