package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.prefs.Preferences;

/**
 * Units of length (and angle) shown to the user. Lengths are measured in points, 72 to the inch.
 */
public enum Unit {
    PT("pt", 1, "0.##"),
    MM("mm", 72 / 25.4, "0.##"),
    CM("cm", 72 / 2.54, "0.###"),
    INCH("in", 72, "0.####"),
    /** Degrees; not convertible to a length, one degree counts as one dot. */
    ANGLE("°", 1, "0.##");

    private static final String SYSTEM_UNIT_KEY = "SystemUnit";
    private static final Unit DEFAULT_SYSTEM_UNIT = MM;

    /** The unit last set, used while no user is logged in. */
    private static volatile Unit systemUnit = DEFAULT_SYSTEM_UNIT;

    private final String displayName;
    private final double dotsPerUnit;
    private final String formatPattern;

    Unit(String displayName, double dotsPerUnit, String formatPattern) {
        this.displayName = displayName;
        this.dotsPerUnit = dotsPerUnit;
        this.formatPattern = formatPattern;
    }

    /**
     * Points (1/72 inch) in one of this unit.
     */
    public double getDotsPerUnit() {
        return dotsPerUnit;
    }

    /**
     * A new format for values in this unit: plain digits (no grouping, '.' as decimal point), so
     * the text can be parsed back with Double.parseDouble.
     */
    public NumberFormat getDefaultFormat() {
        DecimalFormat fmt = new DecimalFormat(formatPattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
        fmt.setGroupingUsed(false);
        return fmt;
    }

    /**
     * The unit the user chose in the settings (user setting "SystemUnit"); MM by default.
     */
    public static Unit getSystemUnit() {
        Preferences settingNode;
        try {
            settingNode = PreferenceManager.settingNode();
        } catch (IllegalStateException e) {
            return systemUnit; // not logged in
        }
        try {
            return Unit.valueOf(settingNode.get(SYSTEM_UNIT_KEY, DEFAULT_SYSTEM_UNIT.name()));
        } catch (IllegalArgumentException e) {
            return DEFAULT_SYSTEM_UNIT; // an unknown name
        }
    }

    public static void setSystemUnit(Unit unit) {
        if (unit == null) {
            unit = DEFAULT_SYSTEM_UNIT;
        }
        systemUnit = unit;
        try {
            PreferenceManager.settingNode().put(SYSTEM_UNIT_KEY, unit.name());
        } catch (IllegalStateException e) {
            // not logged in: kept for this session only
        }
    }

    @Override
    public String toString() {
        return displayName;
    }
}
