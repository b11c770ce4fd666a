/*
 * Swing panel that edits a RunLengthController's run-length settings: a time limit with its unit,
 * a maximum count of tested bits, and error-rate limits with a start threshold and optional below
 * and exceeds bounds. Values flow out of the controller in initializeGuiElements, which fills the
 * checkboxes, the unit combo box and the paired value and exponent text fields, and then
 * syncWithController sets which widgets are enabled. Edits flow back through listeners. Checkbox
 * and combo changes call the matching setter at once, while text fields are parsed on Enter or
 * focus loss and reset to the controller's value when parsing or the setter fails. The panel
 * observes the controller, so each notification runs the load and enable steps again.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Panel and Observer in one: the widgets write into the controller held in rlc, and update() pulls
 * the controller's state back into the widgets. Both directions use the same getters and setters,
 * so a field that is added needs a load line, an enable rule, a listener and a reset path.
 */
public class RunConditions extends JPanel implements Observer {
    /**
     * Creates new form RunConditions
     */
    public RunConditions() {
        // Builds the widgets only. No controller is set, so rlc stays null, no values are loaded,
        // the panel is not registered as an observer, and the unit combo box keeps the empty model
        // it was created with.
        initComponents();

    }

    /**
     * Full constructor. Order matters: the widgets must exist before the combo model is set, the
     * model must hold every unit before a unit can be selected from it, and values must be loaded
     * before the panel starts listening.
     */
    public RunConditions(RunLengthController rlc) {
        // Assigned before initComponents, although initComponents itself never reads rlc.
        this.rlc = rlc;

        // Creates the widgets and attaches their listeners. From here on any programmatic change
        // of selection reaches the handlers below.
        initComponents();

        // init the eTimeUnit combobox
        timeLimitUnitComboBox.setModel(new DefaultComboBoxModel<ETimeUnit>(ETimeUnit.values()));

        // First load. valuesLoaded is still false, so the load runs even when the controller is
        // locked.
        initializeGuiElements();

        // Registered last, so no notification can arrive before the widgets exist and hold the
        // controller's values.
        this.rlc.addObserver(this);

    }

    /**
     * Copies every value from the controller into the widgets. Once the first load is done, nothing
     * is copied while the controller is locked, and the widgets keep whatever they last showed.
     */
    private void initializeGuiElements() {
        // After the first load, locked skips syncWithController too, and update() applies the
        // lock's disabling.
        if (!valuesLoaded || !rlc.isSettingsLocked()) {
            // setSelected fires the checkbox item listeners when the selection actually changes,
            // so a load can pass the just-read value back to the matching controller setter. No
            // event fires when the state already matches.
            timeLimitCheckBox.setSelected(rlc.isTimeLimitOn());
            maxTestedBitsCheckBox.setSelected(rlc.isMaxBitsOn());
            errorRateLimitCheckBox.setSelected(rlc.isErrorRateLimitOn());
            bitErrorRateBelowCheckbox.setSelected(rlc.isErrorRateLimitBelowOn());
            bitErrorRateExceedsCheckbox.setSelected(rlc.isErrorRateLimitExceedsOn());

            // Doubles are shown in Double.toString form, so 5 becomes "5.0" and 0.000001 becomes
            // "1.0E-6". Both parse back through Double.valueOf in the focus and Enter handlers.
            // setText fires neither action nor focus events, so loading text does not write it
            // back.
            timeLimitTextField.setText(Double.toString(rlc.getTimeLimit()));
            // JComboBox only selects an item its model contains, which is why the constructor
            // installs the full unit list before this call. A selection change fires the combo
            // item listener, which calls setTimeLimitUnit.
            timeLimitUnitComboBox.setSelectedItem(rlc.getTimeLimitUnit());
            maximumTestedBitsTextField.setText(Double.toString(rlc.getMaximumTestedBits()));
            // Exponents are ints and are shown without a decimal point, e.g. "3", matching the
            // Integer.valueOf parse used when they are read back.
            maximumTestedBitsExponentTextField.setText(Integer.toString(rlc.getMaximumTestedBitsExponent()));
            minimumBitsBeforeCheckTextField.setText(Double.toString(rlc.getStartCheckingAfterBits()));
            minimumBitsBeforeCheckExponentTextField.setText(Integer.toString(rlc.getStartCheckingAfterBitsExponent()));
            bitErrorRateBelowTextField.setText(Double.toString(rlc.getErrorRateBelow()));
            bitErrorRateBelowExponentTextField.setText(Integer.toString(rlc.getErrorRateBelowExponent()));
            bitErrorRateExceedsTextField.setText(Double.toString(rlc.getErrorRateExceeds()));
            bitErrorRateExceedsExponentTextField.setText(Integer.toString(rlc.getErrorRateExceedsExponent()));

            // The enabled state is set only after every value is written, so it reflects the flags
            // just loaded.
            syncWithController();
            // Set only after a completed load. From then on, a lock makes later loads skip.
            valuesLoaded = true;
        }
    }

