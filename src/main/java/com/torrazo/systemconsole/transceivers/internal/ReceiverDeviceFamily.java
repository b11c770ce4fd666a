/*
 * Describes the receiver capabilities of a transceiver channel (equalization range, DFE taps and
 * adaptive levels, ADCE, eye viewer support) and turns them into Swing combo-box models and CSV
 * report columns. The values come either from a fixed per-family table or from querying a live
 * receiver channel, and both constructors assign every final field exactly once. The combo-box
 * builders and the two report writers read only these fields. The header and each row gate their
 * columns on the same flags, so they stay aligned.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.TransceiverDfe1stTap;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class ReceiverDeviceFamily extends DeviceFamily {

    /**
     * Load pre-defined values depending on the device family
     */
    public ReceiverDeviceFamily(EDeviceFamily deviceFamily) {
        super(deviceFamily);

        // NONE means no receiver. That path sets maxEQ and maxDFE to -1, so the equalization list
        // is empty and hasDFE(tap) is false for every tap from 0 up.
        hasReceiver = deviceFamily!=EDeviceFamily.NONE;
        if (hasReceiver) {
            // defining devices and their respective capabilities

           switch (deviceFamily) {
                // These four families share one block through case fall-through: equalization 0..2
                // only, and no DFE, ADCE or eye viewer.
                case ARRIA_II_GZ:
                case ARRIA_II_GX:
                case CYCLONE_V:
                case ARRIA_V: {
                    maxEQ = 2;
                    hasDFEAdaptive = 0;
                    hasAdce = false;
                    hasDFE = false;
                    maxDFE = 0;
                    hasEyeViewer = false;
                    hasEyeViewerVertical = false;
                }
                break;

                case ARRIA_V_GZ: {
                    maxEQ = 15;
                    hasDFEAdaptive = 2;
                    hasAdce = true;
                    hasDFE = true;
                    maxDFE = 5;
                    hasEyeViewer = true;
                    hasEyeViewerVertical = true;
                }
                break;
                // STRATIX_IV has three DFE taps, so hasDFE(4) and hasDFE(5) are false and the
                // report omits those columns. It has a horizontal eye viewer but no vertical step.
                case STRATIX_IV: {
                    maxEQ = 15;
                    hasDFEAdaptive = 0;
                    hasAdce = false;
                    hasDFE = true;
                    maxDFE = 3;
                    hasEyeViewer = true;
                    hasEyeViewerVertical = false;
               }
               break;
               case STRATIX_V: {
                   maxEQ = 15;
                   hasDFEAdaptive = 2;
                   hasAdce = true;
                   hasDFE = true;
                   maxDFE = 5;
                   hasEyeViewer = true;
                   hasEyeViewerVertical = true;
               }
               break;

               case STRATIX_V_GT: {
                   maxEQ = 8;
                   hasDFEAdaptive = 0;
                   hasAdce = false;
                   hasDFE = false;
                   maxDFE = 0;
                   hasEyeViewer = true;
                   hasEyeViewerVertical = true;
               }
               break;

               // Any other family with a receiver gets zero ranges. maxEQ 0 still yields a single
               // equalization entry, 0, while maxDFE 0 rules out every tap from 1 up.
               default: {
                   maxEQ = 0;
                   hasDFEAdaptive = 0;
                   hasAdce = false;
                   hasDFE = false;
                   maxDFE = 0;
                   hasEyeViewer = false;
                   hasEyeViewerVertical = false;
               }
            }

        } else {
            maxEQ = -1;
            hasDFEAdaptive = 0;
            hasAdce = false;
            hasDFE = false;
            maxDFE = -1;
            hasEyeViewer = false;
            hasEyeViewerVertical = false;
        }
    } // ReceiverDeviceFamily


    /**
     * Load pre-defined values depending on the device service
     */
    public ReceiverDeviceFamily(ITransceiverChannelRX des) {
        super( Utility.getDeviceFamilyEnum(des) );

        hasReceiver = des != null;

        // A null channel, or an exception from hasRXReconfig, leaves this false and sends control
        // to the all-absent defaults below.
        boolean hasRXReconfig = false;
        try {
            hasRXReconfig = hasReceiver && des.hasRXReconfig();
        } catch(Exception ex) {}


        if(hasRXReconfig) {
            // Each capability is read into a local inside its own try block, so one failing query
            // falls back to its own default without losing the others. The final field is then
            // assigned once after the block, because assigning a final field in both try and catch
            // would not compile.
            boolean hasDfe;
            try {
                hasDfe = des.hasDfe();
            } catch (Exception e) {
                hasDfe=false;
            }
            hasDFE = hasDfe;

            int dfeAdaptiveMode = 0;
            try {
                dfeAdaptiveMode = des.hasDfeAdaptive();
            } catch (Exception e_) {}
            hasDFEAdaptive = dfeAdaptiveMode;
            boolean adcePresent = false;
            try {
                adcePresent = des.hasAdce();
            } catch (Exception e_) {}
            hasAdce = adcePresent;

            // -1 marks the tap count as unknown when the query fails. A null getDfe() result also
            // ends here, through the caught exception.
            int dfeMaxTaps = -1;
            try {
                dfeMaxTaps = des.getDfe().getMaxTaps();
            } catch (Exception e_) {}
            maxDFE = dfeMaxTaps;

            int eqMax = -1;
            try {
                eqMax = des.getRxEqctrlMax();
            } catch (Exception e) {}
            maxEQ = eqMax;
            boolean eyeViewerPresent = false;
            try {
                eyeViewerPresent = des.hasEyeViewer();
            } catch (Exception e_) {}
            hasEyeViewer = eyeViewerPresent;
            boolean eyeViewerVerticalPresent = false;
            try {
                eyeViewerVerticalPresent = des.hasEyeViewerVertical();
            } catch (Exception e_) {}
            hasEyeViewerVertical = eyeViewerVerticalPresent;
        } else {
            hasDFEAdaptive = 0;
            hasAdce = false;
            maxEQ = -1;
            hasDFE = false;
            maxDFE = -1;
            hasEyeViewer = false;
            hasEyeViewerVertical = false;
        }

    } // ReceiverDeviceFamily


    public int getDfeCount() {
        return maxDFE;
    }

    /**
     * 1st - 5th taps
     */
    public boolean hasDFE(int tap) {
        // A tap counts as present when the family has DFE and the tap number does not exceed the
        // tap count. With maxDFE 3, taps 1 to 3 are true and taps 4 and 5 are false.
        return hasDFE && tap <= getDfeCount();
    }

    public boolean hasEyeQ() {return hasEyeViewer;}

    public boolean hasEyeQVerticalStep() { return hasEyeViewerVertical;}

    public boolean hasADCE() {return hasAdce;}


    public ComboBoxModel getEqualizationControlComboBoxModel() {
        // The anonymous ArrayList subclass fills itself in an instance initializer that reads this
        // object's fields. With ADCE, the adaptive equalization modes come first, followed by the
        // integers 0 through maxEQ inclusive. So maxEQ 15 gives 16 numeric entries and maxEQ -1
        // gives none.
        ComboBoxModel cbm = new DefaultComboBoxModel(
                new ArrayList<Object>() {
                    {
                        if(hasAdce) {
                            for (ETransceiverEqualizationMode mode : ETransceiverEqualizationMode.getAllowedNonManualValues()) {
                                add(mode);
                            }
                        }
                        for(int i=0; i<=maxEQ; ++i) {
                            add(i);
                        }
                    }
                }.toArray()
        );
        return cbm;
    }

    public ComboBoxModel getDFEModeComboBoxModel() {
        ComboBoxModel cbm = new DefaultComboBoxModel(
                new ArrayList<Object>() {
                    {
                        add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF);
                        add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_MANUAL);
                        // OFF and MANUAL are always offered, and the adaptive level works as a
                        // ladder: 1 adds ADAPT, and 2 also adds ONE_TIME ahead of it.
                        int mode = hasDfeAdaptiveMode();
                        if(mode > 1) {
                            add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME);
                        }
                        if(mode > 0) {
                            add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT);
                        }
                    }
                }.toArray());
        return cbm;
    }

    public ComboBoxModel getDFE1stTapValueComboBoxModel(int adaptiveMode) {
        // The requested mode is capped at the device level, so asking for 2 on a level-1 device
        // lists OFF and ADAPT but not ONE_TIME. A negative request is not raised and also drops
        // OFF.
        if(adaptiveMode > hasDfeAdaptiveMode()) {
            adaptiveMode = hasDfeAdaptiveMode();
        }
        final int mode = adaptiveMode;// captured by the anonymous list below
        ComboBoxModel cbm = new DefaultComboBoxModel(
                new ArrayList<Object>() {
                    {
                        if(mode >= 0 ) {add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_OFF);}
                        if(mode > 0) {add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ADAPT);}
                        if(mode > 1) {add(TransceiverDfe1stTap.ETransceiverDfe1stTap.TAP_ONE_TIME);}

                        // The numeric range follows the device level, not the capped request: any
                        // adaptive support widens it from 0..7 to 0..15. Only enum constants whose
                        // toInt falls in that range are listed.
                        int maxDFE1stTap = (hasDfeAdaptiveMode() > 0) ? 15 : 7;
                        for (TransceiverDfe1stTap.ETransceiverDfe1stTap v : TransceiverDfe1stTap.ETransceiverDfe1stTap.values()) {
                            if( (v.toInt() >=0) && (v.toInt() <= maxDFE1stTap)) {
                                add(v);
                            }
                        }
                    }
                }.toArray());
        return cbm;
    }

    public int hasDfeAdaptiveMode() {return hasDFEAdaptive;}

    @Override
    public boolean hasRBC() {
        // Only the STRATIX_IV rule-based-checking configuration reports RBC support.
        return super.getRbcConfiguration() == ERbcConfiguration.STRATIX_IV;
    }

    public void writeReportHeader(FileWriter out) throws IOException{
        // Every column, the first included, is written as separator then name, so this line
        // continues columns the caller has already written. The column set and order must match
        // writeTestCaseToReport.
        out.write(CSV_SEPARATOR_TEXT);
        out.write(EReportColumnHeader.DC_GAIN.toString());
        out.write(CSV_SEPARATOR_TEXT);
        out.write(EReportColumnHeader.EQUALIZATION_CONTROL.toString());
        if(hasDFE(1)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(EReportColumnHeader.DFE_1ST_TAP.toString());
        }
        if(hasDFE(2)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(EReportColumnHeader.DFE_2ND_TAP.toString());
        }
        if(hasDFE(3)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(EReportColumnHeader.DFE_3RD_TAP.toString());
        }
        if(hasDFE(4)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(EReportColumnHeader.DFE_4TH_TAP.toString());
        }
        if(hasDFE(5)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(EReportColumnHeader.DFE_5TH_TAP.toString());
        }
        if(hasEyeViewer) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write("Eye Width");
        }
        if(hasEyeViewerVertical) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write("Eye Height");
        }
        // Eye Opening and UI depend only on the horizontal eye viewer, not on the vertical step.
        if(hasEyeViewer) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write("Eye Opening");
        }
        if(hasEyeViewer) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write("UI");
        }
        out.write(CSV_NEWLINE_TEXT);
    }

    public void writeTestCaseToReport(FileWriter out, EyeSweepPanelEyeQObserver.DatasetObject datasetObject) throws IOException {
        // Settings come from the dataset's initial test case. Tap getters run only for taps that
        // hasDFE reports, so a three-tap device never reads its fourth or fifth tap.
        ITransceiverTestCase testCase = datasetObject.getInitialTestCase();
        out.write(CSV_SEPARATOR_TEXT);
        out.write(String.valueOf(testCase.getDcGain()));
        out.write(CSV_SEPARATOR_TEXT);
        out.write(String.valueOf(testCase.getEqCtrl()));
        if(hasDFE(1)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(testCase.getDfe1stTap().toString());
        }
        if(hasDFE(2)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(testCase.getDfe2ndTap().toString());
        }
        if(hasDFE(3)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(testCase.getDfe3rdTap().toString());
        }
        if(hasDFE(4)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(testCase.getDfe4thTap().toString());
        }
        if(hasDFE(5)) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(testCase.getDfe5thTap().toString());
        }
        if(hasEyeViewer) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(datasetObject.getEyeWidthString());
        }
        if(hasEyeViewerVertical) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(datasetObject.getEyeHeightString());
        }
        if (hasEyeViewer) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(datasetObject.getEyeOpeningPicosecondsString());
        }
        if (hasEyeViewer) {
            out.write(CSV_SEPARATOR_TEXT);
            out.write(datasetObject.getEyeOpeningUiString());
        }
        out.write(CSV_NEWLINE_TEXT);
    }

    private final boolean hasReceiver;
    /**
     * Adaptive DFE level as the combo-box builders read it: 0 none, 1 adapt, 2 adapt plus
     * one-time.
     */
    private final int hasDFEAdaptive;
    /**
     * Highest equalization setting, inclusive; -1 when there is no receiver or the query failed.
     */
    private final int maxEQ;
    private final int maxDFE;
    private final boolean hasDFE;
    private final boolean hasEyeViewer;
    private final boolean hasEyeViewerVertical;
    private final boolean hasAdce;
}
