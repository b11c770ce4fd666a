/*
 * Keeps the run-length settings widgets of an eye sweep panel in step with a RunLengthController
 * in both directions. Anonymous check box, combo box and text field callbacks push each user edit
 * into a controller setter, parsing text with Double.valueOf or Integer.valueOf. Going the other
 * way, the observer registers with the controller, and onPropertyChange enables or disables every
 * widget according to the controller's lock. When unlocked, it reloads the widget values through
 * postInitialization and then greys out the fields whose governing check box is off.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;

/**
 * This class observes a run length controller and updates the eye sweep panel accordingly.
 */
public class EyeSweepPanelRunLengthObserver extends EyeSweepPanelObserver{

    /**
     * Shared by every callback and refresh; it must be set before initialize() runs, because the
     * hooks dereference it.
     */
    private RunLengthController rlc;

    private javax.swing.JCheckBox timeLimitCheckBox;
    private javax.swing.JTextField timeLimitTextField;
    private javax.swing.JComboBox timeLimitUnitComboBox;
    private javax.swing.JCheckBox maxTestedBitsCheckBox;
    private javax.swing.JTextField maximumTestedBitsTextField;
    /**
     * The numbered labels are looked up from the component map and are only ever enabled or
     * disabled, never written to.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JTextField maximumTestedBitsExponentTextField;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JCheckBox errorRateLimitCheckBox;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JTextField minimumBitsBeforeCheckTextField;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JTextField minimumBitsBeforeCheckExponentTextField;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JCheckBox bitErrorRateBelowCheckbox;
    private javax.swing.JTextField bitErrorRateBelowTextField;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JTextField bitErrorRateBelowExponentTextField;
    private javax.swing.JCheckBox bitErrorRateExceedsCheckbox;
    private javax.swing.JTextField bitErrorRateExceedsTextField;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JTextField bitErrorRateExceedsExponentTextField;
	
	/**
	 * The controller is stored before initialize(), so any hook that initialize() runs can already
	 * reach it.
	 */
	public EyeSweepPanelRunLengthObserver(EyeSweepPanel esp, RunLengthController rlc) {
		super(esp);
		this.rlc = rlc;
		initialize();
	}

	// Register for change notifications from the run length controller
	@Override
	void preInitialization() {
		rlc.addObserver(this);
	}