    /**
     * Sets enabled flags only and never touches values. While locked, it disables every direct
     * child of the panel. Otherwise it first enables all of them and then disables the inputs
     * whose feature is off, so a field switched back on regains its enabled state on the next
     * sync.
     */
    private void syncWithController() {
        if (rlc.isSettingsLocked()) {
            // The loop reaches every widget, because GroupLayout adds all of them straight to this
            // panel. Labels are disabled too, including runLengthLabel.
            for (int i = 0; i < this.getComponentCount(); i++) {
                this.getComponent(i).setEnabled(false);
            }
        } else {
            // Enable everything first so the rules below only ever have to switch widgets off.
            // This includes the feature checkboxes themselves, which stay usable so a feature can
            // be turned back on.
            for (int i = 0; i < this.getComponentCount(); i++) {
                this.getComponent(i).setEnabled(true);
            }

            // The time-limit checkbox stays enabled. Only its value field and unit selector follow
            // it.
            if (!rlc.isTimeLimitOn()) {
                timeLimitTextField.setEnabled(false);
                timeLimitUnitComboBox.setEnabled(false);
            }

            // Disables the value field, its exponent field and both of their labels when the
            // maximum-bits limit is off.
            if (!rlc.isMaxBitsOn()) {
                maximumTestedBitsTextField.setEnabled(false);
                jLabel1.setEnabled(false);
                maximumTestedBitsExponentTextField.setEnabled(false);
                jLabel2.setEnabled(false);
            }

            // A bound is editable only if the master error-rate switch and its own switch are both
            // on. Example: master on, below off, exceeds on gives disabled below fields, while the
            // exceeds fields and the start-checking fields stay enabled.
            if (!rlc.isErrorRateLimitOn() || !rlc.isErrorRateLimitBelowOn()) {
                bitErrorRateBelowTextField.setEnabled(false);
                jLabel5.setEnabled(false);
                bitErrorRateBelowExponentTextField.setEnabled(false);
            }

            // Same two-switch rule for the exceeds bound, judged separately from the below bound.
            if (!rlc.isErrorRateLimitOn() || !rlc.isErrorRateLimitExceedsOn()) {
                bitErrorRateExceedsTextField.setEnabled(false);
                jLabel8.setEnabled(false);
                bitErrorRateExceedsExponentTextField.setEnabled(false);
            }

            // With the master switch off, the start-checking threshold and both sub-checkboxes are
            // disabled as well. Their checked state is left untouched, so it returns unchanged
            // when the master switch goes back on.
            if (!rlc.isErrorRateLimitOn()) {
                minimumBitsBeforeCheckTextField.setEnabled(false);
                jLabel3.setEnabled(false);
                minimumBitsBeforeCheckExponentTextField.setEnabled(false);
                jLabel4.setEnabled(false);

                // The sub-checkboxes are disabled here, after the rules above have already
                // disabled their fields, so the whole error-rate group ends greyed out.
                bitErrorRateBelowCheckbox.setEnabled(false);
                bitErrorRateExceedsCheckbox.setEnabled(false);
            }
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Widgets are created first and configured afterwards. The layout at the end adds each of
        // them to the panel exactly once.
        runLengthLabel = new JLabel();
        timeLimitCheckBox = new JCheckBox();
        maxTestedBitsCheckBox = new JCheckBox();
        errorRateLimitCheckBox = new JCheckBox();
        timeLimitTextField = new JTextField();
        timeLimitUnitComboBox = new JComboBox<>();
        maximumTestedBitsTextField = new JTextField();
        jLabel1 = new JLabel();
        maximumTestedBitsExponentTextField = new JTextField();
        jLabel2 = new JLabel();
        minimumBitsBeforeCheckTextField = new JTextField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        minimumBitsBeforeCheckExponentTextField = new JTextField();
        bitErrorRateBelowCheckbox = new JCheckBox();
        bitErrorRateBelowTextField = new JTextField();
        jLabel5 = new JLabel();
        bitErrorRateBelowExponentTextField = new JTextField();
        bitErrorRateExceedsCheckbox = new JCheckBox();
        bitErrorRateExceedsTextField = new JTextField();
        jLabel8 = new JLabel();
        bitErrorRateExceedsExponentTextField = new JTextField();

        runLengthLabel.setText("Run length:");

        timeLimitCheckBox.setText("Time limit:");
        // Each anonymous listener only forwards to a private handler further down, so all
        // behaviour lives in those handlers.
        timeLimitCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                timeLimitCheckBoxItemStateChanged(evt);
            }

        });

        maxTestedBitsCheckBox.setText("Maximum tested bits:");
        maxTestedBitsCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                maxTestedBitsCheckBoxItemStateChanged(evt);
            }

        });

        errorRateLimitCheckBox.setText("Error rate limit:   Start checking after:");
        errorRateLimitCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                errorRateLimitCheckBoxItemStateChanged(evt);
            }

        });

        // Every text field gets two listeners that run the same parse-and-set logic. Enter goes
        // through actionPerformed and also moves focus to the next field, and focus loss goes
        // through focusLost, so leaving a field by mouse or Tab still commits its text.
        timeLimitTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                timeLimitTextFieldActionPerformed(evt);
            }

        });

        timeLimitTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                timeLimitTextFieldFocusLost(evt);
            }

        });

        // The handler does not check the state change, so it runs for both the deselected old item
        // and the selected new one.
        timeLimitUnitComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                timeLimitUnitComboBoxItemStateChanged(evt);
            }

        });

        maximumTestedBitsTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                maximumTestedBitsTextFieldActionPerformed(evt);
            }

        });

        maximumTestedBitsTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                maximumTestedBitsTextFieldFocusLost(evt);
            }

        });

        // Label placed between a value field and its exponent field. jLabel3, jLabel5 and jLabel8
        // repeat it for the other three rows.
        jLabel1.setText("x \u0031\u0045");

        maximumTestedBitsExponentTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                maximumTestedBitsExponentTextFieldActionPerformed(evt);
            }

        });

        maximumTestedBitsExponentTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                maximumTestedBitsExponentTextFieldFocusLost(evt);
            }

        });

        // Unit label after the exponent field in the maximum-bits row, as jLabel4 is for the
        // start-checking row.
        jLabel2.setText("bits");

        minimumBitsBeforeCheckTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                minimumBitsBeforeCheckTextFieldActionPerformed(evt);
            }

        });

        minimumBitsBeforeCheckTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                minimumBitsBeforeCheckTextFieldFocusLost(evt);
            }

        });

        jLabel3.setText("x \u0031\u0045");

        jLabel4.setText("bits");

        minimumBitsBeforeCheckExponentTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                minimumBitsBeforeCheckExponentTextFieldActionPerformed(evt);
            }

        });

        minimumBitsBeforeCheckExponentTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                minimumBitsBeforeCheckExponentTextFieldFocusLost(evt);
            }

        });

        // Sub-options of the error-rate limit. The layout indents both by 21 pixels under
        // errorRateLimitCheckBox.
        bitErrorRateBelowCheckbox.setText("Bit error rate achieves below:");
        bitErrorRateBelowCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                bitErrorRateBelowCheckboxItemStateChanged(evt);
            }

        });

        bitErrorRateBelowTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bitErrorRateBelowTextFieldActionPerformed(evt);
            }

        });

        bitErrorRateBelowTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                bitErrorRateBelowTextFieldFocusLost(evt);
            }

        });

        jLabel5.setText("x \u0031\u0045");

        bitErrorRateBelowExponentTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bitErrorRateBelowExponentTextFieldActionPerformed(evt);
            }

        });

        bitErrorRateBelowExponentTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                bitErrorRateBelowExponentTextFieldFocusLost(evt);
            }

        });

        bitErrorRateExceedsCheckbox.setText("Bit error rate exceeds:");
        bitErrorRateExceedsCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                bitErrorRateExceedsCheckboxItemStateChanged(evt);
            }

        });

        bitErrorRateExceedsTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bitErrorRateExceedsTextFieldActionPerformed(evt);
            }

        });

        bitErrorRateExceedsTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                bitErrorRateExceedsTextFieldFocusLost(evt);
            }

        });

        jLabel8.setText("x \u0031\u0045");

        bitErrorRateExceedsExponentTextField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                bitErrorRateExceedsExponentTextFieldActionPerformed(evt);
            }

        });

        bitErrorRateExceedsExponentTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                bitErrorRateExceedsExponentTextFieldFocusLost(evt);
            }

        });

        // GroupLayout adds each component to this panel, which makes it a direct child reached by
        // the enable loops in syncWithController.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Columns from left to right: the run-length label, the checkboxes, the value fields
        // (preferred width 72), the exponent labels and fields (63, with the unit combo at 102),
        // and the unit labels. Every field may grow up to Short.MAX_VALUE.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(runLengthLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(errorRateLimitCheckBox)
                    .addComponent(maxTestedBitsCheckBox)
                    .addComponent(timeLimitCheckBox)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(21, 21, 21)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(bitErrorRateBelowCheckbox)
                            .addComponent(bitErrorRateExceedsCheckbox))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bitErrorRateExceedsTextField, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
                    .addComponent(minimumBitsBeforeCheckTextField, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
                    .addComponent(maximumTestedBitsTextField, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
                    .addComponent(timeLimitTextField, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE)
                    .addComponent(bitErrorRateBelowTextField, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 72, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel8)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bitErrorRateExceedsExponentTextField, GroupLayout.DEFAULT_SIZE, 63, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bitErrorRateBelowExponentTextField, GroupLayout.DEFAULT_SIZE, 63, Short.MAX_VALUE))
                    .addComponent(timeLimitUnitComboBox, 0, 102, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel3)
                            .addComponent(jLabel1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(minimumBitsBeforeCheckExponentTextField, GroupLayout.DEFAULT_SIZE, 63, Short.MAX_VALUE)
                            .addComponent(maximumTestedBitsExponentTextField, GroupLayout.DEFAULT_SIZE, 63, Short.MAX_VALUE))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(jLabel2))
                .addContainerGap())
        );
        // Five rows in the order time limit, maximum bits, error-rate start, below, exceeds, each
        // aligned on its text baseline. The final container gap can grow without limit, so extra
        // height collects at the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(runLengthLabel)
                    .addComponent(timeLimitCheckBox)
                    .addComponent(timeLimitTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(timeLimitUnitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(maxTestedBitsCheckBox)
                    .addComponent(maximumTestedBitsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(maximumTestedBitsExponentTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(errorRateLimitCheckBox)
                    .addComponent(minimumBitsBeforeCheckTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(minimumBitsBeforeCheckExponentTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(bitErrorRateBelowCheckbox)
                    .addComponent(bitErrorRateBelowTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5)
                    .addComponent(bitErrorRateBelowExponentTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(bitErrorRateExceedsCheckbox)
                    .addComponent(bitErrorRateExceedsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel8)
                    .addComponent(bitErrorRateExceedsExponentTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Checkbox handlers pass true for SELECTED and false for DESELECTED. They never change enabled
     * states themselves, so the dependent fields follow only when syncWithController runs again
     * through update().
     */
    private void timeLimitCheckBoxItemStateChanged(ItemEvent evt) {
        try {
            // Any exception from the setter is printed, and the checkbox keeps its new state even
            // though the controller may not have taken it.
            rlc.setTimeLimitOn(evt.getStateChange() == ItemEvent.SELECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void maxTestedBitsCheckBoxItemStateChanged(ItemEvent evt) {
        try {
            rlc.setMaxBitsOn(evt.getStateChange() == ItemEvent.SELECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Master error-rate switch. Only the controller flag changes here. The start-checking and
     * bound widgets follow it on the next syncWithController.
     */
    private void errorRateLimitCheckBoxItemStateChanged(ItemEvent evt) {
        try {
            rlc.setErrorRateLimitOn(evt.getStateChange() == ItemEvent.SELECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bitErrorRateBelowCheckboxItemStateChanged(ItemEvent evt) {
        try {
            rlc.setErrorRateLimitBelowOn(evt.getStateChange() == ItemEvent.SELECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bitErrorRateExceedsCheckboxItemStateChanged(ItemEvent evt) {
        try {
            rlc.setErrorRateLimitExceedsOn(evt.getStateChange() == ItemEvent.SELECTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switching from unit A to unit B fires a DESELECTED event for A and then a SELECTED event for
     * B. The controller therefore receives setTimeLimitUnit(A) and then setTimeLimitUnit(B), and
     * ends on B.
     */
    private void timeLimitUnitComboBoxItemStateChanged(ItemEvent evt) {
        try {
            // The cast holds because the combo box model only ever contains ETimeUnit values.
            rlc.setTimeLimitUnit((ETimeUnit)evt.getItem());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits the time-limit text when focus leaves the field. The same body appears for each
     * value field below, with only the field, the setter and the getter changed.
     */
    private void timeLimitTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = timeLimitTextField.getText();
            // Double.valueOf trims surrounding whitespace and accepts forms such as "1e3", "NaN"
            // and "Infinity". Empty or non-numeric text throws NumberFormatException, and the
            // catch block handles it.
            double timeLimit = Double.valueOf(text);
            // If the setter throws, the catch block also runs, so the field falls back to whatever
            // value the controller still holds.
            rlc.setTimeLimit(timeLimit);
        } catch (Exception e) {
            // in case of error, reset text to original value
            timeLimitTextField.setText(Double.toString(rlc.getTimeLimit()));
        }
    }

    /**
     * Same commit for the maximum-bits value field. Its exponent is committed separately, so
     * changing both takes two commits.
     */
    private void maximumTestedBitsTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = maximumTestedBitsTextField.getText();
            double bits = Double.valueOf(text);
            rlc.setMaximumTestedBits(bits);
        } catch (Exception e) {
            // in case of error, reset text to original value
            maximumTestedBitsTextField.setText(Double.toString(rlc.getMaximumTestedBits()));
        }
    }

    /**
     * Exponent fields parse with Integer.valueOf, which rejects "2.0", " 2" and "" alike. Each of
     * those inputs restores the controller's current exponent.
     */
    private void maximumTestedBitsExponentTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = maximumTestedBitsExponentTextField.getText();
            // The parsed Integer is unboxed into the int the setter takes.
            int exponent = Integer.valueOf(text);
            rlc.setMaximumTestedBitsExponent(exponent);
        } catch (Exception e) {
            // in case of error, reset text to original value
            maximumTestedBitsExponentTextField.setText(Integer.toString(rlc.getMaximumTestedBitsExponent()));
        }
    }

    /**
     * Same commit for the start-checking threshold value, paired with its own exponent field.
     */
    private void minimumBitsBeforeCheckTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = minimumBitsBeforeCheckTextField.getText();
            double bits = Double.valueOf(text);
            rlc.setStartCheckingAfterBits(bits);
        } catch (Exception e) {
            // in case of error, reset text to original value
            minimumBitsBeforeCheckTextField.setText(Double.toString(rlc.getStartCheckingAfterBits()));
        }
    }

    private void minimumBitsBeforeCheckExponentTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = minimumBitsBeforeCheckExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setStartCheckingAfterBitsExponent(exponent);
        } catch (Exception e) {
            // in case of error, reset text to original value
            minimumBitsBeforeCheckExponentTextField.setText(Integer.toString(rlc.getStartCheckingAfterBitsExponent()));
        }
    }

    /**
     * Same commit for the below bound. The local is named bits but holds the rate value passed to
     * setErrorRateBelow.
     */
    private void bitErrorRateBelowTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = bitErrorRateBelowTextField.getText();
            double bits = Double.valueOf(text);
            rlc.setErrorRateBelow(bits);
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateBelowTextField.setText(Double.toString(rlc.getErrorRateBelow()));
        }
    }

    private void bitErrorRateBelowExponentTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = bitErrorRateBelowExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setErrorRateBelowExponent(exponent);
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateBelowExponentTextField.setText(Integer.toString(rlc.getErrorRateBelowExponent()));
        }
    }

    /**
     * Same commit for the exceeds bound value.
     */
    private void bitErrorRateExceedsTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = bitErrorRateExceedsTextField.getText();
            double units = Double.valueOf(text);
            rlc.setErrorRateExceeds(units);
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateExceedsTextField.setText(Double.toString(rlc.getErrorRateExceeds()));
        }
    }

    private void bitErrorRateExceedsExponentTextFieldFocusLost(FocusEvent evt) {
        try {
            String text = bitErrorRateExceedsExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setErrorRateExceedsExponent(exponent);
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateExceedsExponentTextField.setText(Integer.toString(rlc.getErrorRateExceedsExponent()));
        }
    }

    /**
     * Enter handler. It commits like the focus-lost handler and then moves focus on. Moving focus
     * makes this field lose focus, so its focus-lost handler parses and sets the same value a
     * second time.
     */
    private void timeLimitTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = timeLimitTextField.getText();
            double timeLimit = Double.valueOf(text);
            rlc.setTimeLimit(timeLimit);
            // Focus moves only after a successful parse and set. On failure the text is reset and
            // focus stays in this field.
            maximumTestedBitsTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            timeLimitTextField.setText(Double.toString(rlc.getTimeLimit()));
        }
    }

    /**
     * Enter in the maximum-bits value field commits it and moves to that row's exponent field.
     */
    private void maximumTestedBitsTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = maximumTestedBitsTextField.getText();
            double bits = Double.valueOf(text);
            rlc.setMaximumTestedBits(bits);
            maximumTestedBitsExponentTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            maximumTestedBitsTextField.setText(Double.toString(rlc.getMaximumTestedBits()));
        }
    }

    /**
     * Enter in the maximum-bits exponent field commits it and moves down to the start-checking
     * row.
     */
    private void maximumTestedBitsExponentTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = maximumTestedBitsExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setMaximumTestedBitsExponent(exponent);
            minimumBitsBeforeCheckTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            maximumTestedBitsExponentTextField.setText(Integer.toString(rlc.getMaximumTestedBitsExponent()));
        }
    }

    /**
     * Enter in the start-checking value field commits it and moves to its exponent field.
     */
    private void minimumBitsBeforeCheckTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = minimumBitsBeforeCheckTextField.getText();
            double bits = Double.valueOf(text);
            rlc.setStartCheckingAfterBits(bits);
            minimumBitsBeforeCheckExponentTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            minimumBitsBeforeCheckTextField.setText(Double.toString(rlc.getStartCheckingAfterBits()));
        }
    }

    /**
     * Enter in the start-checking exponent field commits it and moves to the below-bound row.
     */
    private void minimumBitsBeforeCheckExponentTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = minimumBitsBeforeCheckExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setStartCheckingAfterBitsExponent(exponent);
            bitErrorRateBelowTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            minimumBitsBeforeCheckExponentTextField.setText(Integer.toString(rlc.getStartCheckingAfterBitsExponent()));
        }
    }

    /**
     * Enter in the below-bound value field commits it and moves to its exponent field.
     */
    private void bitErrorRateBelowTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = bitErrorRateBelowTextField.getText();
            double bits = Double.valueOf(text);
            rlc.setErrorRateBelow(bits);
            bitErrorRateBelowExponentTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateBelowTextField.setText(Double.toString(rlc.getErrorRateBelow()));
        }
    }

    /**
     * Enter in the below-bound exponent field commits it and moves to the exceeds-bound row.
     */
    private void bitErrorRateBelowExponentTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = bitErrorRateBelowExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setErrorRateBelowExponent(exponent);
            bitErrorRateExceedsTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateBelowExponentTextField.setText(Integer.toString(rlc.getErrorRateBelowExponent()));
        }
    }

    /**
     * Enter in the exceeds-bound value field commits it and moves to its exponent field.
     */
    private void bitErrorRateExceedsTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = bitErrorRateExceedsTextField.getText();
            double units = Double.valueOf(text);
            rlc.setErrorRateExceeds(units);
            bitErrorRateExceedsExponentTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateExceedsTextField.setText(Double.toString(rlc.getErrorRateExceeds()));
        }
    }

    /**
     * Last step of the Enter chain: time limit, maximum bits and its exponent, start checking and
     * its exponent, below and its exponent, exceeds and its exponent, then back to the time limit.
     */
    private void bitErrorRateExceedsExponentTextFieldActionPerformed(ActionEvent evt) {
        try {
            String text = bitErrorRateExceedsExponentTextField.getText();
            int exponent = Integer.valueOf(text);
            rlc.setErrorRateExceedsExponent(exponent);
            // Wraps focus back to the first field, so pressing Enter repeatedly cycles through all
            // nine text fields.
            timeLimitTextField.requestFocus();
        } catch (Exception e) {
            // in case of error, reset text to original value
            bitErrorRateExceedsExponentTextField.setText(Integer.toString(rlc.getErrorRateExceedsExponent()));
        }
    }

    /**
     * Source and sink of every value shown. It is null when the no-argument constructor is used.
     */
    private RunLengthController rlc;

    /**
     * False until the first load completes. After that, initializeGuiElements reloads only while
     * the controller is unlocked.
     */
    private boolean valuesLoaded;

    // Variables declaration
    private JCheckBox bitErrorRateBelowCheckbox;

    /**
     * Each numeric setting is edited as a value field plus an integer exponent field, and each
     * field is parsed and committed on its own.
     */
    private JTextField bitErrorRateBelowExponentTextField;

    private JTextField bitErrorRateBelowTextField;

    private JCheckBox bitErrorRateExceedsCheckbox;

    private JTextField bitErrorRateExceedsExponentTextField;

    private JTextField bitErrorRateExceedsTextField;

    private JCheckBox errorRateLimitCheckBox;

    private JLabel jLabel1;

    private JLabel jLabel2;

    private JLabel jLabel3;

    private JLabel jLabel4;

    private JLabel jLabel5;

    private JLabel jLabel8;

    private JCheckBox maxTestedBitsCheckBox;

    private JTextField maximumTestedBitsExponentTextField;

    private JTextField maximumTestedBitsTextField;

    private JTextField minimumBitsBeforeCheckExponentTextField;

    private JTextField minimumBitsBeforeCheckTextField;

    private JLabel runLengthLabel;

    private JCheckBox timeLimitCheckBox;

    private JTextField timeLimitTextField;

    /**
     * Typed to ETimeUnit, which the unit handler's cast depends on. Its items come only from the
     * model set in the full constructor.
     */
    private JComboBox<ETimeUnit> timeLimitUnitComboBox;

    // End of variables declaration

    @Override
    public void update(Observable o, Object arg) {
        // Runs on any notification from the controller. The Observable and its argument are
        // ignored, so every change triggers a full reload attempt.
        initializeGuiElements();
        // Runs even when the load above was skipped because of the lock, so locking still greys
        // out the whole panel. When the load did run, this repeats the sync it already performed,
        // which only sets the same enabled flags again.
        syncWithController();
    }


}
