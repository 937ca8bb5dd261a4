/*
 * EditText that shows a clear icon in its right compound-drawable slot while it has focus and
 * text, and empties itself when the icon is tapped. It registers itself as its own touch and focus
 * listener through super. The overridden setters only store caller listeners, which get events
 * this view does not handle.
 */
package com.qualara.xoso.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import app.widgets.ClearableTextWatcher;

public class ClearableEditText extends EditText implements View.OnTouchListener, View.OnFocusChangeListener, ClearableTextWatcher.ClearableView {
    public Drawable clearDrawable;
    public View.OnFocusChangeListener focusChangeListener;
    public View.OnTouchListener touchListener;
    public OnClearListener clearListener;

    public interface OnClearListener {
        void onClear();
    }

    /**
     * True only for a non-null, non-empty sequence.
     */
    public static boolean hasText(final CharSequence str) {
        return (str == null || str.length() == 0) ? false : true;
    }

    @Override
    public void onFocusChange(final View view, final boolean hasFocus) {
        // Losing focus always hides the icon; gaining focus shows it only when text is present.
        this.setClearIconVisible(hasFocus ? hasText(this.getText()) : false);
        if (this.focusChangeListener != null) {
            this.focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    public boolean onTouch(final View view, final MotionEvent motionevent) {
        // Slot 2 is the right drawable, set to null while the icon is hidden. With width 400,
        // right padding 16 and a 48 px icon, touches with x above 336 hit the icon.
        if (this.getCompoundDrawables()[2] != null && motionevent.getX() > this.getWidth() - this.getPaddingRight() - this.clearDrawable.getIntrinsicWidth()) {
            if (motionevent.getAction() == MotionEvent.ACTION_UP) {
                this.setText("");
                if (this.clearListener != null) {
                    this.clearListener.onClear();
                }
            }
            // Every event in the icon zone is consumed, but clearing and the OnClearListener
            // callback happen only on ACTION_UP.
            return true;
        }
        return this.touchListener != null && this.touchListener.onTouch(view, motionevent);
    }

    public void setClearIconVisible(final boolean b) {
        final Drawable drawable = b ? this.clearDrawable : null;
        // The other three slots are kept; setCompoundDrawables relies on the bounds the
        // constructor sets.
        this.setCompoundDrawables(this.getCompoundDrawables()[0], this.getCompoundDrawables()[1], drawable, this.getCompoundDrawables()[3]);
    }

    public void setListener(final OnClearListener listener) {
        this.clearListener = listener;
    }

    /**
     * Stored rather than registered, so the view's own listener stays in place and forwards to
     * this one.
     */
    public void setOnFocusChangeListener(final View.OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    public void setOnTouchListener(final View.OnTouchListener listener) {
        this.touchListener = listener;
    }

    public ClearableEditText(final Context context, final AttributeSet set) {
        super(context, set);
        this.clearDrawable = this.getCompoundDrawables()[2];
        if (this.clearDrawable == null) {
            // Used when the layout supplies no right drawable.
            this.clearDrawable = this.getResources().getDrawable(android.R.drawable.presence_offline);
        }
        this.clearDrawable.setBounds(0, 0, this.clearDrawable.getIntrinsicWidth(), this.clearDrawable.getIntrinsicHeight());
        this.setClearIconVisible(false);
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        this.addTextChangedListener(new ClearableTextWatcher(this, this));
    }
}
