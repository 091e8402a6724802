package com.ti.ccstudio.debug.service.contexts;

/**
 * Stand-in for the debugger IDE's debug thread context: only the thread's full path name.
 */
public class ThreadDMContext {
	
	private final Task task;
	
	public ThreadDMContext(String fullPathName) {
		task = new Task(fullPathName);
	}
	
	public Task getTask() {
		return task;
	}
	
	public static class Task {
		
		private final String fullPathName;
		
		Task(String fullPathName) {
			this.fullPathName = fullPathName;
		}
		
		public String getFullPathName() {
			return fullPathName;
		}
	}
}
