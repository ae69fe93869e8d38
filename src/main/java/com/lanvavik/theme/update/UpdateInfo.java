/*
 * Plain data holder that UpdateManager fills from the update file.
 */
package com.lanvavik.theme.update;

public class UpdateInfo {
    public int version;
    public int forceVersion;
    public String title;
    public String summary;
    public UpdateSwitches switches;
    public RecommendInfo recommend;
}
