/*
 * Shows a ButtonWidget that opens a modal JFileChooser on each click, configured from the stored
 * title, approve-button text, selection mode, multi-selection flag, extension filter and start
 * directory. After the dialog closes, the chosen paths replace fileList and the onChoose callback
 * runs. getPaths then returns those paths, or an empty list when the dialog was cancelled.
 */
package com.torrazo.ui.dashboard.widgets;

import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.utilities.AltFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileChooserButtonWidget extends Widget {

  public static final String TYPENAME = "fileChooserButton";
  private static final String SELECTION_MODE_STR_FILES_ONLY = "files_only";
  private static final String SELECTION_MODE_STR_DIRECTORIES_ONLY = "directories_only";
  /**
   * A new chooser is built on each click, so setter changes apply to the next dialog only.
   */
  private JFileChooser fileChooser;
  private String chooserTitle = "Open"; //$NON-NLS-1$
  private int fileSelectionMode = JFileChooser.FILES_ONLY;
  private boolean multiSelectionEnabled = false;
  private String fileFilterDescription = "";
  private String fileFilterExtension = "";
  private String chooserButtonText = "";
  /**
   * Only the inner button's Swing component is shown; this widget reuses its click handling and
   * label.
   */
  private ButtonWidget button = new ButtonWidget();
  private Runnable onChoose;
  private List<String> fileList = new ArrayList<>();
  private File currentDirectory = new File("."); //$NON-NLS-1$

  FileChooserButtonWidget() {
    button.setOnClick(new Runnable() {
      public void run() {
        // showOpenDialog blocks until the dialog closes, so fileList is already updated when
        // onChoose runs; onChoose runs on cancel too, with an empty fileList.
        startFileChooser();
        if (onChoose != null) {
          onChoose.run();
        }
      }
    });
    setComponent(button.getComponent());

  }

  public void setText(String text) {
    button.setText(text);
  }

  public String getText() {
    return button.getText();
  }

  public void setOnChoose(Runnable r) {
    onChoose = r;
  }

  public Runnable getOnChoose() {
    return onChoose;
  }

  public void setTitle(String title) {
    chooserTitle = title;
  }

  public String getTitle() {
    return chooserTitle;
  }

  public void setChooserButtonText(String text) {
    chooserButtonText = text;
  }
  
  public String getChooserButtonText(){
    return chooserButtonText;
  }

  public void setMode(String mode) {
    fileSelectionMode = convertFileSelectionModeStr(mode);
  }

  public String getMode() {
    return convertFileSelectionMode(fileSelectionMode);
  }

  public void setMultiSelectionEnabled(boolean enabled) {
    multiSelectionEnabled = enabled;
  }

  public boolean getMultiSelectionEnabled() {
    return multiSelectionEnabled;
  }

  /**
   * Expects [description, extension], for example ["Text", "txt"]; any other size is logged as
   * severe and the previous filter is kept.
   */
  public void setFilter(List<String> spec) {
    if (spec.size() == 2) {
      fileFilterDescription = spec.get(0);
      fileFilterExtension = spec.get(1);
    } else {
      SystemConsole.logSevere(Messages.getString("FileChooserButtonWidget.INVALID_FILTER_SPEC"), null); //$NON-NLS-1$
    }
  }

  public List<String> getFilter() {
    // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
    return Arrays.asList(fileFilterDescription, fileFilterExtension);
  }
  
  /**
   * Only the first path is used: its parent becomes the chooser's start directory, and an empty
   * list leaves the directory unchanged.
   */
  public void setPaths(List<String> paths){
    if( paths.size() > 0){
      currentDirectory = new File(AltFile.getParent(paths.get(0)));
    }
  }
  
  public List<String> getPaths(){
    // Returns the list from the last dialog itself; the next click replaces the field with a new
    // list rather than changing this one.
    return fileList;
  }

  private void startFileChooser() {
    fileChooser = new JFileChooser();
    fileChooser.setDialogTitle(chooserTitle);
    // With null or empty text the chooser keeps its default approve button label.
    if (chooserButtonText != null && !chooserButtonText.isEmpty()) {
      fileChooser.setApproveButtonText(chooserButtonText);
    }
    fileChooser.setFileSelectionMode(fileSelectionMode);
    fileChooser.setMultiSelectionEnabled(multiSelectionEnabled);
    fileChooser.setCurrentDirectory(currentDirectory);

    // A filter is installed only when an extension is given; otherwise every file is listed.
    if (fileFilterDescription != null && fileFilterExtension != null && !fileFilterExtension.isEmpty()) {
      fileChooser.setFileFilter(new FileNameExtensionFilter(fileFilterDescription, fileFilterExtension));
    }

    int rc = fileChooser.showOpenDialog(button.getComponent());
    // Cleared before the result is checked, so cancelling or closing the dialog leaves an empty
    // list.
    fileList = new ArrayList<>();
    if (rc == JFileChooser.APPROVE_OPTION) {
      // The multi-selection flag decides between getSelectedFiles and getSelectedFile, matching
      // the chooser's own mode set above.
      if (multiSelectionEnabled) {
        for (File file : fileChooser.getSelectedFiles()) {
          fileList.add(file.getPath());
        }
      } else {
        File file = fileChooser.getSelectedFile();
        fileList.add(file.getPath());
      }
    }
  }

  /**
   * Case-insensitive: "DIRECTORIES_ONLY" selects directories, and any other string selects files
   * only; a null mode throws NullPointerException.
   */
  private int convertFileSelectionModeStr(String mode) {
    int ret;
    if (mode.equalsIgnoreCase(SELECTION_MODE_STR_DIRECTORIES_ONLY)) {
      ret = JFileChooser.DIRECTORIES_ONLY;
    } else {
      ret = JFileChooser.FILES_ONLY;
    }
    return ret;
  }

  /**
   * Any mode other than DIRECTORIES_ONLY is reported as "files_only"; setMode only ever stores
   * those two modes.
   */
  private String convertFileSelectionMode(int mode) {
    String ret;
    switch (mode) {
    case JFileChooser.DIRECTORIES_ONLY:
      ret = SELECTION_MODE_STR_DIRECTORIES_ONLY;
      break;

    case JFileChooser.FILES_ONLY:
    default:
      ret = SELECTION_MODE_STR_FILES_ONLY;
      break;
    }
    return ret;
  }

}
