/*
 * Pairs a URL string with a type string, both public fields stored exactly as passed in.
 */
package com.garvomex.BILTMORE.modal;

public class urlTypes {
    public String url;
    public String type;
    public urlTypes(String url, String type){
        this.url = url;
        this.type = type;
    }
}
