/*
 * Wraps a Swing JCheckBox whose action runs a replaceable callback when the user clicks it, and
 * exposes the label text and checked state.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;

public class CheckBoxWidget extends Widget {

  public static final String TYPENAME = "checkBox";
  private JCheckBox checkbox = new JCheckBox(""); //$NON-NLS-1$
  private Runnable callback = new Runnable() {
    public void run() {
    }
  };

  CheckBoxWidget() {
    checkbox.setAction(new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // The callback field is read at click time, so a Runnable passed to setOnClick later is
        // the one that runs.
        callback.run();
      }
    });

    setComponent(checkbox);
  }

  public void setText(String text) {
    checkbox.setText(text);
  }

  public String getText() {
    return checkbox.getText();
  }

  /**
   * Changing the selection from code fires no ActionEvent, so the callback does not run.
   */
  public void setChecked(boolean checked) {
    checkbox.setSelected(checked);
  }

  public boolean getChecked() {
    return checkbox.isSelected();
  }

  public void setOnClick(Runnable callback) {
    this.callback = callback;
  }

  public Runnable getOnClick() {
    return callback;
  }

}
