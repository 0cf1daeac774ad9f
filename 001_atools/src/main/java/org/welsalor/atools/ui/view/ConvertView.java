/*
 * Presents an Eclipse view that queues video conversions. The user picks a source and a target
 * file with the browse buttons, or drops a file on the source field, picks a scale and an encode
 * type from the view's pull-down menu, and presses convert, which builds a Converter and hands it
 * to a QueueCommandManager wrapping a plain CommandManager. The listeners share fileInfo, scale,
 * encode and commandManager. dialogChanged is the central refresh: it validates the paths, writes
 * the status text, the counter and the progress bar, enables or disables convert, and rebuilds the
 * table of 'source -> target' history rows. Two 100 ms display timers poll the manager to repeat
 * that refresh while commands run, so initialize must run before either timer fires or
 * dialogChanged is called.
 */
package org.welsalor.atools.ui.view;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.welsalor.atools.command.AbstractCommand;
import org.welsalor.atools.command.CommandManager;
import org.welsalor.atools.command.Converter;
import org.welsalor.atools.command.ICommand;
import org.welsalor.atools.command.QueueCommandManager;
import org.welsalor.atools.command.extention.CommandInfo;
import org.welsalor.atools.command.extention.CommandRegistry;
import org.welsalor.atools.command.extention.ICommandDelegate;
import org.welsalor.atools.internal.command.NullConverter;
import org.welsalor.atools.mediator.AToolUI;
import org.welsalor.atools.message.Messages;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.progress.ProgressManager;
import org.eclipse.ui.part.ViewPart;

public class ConvertView extends ViewPart {

	private static final String SOURCE_FILE_LABEL = Messages.ConvertView_SOURCE_FILE_LABEL;

	private static final String FILE_DIALOG_SOURCE_FILES = Messages.ConvertView_FILE_DIALOG_SOURCE_FILES;

	private static final String TARGET_LABEL_NAME = Messages.ConvertView_TARGET_LABEL_NAME;

	private static final String FILE_DIALOG_TARGET_FILES = Messages.ConvertView_FILE_DIALOG_TARGET_FILES;

	private static final String FILE_DIALOG_BUTTON = Messages.ConvertView_FILE_DIALOG_BUTTON;

	private static final String STATUS_LABEL = Messages.ConvertView_STATUS_LABEL;

	private static final String STATUS_LABEL_ERR_SOURCE_FILE_MUST_BE_SPECIFIED = Messages.ConvertView_STATUS_LABEL_ERR_SOURCE_FILE_MUST_BE_SPECIFIED;

	private static final String STATUS_LABEL_ERR_TARGET_FILE_MUST_BE_SPECIFIED = Messages.ConvertView_STATUS_LABEL_ERR_TARGET_FILE_MUST_BE_SPECIFIED;

	private static final String STATUS_LABEL_ERR_TARGET_FILE_ALREADY_EXISTS = Messages.ConvertView_STATUS_LABEL_ERR_TARGET_FILE_ALREADY_EXISTS;

	private static final String AUTOMODE_LABEL = Messages.ConvertView_AUTOMODE_LABEL;

	private static final String AUTOMODE_TOOLTIP_LABEL = Messages.ConvertView_AUTOMODE_TOOLTIP_LABEL;

	private static final String AUTOMODE_BUTTON = Messages.ConvertView_AUTOMODE_BUTTON;

	private static final String AUTOMODE_BUTTON_NOW_ON_QUEUEING_SYSTEM = Messages.ConvertView_AUTOMODE_BUTTON_NOW_ON_QUEUEING_SYSTEM;

	private static final String AUTOMODE_BUTTON_NOW_OFF = Messages.ConvertView_AUTOMODE_BUTTON_NOW_OFF;

	private static final String AUTOMODE_TOOLTIP_LABEL_TOOLTIP_LABEL = Messages.ConvertView_AUTOMODE_TOOLTIP_LABEL_TOOLTIP_LABEL;

	private static final String COMMAND_CONVERT_BUTTON = Messages.ConvertView_COMMAND_CONVERT_BUTTON;

	private static final String COMMAND_LABEL_PRE_CONVERT = Messages.ConvertView_COMMAND_LABEL_PRE_CONVERT;

	private static final String COMMAND_LABEL_POST_CONVERT = Messages.ConvertView_COMMAND_LABEL_POST_CONVERT;

	private static final String COMMAMD_STATUS_LABEL = Messages.ConvertView_COMMAMD_STATUS_LABEL;

	private static final String ACTION_SHOW_MASSAGE = Messages.ConvertView_ACTION_SHOW_MASSAGE;

