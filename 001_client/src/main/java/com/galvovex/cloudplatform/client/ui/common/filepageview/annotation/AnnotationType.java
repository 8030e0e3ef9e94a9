/*
 * Lists every annotation kind with its numeric code, display name, correction flag, default
 * common-type flag and implementing class. Codes fall into the ranges 0–8, 101–168, 201–203, 301
 * and 10000, and the settings dialog splits its panes at 100. createAnnotation instantiates the
 * class by reflection, and the class name also yields the icon file. Per-type shortcut and
 * skip-dialog settings and the common-type list live in preferences under pageAnnotation. They are
 * read fresh on each call and written by the settings dialog.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.prefs.Preferences;

public enum AnnotationType {
    /**
     * Arguments are code, display name, hasCorrection, default-common flag and class. Codes need
     * not follow declaration order.
     */
    STICKY_NOTE(0, "注解", false, true, StickyNote.class),
    ELLIPSE(2, "椭圆", false, true, EllipseAnnotation.class),
    RECTANGLE(3, "矩形", false, true, RectangleAnnotation.class),
    TRIANGLE(8, "三角", false, false, TriangleAnnotation.class),
    LINE(1, "直线", false, true, LineAnnotation.class),
    WAVY_LINE(6, "曲线", false, true, WavyLineAnnotation.class),
    DOUBLE_WAVY_LINE(7, "双曲线", false, true, DoubleWavyLineAnnotation.class),
    DOUBLE_LINE(5, "双直线", false, true, DoubleLineAnnotation.class),
    FREE_HAND(4, "自由绘制", false, true, FreeHandAnnotation.class),

    CORRECTION(101, "改正", true, true, CorrectionMark.class),
    CORRECTION_REMARK(121, "改正说明", true, true, CorrectionRemarkMark.class),
    DELETE(102, "删除", false, true, DeleteMark.class),
    INSERT(103, "增补", true, true, InsertMark.class),
    POSITION_CORRECTION(104, "改正上下角", true, false, PositionCorrectionMark.class),
    DIRECTION_CORRECTION(105, "转正", false, false, DirectionCorrectionMark.class),
    SWAP(106, "对调", false, true, SwapMark.class),
    /**
     * Shares its display name with SWAP, as several pairs below do. Only the enum name is unique,
     * and it is the key preferences use.
     */
    GAP_SWAP(166, "对调", false, false, GapSwapMark.class),
    JOIN(107, "接排", false, false, JoinMark.class),
    NEW_PARAGRAPH(108, "另起段", false, false, NewParagraphMark.class),
    CHARACTER_SHIFT_UP(109, "字符向上推移", false, false, CharacterShiftUpMark.class),
    CHARACTER_SHIFT_DOWN(159, "字符向下推移", false, false, CharacterShiftDownMark.class),
    PARAGRAPH_SHIFT_UP(163, "段落向上推移", false, false, ParagraphShiftUpMark.class),
    PARAGRAPH_SHIFT_DOWN(164, "段落向下推移", false, false, ParagraphShiftDownMark.class),
    SHIFT_AROUND(165, "转移", false, true, ShiftAroundMark.class),
    HOR_ARROW_OFFSET(110, "左右移动", false, false, HorArrowOffsetMark.class),
    VER_ARROW_OFFSET(160, "上下移动", false, false, VerArrowOffsetMark.class),
    HOR_OFFSET(161, "左右移动", false, false, HorOffsetMark.class),
    VER_OFFSET(162, "上下移动", false, false, VerOffsetMark.class),
    ALIGN(112, "排齐", false, false, AlignMark.class),
    STAIR(113, "排阶梯形", false, false, StairMark.class),
    IMAGE_DIRECTION(114, "正图", false, false, ImageDirectionMark.class),
    INCREASE_HOR_GAP(115, "加大空距", false, true, IncreaseHorGapMark.class),
    INCREASE_VER_GAP(167, "加大空距", false, false, IncreaseVerGapMark.class),
    DECREASE_HOR_GAP(116, "减小空距", false, true, DecreaseHorGapMark.class),
    DECREASE_VER_GAP(168, "减小空距", false, false, DecreaseVerGapMark.class),
    SPLIT(118, "分开", false, false, SplitMark.class),
    REPLACE(120, "代替", true, true, ReplaceMark.class),
    HOR_GAP_1(122, "空１字距", false, false, HorGap1Mark.class),
    HOR_GAP_2(123, "空½字距", false, false, HorGap2Mark.class),
    HOR_GAP_3(124, "空⅓字距", false, false, HorGap3Mark.class),
    HOR_GAP_4(125, "空¼字距", false, false, HorGap4Mark.class),

    /**
     * The reply group, BOOK_MARK and UNKNOWN are left out of the settings dialog.
     */
    REPLY(201, "回复", false, false, ReplyToAnnotation.class),
    CANCEL(202, "作废", false, false, CancelAnnotation.class),
    UNDO_CANCEL(203, "撤销作废", false, false, UndoCancelAnnotation.class),

    BOOK_MARK(301, "书签", false, false, BookmarkAnnotation.class),

    UNKNOWN(10000, "未知标记", false, false, UnknownAnnotation.class);

    /**
     * Returns the stored list if one was saved. Otherwise it returns the defaults built from types
     * flagged default-common, in declaration order, e.g. STICKY_NOTE,ELLIPSE,RECTANGLE,... The
     * result comes from Arrays.asList, so it is fixed-size.
     */
    public static List<String> getCommonAnnotationTypeNames() {
        StringJoiner defaultCommonTypes = new StringJoiner(",");
        Arrays.stream(AnnotationType.values())
                .filter(AnnotationType::isDefaultCommonType)
                .map(Enum::name).forEach(defaultCommonTypes::add);

        Preferences pageAnnotationPref = PreferenceManager.settingNode().node("pageAnnotation");
        return Arrays.asList(pageAnnotationPref.get("commonTypes", defaultCommonTypes.toString()).split(","));
    }

    private int value;
    private String displayName;
    private boolean hasCorrection;
    private boolean defaultCommonType;
    private Class<? extends PageAnnotation> annotationClass;

    /**
     * The commonType argument only seeds defaultCommonType; the user's choice is kept in
     * preferences.
     */
    AnnotationType(int value, String displayName, boolean hasCorrection, boolean commonType, Class<? extends PageAnnotation> annotationClass) {
        this.value = value;
        this.displayName = displayName;
        this.hasCorrection = hasCorrection;
        this.defaultCommonType = commonType;
        this.annotationClass = annotationClass;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean hasCorrection() {
        return hasCorrection;
    }

    /**
     * Needs an accessible no-argument constructor on the class. If instantiation fails, it prints
     * the stack trace and returns null, so callers get null instead of one of these exceptions.
     */
    public PageAnnotation createAnnotation() {
        try {
            return annotationClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lower-cases only the first letter, so CorrectionMark gives correctionMark.png.
     */
    public String getIconFileName() {
        String className = annotationClass.getSimpleName();

        return Character.toLowerCase(className.charAt(0)) + className.substring(1) + ".png";
    }

    public boolean isDefaultCommonType() {
        return defaultCommonType;
    }

    /**
     * The key is the lower-case enum name, e.g. free_hand, and an empty string is returned when
     * nothing is stored. The node is looked up on each call, so a value saved by the dialog is
     * seen at once.
     */
    public String getShortCut() {
        Preferences pref = PreferenceManager.settingNode().node("pageAnnotation").node("shortCut");
        return pref.get(this.name().toLowerCase(), "");
    }

    public void setShortCut(String shortCut) {
        Preferences pref = PreferenceManager.settingNode().node("pageAnnotation").node("shortCut");
        pref.put(this.name().toLowerCase(), shortCut);
    }

    /**
     * Uses the same key scheme under skipDialog and defaults to false.
     */
    public boolean isSkipInputDialog() {
        Preferences pref = PreferenceManager.settingNode().node("pageAnnotation").node("skipDialog");
        return pref.getBoolean(this.name().toLowerCase(), false);
    }

    public void setSkipInputDialog(boolean skip) {
        Preferences pref = PreferenceManager.settingNode().node("pageAnnotation").node("skipDialog");
        pref.putBoolean(this.name().toLowerCase(), skip);
    }
}
