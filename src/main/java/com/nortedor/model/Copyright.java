/*
 * Serializable holder of attribution credits: company and photographer names and URLs, plus a
 * license name and URL. fromParseObject fills only the company and photographer fields, so the
 * license fields stay null unless their setters are called.
 */
package com.nortedor.model;

import com.parse.ParseObject;

import java.io.Serializable;

public class Copyright implements Serializable {
    private String mCompanyName;
    private String mCompanyUrl;
    private String mPhotographerName;
    private String mPhotographerUrl;
    /**
     * Never filled by fromParseObject; only setLicenseName assigns it.
     */
    private String mLicenseName;
    private String mLicenseUrl;

    /**
     * Keys are case-sensitive, so the URL fields read "companyURL" and "photographerURL".
     * getString yields null for a missing key.
     */
    public static Copyright fromParseObject(ParseObject o) {
        Copyright c = new Copyright();
        c.mCompanyName = o.getString("companyName");
        c.mCompanyUrl = o.getString("companyURL");
        c.mPhotographerName = o.getString("photographerName");
        c.mPhotographerUrl = o.getString("photographerURL");
        return c;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        mCompanyName = companyName;
    }

    public String getCompanyUrl() {
        return mCompanyUrl;
    }

    public void setCompanyUrl(String companyUrl) {
        mCompanyUrl = companyUrl;
    }

    public String getPhotographerName() {
        return mPhotographerName;
    }

    public void setPhotographerName(String photographerName) {
        mPhotographerName = photographerName;
    }

    public String getPhotographerUrl() {
        return mPhotographerUrl;
    }

    public void setPhotographerUrl(String photographerUrl) {
        mPhotographerUrl = photographerUrl;
    }

    public String getLicenseName() {
        return mLicenseName;
    }

    public void setLicenseName(String licenseName) {
        mLicenseName = licenseName;
    }

    public String getLicenseUrl() {
        return mLicenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        mLicenseUrl = licenseUrl;
    }
}
