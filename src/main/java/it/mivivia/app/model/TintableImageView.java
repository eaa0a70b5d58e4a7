/*
 * An ImageView whose color filter follows a ColorStateList, given either by the tint_mivivia
 * attribute or by setColorFilter(ColorStateList). The list is stored and the color for the current
 * drawable state is applied at once. drawableStateChanged reapplies it whenever the view's state
 * changes, but only when the list is stateful.
 */
package it.mivivia.app.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.mivivia.app.R;

public class TintableImageView extends ImageView {

    /**
     * The current tint list; while it is null, state changes leave the color filter alone.
     */
    private ColorStateList tint_mivivia;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        tint_mivivia = array.getColorStateList(R.styleable.TintableImageView_tint_mivivia);
        array.recycle();
        // The tint is applied only when the attribute is present. The Context-only constructor
        // never calls init, so those views start untinted.
        if (tint_mivivia != null) setColorFilter(tint_mivivia);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list has one color, already applied, so nothing needs recomputing.
        if (tint_mivivia != null && tint_mivivia.isStateful()) updateTintColor();
    }

    /**
     * tint must be non-null, because getColorForState is called on it. States the list does not
     * cover fall back to 0, which is fully transparent.
     */
    public void setColorFilter(ColorStateList tint) {
        tint_mivivia = tint;
        int color = tint.getColorForState(getDrawableState(), 0);
        super.setColorFilter(color);
    }

    private void updateTintColor() {
        int color = tint_mivivia.getColorForState(getDrawableState(), 0);
        // Uses the int overload, so tint_mivivia is left unchanged.
        setColorFilter(color);
    }
}
