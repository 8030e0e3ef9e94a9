/*
 * Holds the page-info and QR-code options for a PDF download, with default values, and stores them
 * as preferences under pdfPrintSetting/default. load starts from a new instance, so any key
 * missing from the store keeps the field's default. save writes every field back under the same
 * keys, and load reads them from there.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.util.prefs.Preferences;

public class PdfPrintSetting {

    private boolean printPageInfo = true; //是否打印页面信息
    private String pageInfoPosition = "TOP"; //页面信息所在位置, "TOP", "LEFT", "RIGHT", and "BOTTOM"
    private int pageInfoFontSize = 8; //页面信息字块字号大小
    /**
     * Offsets are in points; the controller converts them with Unit.PT.
     */
    private double pageInfoOffsetX = 5.67; //页面信息字块的左边界距离页面内容区域左边界的水平偏移量
    private double pageInfoOffsetY = 5.67; //页面信息字块的上边界距离页面内容区域上边界的垂直偏移量
    /**
     * Defaults to false, so the QR code is off until it is enabled and saved.
     */
    private boolean printQrCode;

    //是否打印页面信息
    public boolean isPrintPageInfo() {
        return printPageInfo;
    }

    public void setPrintPageInfo(boolean printPageInfo) {
        this.printPageInfo = printPageInfo;
    }

    public boolean isPrintQrCode() {
        return printQrCode;
    }

    public void setPrintQrCode(boolean printQrCode) {
        this.printQrCode = printQrCode;
    }

    public String getPageInfoPosition() {
        return pageInfoPosition;
    }

    public void setPageInfoPosition(String pageInfoPosition) {
        this.pageInfoPosition = pageInfoPosition;
    }

    public int getPageInfoFontSize() {
        return pageInfoFontSize;
    }

    public void setPageInfoFontSize(int pageInfoFontSize) {
        this.pageInfoFontSize = pageInfoFontSize;
    }

    public double getPageInfoOffsetX() {
        return pageInfoOffsetX;
    }

    public void setPageInfoOffsetX(double pageInfoOffsetX) {
        this.pageInfoOffsetX = pageInfoOffsetX;
    }

    public double getPageInfoOffsetY() {
        return pageInfoOffsetY;
    }

    public void setPageInfoOffsetY(double pageInfoOffsetY) {
        this.pageInfoOffsetY = pageInfoOffsetY;
    }

    /**
     * Each getter on the new instance supplies the fallback value for its key.
     */
    public static PdfPrintSetting load() {
        Preferences pref = PreferenceManager.settingNode().node("pdfPrintSetting");
        Preferences tplPref = pref.node("default");
        PdfPrintSetting setting = new PdfPrintSetting();
        setting.setPrintPageInfo(tplPref.getBoolean("printPageInfo", setting.isPrintPageInfo()));
        setting.setPrintQrCode(tplPref.getBoolean("printQrCode", setting.isPrintQrCode()));
        setting.setPageInfoPosition(tplPref.get("pageInfoPosition", setting.getPageInfoPosition()));
        setting.setPageInfoFontSize(tplPref.getInt("pageInfoFontSize", setting.getPageInfoFontSize()));
        setting.setPageInfoOffsetX(tplPref.getDouble("pageInfoOffsetX", setting.getPageInfoOffsetX()));
        setting.setPageInfoOffsetY(tplPref.getDouble("pageInfoOffsetY", setting.getPageInfoOffsetY()));
        return setting;
    }

    /**
     * Preferences.put rejects a null value, so pageInfoPosition must be set before saving.
     */
    public void save() {
        Preferences pref = PreferenceManager.settingNode().node("pdfPrintSetting").node("default");
        pref.putBoolean("printPageInfo", isPrintPageInfo());
        pref.putBoolean("printQrCode", isPrintQrCode());
        pref.put("pageInfoPosition", getPageInfoPosition());
        pref.putInt("pageInfoFontSize", getPageInfoFontSize());
        pref.putDouble("pageInfoOffsetX", getPageInfoOffsetX());
        pref.putDouble("pageInfoOffsetY", getPageInfoOffsetY());
    }
}
