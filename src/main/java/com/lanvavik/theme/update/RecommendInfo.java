package com.lanvavik.theme.update;

/**
 * Parsed from object "r" of t_update.dat: an app to recommend.
 */
public class RecommendInfo {
    public String packageName;
    public String title;
    public String summary;
    public String iconUrl;
    public String bannerUrl;
    public String url;
    public String buttonText;
}
