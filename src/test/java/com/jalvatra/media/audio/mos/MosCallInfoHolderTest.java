/*
 * Checks under Robolectric how MosCallInfoHolder reads a call-info text. A MOS value decides
 * whether the quality is valid and low and which quality icon is returned. An "SRTP: Active" line
 * picks the encrypted icon. Each case builds a fresh holder through the holder helper, and icons
 * are compared by the resource id Robolectric recorded for the drawable.
 */
package com.jalvatra.media.audio.mos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ringo.rcs.com.R;

@RunWith(RobolectricTestRunner.class)
public class MosCallInfoHolderTest {

    @Test
    public void callInfoGivesQualityBandAndEncryption() {
        Context context = RuntimeEnvironment.getApplication();
        MosCallInfoHolder low = holder("MOS=2.5\r\nSRTP: Active");
        assertTrue(low.isQualityValid());
        assertTrue(low.isQualityLow());
        assertEquals(R.drawable.ic_call_quality_mos_poor, resId(low.getCallQualityIndicatorImage(context)));
        assertEquals(R.drawable.call_encrypted, resId(low.getCallSrtpIndicatorImage(context)));

        MosCallInfoHolder good = holder("MOS=4.1");
        assertFalse(good.isQualityLow());
        assertEquals(R.drawable.ic_call_quality_mos_very_good, resId(good.getCallQualityIndicatorImage(context)));
        assertEquals(R.drawable.call_unencrypted, resId(good.getCallSrtpIndicatorImage(context)));

        // A MOS of 0 is expected to count as no valid quality reading at all.
        assertFalse(holder("MOS=0").isQualityValid());
        // Holders read from 2.5 and 1.2 must report the same quality; 2.5 against 4.1 must not.
        assertTrue(low.containsSameQuality(holder("MOS=1.2")));
        assertFalse(low.containsSameQuality(good));
    }

    private static MosCallInfoHolder holder(String callInfo) {
        MosCallInfoHolder holder = new MosCallInfoHolder();
        holder.handleCallInfo(callInfo);
        return holder;
    }

    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
