package com.ti.ccstudio.debug.ui;

import java.util.Arrays;

import org.eclipse.core.runtime.CoreException;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;

/**
 * Stand-in for the debugger IDE's DebugUIUtils. The selected debug threads come from the system
 * property ccstudio.selectedThreads: their full path names separated by ';', none when unset.
 */
public class DebugUIUtils {
	
	public static ThreadDMContext[] getDebugThreadDMContexts() throws CoreException {
		return Arrays.stream(System.getProperty("ccstudio.selectedThreads", "").split(";"))
				.filter(name -> !name.isEmpty())
				.map(ThreadDMContext::new)
				.toArray(ThreadDMContext[]::new);
	}
}
