package org.welsalor.atools.streamlink.demo.ui.view;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * Shows a dialog that provides auto complete source files.
 *
 */
/* package */ class AutoCompleteUrlDialog extends TitleAreaDialog {

    /**
     * Template inside the bundle, read with one URL proposal per line.
     */
    static final Path PATH_TEMPLATE_PRESET_URLS = new Path("streamlink/templates/[Demo]preset_urls.txt"); //$NON-NLS-1$

    static Path path = PATH_TEMPLATE_PRESET_URLS;

    Object result;

    Combo urlCombo;

    AutoCompleteField autoCompleteField;        // for urlCombo

    String[] autoCompleteProposals = new String[0];

    /**
     * Fills autoCompleteProposals from the template. If the file cannot be opened, the array is
     * empty; if reading fails midway, the lines read so far are kept.
     */
    void createTempFile() {
        List<String> lines = new ArrayList<>();

        // Use atools streamlink plugin.
        try {
            String templateFile = convertExecutablePath(path);

            FileReader fileReader = new FileReader(templateFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            // Do not log because no message.
            e.printStackTrace();
        }

        autoCompleteProposals = lines.toArray(new String[lines.size()]);
    }

    private String convertExecutablePath(IPath path) throws IOException {
        File file = getPath(path);

        if (file == null) {
            // Appears not occur.
            throw new IOException("no bundle resource of " + "a template file"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return file.getPath();
    }

    private File getPath(IPath path) {
        Bundle bundle = Platform.getBundle("org.welsalor.atools.streamlink.demo"); //$NON-NLS-1$

        URL url = FileLocator.find(bundle, path, null);

        try {
            url = FileLocator.toFileURL(url);

            // build the URI from the parts because of a character '%' and space(' ') in URL's path.
            URI uri = new URI(url.getProtocol(), null, url.getPath(), null);
            return new File(uri);
        } catch (URISyntaxException e) {
            // Do not log because no message.
            e.printStackTrace();
        } catch (IOException e) {
            // Do not log because no message.
            e.printStackTrace();
        }

        // Appears not occur.
        return null;
    }

    /**
     * Creates the dialog.
     *
     * @param parentShell the parent shell.
     * @param title the message to show in the title area.
     * @param message the message to show in the message area.
     */
    public AutoCompleteUrlDialog(Shell parentShell, String title, String message) {
        this(parentShell, title, message, IMessageProvider.NONE);
    }

    /**
     * Creates the dialog.
     *
     * @param parentShell the parent shell.
     * @param title the message to show in the title area.
     * @param message the message to show in the message area.
     * @param messageType the message type.
     */
    public AutoCompleteUrlDialog(Shell parentShell, String title, String message, int messageType) {
        super(parentShell);

        // Must run before create(), because createDialogArea fills the combo from
        // autoCompleteProposals.
        createTempFile();

        // RESIZE is added before create(), since the shell style is applied when the shell is
        // built.
        setShellStyle(getShellStyle() | SWT.RESIZE);
        // All widgets are created now, so the title and message can be set.
        create();
        setTitle(title);
        setMessage(message, messageType);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Composite container = new Composite(composite, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(2, false);
        container.setLayout(layout);

        createUrlField(container);

        return composite;
    }

    private void createUrlField(Composite container) {
        // urlCombo
        {
            Label urlLabel = new Label(container, SWT.NONE);
            urlLabel.setText("URL:");

            GridData sourceGd = new GridData();
            sourceGd.grabExcessHorizontalSpace = true;
            sourceGd.horizontalAlignment = GridData.FILL;
            urlCombo = new Combo(container, SWT.DROP_DOWN);
            urlCombo.setLayoutData(sourceGd);

            urlCombo.setItems(autoCompleteProposals);

            // Every edit revalidates and copies the current text into result.
            urlCombo.addModifyListener(e -> textChanged());

            autoCompleteField = new AutoCompleteField(urlCombo, new ComboContentAdapter(), autoCompleteProposals);
            autoCompleteField.setProposals(autoCompleteProposals);
        }
    }

    private void textChanged() {
        validate();

        result = urlCombo.getText();
    }

    private void validate() {
        // getButton returns null until the button bar exists, so early modify events skip the
        // enable step.
        Button okButton = getButton(IDialogConstants.OK_ID);

        boolean isValid = true;

        String text = urlCombo.getText();
        // Any '[' in the text disables OK; the error clears as soon as it is removed.
        if (text.contains("[")) { //$NON-NLS-1$
            setErrorMessage("Select a valid url.");
            isValid = false;
        } else {
            setErrorMessage(null);
        }

        if (okButton != null) {
            okButton.setEnabled(isValid);
        }
    }

    @Override
    protected void okPressed() {
        // Refreshes result from the current text before the dialog closes.
        textChanged();
        super.okPressed();
    }

    /**
     * Text taken at OK; after a cancel it holds the last edited text, or null if nothing was
     * edited.
     */
    public Object getResult() {
        return result;
    }
}
