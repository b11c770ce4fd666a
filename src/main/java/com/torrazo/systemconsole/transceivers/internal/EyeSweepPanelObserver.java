/*
 * Base class for observers that keep the eye-sweep panel in step with model changes. Observable
 * updates and property-change events both become onPropertyChange calls, but only when isShowing
 * finds this observer's part of the panel on screen. Otherwise the property names are queued and a
 * timer flushes them later. initialize runs the subclass hooks in a fixed order with the updating
 * flag set, then forces one update with a null property. syncProperties is a static helper that
 * mirrors one component's state onto another.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * A superclass for all the EyeSweepObservers.</br></br>
 *
 */
abstract class EyeSweepPanelObserver extends GuiUpdater implements Observer, PropertyChangeListener
{
	/** A reference to the instance of the EyeSweepPanel whose UI is being managed by this class */
	public final EyeSweepPanel	eyeSweepPanel;

	/**
	 * Used as a set of pending property names, where null stands for a plain Observable update. A
	 * repeated name is handled only once, and the flush order is not the arrival order.
	 */
	private final Map<String, Void> eventMap = new HashMap<String, Void>();
	private final Timer				timer;

	/**
	 * Constructor
	 * 
	 * @param eyeSweepPanel
	 *            a reference to the current instance of the opened panel
	 */
	public EyeSweepPanelObserver(EyeSweepPanel eyeSweepPanel)
	{
		this.eyeSweepPanel = eyeSweepPanel;
		
		// While the panel is hidden, this timer checks every 100 ms and flushes the queued events
		// once the panel is showing. It stops while the panel is out of any window, e.g. closed,
		// and starts again when the panel is put back with events still queued.
		timer = new Timer(100, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (isShowing())
				{
					dumpEvents();
				}
				else if (!eyeSweepPanel.isDisplayable())
				{
					// A panel that is no longer displayable cannot show, so polling stops. The
					// hierarchy listener restarts it if the panel becomes displayable with events
					// still queued.
					timer.stop();
				}
			}
		});
		eyeSweepPanel.addHierarchyListener(new HierarchyListener() {

			@Override
			public void hierarchyChanged(HierarchyEvent e)
			{
				if ((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 && eyeSweepPanel.isDisplayable() && !eventMap.isEmpty())
				{
					timer.start();
				}
			}
		});
	}

	public void initialize()
	{
		setUpdatingGui(true);

		preInitialization();
		// The panel's component map must already be filled when this runs, because subclasses look
		// up their widgets from it.
		initializeMemberVariables(eyeSweepPanel.getComponentMap());
		initializeCallbacks();
		initializeComboBoxModels();
		postInitialization();

		//cause a 'pretend' update to be called on the observers
		update(null, null);

		setUpdatingGui(false);
	}

	public EyeSweepPanel getEyeSweepPanel()
	{
		return this.eyeSweepPanel;
	}

	abstract void preInitialization();

	abstract void initializeMemberVariables(Map<EComponentID, Component> componentMap);

	abstract void initializeCallbacks();

	abstract void initializeComboBoxModels();

	abstract void postInitialization();

	abstract void onPropertyChange(String property);

	/**
	 * Check to see which test mode is selected on the advanced tab and decide if the advanced tab should be updated
	 */
	private boolean shouldUpdateAdvancedTab(Object testMode)
	{
		// NEITHER disables updates for every observer. The run-length observer updates in every
		// other mode. The auto-sweep observer updates for AUTO_SWEEP and COMBINED. Transmitter and
		// receiver observers update only for EYEQ when no sweep is running. Any other subclass,
		// such as the combined observer, always gets false.
		boolean ret = false;
		if (testMode.equals(ETestMode.NEITHER))
		{
			ret = false;
		}
		else if (this instanceof EyeSweepPanelRunLengthObserver)
		{
			ret = true;
		}
		else if (this instanceof EyeSweepPanelAutoSweepObserver)
		{
			ret = testMode.equals(ETestMode.AUTO_SWEEP) || testMode.equals(ETestMode.COMBINED);
		}
		else if ((this instanceof EyeSweepPanelTransmitterObserver) || (this instanceof EyeSweepPanelReceiverObserver))
		{
			ret = testMode.equals(ETestMode.EYEQ) && !getEyeSweepPanel().isSweeping();
		}

		return ret;
	}

	protected boolean isShowing()
	{
		boolean ret = false;
		//if the panel is not showing then don't do anything
		if (eyeSweepPanel.isShowing())
		{
			Map<EComponentID, Component> componentMap = eyeSweepPanel.getComponentMap();
	
			JTabbedPane tab = (JTabbedPane) componentMap.get(EComponentID.BASIC_ADVANCED_TABBED_PANE);
			int currentTab = tab.getSelectedIndex();
			// Tab 0 only lets transmitter and receiver observers through. Tab 1 defers to the
			// selected test mode, and any other index returns false.
			if (currentTab == 0)
			{
				ret = (this instanceof EyeSweepPanelTransmitterObserver) || (this instanceof EyeSweepPanelReceiverObserver);
			}
			else if (currentTab == 1)
			{
				ret = shouldUpdateAdvancedTab(getCurrentlySelectedTestMode());
			}
		}
		return ret;
	}

	protected ETestMode getCurrentlySelectedTestMode()
	{
		Map<EComponentID, Component> componentMap = eyeSweepPanel.getComponentMap();

		JComboBox combo = (JComboBox) componentMap.get(EComponentID.ADVANCED_TEST_MODE_COMBO_BOX);
		return (ETestMode) combo.getSelectedItem();
	}

	@Override
	public void update(Observable observable, Object arg)
	{
		// Both the observable and the argument are ignored, so every update is queued under the
		// null property.
		queuePropertyChange();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		queuePropertyChange(evt.getPropertyName());
	};

	private void queuePropertyChange()
	{
		queuePropertyChange(null);
	}

	private void queuePropertyChange(String property)
	{
		if (isShowing())
		{
			// Queued events are handled before the new one, so older changes are never applied
			// after newer ones.
			dumpEvents();
			
			setUpdatingGui(true);
			
			onPropertyChange(property);
			
			setUpdatingGui(false);
		}
		else
		{
			// While hidden, the name is only recorded. The timer then polls every 100 ms until the
			// panel shows or stops being displayable.
			eventMap.put(property, null);
			
			timer.start();
		}
	}
	
	private void dumpEvents()
	{
		// The timer is stopped first, so a flush started from queuePropertyChange also ends
		// polling.
		timer.stop();

		setUpdatingGui(true);

		for (String property : eventMap.keySet())
		{
			onPropertyChange(property);
		}

		setUpdatingGui(false);

		// The queue is cleared only after every pending property has been handled, with the
		// updating flag set around the whole batch.
		eventMap.clear();
	}

	/**
	 * Makes the destination follow the source. Enabled state and visibility are copied through
	 * listeners, and combo-box model changes are forwarded. For combo boxes, text fields, check
	 * boxes and buttons, the destination also shares the source's model or document, so edits in
	 * either widget show in both.
	 */
	static void syncProperties(JComponent componentSource, final JComponent componentDestination)
	{
		componentSource.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Only the enabled and model properties are forwarded. A model change is applied
				// only when the destination is a combo box.
				if (evt.getPropertyName().equals("enabled"))
				{
					componentDestination.setEnabled(((Boolean) (evt.getNewValue())).booleanValue());
				}
				else if (evt.getPropertyName().equals("model") && (componentDestination instanceof JComboBox))
				{
					((JComboBox) componentDestination).setModel((ComboBoxModel) (evt.getNewValue()));
				}
			}
		});
		
		componentSource.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e)
			{
				componentDestination.setVisible(true);
			}

			@Override
			public void componentHidden(ComponentEvent e)
			{
				componentDestination.setVisible(false);
			}
		});
		
		// The destination must be the same widget type as the source, because each branch casts it
		// without checking.
		if (componentSource instanceof JComboBox)
		{
			JComboBox comboBoxSource = (JComboBox) componentSource;
			JComboBox comboBoxDestination = (JComboBox) componentDestination;

			comboBoxDestination.setModel(comboBoxSource.getModel());
		}
		else if (componentSource instanceof JTextField)
		{
			JTextField textFieldSource = (JTextField) componentSource;
			JTextField textFieldDestination = (JTextField) componentDestination;
	
			textFieldDestination.setDocument(textFieldSource.getDocument());
		}
		else if (componentSource instanceof JCheckBox)
		{
			JCheckBox checkBoxSource = (JCheckBox) componentSource;
			JCheckBox checkBoxDestination = (JCheckBox) componentDestination;
	
			checkBoxDestination.setModel(checkBoxSource.getModel());
		}
		else if (componentSource instanceof JButton)
		{
			JButton buttonSource = (JButton) componentSource;
			JButton buttonDestination = (JButton) componentDestination;
	
			buttonDestination.setModel(buttonSource.getModel());
		}
	}
}
