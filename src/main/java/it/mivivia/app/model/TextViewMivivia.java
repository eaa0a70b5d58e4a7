/*
 * A TextView that sets its typeface from a font file in assets, named by the textFontPath layout
 * attribute. The two attribute-taking constructors each read the attribute, recycle the TypedArray
 * before any further use, and load the font only when a path is given. The Context-only
 * constructor keeps the default typeface, and getTextSize just passes through to TextView.
 */
package it.mivivia.app.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import it.mivivia.app.R;

public class TextViewMivivia extends TextView {
    public TextViewMivivia(Context context) {
        super(context);
    }

    public TextViewMivivia(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Index 0 is the first TextViewMivivia attribute, read as a font path inside assets.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewMivivia);
        String ttf = ta.getString(R.styleable.TextViewMivivia_textFontPath);
        ta.recycle();
        if (ttf != null) {
            // A path that names no asset makes createFromAsset throw, which aborts inflation of
            // this view.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), ttf);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }

    public TextViewMivivia(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Unlike the two-argument constructor, this one passes defStyle, so a style referenced
        // through that attribute can also supply textFontPath.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewMivivia, defStyle, 0);
        String ttf = ta.getString(R.styleable.TextViewMivivia_textFontPath);
        ta.recycle();
        if (ttf != null) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), ttf);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }

    @Override
    public float getTextSize() {
        return super.getTextSize();
    }
}
