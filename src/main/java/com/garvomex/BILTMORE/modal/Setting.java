/*
 * Mutable configuration for one site: an identifier, URL and page strings, a site-map type and
 * three flags, with getters and setters that only pass values through.
 */
package com.garvomex.BILTMORE.modal;

public class Setting {
    /**
     * Private, so only the accessors reach it; it reads 0 until setSITE_ID is called.
     */
    private long             SITE_ID;
    public String            API_URL;
    public String            SITE_MAP_TYPE;
    public String            TABLET_URL;
    public String            HOME_PAGE;
    public String            HOME_URL;
    /**
     * Boxed Booleans default to null rather than false, so unboxing one never assigned throws
     * NullPointerException; these three flags have no accessors and are read or written as public
     * fields.
     */
    public Boolean           FAVORITE;
    public Boolean           SITE_MAP;
    public Boolean           MULTI_SITE;

    public long getSITE_ID() {
        return SITE_ID;
    }

    public void setSITE_ID(long SITE_ID) {
        this.SITE_ID = SITE_ID;
    }

    public String getAPI_URL() {
        return API_URL;
    }

    public void setAPI_URL(String API_URL) {
        this.API_URL = API_URL;
    }

    public String getSITE_MAP_TYPE() {
        return SITE_MAP_TYPE;
    }

    public void setSITE_MAP_TYPE(String SITE_MAP_TYPE) {
        this.SITE_MAP_TYPE = SITE_MAP_TYPE;
    }

    public String getHOME_PAGE() {
        return HOME_PAGE;
    }

    public void setHOME_PAGE(String HOME_PAGE) {
        this.HOME_PAGE = HOME_PAGE;
    }

    public String getHOME_URL() {
        return HOME_URL;
    }

    public void setHOME_URL(String HOME_URL) {
        this.HOME_URL = HOME_URL;
    }

    public String getTABLET_URL() {
        return TABLET_URL;
    }

    public void setTABLET_URL(String TABLET_URL) {
        this.TABLET_URL = TABLET_URL;
    }


}
