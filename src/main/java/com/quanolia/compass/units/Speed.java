/*
 * Holds a speed in meters per second; convertTo multiplies by the unit factor and setFromUnit
 * divides by it, so the two are inverses.
 */
package com.quanolia.compass.units;

public class Speed {

    private double value = 0.d;

    public double getValue() {
        return value;
    }

    public double convertTo(final Speed.SpeedUnit unit) {
        return value * unit.getFactor();
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setFromUnit(final double amount, final Speed.SpeedUnit associatedUnits) {
        // 36 KM/H stores 36 / 3.6 = 10 m/s, and convertTo(KMH) gives 36 back.
        this.value = (amount / associatedUnits.getFactor());
    }

    public Speed(double value, SpeedUnit unit) {
        setFromUnit(value, unit);
    }

    /**
     * Starts at 0 m/s.
     */
    public Speed() {

    }

    public enum SpeedUnit {

        MS(1, "M/S"),
        FTS(3.28084, "FT/S"),
        KMH(3.6, "KM/H"),
        MPH(2.236936,  "MP/H"),
        ;

        private double factor;
        private String label;

        SpeedUnit(double factor, String label) {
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
