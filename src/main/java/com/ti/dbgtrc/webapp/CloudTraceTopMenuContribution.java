package com.ti.dbgtrc.webapp;

/**
 * The menu's dynamic part, created by plugin.xml: the entries under the "Cloud Trace" row.
 */
public class CloudTraceTopMenuContribution extends CloudTraceMenuContribution {
	
	public CloudTraceTopMenuContribution() {
		super("Cloud Trace");
	}
}