	/**
	 * Every EComponentID used here must map to a component of the cast type: a wrong type throws
	 * ClassCastException here, and a missing key leaves a null field that later enable or refresh
	 * calls dereference.
	 */
	@Override
	void initializeMemberVariables(Map<EComponentID, Component> m) {
        timeLimitCheckBox = (javax.swing.JCheckBox) m.get(EComponentID.TIME_LIMIT_CHECK_BOX);
        timeLimitTextField = (javax.swing.JTextField) m.get(EComponentID.TIME_LIMIT_TEXT_FIELD);
        timeLimitUnitComboBox = (javax.swing.JComboBox) m.get(EComponentID.TIME_LIMIT_COMBO_BOX);
        maxTestedBitsCheckBox = (javax.swing.JCheckBox) m.get(EComponentID.MAXIMUM_TESTED_BITS_CHECK_BOX);
        maximumTestedBitsTextField = (javax.swing.JTextField) m.get(EComponentID.MAXIMUM_TESTED_BITS_TEXT_FIELD);
        jLabel1 = (javax.swing.JLabel) m.get(EComponentID.MAXIMUM_TESTED_BITS_EXPONENT_LABEL);
        maximumTestedBitsExponentTextField = (javax.swing.JTextField) m.get(EComponentID.MAXIMUM_TESTED_BITS_EXPONENT_TEXT_FIELD);
        jLabel2 = (javax.swing.JLabel) m.get(EComponentID.MAXIMUM_TESTED_BITS_POSTFIX_LABEL);
        errorRateLimitCheckBox = (javax.swing.JCheckBox) m.get(EComponentID.ERROR_RATE_LIMIT_CHECK_BOX);
        jLabel3 = (javax.swing.JLabel) m.get(EComponentID.START_CHECKING_AFTER_LABEL);
        minimumBitsBeforeCheckTextField = (javax.swing.JTextField) m.get(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_TEXT_FIELD);
        jLabel4 = (javax.swing.JLabel) m.get(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_EXPONENT_LABEL);
        minimumBitsBeforeCheckExponentTextField = (javax.swing.JTextField) m.get(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_EXPONENT_TEXT_FIELD);
        jLabel5 = (javax.swing.JLabel) m.get(EComponentID.MINIMUM_BITS_BEFORE_CHECKING_POSTFIX_LABEL);
        bitErrorRateBelowCheckbox = (javax.swing.JCheckBox) m.get(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_CHECK_BOX);
        bitErrorRateBelowTextField = (javax.swing.JTextField) m.get(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_TEXT_FIELD);
        jLabel6 = (javax.swing.JLabel) m.get(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_EXPONENT_LABEL);
        bitErrorRateBelowExponentTextField = (javax.swing.JTextField) m.get(EComponentID.BIT_ERROR_RATE_ACHIEVES_BELOW_EXPONENT_TEXT_FIELD);
        bitErrorRateExceedsCheckbox = (javax.swing.JCheckBox) m.get(EComponentID.BIT_ERROR_RATE_EXCEEDS_CHECK_BOX);
        bitErrorRateExceedsTextField = (javax.swing.JTextField) m.get(EComponentID.BIT_ERROR_RATE_EXCEEDS_TEXT_FIELD);
        jLabel7 = (javax.swing.JLabel) m.get(EComponentID.BIT_ERROR_RATE_EXCEEDS_EXPONENT_LABEL);
        bitErrorRateExceedsExponentTextField = (javax.swing.JTextField) m.get(EComponentID.BIT_ERROR_RATE_EXCEEDS_EXPONENT_TEXT_FIELD);
	}

	/**
	 * Each callback is built with this observer and forwards one widget to one controller setter;
	 * none of them touches the other widgets, which are updated only by onPropertyChange.
	 */
	@Override
	void initializeCallbacks() {
        // The cast holds because initializeComboBoxModels fills this combo with ETimeUnit.values()
        // and nothing else.
        new ComboBoxCallback(timeLimitUnitComboBox, this){
        	void call(Object object)throws Exception{
        		rlc.setTimeLimitUnit((ETimeUnit) object);
        	}
        };
        new CheckBoxCallback(timeLimitCheckBox, this){
        	void call(boolean selected)throws Exception{
        		rlc.setTimeLimitOn(selected);
        	}
        };
        new CheckBoxCallback(maxTestedBitsCheckBox, this){
        	void call(boolean selected)throws Exception{
        		rlc.setMaxBitsOn(selected);
        	}
        };
        new CheckBoxCallback(errorRateLimitCheckBox, this){
        	void call(boolean selected)throws Exception{
        		rlc.setErrorRateLimitOn(selected);
        	}
        };
        new CheckBoxCallback(bitErrorRateBelowCheckbox, this){
        	void call(boolean selected)throws Exception{
        		rlc.setErrorRateLimitBelowOn(selected);
        	}
        };
        new CheckBoxCallback(bitErrorRateExceedsCheckbox, this){
        	void call(boolean selected)throws Exception{
        		rlc.setErrorRateLimitExceedsOn(selected);
        	}
        };
        
        // The Double.valueOf parse runs inside call, which is declared to throw Exception, so text
        // such as "abc" raises NumberFormatException before any setter is called.
        new TextFieldCallback(timeLimitTextField, this){
        	void call(String s)throws Exception{
        		rlc.setTimeLimit(Double.valueOf(s));
        	}
        };
        new TextFieldCallback(maximumTestedBitsTextField, this){
        	void call(String s)throws Exception{
        		rlc.setMaximumTestedBits(Double.valueOf(s));
        	}
        };
        // Exponent fields are parsed with Integer.valueOf, so "1.5" or "1e3" is rejected while
        // "-12" is accepted.
        new TextFieldCallback(maximumTestedBitsExponentTextField, this){
        	void call(String s)throws Exception{
        		rlc.setMaximumTestedBitsExponent(Integer.valueOf(s));
        	}
        };
        new TextFieldCallback(minimumBitsBeforeCheckTextField, this){
        	void call(String s)throws Exception{
        		rlc.setStartCheckingAfterBits(Double.valueOf(s));
        	}
        };
        new TextFieldCallback(minimumBitsBeforeCheckExponentTextField, this){
        	void call(String s)throws Exception{
        		rlc.setStartCheckingAfterBitsExponent(Integer.valueOf(s));
        	}
        };
        new TextFieldCallback(bitErrorRateBelowTextField, this){
        	void call(String s)throws Exception{
        		rlc.setErrorRateBelow(Double.valueOf(s));
        	}
        };
        new TextFieldCallback(bitErrorRateBelowExponentTextField, this){
        	void call(String s)throws Exception{
        		rlc.setErrorRateBelowExponent(Integer.valueOf(s));
        	}
        };
        new TextFieldCallback(bitErrorRateExceedsTextField, this){
        	void call(String s)throws Exception{
        		rlc.setErrorRateExceeds(Double.valueOf(s));
        	}
        };
        new TextFieldCallback(bitErrorRateExceedsExponentTextField, this){
        	void call(String s)throws Exception{
        		rlc.setErrorRateExceedsExponent(Integer.valueOf(s));
        	}
        };
	}

