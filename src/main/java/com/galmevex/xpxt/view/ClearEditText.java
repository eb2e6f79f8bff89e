/*
 * Text field that shows its right compound drawable as a clear button only while it has focus and
 * non-empty text; a touch-up inside that drawable's area empties the field. Focus changes update
 * the button and are then forwarded to each listener in focusListeners. A text watcher keeps the
 * button in step while the field has focus.
 */
package com.galmevex.xpxt.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.List;

/**
 * 带删除按钮的EditText
 */

public class ClearEditText extends AppCompatEditText
{
    public Drawable clearDrawable;
    public boolean focused;
    public List<OnFocusChangeListener> focusListeners;

    public ClearEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public final void initView()
    {
        // Index 2 is the right compound drawable from the layout; if none is set this stays null
        // and no button ever appears.
        clearDrawable = getCompoundDrawables()[2];
        // This takes the single focus-listener slot, so other code must add to focusListeners;
        // calling setOnFocusChangeListener would replace this logic.
        setOnFocusChangeListener(new FocusChangeListener());
        addTextChangedListener(new TextChangeWatcher());
        setClearDrawableVisible(false);
    }

    @Override
    public boolean dispatchGenericFocusedEvent(MotionEvent event)
    {
        return super.dispatchGenericFocusedEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            // The hit test covers the strip between the drawable's left edge and the right
            // padding. E.g. width 300, total right padding 50 and padding 10: x strictly between
            // 250 and 290 clears. While the drawable is hidden the two bounds coincide, so no tap
            // matches.
            boolean currentTouched = ((event.getX() > (getWidth() - getTotalPaddingRight())) && (event.getX() < (getWidth() - getPaddingRight())));
            if (currentTouched)
            {
                // Clearing fires afterTextChanged, which hides the button again.
                setText("");
            }
        }
        // The event still reaches the normal handler, so cursor placement and focus also happen on
        // the same tap.
        return super.onTouchEvent(event);
    }

    public void setClearDrawableVisible(boolean visible)
    {
        Drawable right = visible ? clearDrawable : null;
        // The other three drawables are kept; setCompoundDrawables uses their existing bounds,
        // which drawables taken from getCompoundDrawables already carry.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    public class FocusChangeListener implements OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            focused = hasFocus;
            boolean visible = focused && (getText().toString().length() >= 1);
            setClearDrawableVisible(visible);
            if (focusListeners != null)
            {
                for (OnFocusChangeListener listener : focusListeners)
                    listener.onFocusChange(view, hasFocus);
            }
        }
    }

    public class TextChangeWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            boolean visible = getText().toString().length() >= 1;
            // Text changes made without focus, such as setText from code, leave the button as it
            // was.
            if (hasFocus())
            {
                setClearDrawableVisible(visible);
            }
        }
    }
}
