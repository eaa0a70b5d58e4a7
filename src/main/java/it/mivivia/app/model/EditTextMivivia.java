/*
 * Edit text that, when inflated from XML with the textFontPath attribute of the TextViewMivivia
 * styleable, loads that asset as its typeface and forces single-line input. Unlike ButtonMivivia,
 * it sets no background. Single-line mode is tied to the font attribute: without it, the field
 * keeps its default line behavior.
 */
package it.mivivia.app.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import it.mivivia.app.R;

public class EditTextMivivia extends AppCompatEditText {

    /**
     * Built from code, it skips both the custom font and the single-line setting.
     */
    public EditTextMivivia(Context context) {
        super(context);
    }

    public EditTextMivivia(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.TextViewMivivia);

        String textFontPath = ta.getString(R.styleable.TextViewMivivia_textFontPath);
        ta.recycle();

        if (textFontPath != null) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), textFontPath);

            if (tf != null) {
                setTypeface(tf);
            }
            // Placed inside the path check, so single-line mode applies whenever a font path is
            // given, even if no typeface were set.
            setSingleLine(true);
        }
    }


    public EditTextMivivia(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);


        // defStyle lets a theme style provide textFontPath in place of a layout attribute.
        TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.TextViewMivivia, defStyle, 0);

        String textFontPath = ta.getString(R.styleable.TextViewMivivia_textFontPath);
        ta.recycle();

        if (textFontPath != null) {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), textFontPath);

            if (tf != null) {
                setTypeface(tf);
            }
            setSingleLine(true);
        }
    }

}
