/*
 * Reads a CSV file of eye-scan rows into a list of EyeQStatusEntry groups. One constructor asks
 * the user for a file and reports the outcome in message dialogs; the other reads a given file and
 * lets IOException propagate. The first line is the header, mapped to column keys, and each later
 * row becomes a test case and a result. Rows are grouped by addResult, which starts a new entry
 * whenever the phase drops to 0 from a nonzero phase. currentEntry and lastEyeMonitorPhase persist
 * across rows and across calls, so a second file can continue the last entry of the first.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class EyeQStatusEntryCollection
{
	private final static String IMPORT_DIALOG_TITLE = "Import";
	private final static String IMPORT_FAILED_FORMAT = "Failed to import from %s.";
	private final static String IMPORT_SUCCESS_FORMAT = "Imported %d entries from %s successfully.";
	private final static String CSV_EXTENSION = ".csv";
	private final static String CSV_DESCRIPTION = "Comma Separated Values (*.csv)";

	private List<EyeQStatusEntry>	entryList			= new ArrayList<EyeQStatusEntry>();

	private EyeQStatusEntry			currentEntry		= null;

	private int						lastEyeMonitorPhase	= -1;

	public EyeQStatusEntryCollection(Component parentComponent)
	{
		JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {		
			@Override
			public boolean accept(File f)
			{
				return f.isDirectory() || (f.canRead() && f.getName().toLowerCase().endsWith(CSV_EXTENSION));
			}
			
			@Override
			public String getDescription()
			{
				return CSV_DESCRIPTION;
			}
		});
		
		int rc = fc.showDialog(parentComponent, IMPORT_DIALOG_TITLE);
		
		if (rc == JFileChooser.APPROVE_OPTION)
		{
			File file = fc.getSelectedFile();

			try
			{
				addResults(file);
				
				// The count is the number of grouped entries, not the number of rows read.
				JOptionPane.showMessageDialog(parentComponent, String.format(IMPORT_SUCCESS_FORMAT, getEntries().size(), file));
			}
			catch (FileNotFoundException e)
			{
				JOptionPane.showMessageDialog(parentComponent, String.format(IMPORT_FAILED_FORMAT, file));
			}
			catch (IOException e)
			{
				JOptionPane.showMessageDialog(parentComponent, String.format(IMPORT_FAILED_FORMAT, file));
			}
			catch (RuntimeException e)
			{
				// Runtime failures while building test cases or results from a row are reported as
				// a failed import. Entries parsed before the failing row stay in the list.
				JOptionPane.showMessageDialog(parentComponent, String.format(IMPORT_FAILED_FORMAT, file));
			}
		}
	}

	public EyeQStatusEntryCollection(File file) throws IOException
	{
		addResults(file);
	}

	public void addResults(File file) throws IOException
	{
		FileReader fileIn = new FileReader(file);
		BufferedReader bufferedReader = new BufferedReader(fileIn);

		try
		{
			addResults(bufferedReader);
		}
		finally
		{
			// Closing the underlying reader is enough here; the buffered wrapper holds no other
			// resource.
			fileIn.close();
		}
	}

	private void addResults(BufferedReader bufferedReader) throws FileNotFoundException
	{
		try
		{
			String line = null;

			if ((line = bufferedReader.readLine()) != null)
			{
				EReportColumnHeader[] headerKeys = EReportColumnHeader.getKeys(line);
				Map<EReportColumnHeader, String> tokenMap = new HashMap<EReportColumnHeader, String>();

				for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				{
					String[] tokens = line.split(EReportColumnHeader.getSeparator());
					// The map is reused for every row and cleared first, so a short row does not
					// inherit values from the previous one.
					tokenMap.clear();

					// Tokens beyond the header width are ignored, and a row with fewer tokens
					// simply leaves those keys absent.
					for (int i = 0; (i < tokens.length) && (i < headerKeys.length); ++i)
					{
						if (headerKeys[i] != null)
						{
							tokenMap.put(headerKeys[i], tokens[i]);
						}
					}
					
					TransceiverTestCase testCase = new TransceiverTestCase(tokenMap);
					TestRunResults results = new TestRunResults(tokenMap);
					testCase.setDate(results.date);

					addResult(testCase, results);
				}
			}
		}
		catch (IOException e)
		{
			// Read errors are rethrown as FileNotFoundException, with the original kept as the
			// cause, to match this method's declared exception.
			FileNotFoundException failure = new FileNotFoundException(e.getMessage());
			failure.initCause(e);
			throw failure;
		}

		// Empty or header-only input ends up here. Entries accumulate across calls, so
		// this throws only when no earlier file added anything either.
		if (getEntries().size() == 0)
		{
			throw new FileNotFoundException();
		}
	}

	private void addResult(ITransceiverTestCase testCase, TestRunResults testResult)
	{
		// Phases 0,1,2,0,1 give two entries, [0,1,2] and [0,1]. Phases 0,0 stay in one entry
		// because the previous phase was already 0. The initial -1 never blocks the first row,
		// since currentEntry is still null then.
		if ((currentEntry == null) || ((testCase.getEyeMonitorPhase() == 0) && (lastEyeMonitorPhase != 0)))
		{
			currentEntry = new EyeQStatusEntry(testCase, testResult);

			entryList.add(currentEntry);
		}
		else
		{
			currentEntry.addResult(testCase, testResult);
		}

		lastEyeMonitorPhase = testCase.getEyeMonitorPhase();
	}

	public List<EyeQStatusEntry> getEntries()
	{
		return entryList;
	}
}
