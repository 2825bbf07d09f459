package com.evrafen.biometrid_auth_android_sdk.liveness;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The class used to customise the appearance of the liveness detection user interface
 */
public class LivenessCustomisation implements Serializable {

    private String mLicenseKey;
    private String mAppId;
    private String mExpiryDate;

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String mAppId) {
        this.mAppId = mAppId;
    }

    public String getExpiryDate() {
        return mExpiryDate;
    }

    public void setExpiryDate(String mExpiryDate) {
        this.mExpiryDate = mExpiryDate;
    }

    public String getLicenseKey() {
        return mLicenseKey;
    }

    public void setLicenseKey(String mLicenseKey) {
        this.mLicenseKey = mLicenseKey;
    }

    /**
     * Builds three newline-separated lines. For example, appId "a", expiry "b" and key "k" give
     * "appId = a\nexpiryDate = b\nkey = k". An unset field appears as the text "null".
     */
    public String generateLivenessLicenseString(){
        return "appId = " + mAppId + "\n" +
                "expiryDate = " + mExpiryDate + "\n" +
                "key = " + mLicenseKey;
    }

    private String mLivenessToken;
    private String mPublicKey;

    public String getLivenessToken() {
        return mLivenessToken;
    }

    public void setLivenessToken(String mLivenessToken) {
        this.mLivenessToken = mLivenessToken;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setPublicKey(String mPublicKey) {
        this.mPublicKey = mPublicKey;
    }

    /**
     * The result is true when both the token and the public key are non-empty, or when a view id
     * other than 0 is set. An unset token or key counts as empty.
     */
    public boolean checkAvailability(){
        return (!TextUtils.isEmpty(mLivenessToken) && !TextUtils.isEmpty(mPublicKey)) || mViewId != 0;
    }

    /*********************************
    All Customisations
     *********************************/

    private int mViewId;
    private int logo;
    private int outerBackgroundColor;
    private int borderColor;
    private int borderWidth;
    private String fontLight;
    private String fontMedium;


    public int getViewId() {
        return mViewId;
    }

    /**
     * 0 is the default and means no view is set. Any other value satisfies checkAvailability on
     * its own.
     */
    public void setViewId(int mViewId) {
        this.mViewId = mViewId;
    }

    //Branding logo resource
    public int getBrandingLogo() {
        return logo;
    }

    public void setBrandingLogo(int logo) {
        this.logo = logo;
    }

    //Main background colour
    public int getBackgroundColor() {
        return outerBackgroundColor;
    }
    public void setMainBackgroundColor(int outerBackgroundColor) {
        this.outerBackgroundColor = outerBackgroundColor;
    }

    //Border colour and width
    public int getBorderColor() {
        return borderColor;
    }
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }
    public int getBorderWidth() {
        return borderWidth;
    }
    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
    }

    //This provides the light font assets
    public String getFontLight() {
        return fontLight;
    }
    public void setFontLight(String fontLight) {
        this.fontLight = fontLight;
    }

    //This provides the medium font assets
    public String getFontMedium() {
        return fontMedium;
    }
    public void setFontMedium(String fontMedium) {
        this.fontMedium = fontMedium;
    }
}
