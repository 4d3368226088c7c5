// Stand-in for the SmartCross push SDK's message model: the Gson form of a push's "data" extra.
package com.smartcross.app.model;

public class PushMsgContentSmartCrossList {
    private int smart_cross_id;
    private String title;
    private String icon;
    private String impression_screenshot_url;
    private String referrer;
    private String pkg_name;

    public int getSmart_cross_id() {
        return smart_cross_id;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getImpression_screenshot_url() {
        return impression_screenshot_url;
    }

    public String getReferrer() {
        return referrer;
    }

    public String getPkg_name() {
        return pkg_name;
    }
}
