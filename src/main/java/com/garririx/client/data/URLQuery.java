/*
 * Splits a feed URL into a base plus page and per_page numbers, lets callers step through pages,
 * and rebuilds the full URL. The constructor pulls both numbers out of the URL and removes them
 * from the stored base. That way makeURL can append fresh values without duplicating them. A
 * missing or zero value is replaced by its default only when the string is built.
 */
package com.garririx.client.data;

import java.io.Serializable;

public class URLQuery implements Serializable{

    private static final int PER_PAGE_DEFAULT = 24;
    private static final int PAGE_DEFAULT = 1;
    private static final String URL_PAGE = "page";
    private static final String URL_PER_PAGE = "per_page";

    private String url;
    private int page;
    private int perPage;

    protected URLQuery(){

    }

    public URLQuery(String url){
        this.url = url;
        // per_page first, since "page=" is also found inside "per_page=".
        this.perPage = grabIntFromURL(URL_PER_PAGE + "=");
        this.page = grabIntFromURL(URL_PAGE + "=");
    }

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public URLQuery setPage(int page) {
        this.page = page;
        return this;
    }

    public URLQuery setPerPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    /**
     * Reads the digits after stringToFind and returns them as an int, or 0 if the key is absent or
     * no digits follow. It also removes the key, the digits and the one character that ended them
     * from url. For feed?per_page=30&page=2, the per_page pass leaves feed?page=2 and returns 30.
     * The page pass then leaves feed? and returns 2. A digit run too large for an int makes
     * parseInt throw NumberFormatException out of the constructor.
     */
    private int grabIntFromURL(String stringToFind){
        int grabbedInt = 0;
        int position = url.indexOf(stringToFind);
        if(position != -1){
            int index = position + stringToFind.length();
            StringBuilder intBuilder = new StringBuilder();
            boolean continueReadingDigits = true;
            while(continueReadingDigits && index < url.length()){
                char digit = url.charAt(index);
                if(Character.isDigit(digit)){
                    intBuilder.append(digit);
                }
                else{
                    continueReadingDigits = false;
                }
                index++;
            }
            String pre = url.substring(0, position);
            String post = url.substring(index, url.length());
            url = pre + post;

            String intString = intBuilder.toString();
            if(intString != null && !intString.isEmpty()){
                grabbedInt = Integer.parseInt(intBuilder.toString());
            }
        }
        return grabbedInt;
    }

    /**
     * Returns the text from stringToFind up to the next & or the end of the URL. Runs of %20 or
     * whitespace collapse to single spaces, and only %23 and %40 are decoded. For example,
     * q=red%20car%23x&n=1 with key q= gives "red car#x". It returns null when url is null or empty
     * or the key is absent, and an empty string when the key has no value.
     */
    protected String grabStringFromURL(String url, String stringToFind){
        String grabbedString = null;
        if (url != null && !url.isEmpty()) {
            int start = url.indexOf(stringToFind);
            if (start != -1) {
                int end = url.indexOf("&", start);
                end = end == -1 ? url.length() : end;
                String[] strings = url.substring(start + stringToFind.length(), end).split("((%20)|(\\s))+");
                if (strings != null && strings.length >= 1) {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String string : strings) {
                        stringBuilder.append(string).append(" ");
                    }
                    grabbedString = stringBuilder.toString().trim()
                            .replace("%23", "#")
                            .replace("%40", "@");

                }
            }
        }
        return grabbedString;
    }

    public URLQuery incrementPage() {
        page++;
        return this;
    }

    protected String makePageString(boolean addAndSignPrefix) {
        // A page below 1 is reset to the default and stored. Building a URL can therefore change
        // what getPage() returns.
        if(page < 1){
            page = PAGE_DEFAULT;
        }

        StringBuilder urlBuilder = new StringBuilder();

        if (addAndSignPrefix) {
            urlBuilder.append("&");
        }

        urlBuilder.append(URL_PAGE).append("=").append(page);

        return urlBuilder.toString();
    }

    protected String makePerPageString(boolean addAndSignPrefix){
        // Same rule for perPage, which falls back to 24 and keeps that value afterwards.
        if(perPage < 1){
            perPage = PER_PAGE_DEFAULT;
        }

        StringBuilder urlBuilder = new StringBuilder();

        if(addAndSignPrefix){
            urlBuilder.append("&");
        }

        urlBuilder.append(URL_PER_PAGE).append("=").append(perPage);

        return urlBuilder.toString();
    }

    /**
     * An "&" goes before page unless url already ends in "?" or "&". Base "feed?" with page 2 and
     * perPage 0 gives "feed?page=2&per_page=24".
     */
    public  String makeURL() {
        return url + makePageString(!url.endsWith("?") && !url.endsWith("&")) + makePerPageString(true);
    }

    public void resetPage(){
        this.page = PAGE_DEFAULT;
    }

}
