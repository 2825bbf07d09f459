/*
 * Stand-in for the FaceTec ZoOm SDK (com.facetec.zoom.sdk): the look of the session screens, one
 * group of settings per screen part. Colours are ARGB ints, fonts Typefaces, images resource ids.
 */
package com.facetec.zoom.sdk;

import android.graphics.Typeface;

/**
 * Every setting starts at 0 or null here rather than at the SDK's own default look.
 */
public final class ZoomCustomization {
    private final OverlayCustomization overlay = new OverlayCustomization();
    private final FrameCustomization frame = new FrameCustomization();
    private final GuidanceCustomization guidance = new GuidanceCustomization();
    private final FeedbackCustomization feedback = new FeedbackCustomization();
    private final OvalCustomization oval = new OvalCustomization();
    private final ResultScreenCustomization resultScreen = new ResultScreenCustomization();

    public OverlayCustomization getOverlayCustomization() {
        return overlay;
    }

    public FrameCustomization getFrameCustomization() {
        return frame;
    }

    public GuidanceCustomization getGuidanceCustomization() {
        return guidance;
    }

    public FeedbackCustomization getFeedbackCustomization() {
        return feedback;
    }

    public OvalCustomization getOvalCustomization() {
        return oval;
    }

    public ResultScreenCustomization getResultScreenCustomization() {
        return resultScreen;
    }

    public static final class OverlayCustomization {
        public int brandingImage;
    }

    public static final class FrameCustomization {
        public int borderColor;
        public int borderWidth;
    }

    public static final class GuidanceCustomization {
        public Typeface headerFont;
        public Typeface subtextFont;
        public Typeface buttonFont;
        public int buttonBackgroundNormalColor;
        public int buttonBackgroundDisabledColor;
        public int buttonBackgroundHighlightColor;
        public int buttonBorderColor;
        public Typeface readyScreenHeaderFont;
        public Typeface readyScreenSubtextFont;
        public int readyScreenHeaderTextColor;
        public int readyScreenSubtextTextColor;
        public int retryScreenOvalStrokeColor;
    }

    public static final class FeedbackCustomization {
        public Typeface textFont;
        public int backgroundColors;
    }

    public static final class OvalCustomization {
        public int progressColor1;
        public int progressColor2;
        public int strokeColor;
    }

    public static final class ResultScreenCustomization {
        public int activityIndicatorColor;
        public int foregroundColor;
        public Typeface messageFont;
        public int uploadProgressFillColor;
        public int uploadProgressTrackColor;
        public int resultAnimationBackgroundColor;
    }
}
