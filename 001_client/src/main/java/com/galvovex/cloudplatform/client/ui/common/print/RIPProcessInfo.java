/*
 * Holds the inputs for a RIP process and writes them to a temporary Java properties file,
 * returning that file's path. Callers fill the fields through the setters and the two add methods,
 * then call saveToTempFile. Each scalar field is written under a fixed key. Page numbers become
 * one comma-joined value. Each mark list is written as a count key plus zero-based indexed keys,
 * so a reader can loop from 0 to the count. The file is marked for deletion when the JVM exits, so
 * it must be read while this JVM is still running.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * RIP进程输入信息，会序列化为Properties写入到文件中
 */
class RIPProcessInfo {
    /**
     * 用户数据
     */
    private String userData;
    /**
     * 输出的模板文件路径
     */
    private String templateFilePath;
    /**
     * 待打印文件路径
     */
    private String inputFilePath;
    /**
     * 待打印页码，写入文件时用逗号隔开
     */
    private int[] pageNumbers;
    /**
     * 缩放百分比
     */
    private double scalePercentage;
    /**
     * 旋转角度
     */
    private int rotation;
    /**
     * 选中的制作标记定义的路径，多个制作标记传入多个。
     */
    private List<String> standardMarks;
    /**
     * 用户自定义的制作标记，将其中用到的路径传给RIP。多个制作标记传入多个。
     */
    private List<String> userMarks;
    /**
     * 是否是Debug模式
     */
    private boolean debugMode;

    public String getUserData() {
        return userData;
    }

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public double getScalePercentage() {
        return scalePercentage;
    }

    public void setScalePercentage(double scalePercentage) {
        this.scalePercentage = scalePercentage;
    }

    public int[] getPageNumbers() {
        return pageNumbers;
    }

    public void setPageNumbers(int[] pageNumbers) {
        this.pageNumbers = pageNumbers;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getTemplateFilePath() {
        return templateFilePath;
    }

    public void setTemplateFilePath(String templateFilePath) {
        this.templateFilePath = templateFilePath;
    }

    public List<String> getStandardMarks() {
        return standardMarks;
    }

    public void setStandardMarks(List<String> standardMarks) {
        this.standardMarks = standardMarks;
    }

    public List<String> getUserMarks() {
        return userMarks;
    }

    public void setUserMarks(List<String> userMarks) {
        this.userMarks = userMarks;
    }

    /**
     * Creates the list on first use, then appends one path. Duplicates are kept, and their order
     * is the order the keys are later numbered in.
     */
    public void addStandardMark(String markParam) {
        if (standardMarks == null) {
            standardMarks = new ArrayList<>();
        }
        standardMarks.add(markParam);
    }

    /**
     * Creates the list on first use, then appends every element of marks in order. A null marks
     * argument makes addAll throw NullPointerException.
     */
    public void addUserMark(List<String> marks) {
        if (userMarks == null) {
            userMarks = new ArrayList<>();
        }
        userMarks.addAll(marks);
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Returns the absolute path of the written file, or null if creating or writing it throws
     * IOException; the stack trace is printed in that case. Other exceptions are not caught.
     * Properties rejects null values, so userData, templateFilePath and inputFilePath must be set,
     * and pageNumbers must be non-null for the loop.
     */
    public String saveToTempFile() {
        try {
            File tempFile = File.createTempFile("CP_", ".properties");
            // Deletion only happens at normal JVM termination, so the file stays available to a
            // reader for the rest of this run.
            tempFile.deleteOnExit();

            Properties prop = new Properties();
            prop.setProperty("UserData", userData);
            prop.setProperty("TemplateFilePath", templateFilePath);
            prop.setProperty("InputFilePath", inputFilePath);
            // String.valueOf(double) always gives a decimal form, for example 100 becomes "100.0"
            // and 75.5 stays "75.5".
            prop.setProperty("ScalePercentage", String.valueOf(scalePercentage));
            prop.setProperty("Rotation", String.valueOf(rotation));
            prop.setProperty("DebugMode", String.valueOf(debugMode));

            // For {1, 3, 5} this gives "1,3,5"; an empty array gives an empty string, not a
            // missing key.
            StringJoiner sj = new StringJoiner(",");
            for (int pageNumber : pageNumbers) {
                sj.add(String.valueOf(pageNumber));
            }
            prop.setProperty("PageNumbers", sj.toString());
            // The count key is written even when the list is null, as "0", so a reader always
            // finds it.
            prop.setProperty("StandardMarkCount", standardMarks == null ? "0" : String.valueOf(standardMarks.size()));

            if (standardMarks != null) {
                int i = 0;
                for (String standardMark : standardMarks) {
                    // The post-increment makes the first key StandardMark_0; for ["a", "b"] the
                    // file gets StandardMarkCount=2, StandardMark_0=a and StandardMark_1=b.
                    prop.setProperty("StandardMark_" + i++, standardMark);
                }
            }
            prop.setProperty("UserMarkCount", userMarks == null ? "0" : String.valueOf(userMarks.size()));
            if (userMarks != null) {
                int i = 0;
                for (String userMark : userMarks) {
                    prop.setProperty("UserMark_" + i++, userMark);
                }
            }

            // try-with-resources closes the stream before the path is returned, so the file is
            // complete when a caller opens it.
            try (OutputStream output = new FileOutputStream(tempFile)) {
                prop.store(output, null);
            }
            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
