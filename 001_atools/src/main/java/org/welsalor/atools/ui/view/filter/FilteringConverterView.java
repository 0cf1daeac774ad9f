/*
 * Extends the convert view so a conversion can run through a chosen filter. After the base view
 * builds its controls, this class removes the Convert button's selection listeners and adds one
 * that builds a FilteringConverter. It also adds a "Filter Type" radio menu of the registered
 * filters, forces the Scale menu to its copy action while disabling the other scale actions, and
 * re-runs the checked Encode action. The filter field is written by the menu actions and read when
 * the button is pressed, along with scale, encode, fileInfo and commandManager inherited from the
 * base view.
 */
package org.welsalor.atools.ui.view.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welsalor.atools.command.ICommand;
import org.welsalor.atools.command.extention.CommandInfo;
import org.welsalor.atools.command.extention.CommandRegistry;
import org.welsalor.atools.command.extention.ICommandDelegate;
import org.welsalor.atools.command.filter.FilteringConverter;
import org.welsalor.atools.command.filter.extention.CommandFilterInfo;
import org.welsalor.atools.command.filter.extention.CommandFilterRegistry;
import org.welsalor.atools.command.filter.extention.ICommandFilterDelegate;
import org.welsalor.atools.internal.command.NullConverter;
import org.welsalor.atools.mediator.AToolUI;
import org.welsalor.atools.message.Messages;
import org.welsalor.atools.ui.view.ConvertView;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.internal.SWTEventListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class FilteringConverterView extends ConvertView {
	private static final String SCALE_MENU_LABEL = Messages.ConvertView_SCALE_MENU_LABEL;
	private static final String SCALE_TO_COPY_ACTION_MASSAGE_LABEL =
		Messages.ConvertView_SCALE_TO_COPY_ACTION_MASSAGE_LABEL;

	public static final String ID = "org.welsalor.HighConverterView"; //$NON-NLS-1$

	/**
	 * Name of the selected filter, used as a key into the filter registry; it is null until a
	 * Filter Type action runs, and while null no filter delegate is set on the converter.
	 */
	String filter;

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// Must follow super.createPartControl, because the button and the menus that the
		// adjustments find and change are created there.
		ajustDiff(parent);
	}

	private void ajustDiff(Composite parent) {
		// create Filter
		ajustDiffForEditFilter(parent);
		// adjust Scale and Encode
		ajustActionBars();
	}

	private void ajustDiffForEditFilter(Composite parent) {
		ajustDiffForEditFilterByCommandField(parent);
		ajustDiffForEditFilterByActionBars();
	}

	/**
	 * addSelectionListener registers a typed listener for both Selection and DefaultSelection, so
	 * such a button passes both checks. A button listening to only one of the two events keeps all
	 * its listeners. Only TypedListener wrappers around a SelectionListener are removed; untyped
	 * Listeners added with addListener stay attached.
	 */
	private void removeSelectionListener(Button button) {
		if (!button.isListening(SWT.Selection)) {
			return;
		}
		if (!button.isListening(SWT.DefaultSelection)) {
			return;
		}

		// The listeners from both events are gathered into one list and then removed through
		// removeSelectionListener, which detaches the typed listener from both events.
		List<Listener> selectionListeners = new ArrayList<Listener>();
		for (Listener listener : button.getListeners(SWT.Selection)) {
			selectionListeners.add(listener);
		}
		for (Listener listener : button.getListeners(SWT.DefaultSelection)) {
			selectionListeners.add(listener);
		}
		for (Listener listener : selectionListeners) {
			if (listener instanceof TypedListener) {
				TypedListener typedListener = (TypedListener)listener;
				SWTEventListener eventListener = typedListener.getEventListener();
				if (eventListener instanceof SelectionListener) {
					button.removeSelectionListener((SelectionListener)eventListener);
				}
			}
		}
	}

	private void ajustDiffForEditFilterByCommandField(Composite parent) {
		// replace the Convert button's listener with a filtering one
		removeSelectionListener(this.commandButton);
		this.commandButton.addSelectionListener(new SelectionAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// This compares the source with the button's class, not with this particular
				// button, so any Button source passes.
				if (FilteringConverterView.this.commandButton.getClass().isInstance(e.getSource())) {
					if (FilteringConverterView.this.commandButton.isEnabled()) {
						// Initialize
						ICommand converter = null;
						// With no scale chosen, the no-argument constructor is used.
						if (FilteringConverterView.this.scale == null) {
							converter = new FilteringConverter();
						} else {
							converter = new FilteringConverter(FilteringConverterView.this.scale);
						}
						ICommandDelegate commandDelegate = null;
						// With no encode chosen, NullConverter acts as the command delegate.
						// Otherwise the encode value must be a key in the registry map, or get
						// returns null and getCommand throws.
						if (FilteringConverterView.this.encode == null) {
							commandDelegate = new NullConverter();
						} else {
							// 選択されているものから取得
							Map<String, CommandInfo> encodeToCommandInfos = CommandRegistry.getInstance()
								.getEncodeToCommandInfos();
							CommandInfo commandInfo = encodeToCommandInfos.get(FilteringConverterView.this.encode);
							commandDelegate = commandInfo.getCommand();
						}
						if (FilteringConverterView.this.filter != null) {
							// 選択されているものから取得
							Map<String, CommandFilterInfo> filterToCommandFilterInfos =
								CommandFilterRegistry.getInstance()
									.getFilterToCommandFilterInfos();
							// The filter name must be a registry key for the same reason.
							CommandFilterInfo commandFilterInfo =
								filterToCommandFilterInfos.get(FilteringConverterView.this.filter);
							ICommandFilterDelegate commandFilterDelegate = commandFilterInfo.getCommandFilter();
							// This cast holds because both branches above construct a
							// FilteringConverter.
							FilteringConverter filteringConverter = (FilteringConverter)converter;
							filteringConverter.setCommandFilterDelegate(commandFilterDelegate);
						}
						// Both paths in fileInfo must be set at this point; toOSString renders
						// them with platform separators for the command.
						converter.setCommand(commandDelegate, FilteringConverterView.this.fileInfo.getSourcePath()
							.toOSString(), FilteringConverterView.this.fileInfo.getTargetPath().toOSString(),
							new AToolUI());
						// The command manager is given the converter before execute, because
						// execute runs the command it was last given.
						FilteringConverterView.this.commandManager.setCommand(converter);

						FilteringConverterView.this.commandManager.execute();
					}
				}
			}
		});
	}

	private void ajustDiffForEditFilterByActionBars() {
		// create Filter Action
		IActionBars bars = getViewSite().getActionBars();
		final IMenuManager manager = bars.getMenuManager();
		// Filter
		MenuManager filterMenu = new MenuManager("Filter Type"); //$NON-NLS-1$
		filterMenu.setImageDescriptor(PlatformUI.getWorkbench()
			.getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJS_TASK_TSK));
		// The registry keys are copied into a list and sorted, so the menu order is alphabetical:
		// keys "sharpen" and "blur" appear as blur, then sharpen.
		List<String> filters = new ArrayList<>(CommandFilterRegistry.getInstance()
			.getFilterToCommandFilterInfos()
			.keySet());
		filters.sort(String::compareTo);
		for (String filterType : filters) {
			// JFace radio actions start unchecked, so filter stays null until the user picks one.
			// Each action captures its own filterType.
			final Action action = new Action(filterType, IAction.AS_RADIO_BUTTON) {
				@Override
				public void run() {
					FilteringConverterView.this.filter = filterType;
				}
			};

			filterMenu.add(action);
		}
		manager.add(filterMenu);

		manager.add(new Separator());
	}

	private void ajustActionBars() {
		ajustActionBarsOfScale();
		ajustActionBarsOfEncode();
	}

	/**
	 * Finds the Scale menu by its localized label, then checks and runs only the copy action so
	 * its handler applies that choice. Every other scale action is unchecked and disabled, so the
	 * user cannot pick another scale here. If the menu is not found, nothing changes.
	 */
	private void ajustActionBarsOfScale() {
		// adjust Scale Action
		IActionBars bars = getViewSite().getActionBars();
		final IMenuManager manager = bars.getMenuManager();
		// Scale
		IContributionItem[] items = manager.getItems();
		MenuManager scaleMenu = findMenu(items, SCALE_MENU_LABEL);
		if (scaleMenu != null) {
			for (IContributionItem iContributionItem : scaleMenu.getItems()) {
				if (iContributionItem instanceof ActionContributionItem) {
					ActionContributionItem actionContributionItem = (ActionContributionItem)iContributionItem;
					IAction action = actionContributionItem.getAction();
					// Actions are matched by their displayed text, so this must equal the base
					// view's localized copy label.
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
	 * Runs each checked action in the Encode Type menu so its handler takes effect again. The
	 * literal menu name must equal the base view's menu text, or encodeMenu is null and nothing
	 * runs.
	 */
	private void ajustActionBarsOfEncode() {
		// re-run the checked Encode Action
		IActionBars bars = getViewSite().getActionBars();
		final IMenuManager manager = bars.getMenuManager();
		// Encode
		IContributionItem[] items = manager.getItems();
		MenuManager encodeMenu = findMenu(items, "Encode Type"); //$NON-NLS-1$
		if (encodeMenu != null) {
			for (IContributionItem iContributionItem : encodeMenu.getItems()) {
				if (iContributionItem instanceof ActionContributionItem) {
					ActionContributionItem actionContributionItem = (ActionContributionItem)iContributionItem;
					IAction action = actionContributionItem.getAction();
					if (action.isChecked()) {
						action.run();
					}
				}
			}
		}
	}

	/**
	 * Depth-first search: each child is tested by name first, and only when it does not match is
	 * it searched as a submenu. The first match in item order wins, and null means no menu has
	 * that text.
	 */
	private MenuManager findMenu(IContributionItem[] children, String name) {
		for (IContributionItem child : children) {
			MenuManager menu = findMenuManager(child, name);
			if (menu != null) {
				return menu;
			} else if (child instanceof MenuManager) {
				MenuManager subMenu = findMenu(((MenuManager)child).getItems(), name);
				if (subMenu != null) {
					return subMenu;
				}
			}
		}
		return null;
	}

	/**
	 * The menu text is compared exactly, so mnemonics or accelerator text in a label defeat the
	 * match. name must not be null, because equals is called on it.
	 */
	private MenuManager findMenuManager(IContributionItem parent, String name) {
		if (parent instanceof MenuManager) {
			MenuManager menu = (MenuManager)parent;
			if (name.equals(menu.getMenuText())) {
				return menu;
			}
		}
		return null;
	}
}
