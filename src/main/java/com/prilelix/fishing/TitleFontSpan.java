package com.prilelix.fishing;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Specialized MetricAffectingSpan that can draw a font specific to the Edo
 * family, to use as the typeface for action bar title.
 */
public class TitleFontSpan extends MetricAffectingSpan
{
	private Context context;

	/**
	 * Sets the title on an action bar, using a specific font for the Edo family.
	 * An empty title falls back to the application name.
	 */
	static public void setTitleWithSpan(Context context, ActionBar actionBar, String title)
	{
		String newTitle = title;
		// title must not be null; an empty string falls back to the app name.
		if (newTitle.length() == 0)
		{
			newTitle = context.getString(R.string.app_name);
		}

		SpannableString spannableTitle = new SpannableString(newTitle);
		// The span covers the whole string and is inclusive at both ends, so text inserted at
		// either edge keeps the font.
		spannableTitle.setSpan (new TitleFontSpan (context), 0, spannableTitle.length (),
			Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		actionBar.setTitle (spannableTitle);
	}

	public TitleFontSpan (Context context)
	{
		this.context = context;
	}

	/**
	 * Measuring and drawing both apply the font so the measured width matches what is drawn.
	 */
	@Override
	public void updateMeasureState (TextPaint textPaint)
	{
		AppHelper.applyEdoFont (context, textPaint);
		textPaint.setFlags (textPaint.getFlags () | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState (TextPaint textPaint)
	{
		AppHelper.applyEdoFont (context, textPaint);
		textPaint.setFlags (textPaint.getFlags () | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
