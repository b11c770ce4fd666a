/*
 * Swing table model that collects transceiver test results as rows and reports each cell for
 * display, putting "N/A" in place of settings that do not apply. insertResult packs its arguments
 * into a private TestResult record, appends it to an ArrayList and fires a row-inserted event for
 * the new last index. clearTable empties the list and fires a full data change. getValueAt finds
 * the row by position and maps the column constant to one field, reading Integer.MIN_VALUE or null
 * as "not applicable". Header text comes from EReportColumnHeader by position, so the index
 * constants must follow that enum's declaration order.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.DataPattern;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe2ndTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe3rdTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe4thTap;
import com.torrazo.systemconsole.transceivers.TransceiverDfe5thTap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class TransceiverTestResultTableModel extends AbstractTableModel
{
    /**
     * Private inner class to hold the actual test results.
     *
     */
    private class TestResult 
    {
        public Date                                       date;
        public DataPattern.EDataPattern                   dataPattern;
        public int                                        vodCtrl;
        public int                                        preemph1stPostTap;
        public int                                        preemphPreTap;
        public int                                        preemph2ndPostTap;
        public int                                        dcGain;
        public ETransceiverEqualizationMode               equalizationMode;
        public int                                        eqCtrl;
        public TransceiverDfe1stTap.ETransceiverDfe1stTap dfeTap1;
        public TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfeTap2;
        public TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfeTap3;
        public TransceiverDfe4thTap.ETransceiverDfe4thTap dfeTap4;
        public TransceiverDfe5thTap.ETransceiverDfe5thTap dfeTap5;
        /**
         * Boxed so getValueAt can test these fields for null. insertResult autoboxes primitive int
         * and long arguments, so of these five fields only ber can actually arrive null. phase and
         * verticalStep mark absence with Integer.MIN_VALUE instead.
         */
        public Integer                                    phase;
        public Integer                                    verticalStep;
        public Long                                       bitsTested;
        public Long                                       errorBits;
        public Double                                     ber;
    }

    // format of table contents
    public static final int DATE_INDEX                      = 0;
    public static final int DATA_PATTERN_INDEX              = 1;
    public static final int VOD_CONTROL_INDEX               = 2;
    public static final int PRE_EMPHASIS_1ST_POST_TAP_INDEX = 3;
    public static final int PRE_EMPHASIS_PRE_TAP_INDEX      = 4;
    public static final int PRE_EMPHASIS_2ND_POST_TAP_INDEX = 5;
    public static final int DC_GAIN_INDEX                   = 6;
    public static final int EQ_MODE_INDEX                   = 7;
    public static final int EQ_CONTROL_INDEX                = 8;
    public static final int DFE_1ST_TAP_INDEX               = 9;
    public static final int DFE_2ND_TAP_INDEX               = 10;
    public static final int DFE_3RD_TAP_INDEX               = 11;
    public static final int DFE_4TH_TAP_INDEX               = 12;
    public static final int DFE_5TH_TAP_INDEX               = 13;
    public static final int PHASE_STEP_INDEX                = 14;
    public static final int VERTICAL_STEP_INDEX             = 15;
    public static final int TOTAL_TESTED_BITS_INDEX         = 16;
    public static final int ERROR_BITS_INDEX                = 17;
    public static final int BER_INDEX                       = 18;
    
    /**
     * Fixed at 19, which covers DATE_INDEX 0 through BER_INDEX 18. getColumnCount returns this
     * constant rather than columnNames.length, so a JTable asks getColumnName for indices 0 to 18,
     * and EReportColumnHeader must have at least 19 constants.
     */
    public static final int COLUMN_COUNT                    = 19;
    
    /**
     * values() returns the constants in declaration order, so getColumnName(i) yields the toString
     * of the i-th declared EReportColumnHeader constant.
     */
    private EReportColumnHeader[]    columnNames    = EReportColumnHeader.values();
    
    /**
     * Rows are kept in insertion order, so row index i is the i-th result passed to insertResult
     * since the last clearTable.
     */
    private Collection<TestResult> testResults = new ArrayList<TestResult>();
    
    /**
     * Add a new result to the table
     * @param date Date the test case was run
     * @param dataPattern Data pattern used
     * @param vodCtrl VOD Control setting
     * @param preemph1stPostTap 1st post tap setting, or Integer.MIN_VALUE if
     * N/A
     * @param preemphPreTap pre tap setting, or Integer.MIN_VALUE if
     * N/A
     * @param preemph2ndPostTap 2nd post tap setting, or Integer.MIN_VALUE if
     * N/A
     * @param dcGain DC Gain setting, or Integer.MIN_VALUE if
     * N/A
     * @param equalizationMode Equalization mode (Manual/Auto/Off)
     * @param eqCtrl Equalization Ctrl (if used)
     * @param dfeTap1 DFE 1st tap to use
     * @param dfeTap2 DFE 2nd tap to use
     * @param dfeTap3 DFE 3rd tap to use
     * @param dfeTap4 DFE 4th tap to use
     * @param dfeTap5 DFE 5th tap to use
     * @param phase Test Phase (Sampling point)
     * @param verticalStep test vertical step size
     * @param bitsTested total bits tested
     * @param errorBits bits with errors
     * @param ber Bit Error Rate
     */
    public void insertResult(Date date, 
                             DataPattern.EDataPattern dataPattern, 
                             int vodCtrl, 
                             int preemph1stPostTap, 
                             int preemphPreTap, 
                             int preemph2ndPostTap, 
                             int dcGain, 
                             ETransceiverEqualizationMode equalizationMode, 
                             int eqCtrl, 
                             TransceiverDfe1stTap.ETransceiverDfe1stTap dfeTap1,
                             TransceiverDfe2ndTap.ETransceiverDfe2ndTap dfeTap2,
                             TransceiverDfe3rdTap.ETransceiverDfe3rdTap dfeTap3,
                             TransceiverDfe4thTap.ETransceiverDfe4thTap dfeTap4,
                             TransceiverDfe5thTap.ETransceiverDfe5thTap dfeTap5,
                             int    phase,
                             int    verticalStep,
                             long   bitsTested,
                             long   errorBits,
                             Double   ber)
    {
        // Each call builds a new record, and this model never changes a record after it is added.
        // Sentinel values such as Integer.MIN_VALUE for absent pre-emphasis or gain settings are
        // stored as given and are only turned into "N/A" when read.
        TestResult result = new TestResult();
        result.date              = date;
        result.dataPattern       = dataPattern;
        result.vodCtrl           = vodCtrl;
        result.preemph1stPostTap = preemph1stPostTap;
        result.preemphPreTap     = preemphPreTap;
        result.preemph2ndPostTap = preemph2ndPostTap;
        result.dcGain            = dcGain;
        result.equalizationMode  = equalizationMode;
        result.eqCtrl            = eqCtrl;
        result.dfeTap1           = dfeTap1;
        result.dfeTap2           = dfeTap2;
        result.dfeTap3           = dfeTap3;
        result.dfeTap4           = dfeTap4;
        result.dfeTap5           = dfeTap5;
        result.phase             = phase;
        result.verticalStep      = verticalStep;
        result.bitsTested        = bitsTested;
        result.errorBits         = errorBits;
        result.ber               = ber;
        
        // The add must come before the event so listeners that call getRowCount or getValueAt
        // already see the new row. For example, adding to a 3-row table puts the record at index 3
        // and fires rowsInserted(3, 3).
        this.testResults.add( result );
        this.fireTableRowsInserted( this.testResults.size() - 1,
                                    this.testResults.size() - 1 ); 
    }
    
    public void clearTable()
    {
        // Every row is removed at once. fireTableDataChanged tells listeners the whole contents
        // changed, so they reread row count and cells instead of tracking one row range.
        this.testResults.clear();
        this.fireTableDataChanged();
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int columnIndex) {        
        // A columnIndex outside the enum's length throws ArrayIndexOutOfBoundsException instead of
        // returning a default name.
        return this.columnNames[ columnIndex ].toString();
    }

    public int getRowCount() {
        return this.testResults.size();
    }

    public Object getValueAt(int row, int column) {
        // Collection has no positional get, so the whole list is copied to an array on every cell
        // request and indexed by row. A row at or beyond getRowCount throws
        // ArrayIndexOutOfBoundsException.
        TestResult result = (TestResult) this.testResults.toArray()[ row ];
        // Left null only when the column matches no case and control reaches the default branch.
        Object ret = null;
        
        switch( column ) {
        case DATE_INDEX:
            if( result.date != null ) {
                // The Date object is returned as it is, not as text, so the table's renderer
                // decides how to format it.
                ret = result.date;
            } else {
                ret = "N/A";
            }
            break;
        case DATA_PATTERN_INDEX:
            if( result.dataPattern != null ) {
                ret = result.dataPattern.toString();
            } else {
                ret = "N/A";
            }
            break;
        case VOD_CONTROL_INDEX:
            // Integer.MIN_VALUE is the marker for a setting that does not apply. A real value is
            // returned boxed as an Integer, and the marker as the String "N/A", so one column can
            // hold mixed types.
            if( result.vodCtrl != Integer.MIN_VALUE ) {
                ret = result.vodCtrl;
            } else {
                ret = "N/A";
            }
            break;
        case PRE_EMPHASIS_1ST_POST_TAP_INDEX:
            if( result.preemph1stPostTap != Integer.MIN_VALUE ) {
                ret = result.preemph1stPostTap;
            } else {
                ret = "N/A";
            }
            break;
        case PRE_EMPHASIS_PRE_TAP_INDEX:
            if( result.preemphPreTap != Integer.MIN_VALUE ) {
                ret = result.preemphPreTap;
            } else {
                ret = "N/A";
            }
            break;
        case PRE_EMPHASIS_2ND_POST_TAP_INDEX:
            if( result.preemph2ndPostTap != Integer.MIN_VALUE ) {
                ret = result.preemph2ndPostTap;
            } else {
                ret = "N/A";
            }
            break;
        case DC_GAIN_INDEX:
            if( result.dcGain != Integer.MIN_VALUE ) {
                ret = result.dcGain;
            } else {
                ret = "N/A";
            }
            break;
        case EQ_MODE_INDEX:
            if( result.equalizationMode != null ) {
                // Enum-valued columns return toString text, so sorting or comparing these cells
                // works on the text, not on enum order.
                ret = result.equalizationMode.toString();
            } else {
                ret = "N/A";
            }
            break;
        case EQ_CONTROL_INDEX:
            if( result.eqCtrl != Integer.MIN_VALUE ) {
                ret = result.eqCtrl;
            } else {
                ret = "N/A";
            }
            break;
        case DFE_1ST_TAP_INDEX:
            if( result.dfeTap1 != null ) {
                ret = result.dfeTap1.toString();
            } else {
                ret = "N/A";
            }
            break;
        // A null dfeTap1 is neither TAP_OFF nor TAP_ADAPT, so a non-null tap 2 is still shown when
        // tap 1 is null. For example, dfeTap1 = TAP_OFF with any dfeTap2 gives "N/A". The same
        // three-part test repeats for taps 3 to 5.
        case DFE_2ND_TAP_INDEX:
            // Only valid if 1st tap is neither off nor adaptive
            if( ( result.dfeTap2 != null )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.TAP_OFF )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.
                                          TAP_ADAPT ) ) {
                ret = result.dfeTap2.toString();
            } else {
                ret = "N/A";
            }
            break;
        case DFE_3RD_TAP_INDEX:
            // Only valid if 1st tap is neither off nor adaptive
            if( ( result.dfeTap3 != null )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.TAP_OFF )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.
                                          TAP_ADAPT ) ) {
                ret = result.dfeTap3.toString();
            } else {
                ret = "N/A";
            }
            break;
        case DFE_4TH_TAP_INDEX:
            // Only valid if 1st tap is neither off nor adaptive
            if( ( result.dfeTap4 != null )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.TAP_OFF )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.
                                          TAP_ADAPT ) ) {
                ret = result.dfeTap4.toString();
            } else {
                ret = "N/A";
            }
            break;
        case DFE_5TH_TAP_INDEX:
            // Only valid if 1st tap is neither off nor adaptive
            if( ( result.dfeTap5 != null )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.TAP_OFF )
                && ( result.dfeTap1 != TransceiverDfe1stTap.
                                          ETransceiverDfe1stTap.
                                          TAP_ADAPT ) ) {
                ret = result.dfeTap5.toString();
            } else {
                ret = "N/A";
            }
            break;
        case PHASE_STEP_INDEX:
            if( result.phase != null ) {
                // Here Integer.MIN_VALUE means "Off", not "N/A" as in the other integer columns.
                // The phase is also returned as a String, while vertical step stays an Integer.
                if( result.phase == Integer.MIN_VALUE ) {
                    ret = "Off";
                } else {
                    ret = Integer.toString( result.phase );
                }
            } else {
                ret = "N/A";
            }
            break;
        case VERTICAL_STEP_INDEX:
            if( result.verticalStep != null ) {
                // Vertical step uses the same marker as the other columns, so both a null and
                // Integer.MIN_VALUE give "N/A".
                if( result.verticalStep == Integer.MIN_VALUE ) {
                    ret = "N/A";
                } else {
                    ret = result.verticalStep;
                }
            } else {
                ret = "N/A";
            }
            break;
        case TOTAL_TESTED_BITS_INDEX:
            if( result.bitsTested != null ) {
                // The Long is returned boxed, so a numeric renderer can format the bit count.
                ret = result.bitsTested;
            } else {
                ret = "N/A";
            }
            break;
        case ERROR_BITS_INDEX:
            if( result.errorBits != null ) {
                ret = result.errorBits;
            } else {
                ret = "N/A";
            }
            break;
        case BER_INDEX:
            // ber is the only boxed field that insertResult can set to null, because its parameter
            // is a Double rather than a primitive.
            if( result.ber != null ) {
                ret = result.ber;
            } else {
                ret = "N/A";
            }
            break;
        default:
            // An unknown column does not throw. The method prints to standard output and returns
            // null, which a table shows as an empty cell.
            System.out.println( "invalid index to TransceiverTestResultTableModel" );
        }        
        return ret;
    }
}
