/*
 * Turns the inherited conversion view into a stream downloader. After the parent builds its
 * controls and menus, it replaces the browse button's listeners with a URL dialog and the command
 * button's listeners with a handler that builds and runs a command. It also forces the scale and
 * encode menu choices. The parent's private fields fileInfo, encode, commandManager and
 * commandButton are read by name through ReflectUtil. The browse handler stores the source path in
 * fileInfo, and the command handler later reads it from there.
 */
package org.welsalor.atools.streamlink.demo.ui.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welsalor.atools.command.CommandManager;
import org.welsalor.atools.command.Converter;
import org.welsalor.atools.command.extention.CommandInfo;
import org.welsalor.atools.command.extention.CommandRegistry;
import org.welsalor.atools.command.extention.ICommandDelegate;
import org.welsalor.atools.message.Messages;
import org.welsalor.atools.streamlink.demo.mediator.AToolSGUI;
import org.welsalor.atools.ui.view.ConvertView;
import org.welsalor.atools.ui.view.FileInfo;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.internal.SWTEventListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.IActionBars;

/**
 * Administrates the views to download a stream.
 *
 */
public class DownloaderViewDemo extends ConvertView {

    /**
     * find and findMenu compare widget and menu text against these strings, so lookups succeed
     * only while they equal the labels the parent view sets.
     */
    private static final String SOURCE_FILE_LABEL = Messages.ConvertView_SOURCE_FILE_LABEL;
    private static final String FILE_DIALOG_SOURCE_FILES = Messages.ConvertView_FILE_DIALOG_SOURCE_FILES;
    private static final String FILE_DIALOG_BUTTON = Messages.ConvertView_FILE_DIALOG_BUTTON;
    private static final String SCALE_MENU_LABEL = Messages.ConvertView_SCALE_MENU_LABEL;
    private static final String SCALE_TO_COPY_ACTION_MASSAGE_LABEL = Messages.ConvertView_SCALE_TO_COPY_ACTION_MASSAGE_LABEL;

    /**
     * The ID of the view.
     */
    public static final String ID = "org.welsalor.DownloaderViewDemo"; //$NON-NLS-1$

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(Composite parent) {
        // Must run first: every later lookup searches the widgets and menus this call creates.
        super.createPartControl(parent);

        // Add streaming mode.
        ajustDiff(parent);
    }

    private void ajustDiff(Composite parent) {

        // load source view.
        ajustDiffForPath(parent);

        ajustActionBars();
    }

    private void ajustDiffForPath(Composite parent) {
        ajustDiffForPathBySourceFileField(parent);
        ajustDiffForPathByCommandField(parent);
    }

