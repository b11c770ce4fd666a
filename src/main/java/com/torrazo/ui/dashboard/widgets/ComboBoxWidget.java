/*
 * Wraps a JComboBox over a DefaultComboBoxModel of strings and runs a change callback only for
 * selections the user makes. Code that changes the selection raises internalSelection first, and
 * the item listener swallows the next SELECTED event and clears the flag.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class ComboBoxWidget extends Widget {

  public static final String TYPENAME = "comboBox";
  private DefaultComboBoxModel model = new DefaultComboBoxModel();
  private Runnable callback = new Runnable() {
    public void run() {
    }
  };
  // set while the selection is changed from code, so the callback is not fired
  private boolean internalSelection;

  ComboBoxWidget() {
    JComboBox view = new JComboBox(model);
    internalSelection = false;
    view.addItemListener(new ItemListener() {

      // DESELECTED events are ignored, so each change of selection fires the callback at most
      // once.
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          if (internalSelection == false) {
            callback.run();
          }
          // Cleared after the first SELECTED event, so a code-driven change suppresses exactly one
          // callback.
          internalSelection = false;
        }
      }
    });
    setComponent(view);
  }

  public void setOptions(List<String> options) {
    // Clearing only fires DESELECTED, so no callback runs even though the flag is still false
    // here.
    model.removeAllElements();
    // Adding the first element to an empty DefaultComboBoxModel selects it and fires SELECTED; the
    // flag keeps that from reaching the callback.
    internalSelection = true;
    for (String option : options) {
      model.addElement(option);
    }
    // Reset here as well, because an empty options list fires no event that would clear the flag.
    internalSelection = false;
  }

  public List<String> getOptions() {
    ArrayList<String> options = new ArrayList<>();
    for (int i = 0; i < model.getSize(); ++i) {
      options.add((String) model.getElementAt(i));
    }
    return options;
  }

  public void setSelected(int selected) {
    // The guard matters: selecting the current item fires no SELECTED event, so the flag would
    // stay set and swallow the user's next change.
    if (selected != getSelected()) {
      internalSelection = true;
      model.setSelectedItem(model.getElementAt(selected));
    }
  }

  /**
   * Returns -1 when nothing is selected, for example after setOptions with an empty list.
   */
  public int getSelected() {
    return model.getIndexOf(model.getSelectedItem());
  }

  public void setOnChange(Runnable callback) {
    this.callback = callback;
  }

  public Runnable getOnChange() {
    return callback;
  }

}