	/**
	 * The model offers every ETimeUnit constant in declaration order.
	 */
	@Override
	void initializeComboBoxModels() {
		timeLimitUnitComboBox.setModel(new DefaultComboBoxModel<>(ETimeUnit.values()));
	}

	/**
	 * Copies the controller state into the widgets, but only while settings are unlocked; when
	 * locked, the widgets keep whatever they last showed.
	 */
	@Override
	void postInitialization() {
		if(!rlc.isSettingsLocked()){
			timeLimitCheckBox.setSelected(rlc.isTimeLimitOn());
			maxTestedBitsCheckBox.setSelected(rlc.isMaxBitsOn());
			errorRateLimitCheckBox.setSelected(rlc.isErrorRateLimitOn());
			bitErrorRateBelowCheckbox.setSelected(rlc.isErrorRateLimitBelowOn());
			bitErrorRateExceedsCheckbox.setSelected(rlc.isErrorRateLimitExceedsOn());
			
			ETimeUnit timeLimitUnit = rlc.getTimeLimitUnit();
			timeLimitUnitComboBox.setSelectedItem(timeLimitUnit);
			// With SECONDS the value is cast to int, truncating it, so 12.7 shows as "12"; other
			// units keep the fraction, so 1.5 shows as "1.5".
			if(timeLimitUnit == ETimeUnit.SECONDS){
				timeLimitTextField.setText(Integer.toString((int) rlc.getTimeLimit()));
			}
			else{
				timeLimitTextField.setText(Double.toString(rlc.getTimeLimit()));
			}
			// Double.toString switches to scientific form at 10^7 and above, so 1.0E7 can appear
			// in a mantissa field and be parsed back by Double.valueOf.
			maximumTestedBitsTextField.setText(Double.toString(rlc.getMaximumTestedBits()));
			maximumTestedBitsExponentTextField.setText(Integer.toString(rlc.getMaximumTestedBitsExponent()));
			minimumBitsBeforeCheckTextField.setText(Double.toString(rlc.getStartCheckingAfterBits()));
			minimumBitsBeforeCheckExponentTextField.setText(Integer.toString(rlc.getStartCheckingAfterBitsExponent()));
			bitErrorRateBelowTextField.setText(Double.toString(rlc.getErrorRateBelow()));
			bitErrorRateBelowExponentTextField.setText(Integer.toString(rlc.getErrorRateBelowExponent()));
			bitErrorRateExceedsTextField.setText(Double.toString(rlc.getErrorRateExceeds()));
			bitErrorRateExceedsExponentTextField.setText(Integer.toString(rlc.getErrorRateExceedsExponent()));
		}
	}

