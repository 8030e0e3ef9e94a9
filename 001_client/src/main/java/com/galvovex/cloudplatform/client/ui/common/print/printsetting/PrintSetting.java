/*
 * Holds one named print template's page layout and printer choice, and stores it under a
 * "printSetting" preferences node with one child node per template name. load starts from a new
 * instance whose field initializers act as defaults, then replaces each field with the stored
 * value when the template has one. save writes every field back to the same node. getTemplateNames
 * lists the child nodes that exist, and falls back to the single name "default".
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.print.PageOrientation;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class PrintSetting {

    /**
     * Stored under "uid"; load takes it from the template, or from Util.generateUniqueId when it
     * is missing or empty.
     */
    private String uid;

    /**
     * Each initializer below is also the value load falls back to when the template lacks that
     * key.
     */
    private String paperName = "A4";

    /**
     * Kept as the name of a JavaFX PageOrientation constant, so it is "PORTRAIT" by default.
     */
    private String pageOrientation = PageOrientation.PORTRAIT.name();

    private boolean printQrCode = false;

    private boolean printPageInfo = true;

    private String pageInfoPosition = "TOP";

    private String cutLine = "NONE";

    private boolean autoScalePageContent = false;
    private double scalePercentage = 100;
    private double pageContentOffsetX = 0;
    private double pageContentOffsetY = 0;
    private int pageInfoFontSize = 8;
    private double pageInfoOffsetX = 0;
    private double pageInfoOffsetY = 0;

    /**
     * Defaults to -1, which load keeps whenever the template stores no rotation.
     */
    private int pageContentRotation = -1;

    private boolean printInGrayscale = true;

    /**
     * Has no initializer; load resolves it through a chain of fallbacks, and it stays null only
     * when no print service is found at all.
     */
    private String printerName;


    public String getPaperName() {
        return paperName;
    }

    public void setPaperName(String paperName) {
        this.paperName = paperName;
    }

    public String getPageOrientation() {
        return pageOrientation;
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
    }

    public boolean isPrintQrCode() {
        return printQrCode;
    }

    public void setPrintQrCode(boolean printQrCode) {
        this.printQrCode = printQrCode;
    }

    public boolean isPrintPageInfo() {
        return printPageInfo;
    }

    public void setPrintPageInfo(boolean printPageInfo) {
        this.printPageInfo = printPageInfo;
    }

    public String getCutLine() {
        return cutLine;
    }

    public void setCutLine(String cutLine) {
        this.cutLine = cutLine;
    }

    public String getPageInfoPosition() {
        return pageInfoPosition;
    }

    public void setPageInfoPosition(String pageInfoPosition) {
        this.pageInfoPosition = pageInfoPosition;
    }

    public boolean isAutoScalePageContent() {
        return autoScalePageContent;
    }

    public void setAutoScalePageContent(boolean autoScalePageContent) {
        this.autoScalePageContent = autoScalePageContent;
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

    public int getPageContentRotation() {
        return pageContentRotation;
    }

    public void setPageContentRotation(int pageContentRotation) {
        this.pageContentRotation = pageContentRotation;
    }

    public double getPageContentOffsetX() {
        return pageContentOffsetX;
    }

    public void setPageContentOffsetX(double pageContentOffsetX) {
        this.pageContentOffsetX = pageContentOffsetX;
    }

    public double getPageContentOffsetY() {
        return pageContentOffsetY;
    }

    public void setPageContentOffsetY(double pageContentOffsetY) {
        this.pageContentOffsetY = pageContentOffsetY;
    }

    public boolean isPrintInGrayscale() {
        return printInGrayscale;
    }

    public void setPrintInGrayscale(boolean printInGrayscale) {
        this.printInGrayscale = printInGrayscale;
    }

    /**
     * printSetting节点下的模板名称，没有时返回"default"
     *
     * @return
     */
    public static String[] getTemplateNames() {
        // node creates "printSetting" if it does not exist yet, so a first run sees an empty child
        // list rather than an error.
        Preferences pref = PreferenceManager.settingNode()
                .node("printSetting");
        try {
            String[] templateNames = pref.childrenNames();
            if (templateNames == null || templateNames.length == 0) templateNames = new String[]{"default"};
            return templateNames;
        } catch (BackingStoreException e) {
            // On a backing store failure the trace is printed and the same one-element fallback is
            // returned, so callers get at least one name either way.
            e.printStackTrace();
        }
        return new String[]{"default"};
    }

    public static PrintSetting load(String tplName) {
        Preferences pref = PreferenceManager.settingNode().node("printSetting");
        // A template name that was never saved yields a new empty node, so every lookup below
        // returns its default.
        Preferences tplPref = pref.node(tplName);
        PrintSetting setting = new PrintSetting();
        String uid = tplPref.get("uid", "");
        // An empty stored uid counts as missing; the generated id is only kept if save is called
        // later.
        if ("".equals(uid)) uid = Util.generateUniqueId();
        String printerName = tplPref.get("printerName", null);
        // The printer is chosen in this order: the template's own printer, then the
        // lastUsedPrinterName that all templates share on the parent node, then the system default
        // print service, then the first service found.
        if (printerName == null) {
            printerName = pref.get("lastUsedPrinterName", null);
            if (printerName == null) {
                PrintService defPrinter = PrintServiceLookup.lookupDefaultPrintService();
                if (defPrinter != null) {
                    printerName = defPrinter.getName();
                } else {
                    PrintService[] allPrinters = PrintServiceLookup.lookupPrintServices(null, null);
                    if (allPrinters != null && allPrinters.length > 0) {
                        printerName = allPrinters[0].getName();
                    }
                }
            }
        }

        setting.setUid(uid);
        setting.setPrinterName(printerName);
        // Each default argument is the field value of the fresh instance, so a missing key keeps
        // the initializer. For example, a missing scalePercentage key gives 100.0, and Preferences
        // also returns the default when a stored number cannot be parsed.
        setting.setPaperName(tplPref.get("paperName", setting.getPaperName()));
        setting.setPageOrientation(tplPref.get("pageOrientation", setting.getPageOrientation()));
        setting.setPrintQrCode(tplPref.getBoolean("printQrCode", setting.isPrintQrCode()));
        setting.setPrintPageInfo(tplPref.getBoolean("printPageInfo", setting.isPrintPageInfo()));
        setting.setPageInfoPosition(tplPref.get("pageInfoPosition", setting.getPageInfoPosition()));
        setting.setCutLine(tplPref.get("cutLine", setting.getCutLine()));
        setting.setAutoScalePageContent(tplPref.getBoolean("autoScalePageContent", setting.isAutoScalePageContent()));
        setting.setScalePercentage(tplPref.getDouble("scalePercentage", setting.getScalePercentage()));
        setting.setPageContentRotation(tplPref.getInt("pageContentRotation", setting.getPageContentRotation()));
        setting.setPageContentOffsetX(tplPref.getDouble("pageContentOffsetX", setting.getPageContentOffsetX()));
        setting.setPageContentOffsetY(tplPref.getDouble("pageContentOffsetY", setting.getPageContentOffsetY()));
        setting.setPageInfoFontSize(tplPref.getInt("pageInfoFontSize", setting.getPageInfoFontSize()));
        setting.setPageInfoOffsetX(tplPref.getDouble("pageInfoOffsetX", setting.getPageInfoOffsetX()));
        setting.setPageInfoOffsetY(tplPref.getDouble("pageInfoOffsetY", setting.getPageInfoOffsetY()));
        setting.setPrintInGrayscale(tplPref.getBoolean("printInGrayscale", setting.isPrintInGrayscale()));
        return setting;
    }

    public void save(String tplName) {
        // Writes to the node path that load reads, creating it when the template is new; the key
        // strings must match those in load, or a saved value is never read back.
        Preferences pref = PreferenceManager.settingNode().node("printSetting").node(tplName);
        pref.put("uid", getUid()); // 模板的唯一uid
        pref.put("printerName", getPrinterName());
        pref.put("paperName", getPaperName());
        pref.put("pageOrientation", getPageOrientation());
        pref.putBoolean("printQrCode", isPrintQrCode());
        pref.putBoolean("printPageInfo", isPrintPageInfo());
        pref.put("pageInfoPosition", getPageInfoPosition());
        pref.putBoolean("autoScalePageContent", isAutoScalePageContent());
        pref.putDouble("scalePercentage", getScalePercentage());
        pref.putInt("pageContentRotation", getPageContentRotation());
        pref.put("cutLine", getCutLine());
        pref.putDouble("pageContentOffsetX", getPageContentOffsetX());
        pref.putDouble("pageContentOffsetY", getPageContentOffsetY());
        pref.putInt("pageInfoFontSize", getPageInfoFontSize());
        pref.putDouble("pageInfoOffsetX", getPageInfoOffsetX());
        pref.putDouble("pageInfoOffsetY", getPageInfoOffsetY());
        // No flush is called, so when these values reach the backing store is left to the
        // Preferences implementation.
        pref.putBoolean("printInGrayscale", isPrintInGrayscale());
    }

    public double getScalePercentage() {
        return scalePercentage;
    }

    public void setScalePercentage(double scalePercentage) {
        this.scalePercentage = scalePercentage;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }
}
