/*
 * Four on/off flags taken from the update file's switch section.
 */
package com.lanvavik.theme.update;

public class UpdateSwitches {
    public boolean bannerEnabled;
    public boolean backHomeEnabled;
    public boolean appExitEnabled;
    public boolean appEnterEnabled;
}
