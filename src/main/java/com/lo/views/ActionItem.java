package com.lo.views;

/**
 * One action of a GeneralDevicePopup. The popup keeps a list of them and hands one out by index;
 * nothing reads any field of it yet, so it carries none.
 */
public class ActionItem {
}