	private static final String ACTION_MASSAGE_LABEL = Messages.ConvertView_ACTION_MASSAGE_LABEL;

	private static final String ACTION_MASSAGE_TOOLTIP_LABEL = Messages.ConvertView_ACTION_MASSAGE_TOOLTIP_LABEL;

	private static final String DOUBLE_CLICK_ACTION_SHOW_MASSAGE = Messages.ConvertView_DOUBLE_CLICK_ACTION_SHOW_MASSAGE;

	private static final String ACTION_SHOW_TITLE = Messages.ConvertView_ACTION_SHOW_TITLE;

	private static final String SCALE_MENU_LABEL = Messages.ConvertView_SCALE_MENU_LABEL;

	private static final String SCALE_TO_COPY_ACTION_MASSAGE_LABEL = Messages.ConvertView_SCALE_TO_COPY_ACTION_MASSAGE_LABEL;

	private static final String SCALE_TO_COPY_ACTION_MASSAGE_TOOLTIP_LABEL = Messages.ConvertView_SCALE_TO_COPY_ACTION_MASSAGE_TOOLTIP_LABEL;

	private static final String SCALE_TO_FULLHD_ACTION_MASSAGE_LABEL = Messages.ConvertView_SCALE_TO_FULLHD_ACTION_MASSAGE_LABEL;

	private static final String SCALE_TO_FULLHD_ACTION_MASSAGE_TOOLTIP_LABEL = Messages.ConvertView_SCALE_TO_FULLHD_ACTION_MASSAGE_TOOLTIP_LABEL;

	private static final String SCALE_TO_HD_ACTION_MASSAGE_LABEL = Messages.ConvertView_SCALE_TO_HD_ACTION_MASSAGE_LABEL;

	private static final String SCALE_TO_HD_ACTION_MASSAGE_TOOLTIP_LABEL = Messages.ConvertView_SCALE_TO_HD_ACTION_MASSAGE_TOOLTIP_LABEL;

	private static final String SCALE_TO_VGA_ACTION_MASSAGE_LABEL = Messages.ConvertView_SCALE_TO_VGA_ACTION_MASSAGE_LABEL;

	private static final String SCALE_TO_VGA_ACTION_MASSAGE_TOOLTIP_LABEL = Messages.ConvertView_SCALE_TO_VGA_ACTION_MASSAGE_TOOLTIP_LABEL;

	/**
	 * View identifier under which the workbench registers and opens this part.
	 */
	public static final String ID = "org.welsalor.ConvertView"; //$NON-NLS-1$

	/**
	 * Injected workbench; it supplies the shared images used by the label provider and
	 * getDisplayImage, and the help system used in createPartControl.
	 */
	@Inject IWorkbench workbench;
	private TableViewer viewer;
	private Action action;
	private Action doubleClickAction;
	private Action clipboardAction;

	/**
	 * The constructor.
	 */
	public ConvertView() {
	}

	@Override
	public void dispose() {
		// Clearing commandManager makes the auto-mode timer return early on its next tick, which
		// ends that polling loop.
		commandManager = null;
		viewer = null;
		super.dispose();
	}

	/**
	 * Created in createPartControl and null before it, which setStatusText(String) tolerates by
	 * skipping the write.
	 */
	private Text statusText;
	
	private Text getStatusText() {
		return statusText;
	}
	
	private void setStatusText(Text statusText) {
		this.statusText = statusText;
	}

	/**
	 * Shows the '[terminated / total]' counter; its modify listener calls dialogChanged, so every
	 * write to it triggers a full refresh.
	 */
	private Text commandText;

	private Text getCommandText() {
		return commandText;
	}

	private ProgressBar progressBar;
	
	private ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Values handed to Converter(String) by the scale radio actions; the full HD action sets scale
	 * to null instead, which selects the no-argument Converter constructor.
	 */
	private final String scale_copy = "-1";
	private final String scale_640 = "640";
	private final String scale_1280 = "1280";
	
