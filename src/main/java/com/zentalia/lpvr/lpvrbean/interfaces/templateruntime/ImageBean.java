/*
 * Every getter goes through first(), so callers see the url, dark-background url and size of a
 * single source.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

/**
 * An AVS image: its sources, of which the first is read.
 */
public class ImageBean {
    private List<SourceBean> sources;

    private SourceBean first() {
        // With a null or empty list this returns a fresh empty SourceBean, so the getters give
        // null urls and 0 width and height rather than throwing.
        return sources == null || sources.isEmpty() ? new SourceBean() : sources.get(0);
    }

    public String getUrl() {
        return first().url;
    }

    public String getDarkBackgroundUrl() {
        return first().darkBackgroundUrl;
    }

    public int getWidth() {
        return first().widthPixels;
    }

    public int getHeight() {
        return first().heightPixels;
    }

    static class SourceBean {
        String url;
        String darkBackgroundUrl;
        int widthPixels;
        int heightPixels;
    }
}
