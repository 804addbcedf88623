/*
 * Holds a length in meters and converts it by multiplying with a unit factor; the labels are
 * display text.
 */
package com.quanolia.compass.units;

public class Distance {

    private double value = 0.d;

    public double getValue() {
        return value;
    }

    /**
     * 100 m converts to 328.084 FEET or 0.1 KM; M has factor 1 and returns the stored value.
     */
    public double convertTo(final Distance.DistanceUnit unit) {
        return value * unit.getFactor();
    }

    public void setValue(double value) {
        this.value = value;
    }

    public enum DistanceUnit {

        M(1, "METER"),
        FT(3.28084, "FEET"),
        KM(0.001, "KM"),
        MIL(0.000621,  "MIL"),
        ;

        private double factor;
        private String label;

        DistanceUnit(double factor, String label) {
            this.factor = factor;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public double getFactor() {
            return factor;
        }
    }
}