	/**
	 * Drives the auto-mode button: a click flips the queue manager's scheduled flag and relabels
	 * the button, then starts a polling timer that keeps the button and the view in step with the
	 * running commands.
	 */
	class DigitalLaborSelectionListener extends SelectionAdapter {
		private Button button;
		public DigitalLaborSelectionListener(Button button) {
			this.button = button;
		}
		public void widgetSelected(SelectionEvent e) {
			handleToggle();
			handleAsyncUpdate();
			
		}
		/**
		 * Toggling is refused while any command is unfinished, that is while the terminated count
		 * differs from the history size; with 3 of 4 done, a click only starts the timer. When
		 * scheduling turns on, the button shows the waiting-job image, and when it turns off, the
		 * sleeping-job image.
		 */
		private void handleToggle() {
			if(commandManager==null){
				return;
			}
			List<ICommand> commands = commandManager.findTerminatedCommands();
			if(commands.size()!=commandManager.getCommandHistory().size()) {
				return;
			}
			if(commandManager instanceof QueueCommandManager) {
				QueueCommandManager queueCommandManager = (QueueCommandManager) commandManager;
				queueCommandManager.setScheduled(!queueCommandManager.isScheduled());
				if(queueCommandManager.isScheduled()) {
					button.setText(AUTOMODE_BUTTON_NOW_ON_QUEUEING_SYSTEM);
					button.setToolTipText(AUTOMODE_BUTTON_NOW_ON_QUEUEING_SYSTEM);
					button.setImage(getDisplayImage("WAITING_JOB"));
				} else {
					button.setText(AUTOMODE_BUTTON_NOW_OFF);
					button.setToolTipText(AUTOMODE_BUTTON_NOW_OFF);
					button.setImage(getDisplayImage("SLEEPING_JOB"));
				}
			}
		}
		private void handleAsyncUpdate() {
			startTimer();
		}
		/**
		 * Polls every 100 ms on the UI thread. With scheduling on, it reschedules while the
		 * terminated count does not exceed the history size. With scheduling off, it stops once
		 * every command has terminated, for example at 4 of 4.
		 */
		private Runnable timer = new Runnable() {
			@Override
			public void run() {
				// Uses the calling thread's display when there is one, else the default display; a
				// disposed display or a null manager after dispose ends the polling.
				Display display = Display.getCurrent()!=null?Display.getCurrent():Display.getDefault();
				if(display.isDisposed()) {
					return;
				}
				if(commandManager==null){
					return;
				}
				update();
				if(commandManager instanceof QueueCommandManager) {
					QueueCommandManager queueCommandManager = (QueueCommandManager) commandManager;
					if(queueCommandManager.isScheduled()) {
						List<ICommand> commands = commandManager.findTerminatedCommands();
						if(commands.size()<=commandManager.getCommandHistory().size()) {
							display.timerExec(100, this);
						} 
					} else {
						List<ICommand> commands = commandManager.findTerminatedCommands();
						if(commands.size()<commandManager.getCommandHistory().size()) {
							display.timerExec(100, this);
						} 
					}
				}
			}

			// The button state is refreshed on each tick, but dialogChanged runs only while
			// commands are pending, so an idle view is not rebuilt every 100 ms.
			private void update() {
				updateButton();
				List<ICommand> commands = commandManager.findTerminatedCommands();
				if(commands.size()!=commandManager.getCommandHistory().size()) {
					dialogChanged();
				} 
			}

			// Keeps the auto-mode button disabled while any command is unfinished, matching the
			// guard in handleToggle.
			private void updateButton() {
				List<ICommand> commands = commandManager.findTerminatedCommands();
				if(commands.size()!=commandManager.getCommandHistory().size()) {
					button.setEnabled(false);
				} else {
					button.setEnabled(true);
				}
			}
		};
		/**
		 * The delay makes the first tick run after the click handler has returned, on the
		 * display's event loop.
		 */
		private void startTimer() {
			Display display = Display.getCurrent()!=null?Display.getCurrent():Display.getDefault();
			display.timerExec(100, timer);
		}
	}
	
	/**
	 * Convert button; dialogChanged enables it only when both paths are set and the target does
	 * not yet exist.
	 */
	protected Button commandButton;
	 
	/**
	 * Renders history rows: every column shows the row string itself, and the image reflects the
	 * state of the matching command.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
		 */
		@Override
		public String getColumnText(Object obj, int index) {
			return getText(obj);
		}
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
		 */
		@Override
		public Image getColumnImage(Object obj, int index) {
			return getImage(obj);
		}
		/**
		 * fileInfo is still null when createPartControl sets this provider, because initialize
		 * runs later, so the placeholder rows get a generic element icon. After that, a row
		 * matching a terminated command gets the copy icon. When the queue is scheduled and the
		 * row is not in the queue, it gets the disabled-sync icon. All other rows get the sync
		 * icon.
		 */
		@Override
		public Image getImage(Object obj) {
			if(fileInfo==null) {
				return workbench.getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
			}
			
			if(obj instanceof String) {
				ICommand command = findTerminatedCommand((String) obj);
				if(command!=null) {
					return workbench.getSharedImages().getImage(ISharedImages.IMG_TOOL_COPY);
				}
			}
			
			if(commandManager instanceof QueueCommandManager) {
				if(((QueueCommandManager)commandManager).isScheduled()) {
					if(obj instanceof String) {
						ICommand command = findQueueCommand((String) obj);
						if(command==null) {
							return workbench.getSharedImages().getImage(ISharedImages.IMG_ELCL_SYNCED_DISABLED);
						}
					}
				}
			}
			
			return workbench.getSharedImages().getImage(ISharedImages.IMG_ELCL_SYNCED);
		}

