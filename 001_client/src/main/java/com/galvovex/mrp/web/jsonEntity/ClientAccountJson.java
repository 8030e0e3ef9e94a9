/*
 * A mutable account record: identity and login fields, an enabled state, a user type, a licence
 * flag, permission ids, two string maps, a home page id and a set of feature switches. Every
 * member is a plain field with a pass-through getter and setter. Maps and lists are stored and
 * returned as the same objects, and unset booleans read false, ints 0 and references null.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;
import java.util.Map;

public class ClientAccountJson {

    private int id;
    /**
     * userName and pwd are stored exactly as given, with no trimming or checks.
     */
    private String userName;
    private String pwd;
    /**
     * Defaults to false, so an object built without setting it reads as disabled.
     */
    private boolean enabled;
    private int classifyId;
    private int userType;
    // Set by the server: true only while the platform's system licence is valid; login is refused otherwise.
    private boolean inValidTime;
    /**
     * Null until set; order and duplicates are kept exactly as stored.
     */
    private List<Integer> permissionsList;
    /**
     * Both maps are stored by reference and may be null. A Map lookup on a missing key returns
     * null, so callers need a fallback for absent entries.
     */
    private Map<String, String> appConfigs;
    private Map<String, String> customNames;
    /**
     * An int that reads 0 when never set.
     */
    private int homePageId;
    /**
     * Feature switches, each a primitive boolean that reads false unless set.
     */
    private boolean hdPrint;
    private boolean latticePrinter;
    private boolean pdfPrinter;
    private boolean annotation;
    private boolean compare;
    private boolean surfaceCompare;
    private boolean compareMaterial;
    private boolean contentSearch;
    private boolean checkTypesetFile;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getClassifyId() {
        return classifyId;
    }

    public void setClassifyId(int classifyId) {
        this.classifyId = classifyId;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public boolean isInValidTime() {
        return inValidTime;
    }

    public void setInValidTime(boolean inValidTime) {
        this.inValidTime = inValidTime;
    }

    public List<Integer> getPermissionsList() {
        return permissionsList;
    }

    public void setPermissionsList(List<Integer> permissionsList) {
        this.permissionsList = permissionsList;
    }

    public Map<String, String> getAppConfigs() {
        return appConfigs;
    }

    public void setAppConfigs(Map<String, String> appConfigs) {
        this.appConfigs = appConfigs;
    }

    public Map<String, String> getCustomNames() {
        return customNames;
    }

    public void setCustomNames(Map<String, String> customNames) {
        this.customNames = customNames;
    }

    public int getHomePageId() {
        return homePageId;
    }

    public void setHomePageId(int homePageId) {
        this.homePageId = homePageId;
    }

    public boolean isHdPrint() {
        return hdPrint;
    }

    public void setHdPrint(boolean hdPrint) {
        this.hdPrint = hdPrint;
    }

    public boolean isLatticePrinter() {
        return latticePrinter;
    }

    public void setLatticePrinter(boolean latticePrinter) {
        this.latticePrinter = latticePrinter;
    }

    public boolean isPdfPrinter() {
        return pdfPrinter;
    }

    public void setPdfPrinter(boolean pdfPrinter) {
        this.pdfPrinter = pdfPrinter;
    }

    public boolean isAnnotation() {
        return annotation;
    }

    public void setAnnotation(boolean annotation) {
        this.annotation = annotation;
    }

    /**
     * Named getCompare rather than isCompare, unlike most flags here; code that finds accessors by
     * name must use this form.
     */
    public boolean getCompare() {
        return compare;
    }

    public void setCompare(boolean compare) {
        this.compare = compare;
    }

    public boolean isSurfaceCompare() {
        return surfaceCompare;
    }

    public void setSurfaceCompare(boolean surfaceCompare) {
        this.surfaceCompare = surfaceCompare;
    }

    /**
     * Uses the same get-prefixed form as getCompare.
     */
    public boolean getCompareMaterial() {
        return compareMaterial;
    }

    public void setCompareMaterial(boolean compareMaterial) {
        this.compareMaterial = compareMaterial;
    }

    public boolean isContentSearch() {
        return contentSearch;
    }

    public void setContentSearch(boolean contentSearch) {
        this.contentSearch = contentSearch;
    }

    public boolean isCheckTypesetFile() {
        return checkTypesetFile;
    }

    public void setCheckTypesetFile(boolean checkTypesetFile) {
        this.checkTypesetFile = checkTypesetFile;
    }
}
