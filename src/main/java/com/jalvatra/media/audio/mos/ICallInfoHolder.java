package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * What is known of a call's quality and encryption, and the images that show it.
 */
public interface ICallInfoHolder {

	boolean isQualityLow();

	Drawable getCallQualityIndicatorImage(Context context);

	Drawable getCallQualityDescriptionBackground(Context context);

	String getCallQualityDescriptionString(Context context);

	Drawable getCallSrtpIndicatorImage(Context context);

	void setInvalidQuality();

	boolean isQualityValid();

	boolean containsSameQuality(ICallInfoHolder other);

	boolean isSrtpActive();
}
