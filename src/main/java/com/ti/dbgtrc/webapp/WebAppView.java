package com.ti.dbgtrc.webapp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows a web app. Its URL, without "http://", is the view's secondary ID.
 */
public class WebAppView extends ViewPart {
	
	private Browser browser;
	
	@Override
	public void createPartControl(Composite parent) {
		browser = new Browser(parent, SWT.NONE);
		browser.setUrl("http://" + getViewSite().getSecondaryId());
	}
	
	@Override
	public void setFocus() {
		// Needs createPartControl to have run first, since browser stays null until then.
		browser.setFocus();
	}
	
	@Override
	public void setPartName(String partName) {
		super.setPartName(partName);
	}
	
	public void setToolTip(String toolTip) {
		setTitleToolTip(toolTip);
	}
}
