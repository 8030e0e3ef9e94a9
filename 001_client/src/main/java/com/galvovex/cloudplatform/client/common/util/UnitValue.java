package com.galvovex.cloudplatform.client.common.util;

/**
 * A number with its unit, e.g. 12.5 mm. Immutable.
 */
public class UnitValue implements Comparable<UnitValue> {
    public static final UnitValue ZERO = new UnitValue(0, Unit.PT);

    private final double value;
    private final Unit unit;

    public UnitValue(double value, Unit unit) {
        this.value = value;
        this.unit = unit;
    }

    public double getValue() {
        return value;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * The same length in another unit.
     */
    public UnitValue convertTo(Unit newUnit) {
        if (newUnit == unit) {
            return this;
        }
        return new UnitValue(toPtValue() / newUnit.getDotsPerUnit(), newUnit);
    }

    /**
     * The same length in the user's system unit.
     */
    public UnitValue toSysUnitValue() {
        return convertTo(Unit.getSystemUnit());
    }

    /**
     * The length in points (1/72 inch).
     */
    public double toPtValue() {
        return value * unit.getDotsPerUnit();
    }

    @Override
    public int compareTo(UnitValue o) {
        return Double.compare(toPtValue(), o.toPtValue());
    }

    /**
     * The value in the unit's default format followed by the unit, e.g. "12.5 mm".
     */
    @Override
    public String toString() {
        return unit.getDefaultFormat().format(value) + " " + unit;
    }
}
