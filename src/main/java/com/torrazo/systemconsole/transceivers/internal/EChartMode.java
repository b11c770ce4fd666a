/*
 * Lists two chart modes, each printing a display name: eye contour for 3D, bathtub curve for 2D.
 */
package com.torrazo.systemconsole.transceivers.internal;

public enum EChartMode {
    CHART_MODE_3D {
        @Override
        public String toString() {
            return "Eye contour";
        }
    },
    CHART_MODE_2D {
        @Override
        public String toString() {
            return "Bathtub curve";
        }
    }
}
