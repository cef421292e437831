/*
 * A FrameLayout that hands every key event dispatched through it to one optional listener, then
 * continues the normal view dispatch.
 */
package net.zalnorio.mobilocker.ui.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class KeyListenerFrameLayout extends FrameLayout {

    /**
     * Null until setKeyListener is called, and while null, events pass straight to the normal
     * dispatch.
     */
    private View.OnKeyListener keyListener;

    public KeyListenerFrameLayout(Context context) {
        super(context);
    }

    public KeyListenerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyListenerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The listener only observes the event; its result does not stop normal dispatch.
        if (keyListener != null)
            keyListener.onKey(this, event.getKeyCode(), event);

        // The returned value comes from the normal dispatch alone.
        return super.dispatchKeyEvent(event);
    }
}