	/**
	 * The propertyName argument is ignored, so any notification reapplies the full enable state
	 * and, when unlocked, reloads every value.
	 */
	@Override
	void onPropertyChange(String propertyName) {
		// A locked controller disables every widget, including the check boxes, so no callback can
		// fire while it is locked.
		boolean isEnabled = !rlc.isSettingsLocked();
        timeLimitCheckBox.setEnabled(isEnabled);
        timeLimitTextField.setEnabled(isEnabled);
        timeLimitUnitComboBox.setEnabled(isEnabled);
        maxTestedBitsCheckBox.setEnabled(isEnabled);
        maximumTestedBitsTextField.setEnabled(isEnabled);
        jLabel1.setEnabled(isEnabled);
        maximumTestedBitsExponentTextField.setEnabled(isEnabled);
        jLabel2.setEnabled(isEnabled);
        errorRateLimitCheckBox.setEnabled(isEnabled);
        jLabel3.setEnabled(isEnabled);
        minimumBitsBeforeCheckTextField.setEnabled(isEnabled);
        jLabel4.setEnabled(isEnabled);
        minimumBitsBeforeCheckExponentTextField.setEnabled(isEnabled);
        jLabel5.setEnabled(isEnabled);
        bitErrorRateBelowCheckbox.setEnabled(isEnabled);
        bitErrorRateBelowTextField.setEnabled(isEnabled);
        jLabel6.setEnabled(isEnabled);
        bitErrorRateBelowExponentTextField.setEnabled(isEnabled);
        bitErrorRateExceedsCheckbox.setEnabled(isEnabled);
        bitErrorRateExceedsTextField.setEnabled(isEnabled);
        jLabel7.setEnabled(isEnabled);
        bitErrorRateExceedsExponentTextField.setEnabled(isEnabled);
        // Enabling happens in two passes: everything is turned on above, and then dependent fields
        // are switched back off, so the order of these blocks matters only in that each one only
        // ever disables.
        if(isEnabled){
        	postInitialization();
        	// If the time limit is off, only its value and unit are greyed out; its check box
        	// stays enabled so the user can turn it back on.
        	if(!rlc.isTimeLimitOn()){
                timeLimitTextField.setEnabled(false);
                timeLimitUnitComboBox.setEnabled(false);
        	}
        	if(!rlc.isMaxBitsOn()){
        		maximumTestedBitsTextField.setEnabled(false);
        		jLabel1.setEnabled(false);
        		maximumTestedBitsExponentTextField.setEnabled(false);
        		jLabel2.setEnabled(false);
        	}
        	// The below-rate fields need both the master error-rate box and their own box; for
        	// example, master on and below off disables them.
        	if(!rlc.isErrorRateLimitOn() || !rlc.isErrorRateLimitBelowOn()){
        		bitErrorRateBelowTextField.setEnabled(false);
                jLabel6.setEnabled(false);
                bitErrorRateBelowExponentTextField.setEnabled(false);
        	}
        	if(!rlc.isErrorRateLimitOn() || !rlc.isErrorRateLimitExceedsOn()){
        		bitErrorRateExceedsTextField.setEnabled(false);
                jLabel7.setEnabled(false);
                bitErrorRateExceedsExponentTextField.setEnabled(false);
        	}
            // With the master error-rate box off, the start-checking fields and both sub check
            // boxes are disabled as well, even if the sub boxes are still selected.
            if(!rlc.isErrorRateLimitOn()) {
                jLabel3.setEnabled(false);
                minimumBitsBeforeCheckTextField.setEnabled(false);
                jLabel4.setEnabled(false);
                minimumBitsBeforeCheckExponentTextField.setEnabled(false);
                jLabel5.setEnabled(false);
                bitErrorRateBelowCheckbox.setEnabled(false);
                bitErrorRateExceedsCheckbox.setEnabled(false);
            }
        }
	}
}
