/*
 * Two kinds of history series per metric; their text forms the suffix of each history key.
 */
package com.torrazo.systemconsole.busanalyzer.gui.systempane;

public enum ESeriesType {

	ACTUAL {
		@Override
		public String toString() {
			return "actual";
		}
	},
	AVERAGE {
		@Override
		public String toString() {
			return "average";
		}
	};

}
