/*
 * Collects the results of one eye scan, keyed by test case, and copies their bit error rates into
 * an EyeMonitorModel grid. The constructor records the first test case and adds its result through
 * addResult. updateModel clears the model and fills one grid cell per stored result, with the row
 * taken from the vertical step plus 63 and the column from the phase. It then hands the grid back
 * to the model.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.util.HashMap;
import java.util.Map;

public class EyeQStatusEntry
{
	private Map<ITransceiverTestCase, TestRunResults> testRunResults = new HashMap<ITransceiverTestCase, TestRunResults>();

	private final ITransceiverTestCase initialTestCase;

	private int caseNumber = 0;

	public EyeQStatusEntry(ITransceiverTestCase testCase, TestRunResults testResult)
	{
		initialTestCase = testCase;

		addResult(testCase, testResult);
	}

	public void addResult(ITransceiverTestCase testCase, TestRunResults testResult)
	{
		// The initial case's date is overwritten on every add, so it ends up with the date of the
		// most recently added case.
		initialTestCase.setDate(testCase.getDate());
		
		++caseNumber;

		testRunResults.put(testCase, testResult);
	}

	public ITransceiverTestCase getInitialTestCase()
	{
		return initialTestCase;
	}

	public Map<ITransceiverTestCase, TestRunResults> getTestResults()
	{
		return testRunResults;
	}

	public void updateModel(EyeMonitorModel model, boolean isCenterEyeMenuItemSelected)
	{
		model.reset();
		
		Double[][] berResult = model.getBerResult();

		for (ITransceiverTestCase testCase : testRunResults.keySet())
		{
			try
			{
				double berArg = testRunResults.get(testCase).bitErrorRate;
				// A zero rate is stored as 1e-14 instead, so no filled cell holds exactly zero;
				// any nonzero rate such as 3e-9 is stored unchanged.
				double ber = berArg == 0 ? 1e-14 : berArg;
				// vertical steps are signed, shift them to a zero-based row index
				berResult[testCase.getEyeMonitorVerticalStep() + 63][testCase.getEyeMonitorPhase()] = ber;
			}
			catch (Exception e)
			{
				// A step or phase outside the grid, or any other failure for one point, is printed
				// and skipped while the remaining points are still filled in.
				e.printStackTrace();
			}
		}

		model.setBerResult(berResult, isCenterEyeMenuItemSelected);
	}
}
