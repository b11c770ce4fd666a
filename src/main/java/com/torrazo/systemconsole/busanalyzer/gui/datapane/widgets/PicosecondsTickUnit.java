package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import com.torrazo.systemconsole.busanalyzer.gui.systempane.NodeManager;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;

/**
 * Custom tick unit for picoseconds.
 *
 * <p>The following code block allows granularity units to be added:
 * <code>
 * units.add(new PicosecondsTickUnit(1, 10, "ms"));
 * </code>
 *
 * <p>The first number defines which multiple of the second number (in milliseconds) to use as the tick space.
 * The tick size is converted from milliseconds to picoseconds.</p>
 *
 * <p>Tick labels are computed in milliseconds using NodeManager.convertPicosecondsToMilliseconds.</p>
 */
class PicosecondsTickUnit extends NumberTickUnit {
    private static final DecimalFormat hundredsDecimalFormat = new DecimalFormat(".00s");
    private static final DecimalFormat tensDecimalFormat = new DecimalFormat(".0s");


    /**
     * The tick size in picoseconds is spacing times milliseconds per unit times 1e9; for example,
     * (5, 10) gives 50 ms, which is 5e10 ps.
     */
    private PicosecondsTickUnit(int spacing, final int millisecondsPerUnit, final String unitText) {
        super(spacing * millisecondsPerUnit * 1e9, new NumberFormat() {
            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                // Integer division means labels count whole units, so 1999 ms with 1000 ms units
                // reads "1s".
                int milliseconds = NodeManager.convertPicosecondsToMilliseconds((long) number);
                int units = milliseconds / millisecondsPerUnit;

                // 10ms and 100ms units are shown as fractions of a second.
                String text;
                // These branches ignore unitText and print seconds, so the "ms" passed for 10 and
                // 100 ms units never appears.
                if (millisecondsPerUnit == 10) {
                    // 150 ms gives 15 units, then 0.15, which prints as ".15s".
                    text = hundredsDecimalFormat.format(units / 100.0f);
                } else if (millisecondsPerUnit == 100) {
                    // 1500 ms gives 15 units, then 1.5, which prints as "1.5s".
                    text = tensDecimalFormat.format(units / 10.0f);
                } else {
                    text = units + unitText;
                }

                return toAppendTo.append(text);
            }

            @Override
            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return null;
            }

            @Override
            public Number parse(String source, ParsePosition parsePosition) {
                return null;
            }
        });
    }

    /**
     * The candidate tick sizes run from 10 ms to 1 h. The largest, 3,600,000 ms, still fits in an
     * int before it is multiplied by the double 1e9.
     */
    public static TickUnits makeTickUnits() {
        TickUnits units = new TickUnits();

        units.add(new PicosecondsTickUnit(1, 10, "ms"));
        units.add(new PicosecondsTickUnit(5, 10, "ms"));

        units.add(new PicosecondsTickUnit(1, 100, "ms"));
        units.add(new PicosecondsTickUnit(5, 100, "ms"));

        units.add(new PicosecondsTickUnit(1, 1000, "s"));
        units.add(new PicosecondsTickUnit(5, 1000, "s"));
        units.add(new PicosecondsTickUnit(10, 1000, "s"));
        units.add(new PicosecondsTickUnit(15, 1000, "s"));
        units.add(new PicosecondsTickUnit(30, 1000, "s"));

        units.add(new PicosecondsTickUnit(1, 1000 * 60, "m"));
        units.add(new PicosecondsTickUnit(5, 1000 * 60, "m"));
        units.add(new PicosecondsTickUnit(10, 1000 * 60, "m"));
        units.add(new PicosecondsTickUnit(15, 1000 * 60, "m"));
        units.add(new PicosecondsTickUnit(30, 1000 * 60, "m"));

        units.add(new PicosecondsTickUnit(1, 1000 * 60 * 60, "h"));

        return units;
    }
}
