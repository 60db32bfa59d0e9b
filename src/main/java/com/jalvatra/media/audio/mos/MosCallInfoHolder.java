/*
 * Holds one call's quality score and SRTP state, parsed from a text block, and maps the score onto
 * fixed ranges that pick an indicator drawable. handleCallInfo feeds setQuality and the SRTP flag.
 * getRange then returns the first range holding the score, which drives the indicator image, the
 * low-quality check and the comparison of two holders. The ranges are static and shared by every
 * instance.
 */
package com.jalvatra.media.audio.mos;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import ringo.rcs.com.R;

public class MosCallInfoHolder implements ICallInfoHolder {
	private Quality mQuality;
	private boolean mValid;
	private boolean mSrtpActive;

	public MosCallInfoHolder() {
	}

	/**
	 * Ordered half-open ranges: [0, 3.1) poor and [3.1, MAX_VALUE) very good, so exactly 3.1 is
	 * very good and a negative score matches none.
	 */
	private static final List<QualityRange> sRanges = new ArrayList<QualityRange>();
	static {
		initRanges();
	}

	private static void initRanges() {
		sRanges.add(new QualityRange(0, 3.1f, R.drawable.ic_call_quality_mos_poor));
		sRanges.add(new QualityRange(3.1f, Float.MAX_VALUE, R.drawable.ic_call_quality_mos_very_good));
	}
	@Override
	public boolean isQualityLow() {
		// Only the range at index 0 (the poor one) counts as low, e.g. 2.5 is low and 3.5 is not;
		// setQuality must have run first.
		final int LOW_QUALITY_THRESHOLD = 0;
		for (int i = 0; i <= LOW_QUALITY_THRESHOLD; i++) {
			QualityRange range = sRanges.get(i);
			if (mQuality.isInRange(range)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Drawable getCallQualityIndicatorImage(Context context) {
		Drawable drawable = null;
		QualityRange range = getRange();
		if(range != null) {
			drawable = context.getResources().getDrawable(range.mIcon);
		}
		return drawable;
	}

	@Override
	public Drawable getCallQualityDescriptionBackground(Context context) {
		return null;
	}

	@Override
	public String getCallQualityDescriptionString(Context context) {
		return null;
	}

	@Override
	public Drawable getCallSrtpIndicatorImage(Context context) {
		Drawable drawable = null;
		if (isSrtpActive()) {
			drawable = context.getResources().getDrawable(R.drawable.call_encrypted);
		} else {
			drawable = context.getResources().getDrawable(R.drawable.call_unencrypted);
		}
		return drawable;
	}

	/**
	 * Returns null when no score is set or the score is below 0, which makes the indicator image
	 * null.
	 */
	private QualityRange getRange() {
		QualityRange range = null;
		if(mQuality != null) {
			for(QualityRange r : sRanges) {
				if(mQuality.isInRange(r)) {
					range = r;
					break;
				}
			}
		}
		return range;
	}

	@Override
	public void setInvalidQuality() {
		mValid = false;
	}

	@Override
	public boolean isQualityValid() {
		return mValid;
	}

	@Override
	public boolean containsSameQuality(ICallInfoHolder other) {
		if(other instanceof MosCallInfoHolder) {
			MosCallInfoHolder o = (MosCallInfoHolder) other;
			final boolean sameValidity = o.isQualityValid() == isQualityValid();
			boolean sameRange = false;
			// If this holder has no range the answer is false, even when the other also has none.
			QualityRange myRange = getRange();
			if(myRange != null) {
				sameRange = myRange.equals(o.getRange());
			}
			return sameValidity && sameRange;
		}
		return false;
	}

	@Override
	public boolean isSrtpActive() {
		return mSrtpActive;
	}

	public void setQuality(float quality) {
		mQuality = new Quality(quality);
		// A score within 0.001 of zero counts as no measurement: 0.0005 is stored but marks the
		// holder invalid.
		mValid = !isEqual(quality, 0);
	}

	private boolean isEqual(float f1, float f2) {
		final float epsilon = 0.001f;
		return Math.abs(f1 - f2) < epsilon;
	}

	public void handleCallInfo(String callInfo) {
		// Splits on runs of CR/LF, so a MOS=4.2 line sets a very good score and an SRTP line sets
		// the flag only if it contains "Active"; the score is the text after the first '='.
		String[] split = callInfo.split("[\r\n]+");
		for (String string : split) {
			if (string.contains("MOS")) {
				setQuality(Float.parseFloat(string.substring(string.indexOf("=")+1)));
			}
			if (string.contains("SRTP")) {
				mSrtpActive = string.contains("Active");
			}
		}
	}

	static class QualityRange {
		private float mMin;
		private float mMax;
		private int mIcon;

		public QualityRange(float min, float max, int icon) {
			mMin = min;
			mMax = max;
			mIcon = icon;
		}
		public boolean isIn(Quality quality) {
			final float val = quality.getValue();
			return val >= mMin && val < mMax;
		}
	}

	static class Quality {
		private float mVal;

		public Quality(float value) {
			mVal = value;
		}
		public boolean isInRange(QualityRange range) {
			return range.isIn(this);
		}

		public float getValue() {
			return mVal;
		}
	}
}
