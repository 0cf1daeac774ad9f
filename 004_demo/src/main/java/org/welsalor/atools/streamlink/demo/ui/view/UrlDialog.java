/*
 * Modal JFace dialog that asks for one URL, either typed in or copied from a second preset-URL
 * dialog. The constructor calls create() at once, so the title area and the URL field exist before
 * the title and message are set and before open() runs. The field's text is copied into result
 * only when OK is pressed. After OK, getResult() returns the typed string; after a cancel with no
 * earlier OK, it stays null. Choosing a preset only overwrites the field and does not set result.
 */
package org.welsalor.atools.streamlink.demo.ui.view;

import org.welsalor.atools.message.Messages;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class UrlDialog extends TitleAreaDialog {
  // *****************************
  // Message
  // *****************************

  private static final String SOURCE_FILE_LABEL = Messages.ConvertView_SOURCE_FILE_LABEL;
  private static final String FILE_DIALOG_SOURCE_FILES = Messages.ConvertView_FILE_DIALOG_SOURCE_FILES;

  // *****************************
  // Business fields
  // *****************************

  Object result;

  // *****************************
  // Components
  // *****************************

  /** URL 輸入欄 */
  Text urlText;
  
  
  // *****************************
  // Constructor
  // *****************************

  public UrlDialog(Shell parentShell, String title, String message) {
    // Uses NONE, so the message appears without an information, warning or error marker.
    this(parentShell, title, message, IMessageProvider.NONE);
  }

  public UrlDialog(Shell parentShell, String title, String message, int messageType) {
    super(parentShell);
    // 允許調整視窗大小
    setShellStyle(getShellStyle() | SWT.RESIZE);
    // create() builds the shell and calls createDialogArea. This must come before setTitle and
    // setMessage, because they write into the title area widgets.
    create();
    this.setTitle(title);
    this.setMessage(message,  messageType);
  }
  
  // *****************************
  // Create components
  // *****************************

  /**
   * Create contents of the dialog.
   * 
   * @param parent
   */
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite) super.createDialogArea(parent);
    Composite container = new Composite(area, SWT.NONE);
    container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // Two columns place each label and its control on one row: the URL label beside the text
    // field, and the preset label beside the button.
    GridLayout layout = new GridLayout(2, false);
    container.setLayout(layout);
    
    createUrlField(container);
    createAutoCompleteUrlField(container);
    return area;
  }
  
  /**
   * 創建 URL field
   * @param container
   */
  private void createUrlField(Composite container) {
    Label urlLabel = new Label(container, SWT.NONE);
    urlLabel.setText("URL:");

    // The text field fills and takes spare width, so resizing the dialog widens it.
    GridData sourceGd = new GridData();
    sourceGd.grabExcessHorizontalSpace = true;
    sourceGd.horizontalAlignment = SWT.FILL;

    urlText = new Text(container, SWT.BORDER);
    urlText.setLayoutData(sourceGd);
  }
  
  /**
   * autocomplete url  field.
   * @param container
   */
  private void createAutoCompleteUrlField(Composite container) {
    Label presetUrlLabel = new Label(container, SWT.NONE);
    presetUrlLabel.setText("Auto-Complete?:");

    GridData presetUrlGd = new GridData();
    presetUrlGd.grabExcessHorizontalSpace = true;
    presetUrlGd.horizontalAlignment = SWT.FILL;

    Button autoCompleteOfPresetUrlButton = new Button(container, SWT.NONE);
    autoCompleteOfPresetUrlButton.setLayoutData(presetUrlGd);
    autoCompleteOfPresetUrlButton.setText("Preset Urls...");

    autoCompleteOfPresetUrlButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        handleBrowse();
      }

      private void handleBrowse() {
        AutoCompleteUrlDialog autoCompleteUrlDialog = new AutoCompleteUrlDialog(
            container.getShell(),
            SOURCE_FILE_LABEL,
            FILE_DIALOG_SOURCE_FILES + "[Select Auto-Complete (or enter prefix)]",
            IMessageProvider.INFORMATION);
        String autoCompleteUrlName = null;
        // If the preset dialog is cancelled or closed, the name stays null. On OK its result is
        // cast to String.
        if (autoCompleteUrlDialog.open() == Window.OK) {
          autoCompleteUrlName = (String) autoCompleteUrlDialog.getResult();
        }
        // 取消選項
        if (autoCompleteUrlName == null) {
          // With nothing chosen, the field keeps whatever the user already typed.
          return;
        }

        // 將選項填入 URL 欄位
        UrlDialog.this.urlText.setText(autoCompleteUrlName);
      }
    });
  }
  
  private void textChanged() {
    // Reads the field once, at OK time. An empty field gives an empty string rather than null.
    result = this.urlText.getText();
  }
  
  @Override
  protected void okPressed() {
    // Captured before super.okPressed(), which closes the dialog and disposes its widgets, after
    // which urlText can no longer be read.
    textChanged();
    super.okPressed();
  }
  
  // *****************************
  // Getters/Setters
  // *****************************

  public Object getResult() {
    return result;
  }
}
