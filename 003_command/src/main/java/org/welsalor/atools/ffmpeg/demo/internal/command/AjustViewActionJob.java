/*
 * Selects the "h264 - libopenh264 (Demo)" entry in the convert view's "Encode Type" menu, working
 * on the UI thread. When the job runs, getViewSite walks from the workbench through the active
 * window and active page to the view registered under ConvertView.ID. ajustActionBars then
 * searches that view's menu tree with findMenu and findMenuManager for the submenu. It checks and
 * runs the matching action and unchecks every other checked action entry. Nothing changes when the
 * job is cancelled before it starts or when the view is not open in the active page.
 */
package org.welsalor.atools.ffmpeg.demo.internal.command;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.WorkbenchJob;
import org.welsalor.atools.ui.view.ConvertView;

class AjustViewActionJob extends WorkbenchJob {

    /**
     * Labels are compared with equals, so these strings must match the menu text and action text
     * exactly, including case and spacing.
     */
    private static final String ENCODE_TYPE= "Encode Type";
    private static final String VCODEC_H264_LIBOPENH264_DEMO = "h264 - libopenh264 (Demo)";
    private static final String VIEW_ID = ConvertView.ID;

    public AjustViewActionJob() {
        super("schedule ajust the view action");

        // A system job is not shown in the progress views, so the user sees no entry for this menu
        // adjustment.
        setSystem(true);
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor updateMonitor) {
        if (updateMonitor.isCanceled()) {
            return Status.CANCEL_STATUS;
        }

        ajustActionBars();

        return Status.OK_STATUS;
    }

    private void ajustActionBars() {
        IViewSite viewSite = getViewSite();
        // A missing window, page or view gives null here, and the job then finishes with OK status
        // without touching any menu.
        if (viewSite == null) {
            return;
        }
        IActionBars bars = viewSite.getActionBars();
        IMenuManager menuManager = bars.getMenuManager();
        IContributionItem[] items = menuManager.getItems();
        MenuManager manager = findMenu(items, ENCODE_TYPE);
        if (manager != null) {
            for (IContributionItem item : manager.getItems()) {
                if (item instanceof ActionContributionItem) {
                    ActionContributionItem actionItem = (ActionContributionItem) item;
                    IAction action = actionItem.getAction();
                    // setChecked(true) comes before run(), so whatever run() does happens with the
                    // entry already checked. Other ActionContributionItems that are checked are
                    // cleared. Other contribution types in the submenu are left alone.
                    if (VCODEC_H264_LIBOPENH264_DEMO.equals(action.getText())) {
                        action.setChecked(true);
                        action.run();
                    } else if (action.isChecked()) {
                        action.setChecked(false);
                    }
                }
            }
        }
    }

    private IViewSite getViewSite() {
        IWorkbench workbench = PlatformUI.getWorkbench();
        IWorkbenchWindow activeWorkbenchWindow = workbench.getActiveWorkbenchWindow();
        if (activeWorkbenchWindow != null) {
            IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
            if (activePage != null) {
                IViewPart viewPart = activePage.findView(VIEW_ID);
                if (viewPart != null) {
                    return viewPart.getViewSite();
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search. Each item is first tested by its label, and only a MenuManager that does
     * not match is descended into. The first matching submenu in menu order wins, and an empty
     * array gives null.
     */
    private MenuManager findMenu(IContributionItem[] children, String menuText) {
        for (IContributionItem item : children) {
            MenuManager menuManager = findMenuManager(item, menuText);
            if (menuManager != null) {
                return menuManager;
            } else if (item instanceof MenuManager) {
                MenuManager subManager = (MenuManager) item;
                IContributionItem[] subMenuItems = subManager.getItems();
                MenuManager subMenuManager = findMenu(subMenuItems, menuText);
                if (subMenuManager != null) {
                    return subMenuManager;
                }
            }
        }
        return null;
    }

    /**
     * Returns the item only when it is a MenuManager whose menu text equals menuText; any other
     * contribution type gives null.
     */
    private MenuManager findMenuManager(IContributionItem item, String menuText) {
        if (item instanceof MenuManager) {
            MenuManager menuManager = (MenuManager) item;
            String itemText = menuManager.getMenuText();
            if (menuText.equals(itemText)) {
                return menuManager;
            }
        }
        return null;
    }

}
