/*
 * Holds one test run's result row: a timestamp plus tested-bit, error-bit and bit-error-rate
 * figures. A row is built either from live counters, stamped with the current time, or from a
 * parsed report row keyed by EReportColumnHeader. In both cases, a run with no tested bits is
 * stored as zero bits with a BER of 1. The date's toString uses the same pattern that parseDate
 * reads, so a written date parses back.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

//container class dealing with a given test results as displayed in the simulation report table.
public class TestRunResults {

		Date date;
		boolean hasResult = true;
		long testedBits;
		long errorBits;
		double bitErrorRate;



		private static Date parseDate(String date) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(date);
			} catch (Exception e) {
				// Any parse failure, including a missing date entry, surfaces as
				// IllegalArgumentException carrying the offending text.
				throw new IllegalArgumentException("Unparseable date: " + date, e);
			}
		}


		private static Date annotateDate(Date date) {
			return new Date(date.getTime()) {

				@Override
				public String toString() {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(this);
				}
			};
		}



		public TestRunResults(int caseNumber, long testedBits, long errorBits, double bitErrorRate) {
			this.date = annotateDate(Calendar.getInstance().getTime());

			if (testedBits>0) {
				this.testedBits = testedBits;
				this.errorBits = errorBits;
				this.bitErrorRate = bitErrorRate;
			}
			else {
				this.testedBits = 0;
				this.errorBits = 0;
				this.bitErrorRate = 1; // set BER to 1
			}

		}


		public TestRunResults(Map<EReportColumnHeader, String> tokenMap) {
			this.date = annotateDate(parseDate(tokenMap.get(EReportColumnHeader.DATE)));
			this.testedBits = Long.valueOf(tokenMap.get(EReportColumnHeader.TESTED_BITS));

			if (testedBits>0) {
				this.errorBits = Long.valueOf(tokenMap.get(EReportColumnHeader.ERROR_BITS));
				this.bitErrorRate = Double.valueOf(tokenMap.get(EReportColumnHeader.BER));
			}
			else {
				this.testedBits = 0;
				this.errorBits = 0;
				this.bitErrorRate = 1; // set BER to 1
			}

		}

	}
