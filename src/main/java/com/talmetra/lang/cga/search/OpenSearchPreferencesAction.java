/*
 * Action with an I18N label and tooltip that opens the platform's search preference page in a
 * preferences dialog on the active shell.
 */
package com.talmetra.lang.cga.search;

import com.talmetra.lang.cga.I18N;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenSearchPreferencesAction extends Action {

	public OpenSearchPreferencesAction() {
		super(I18N.PREFERENCES_.value());
		setToolTipText(I18N.OPEN_SEARCH_PREFERENCE_PAGE.value());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// The id selects which preference page the dialog opens on.
		String id = "org.eclipse.search.preferences.SearchPreferencePage"; //$NON-NLS-1$
		PreferencesUtil.createPreferenceDialogOn(WorkbenchUtilities.getActiveShell(), id, null, null).open();
	}
}
