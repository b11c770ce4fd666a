/*
 * Wraps a Swing JButton whose action forwards each click to a replaceable Runnable, which does
 * nothing until setOnClick is called.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

public final class ButtonWidget extends Widget {

  public static final String TYPENAME = "button";
  private JButton button = new JButton();
  private String text;
  protected Runnable onClick = new Runnable() {
    public void run() {
    }
  };

  ButtonWidget() {
    // text is still null at this point, so the visible label comes from the setText call below.
    button.setAction(new AbstractAction(text) {
      public void actionPerformed(ActionEvent e) {
        // The field is read on every click, so a handler set later with setOnClick takes effect
        // without rebuilding the action.
        onClick.run();
      }
    });

    setComponent(button);
    setEnabled(true);
    setText(TYPENAME);
  }

  public void setText(String text) {
    this.text = text;
    button.setText(this.text);
  }

  public String getText() {
    return button.getText();
  }

  public void setOnClick(Runnable r) {
    onClick = r;
  }

  public Runnable getOnClick() {
    return onClick;
  }

}
