/*
 * Base for the template types. Gson fills type and title, and the main and sub title getters read
 * through title, returning null instead of throwing when it is absent.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * A TemplateRuntime payload that AVS sends for the screen: its type and title.
 */
public class LPAVSMessage {
    private String type;
    private TitleBean title;

    public String getType() {
        return type;
    }

    public TitleBean getTitle() {
        return title;
    }

    public String getMainTitle() {
        return title == null ? null : title.getMainTitle();
    }

    public String getSubTitle() {
        return title == null ? null : title.getSubTitle();
    }

    public static class TitleBean {
        private String mainTitle;
        private String subTitle;

        public String getMainTitle() {
            return mainTitle;
        }

        public String getSubTitle() {
            return subTitle;
        }
    }
}
