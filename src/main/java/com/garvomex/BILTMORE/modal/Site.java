/*
 * Serializable pairing of a site name with an integer site number, plus a separate long id that
 * the constructor leaves at 0 until setId assigns it.
 */
package com.garvomex.BILTMORE.modal;

import java.io.Serializable;

public class Site implements Serializable {
    private long id;
    public int SiteID;
    public String SiteName;



    public Site(String SiteName, int SiteID){
        this.SiteID = SiteID;
        this.SiteName = SiteName;

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


}
