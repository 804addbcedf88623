/*
 * Holds a temperature in Celsius and converts it to the chosen unit on demand.
 */
package com.quanolia.compass.units;

public class Temperature {

    private double value = 0.d;

    public double getValue() {
        return value;
    }

    public double convertTo(final Temperature.TemperatureUnit unit) {
        double ret = value;
        if (unit == TemperatureUnit.F) {
            // Only F converts: 20 gives 20 × 1.8 + 32 = 68; C returns the value unchanged.
            ret = value * 1.8 + 32.d;
        }
        return ret;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public enum TemperatureUnit {


        C("C"),
        F("F"),
        ;

        private String label;

        TemperatureUnit(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