    private void ajustDiffForPathBySourceFileField(Composite parent) {
        // The first Text reached is taken as the source field. find checks a level's direct
        // children before it descends, so a shallower Text wins over one nested in the same
        // branch.
        Text sourceText = (Text) find(parent.getChildren(), Text.class, null);
        final Button sourceButton = (Button) find(parent.getChildren(), Button.class,
                FILE_DIALOG_BUTTON);
        // The parent's selection listeners are removed first, so a click opens only the URL dialog
        // and not the parent's file dialog as well.
        removeSelectionListener(sourceButton);
        sourceButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBrowse();
            }
            private void handleBrowse() {
                UrlDialog urlDialog = new UrlDialog(parent.getShell(), SOURCE_FILE_LABEL,
                        FILE_DIALOG_SOURCE_FILES, 1);
                String urlName = null;
                if (urlDialog.open() == Window.OK) {
                    urlName = (String) urlDialog.getResult();
                }

                // Null when the dialog was cancelled or returned no result; the source is then
                // left unchanged.
                if (urlName == null) {
                    return;
                }
                // A URL is no file path: parsed as on Windows, its "//" and ":" stay as typed.
                IPath fullPath = IPath.forWindows(urlName);

                // This fileInfo object is the same one the command handler reads, so its source
                // path is the value the next command uses.
                FileInfo fileInfo = (FileInfo) ReflectUtil
                        .refrectField(ConvertView.class, "fileInfo", DownloaderViewDemo.this);
                fileInfo.setSourcePath(fullPath);
                sourceText.setText(fullPath.toString());
            }
        });
    }

    /**
     * Searches breadth first within each level. It tests every direct child first, then recurses
     * into each Composite's children in order, and returns the first match or null.
     */
    private Control find(Control[] children, Class type, String name) {
        for (Control child : children) {
            Control control = find(child, type, name);
            if (control != null) {
                return control;
            }
        }
        for (Control child : children) {
            if (child instanceof Composite) {
                Control control = find(((Composite) child).getChildren(), type, name);
                if (control != null) {
                    return control;
                }
            }
        }
        return null;
    }

    /**
     * With a null name, any instance of type matches. With a name, only a Button whose text equals
     * it matches, so other types can never match by name.
     */
    private Control find(Control parent, Class type, String name) {
        if (type.isInstance(parent)) {
            if (name == null) {
                return parent;
            }
            if (parent instanceof Button) {
                Button button = (Button) parent;
                if (name.equals(button.getText())) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Remove the existing <code>SelectionListener</code>.
     *
     * @param button - button
     */
    protected void removeSelectionListener(Button button) {
        // Returns early unless the button listens for both Selection and DefaultSelection, so a
        // button with only one kind keeps all its listeners.
        if (!button.isListening(SWT.Selection)) {
            return;
        }

        if (!button.isListening(SWT.DefaultSelection)) {
            return;
        }

        List<Listener> selectionListeners = new ArrayList<Listener>();
        for (Listener listener : button.getListeners(SWT.Selection)) {
            selectionListeners.add(listener);
        }

        for (Listener listener : button.getListeners(SWT.DefaultSelection)) {
            selectionListeners.add(listener);
        }

        // Only typed listeners that wrap a SelectionListener are removed. A listener registered
        // for both event kinds shows up twice in the list, and the second removal finds nothing
        // left to remove.
        for (Listener listener : selectionListeners) {
            if (listener instanceof TypedListener) {
                TypedListener typedListener = (TypedListener) listener;
                SWTEventListener eventListener = typedListener.getEventListener();

                if (eventListener instanceof SelectionListener) {
                    button.removeSelectionListener((SelectionListener) eventListener);
                }
            }
        }
    }

    private void ajustDiffForPathByCommandField(Composite parent) {
        // The parent's command button is reached through its private field, because a text search
        // would not identify it.
        final Button commandButton = (Button) ReflectUtil
                .refrectField(ConvertView.class, "commandButton", this);
        removeSelectionListener(commandButton);
        commandButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Ignores events from other widget classes and clicks while the button is
                // disabled.
                if (!commandButton.getClass().isInstance(e.getSource())) {
                    return;
                }
                if (!commandButton.isEnabled()) {
                    return;
                }

                String encode = (String) ReflectUtil
                        .refrectField(ConvertView.class, "encode", DownloaderViewDemo.this);
                FileInfo fileInfo = (FileInfo) ReflectUtil
                        .refrectField(ConvertView.class, "fileInfo", DownloaderViewDemo.this);
                CommandManager commandManager = (CommandManager) ReflectUtil
                        .refrectField(ConvertView.class, "commandManager", DownloaderViewDemo.this);

                // The source goes as the URL typed, the target as an OS path. A new AToolSGUI
                // without keepForExit runs each command.
                Converter converter = new Converter();
                ICommandDelegate commandDelegate = null;
                // With no encode chosen, it uses NullConverter when reflection finds the class,
                // and DummyNullConverter when the lookup yields null. Otherwise the delegate
                // registered for that encode name builds the command.
                if (encode == null) {
                    // Use NullConverter if it is available, otherwise a dummy.
                    Class<?> aClass = ReflectUtil
                            .refrectClass("org.welsalor.atools.internal.command.NullConverter");
                    if (aClass != null) {
                        commandDelegate = (ICommandDelegate) ReflectUtil.refrectInstance(aClass,
                                new Object[0]);
                    } else {
                        commandDelegate = new DummyNullConverter();
                    }
                } else {
                    Map<String, CommandInfo> encodeToCommandInfos = CommandRegistry.getInstance().getEncodeToCommandInfos();
                    CommandInfo commandInfo = encodeToCommandInfos.get(encode);
                    commandDelegate = commandInfo.getCommand();
                }
                converter.setCommand(commandDelegate,
                        fileInfo.getSourcePath().toString(), fileInfo.getTargetPath()
                        .toOSString(), new AToolSGUI());
                // The converter is handed over and executed right away, once for each click.
                commandManager.setCommand(converter);
                commandManager.execute();
            }
        });
    }

    private void ajustActionBars() {
        ajustActionBarsOfScale();
        ajustActionBarsOfEncode();
    }

    /**
     * Checks and runs only the copy action in the scale menu. Every other action is unchecked and
     * disabled, so copy remains the only choice.
     */
    private void ajustActionBarsOfScale() {
        IActionBars bars = getViewSite().getActionBars();
        MenuManager menu = findMenu(bars.getMenuManager().getItems(), SCALE_MENU_LABEL);
        if (menu != null) {
            for (IContributionItem item : menu.getItems()) {
                if (item instanceof ActionContributionItem) {
                    IAction action = ((ActionContributionItem) item).getAction();
                    if (SCALE_TO_COPY_ACTION_MASSAGE_LABEL.equals(action.getText())) {
                        action.setChecked(true);
                        action.run();
                    } else {
                        if (action.isChecked()) {
                            action.setChecked(false);
                        }
                        action.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * Checks and runs the action whose label equals StreamlinkDemo's streaming codec name. The
     * other encode actions are unchecked but stay enabled, unlike those in the scale menu.
     */
    private void ajustActionBarsOfEncode() {
        IActionBars bars = getViewSite().getActionBars();
        MenuManager menu = findMenu(bars.getMenuManager().getItems(), "Encode Type"); //$NON-NLS-1$
        if (menu != null) {
            for (IContributionItem item : menu.getItems()) {
                if (item instanceof ActionContributionItem) {
                    IAction action = ((ActionContributionItem) item).getAction();
                    if ("streamlink - streaming (Demo)".equals(action.getText())) { //$NON-NLS-1$
                        action.setChecked(true);
                        action.run();
                    } else {
                        if (action.isChecked()) {
                            action.setChecked(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Depth first: each item is tested itself before its submenu is searched. It returns the first
     * menu whose text equals name, or null, and callers then skip their changes.
     */
    protected MenuManager findMenu(IContributionItem[] children, String name) {
        for (IContributionItem child : children) {
            MenuManager menu = findMenuManager(child, name);
            if (menu != null) {
                return menu;
            }
            if (child instanceof MenuManager) {
                MenuManager subMenu = findMenu(((MenuManager) child).getItems(), name);
                if (subMenu != null) {
                    return subMenu;
                }
            }
        }

        return null;
    }

    /**
     * Matches only a MenuManager whose menu text equals name exactly.
     */
    private MenuManager findMenuManager(IContributionItem parent, String name) {
        if (parent instanceof MenuManager) {
            MenuManager menu = (MenuManager) parent;
            if (name.equals(menu.getMenuText())) {
                return menu;
            }
        }

        return null;
    }
}