		private ICommand findTerminatedCommand(String obj) {
			if(commandManager==null) {
				return null;
			}
			// Rows are built by updateCommandHistory as 'source -> target', so splitting on the
			// quoted literal recovers both paths: 'in.mov -> out.mp4' gives 'in.mov' and
			// 'out.mp4'. A row without the separator, such as a placeholder, or a path itself
			// containing ' -> ' yields a length other than two and matches no command.
			String[] split = obj.split(Pattern.quote(" -> "));
			if(split.length!=2){
				return null;
			}
			return commandManager.findTerminatedCommand(split[0],split[1]);
		}
		
		private ICommand findQueueCommand(String obj) {
				if(commandManager==null) {
					return null;
				}
				String[] split = obj.split(Pattern.quote(" -> "));
				if(split.length!=2){
					return null;
				}
				// The cast holds because getImage calls this only after checking that
				// commandManager is a QueueCommandManager.
				return ((QueueCommandManager)commandManager).findQueueCommand(split[0],split[1]);
		}
	}
	/**
	 * Selected source and target paths; created in initialize and read by dialogChanged, the drop
	 * listener, the browse buttons and the convert button.
	 */
	protected FileInfo fileInfo;
	
	/**
	 * Lets a file, or a path given as text, be dropped on the source field; the drop writes the
	 * source path into fileInfo and into the field.
	 */
	class DropListener extends DropTargetAdapter {
		
		private Text sourceText;
		
		public DropListener(Text sourceText) {
			this.sourceText = sourceText;
		}

		/**
		 * A default drop operation becomes a copy when the drag source allows copying, otherwise
		 * none. If any offered type is a file transfer, that type is chosen and anything but a
		 * copy is refused; otherwise currentDataType is left as it was.
		 */
		@Override
		public void dragEnter(DropTargetEvent event) {
			if(event.detail==DND.DROP_DEFAULT) {
				if ((event.operations & DND.DROP_COPY) != 0) {
					event.detail = DND.DROP_COPY;
				} else {
					event.detail = DND.DROP_NONE;
				}
			}
			
			for (int i = 0, n = event.dataTypes.length; i < n; i++) {
				if (FileTransfer.getInstance().isSupportedType(event.dataTypes[i])) {
					event.currentDataType = event.dataTypes[i];
					if (event.detail != DND.DROP_COPY) {
						event.detail = DND.DROP_NONE;
					}
					break;
				}
			}
			
		}
		@Override
		public void drop(DropTargetEvent event) {
			// A text drop is taken as one OS path string; null or empty text is ignored.
			if (TextTransfer.getInstance().isSupportedType(event.currentDataType)) {
				String text = (String) event.data;
				if(text==null||text.length()==0){
					return;
				}
				IPath path = Path.fromOSString(text);
				// fileInfo is updated before the field so that the field's modify listener
				// validates the new path, not the old one.
				fileInfo.setSourcePath(path);
				sourceText.setText(path.toOSString());				
			}
			if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
				String[] fileNames = (String[]) event.data;
				// Only the first dropped file is used: dropping a.mp4 and b.mp4 selects a.mp4.
				if(fileNames.length==0){
					return;
				}
				IPath path = Path.fromOSString(fileNames[0]);
				fileInfo.setSourcePath(path);
				sourceText.setText(path.toOSString());
			}
		}
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// Controls fill a three-column grid in creation order, so each run of three widgets below
		// forms one row; inserting or removing a widget shifts every later row.
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 3;
		layout.verticalSpacing = 9;
		
		Label label = new Label(container, SWT.NULL);
		label.setText(SOURCE_FILE_LABEL);

		Text text = new Text(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		text.setLayoutData(gd);
		// The field is read-only, so its text changes only through the browse button and drops,
		// and each change revalidates the view.
		text.addModifyListener(e->dialogChanged());
		
		// Accepts both file lists and plain text; DropListener decides how each is read.
		DropTarget dropOnDnD = new DropTarget(text, DND.DROP_DEFAULT|DND.DROP_COPY);
		dropOnDnD.setTransfer(new Transfer[] {FileTransfer.getInstance(),TextTransfer.getInstance()});
		dropOnDnD.addDropListener(new DropListener(text));
			
		Button button = new Button(container, SWT.PUSH);
		button.setText(FILE_DIALOG_BUTTON);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
			
			private void handleBrowse() {
				// The dialog allows several files, but only the first is taken, joined to the
				// directory from getFilterPath: '/videos' plus 'a.mp4' becomes '/videos/a.mp4'. A
				// cancelled dialog returns no names and leaves the selection unchanged.
				FileDialog fileDialog = new FileDialog(parent.getShell(),SWT.MULTI | SWT.TITLE);
				fileDialog.setText(FILE_DIALOG_SOURCE_FILES);
				fileDialog.open();
				String[] fileNames = fileDialog.getFileNames();
				if(fileNames.length==0){
					return;
				}
				String dirName = fileDialog.getFilterPath();
				IPath path = Path.fromOSString(dirName);
				path = path.addTrailingSeparator();
				path = path.append(fileNames[0]);
				// Set before the text so that the modify listener validates the new source path.
				fileInfo.setSourcePath(path);
				text.setText(path.toOSString());
			}
		});
		
		label = new Label(container, SWT.NULL);
		label.setText(TARGET_LABEL_NAME);

		Text targetText = new Text(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		targetText.setLayoutData(gd);
		targetText.addModifyListener(e->dialogChanged());
		
		button = new Button(container, SWT.PUSH);
		button.setText(FILE_DIALOG_BUTTON);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleBrowse();
			}
			
			private void handleBrowse() {
				// Save dialog for the target; the path is assembled the same way as for the source
				// and stored as the target path.
				FileDialog fileDialog = new FileDialog(parent.getShell(),SWT.SAVE | SWT.TITLE);
				fileDialog.setText(FILE_DIALOG_TARGET_FILES);
				fileDialog.open();
				String[] fileNames = fileDialog.getFileNames();
				if(fileNames.length==0){
					return;
				}
				String dirName = fileDialog.getFilterPath();
				IPath path = Path.fromOSString(dirName);
				path = path.addTrailingSeparator();
				path = path.append(fileNames[0]);
				fileInfo.setTargetPath(path);
				targetText.setText(path.toOSString());
			}
		});
		
		Label digitalLaborLabel = new Label(container,SWT.NULL);
		digitalLaborLabel.setText(AUTOMODE_LABEL);
		digitalLaborLabel.setToolTipText(AUTOMODE_TOOLTIP_LABEL);
		
		Button digitalLaborButton = new Button(container,SWT.PUSH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		digitalLaborButton.setLayoutData(gd);
		// Shows the locked-job image until the first toggle replaces it with the waiting or
		// sleeping image.
		digitalLaborButton.setImage(getDisplayImage("LOCKED_JOB"));
		digitalLaborButton.setText(AUTOMODE_BUTTON);
		digitalLaborButton.setToolTipText(AUTOMODE_BUTTON);
		digitalLaborButton.setBackground(AToolUI.getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		digitalLaborButton.setForeground(AToolUI.getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
		digitalLaborButton.addSelectionListener(new DigitalLaborSelectionListener(digitalLaborButton));

		Label digitalLaborToolTipLabel = new Label(container,SWT.NULL);
		digitalLaborToolTipLabel.setText(AUTOMODE_TOOLTIP_LABEL_TOOLTIP_LABEL);
		Display display = Display.getCurrent()!=null?Display.getCurrent():Display.getDefault();
		Image image = display.getSystemImage(SWT.ICON_INFORMATION);
		Label imageLabel = new Label(container,SWT.NULL);
		imageLabel.setImage(image);
		
		statusText = new Text(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		statusText.setLayoutData(gd);
		statusText.setBackground(AToolUI.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		statusText.setForeground(AToolUI.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		label = new Label(container, SWT.NULL);
		label.setText(STATUS_LABEL);
		
		commandText = new Text(container, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		commandText.setLayoutData(gd);
		commandText.addModifyListener(e->dialogChanged());
		
		progressBar = new ProgressBar(container,SWT.SMOOTH);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		progressBar.setLayoutData(gd);
		// Refreshes the counter and the progress bar every 100 ms, rescheduling itself while the
		// selection does not exceed the maximum; the disposed check ends it once the view is
		// closed.
		Runnable timer = new Runnable() {
			@Override
			public void run() {
				if(progressBar.isDisposed()) {
					return;
				}
				updateCommandProgress();
				if(progressBar.getSelection()<=progressBar.getMaximum()) {
					display.timerExec(100, this);
				}
			}
		};
		// The first tick runs after createPartControl has returned, so initialize below has
		// already set fileInfo and commandManager.
		display.timerExec(100, timer);
		
		commandButton = new Button(container,SWT.PUSH);
		commandButton.setText(COMMAND_CONVERT_BUTTON);
		commandButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Writing this label fires commandText's modify listener, so dialogChanged runs
				// and rewrites the text with the counter; the finally block writes the
				// post-convert label even if building the command throws.
				commandText.setText(COMMAND_LABEL_PRE_CONVERT);
				try{
					// Acts only for a Button source and an enabled button. The button is enabled
					// only after dialogChanged has found both paths set, so getSourcePath and
					// getTargetPath below return paths.
					if(commandButton.getClass().isInstance(e.getSource())) {
						 if(commandButton.isEnabled()) {
							 ICommand converter = null;
							 // A null scale, the checked full HD default, uses the no-argument
							 // constructor; any other choice, such as '640' for VGA, is passed
							 // through unchanged.
							 if(scale == null){
							 	converter = new Converter();
							 } else {
							 	converter = new Converter(scale);
							 }
							 ICommandDelegate commandDelegate = null;
							 // encode stays null only when the registry offers no encode types,
							 // and then NullConverter is used; otherwise the delegate is looked up
							 // by the encode key chosen in the menu.
							 if(encode == null){
							    commandDelegate = new NullConverter();
							 } else {
							 	Map<String, CommandInfo> encodeToCommandInfos = CommandRegistry.getInstance().getEncodeToCommandInfos();
								CommandInfo commandInfo = encodeToCommandInfos.get(encode);
							 	commandDelegate = commandInfo.getCommand();
							 }
							 // The command receives both paths as OS strings and a new AToolUI,
							 // and is then handed to the QueueCommandManager built in initialize.
							 converter.setCommand(commandDelegate, fileInfo.getSourcePath().toOSString(), fileInfo.getTargetPath().toOSString(), new AToolUI());
							 commandManager.setCommand(converter);
							 commandManager.execute();
						 }
					}
				} finally {
					commandText.setText(COMMAND_LABEL_POST_CONVERT);
				}
			}
		});
		
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// These placeholder rows show only until the closing dialogChanged call, whose
		// updateCommandHistory replaces them with the history rows.
		viewer.setInput(new String[]{"select a source movie","select a target movie"});
		viewer.setLabelProvider(new ViewLabelProvider());

		// Create the help context id for the viewer's control
		workbench.getHelpSystem().setHelp(viewer.getControl(), "org.welsalor.atools.ui.viewer");
		getSite().setSelectionProvider(viewer);
		// Order matters: contributeToActionBars runs the first encode action so encode has a value
		// before any convert, and initialize must precede dialogChanged, which dereferences
		// fileInfo and commandManager.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		hookClipboardAction();
		contributeToActionBars();
		initialize();
		dialogChanged();
	}

	private Image getDisplayImage(String id) {
		// The three job ids are read from the JFace image registry; any other id is looked up in
		// the workbench shared images.
		if (!"LOCKED_JOB".equals(id) && !"WAITING_JOB".equals(id) && !"SLEEPING_JOB".equals(id)) {
			return workbench.getSharedImages().getImage(id);
		}
		Image image = JFaceResources.getImage(id);
		if(image == null) {
			// retry once the progress manager has been created
			ProgressManager.getInstance();
			image = JFaceResources.getImage(id);
		}
		return image;
	}

	private void hookContextMenu() {
		// The menu is cleared and refilled by fillContextMenu each time it opens, and is
		// registered with the site so other contributions can fill the 'additions' group.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				ConvertView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		{
			MenuManager subMenu = new MenuManager(SCALE_MENU_LABEL);
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			subMenu.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_OBJS_TASK_TSK));
			subMenu.add(scaleToCopyAction);
			subMenu.add(scaleToFullHDAction);
			subMenu.add(scaleToHDAction);
			subMenu.add(scaleToVGAAction);
			// Full HD is checked to match the initial null scale; checking a radio action does not
			// run it.
			scaleToFullHDAction.setChecked(true);
			manager.add(subMenu);
		}
		manager.add(new Separator());
		{
			MenuManager subMenu = new MenuManager("Encode Type");
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			subMenu.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_OBJS_TASK_TSK));
			List<String> encodes = new ArrayList<>(CommandRegistry.getInstance().getEncodeToCommandInfos().keySet());
			// Encode types are sorted so the menu order and the default do not depend on map
			// order: keys 'b' and 'a' list as 'a', 'b'. The first item is then checked and run,
			// which sets it as the initial encode.
			encodes.sort(String::compareTo);
			for (String encodeType : encodes) {
				Action action = new Action(encodeType, IAction.AS_RADIO_BUTTON){
					public void run(){
						encode = encodeType;
					}
				};
				subMenu.add(action);
			}
			IContributionItem[] items = subMenu.getItems();
			if(items.length>0){
				IContributionItem item = items[0];
				if(item instanceof ActionContributionItem) {
					((ActionContributionItem) item).getAction().setChecked(true);
					((ActionContributionItem) item).getAction().run();
				}
			}
			manager.add(subMenu);
		}
		manager.add(new Separator());
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(action);
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(action);
	}

	private void makeActions() {
		action = new Action() {
			public void run() {
				showMessage(ACTION_SHOW_MASSAGE);
			}
		};
		action.setText(ACTION_MASSAGE_LABEL);
		action.setToolTipText(ACTION_MASSAGE_TOOLTIP_LABEL);
		action.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJS_INFO_TSK));
		
		// Radio actions store their value in scale, which the convert button reads at click time;
		// the last one run wins.
		scaleToCopyAction = new Action(null, IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				scale = scale_copy;
			}
		};
		scaleToCopyAction.setText(SCALE_TO_COPY_ACTION_MASSAGE_LABEL);
		scaleToCopyAction.setToolTipText(SCALE_TO_COPY_ACTION_MASSAGE_TOOLTIP_LABEL);
		
		scaleToFullHDAction= new Action(null, IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				scale = null;
			}
		};
		scaleToFullHDAction.setText(SCALE_TO_FULLHD_ACTION_MASSAGE_LABEL);
		scaleToFullHDAction.setToolTipText(SCALE_TO_FULLHD_ACTION_MASSAGE_TOOLTIP_LABEL);
		
		scaleToHDAction = new Action(null, IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				scale = scale_1280;
			}
		};
		scaleToHDAction.setText(SCALE_TO_HD_ACTION_MASSAGE_LABEL);
		scaleToHDAction.setToolTipText(SCALE_TO_HD_ACTION_MASSAGE_TOOLTIP_LABEL);

		scaleToVGAAction = new Action(null, IAction.AS_RADIO_BUTTON) {
			@Override
			public void run() {
				scale = scale_640;
			}
		};
		scaleToVGAAction.setText(SCALE_TO_VGA_ACTION_MASSAGE_LABEL);
		scaleToVGAAction.setToolTipText(SCALE_TO_VGA_ACTION_MASSAGE_TOOLTIP_LABEL);

		doubleClickAction = new Action() {
			public void run() {
				// Shows the first selected row's text; the double-click listener runs this, so a
				// row has been clicked.
				IStructuredSelection selection = viewer.getStructuredSelection();
				Object obj = selection.getFirstElement();
				showMessage(DOUBLE_CLICK_ACTION_SHOW_MASSAGE + obj.toString());
			}
		};
		
		clipboardAction = new Action() {
			public void run() {
				clipboard();
			}
		};
		
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}

	private void showMessage(String message) {
		MessageDialog.openInformation(
				viewer.getControl().getShell(),
				ACTION_SHOW_TITLE,
				message);
	}

	private void hookClipboardAction() {
		Table table = viewer.getTable();
		table.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent event) {
				// Ctrl plus the C key on the table copies the selected rows to the clipboard.
				if( ((event.stateMask & SWT.CONTROL)==SWT.CONTROL)&&
					event.keyCode=='c'){
					clipboardAction.run();
				}
			}

			@Override
			public void keyReleased(KeyEvent e) {
				
			}
			
		});
	}

	private void clipboard() {
		Table table = viewer.getTable();
		String data = selectionToString(table);
		// With no rows selected, the clipboard is left untouched.
		if(data.isEmpty()) {
			return;
		}
		Clipboard cb = new Clipboard(table.getDisplay());
		cb.setContents(new Object[]{data}, new Transfer[]{TextTransfer.getInstance()});
		// The clipboard handle is disposed right after the copy, so no native resource outlives
		// the call.
		cb.dispose();
	}

	/**
	 * Selected rows are joined with the platform line separator, and columns with tabs. The viewer
	 * here creates no columns, so the count is zero and each row's plain text is used: selecting
	 * 'a -> b' and 'c -> d' yields those two lines.
	 */
	private String selectionToString(Table table) {
		StringBuilder buf = new StringBuilder();
		for(TableItem item:table.getSelection()){
			if(buf.length()>0) {
				buf.append(System.lineSeparator());
			}
			int count = table.getColumnCount();
			if(count>0){
				for(int column=0;column<count;column++){
					if( column>0) {
						buf.append('\t');
					}
					buf.append(item.getText(column));
				}
			} else {
				buf.append(item.getText());
			}
		}
		return buf.toString();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	protected String encode;
	protected String scale;
	protected CommandManager commandManager;
	
	/**
	 * Builds the shared state read by the timers, the label provider and dialogChanged; the queue
	 * manager forwards to a plain CommandManager as its delegate.
	 */
	private void initialize() {
		fileInfo = new FileInfo();
		QueueCommandManager queueCommandManager = new QueueCommandManager();
		queueCommandManager.setCommandManagerDelegate(new CommandManager());
		commandManager = queueCommandManager;
	}
	private Action scaleToCopyAction;
	private Action scaleToFullHDAction;
	private Action scaleToHDAction;
	private Action scaleToVGAAction;
	
	/**
	 * Checks run in order, and the first failure sets the status and disables convert: no source,
	 * then no target, then a target that already exists on disk. Only when all three pass does the
	 * status clear, so convert never targets an existing file.
	 */
	private void dialogChanged() {
		IPath sourcePath = fileInfo.getSourcePath();
		IPath targetPath = fileInfo.getTargetPath();
		if (sourcePath == null) {
			updateStatus(STATUS_LABEL_ERR_SOURCE_FILE_MUST_BE_SPECIFIED);
			return;
		}
		if (targetPath == null) {
			updateStatus(STATUS_LABEL_ERR_TARGET_FILE_MUST_BE_SPECIFIED);
			return;
		}
		if(existOf(targetPath)) {
			updateStatus(STATUS_LABEL_ERR_TARGET_FILE_ALREADY_EXISTS);
			return;
		}
		updateStatus(null);
	}

	private boolean existOf(IPath targetPath) {
		return targetPath.toFile().exists();
	}

	/**
	 * A null message means the selection is valid: the status is emptied and convert is enabled.
	 * The counter, the progress bar and the history table are refreshed in every case.
	 */
	private void updateStatus(String message) {
		setStatusText(message==null?"":message);
		updateCommandProgress();
		enableCommandFor(message==null);
		updateCommandHistory();
	}

	private void setStatusText(String message) {
		Text text = getStatusText();
		if(text!=null) {
			text.setText(message);
		}
	}

	private void updateCommandProgress() {
		updateCommandText();
		updateProgressBar();
	}

	private void updateCommandText() {
		Text commandText = getCommandText();
		if(commandText==null) {
			return;
		}
		List<ICommand> commands = commandManager.findTerminatedCommands();
		// With 2 of 5 commands terminated this yields '[2 / 5] ' followed by the status label.
		String text = "["+commands.size()+" / "+commandManager.getCommandHistory().size()+"] "+COMMAMD_STATUS_LABEL;
		// Writing only on change stops a loop: setText fires the modify listener, which calls
		// dialogChanged and returns here; the second pass finds equal text and stops.
		if(!text.equals(commandText.getText())){
			commandText.setText(text);
		}
	}

	private void updateProgressBar() {
		if(progressBar!=null) {
			List<ICommand> commands = commandManager.findTerminatedCommands();
			// The maximum is the total number of commands and the selection the number terminated,
			// so 2 of 5 fills two fifths of the bar.
			progressBar.setMaximum(commandManager.getCommandHistory().size());
			progressBar.setSelection(commands.size());
		}
	}

	private void enableCommandFor(boolean enable) {
		if(commandButton!=null){
			commandButton.setEnabled(enable);
		}
	}

	private void updateCommandHistory() {
		if(viewer==null) {
			return;
		}
		List<String> newInput = new ArrayList<>();
		// Only AbstractCommand entries with both input and output set become rows, so a command
		// lacking either leaves no row, and the label provider can match rows back to commands by
		// those two paths.
		for(ICommand command:commandManager.getCommandHistory()){
			if(command instanceof AbstractCommand){
				AbstractCommand abstractCommand = (AbstractCommand)command;
				String sourcePath = abstractCommand.getInput();
				String targetPath = abstractCommand.getOutput();
				if(sourcePath!=null&&targetPath!=null){
					newInput.add(sourcePath+" -> "+targetPath);
				}
			}
		}
		String[] newInputArray = newInput.toArray(new String[newInput.size()]);
		Object oldInput = viewer.getInput();
		// A changed row list resets the input. Otherwise update asks the label provider again for
		// each row, so icons change as commands finish even when the rows stay the same.
		if(!Arrays.equals(newInputArray, (Object[]) oldInput)){
			viewer.setInput(newInputArray);
		} else {
			viewer.update(newInputArray, null);
		}
	}
}
