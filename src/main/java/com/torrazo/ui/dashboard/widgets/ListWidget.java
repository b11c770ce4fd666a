package com.torrazo.ui.dashboard.widgets;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * An implementation of a drawable list using a <code>DefaultListModel</code>.
 * to represent the list data in a <code>JList</code>
 */
public class ListWidget extends Widget {
    
    /** The type name for instantiating the list widget in the tcl layer. */
    public static final String TYPENAME = "list";
    
    private DefaultListModel model;
    private JList list;
    
    /**
     * No-op default so getOnChange returns a runnable handler before setOnChange is used.
     */
    private Runnable onChangeHandler = new Runnable() {
        public void run() {}
    };
    
    private boolean changeListenerAdded = false;
    
    ListWidget() {
        model = new DefaultListModel();
        list = new JList(model);
        setComponent(list);
    }
    
    /**
     * Set the list of options available for the user to select using a list of Strings
     * @param options A list of the options
     */
    @SuppressWarnings("unchecked")
    public void setOptions(List<String> options) {
        // Replaces all existing options, keeping the given order.
        model.removeAllElements();
        for (String option : options) {
            model.addElement(option);
        }
    }
   
    
    /**
     * Get a list of all available options as Strings
     * @return A list of available options
     */
    public List<String> getOptions() {
        ArrayList<String> options = new ArrayList<String>();
        for (int i=0; i < model.getSize(); i++)
            options.add(String.valueOf(model.elementAt(i)));
        return options;
    }
   
    
    /**
     * Set selected options using a list of Strings, each String being the index number of the option
     * @param selection The list of options to select
     */
    public void setSelected(List<String> selection) {
        // Entries are option indices as decimal strings, e.g. ["0","2"] selects the first and
        // third; a non-numeric entry throws NumberFormatException before the selection changes.
        int[] selectedIndices = new int[selection.size()];
        for (int i = 0; i < selectedIndices.length; i++)
            selectedIndices[i] = Integer.parseInt(selection.get(i));
        
        list.setSelectedIndices(selectedIndices);
    }
    
    
    /**
     * Get a list of the indices of selected options, as strings
     * @return A list of the indices
     */
    public List<String> getSelected() {
        ArrayList<String> selected = new ArrayList<String>();
        int[] selectedIndices = list.getSelectedIndices();

        for (int i = 0; i < selectedIndices.length; i++) {
            // Decimal strings, the same form setSelected parses.
            selected.add(String.format("%d", selectedIndices[i]));
        }
        return selected;
    }
    
    /**
     * Sets a Runnable to be called when the selection of this list changes
     * @param handler a Runnable callback
     */
    public void setOnChange(Runnable handler) {
        onChangeHandler = handler;
        // The listener is registered once, on the first call. It reads the field when an event
        // arrives, so it always runs the most recently set handler; it fires on every selection
        // event, including those still adjusting.
        if (changeListenerAdded) return;
        changeListenerAdded = true;
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                onChangeHandler.run();
            }
        });
    }
    
    
    /**
     * Returns the currently set Runnable that can be used to automate actions
     * on change to a list widget
     * @return a previously set Runnable
     */
    public Runnable getOnChange() {
        return onChangeHandler;
    }

}
