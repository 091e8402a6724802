/*
 * Builds an Eclipse menu of web-app views from a SQLite table of menu rows, filtered by the target
 * device, the selected thread's core and the host OS. Each time the menu is shown,
 * getContributionItems opens an in-memory copy of the use-case database, and ConfigDB adds to it
 * rows read from a JSON config in this bundle and from device feature files found under a
 * directory that config names. It then reads the children of the top menu row and, through
 * getSubmenuItem, every level below, and closes the connection. Choosing an entry opens a
 * WebAppView on the row's URL, with the core, use case and arguments added as query parameters.
 * The inner record and file classes parse the JSON, with comments stripped, into lists that
 * ConfigDB turns into DeviceTable and MenuTable rows.
 */
package com.ti.dbgtrc.webapp;

import com.ti.ccstudio.debug.service.contexts.ThreadDMContext;
import com.ti.ccstudio.debug.ui.DebugUIUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudTraceMenuContribution extends CompoundContributionItem {	 
	
	/**
	 * The top level of the menu, rebuilt by getContributionItems. Children of a submenu go into
	 * the submenu's MenuManager.
	 */
	private List<IContributionItem> menuItems = new ArrayList<IContributionItem>(); 
	
	/**
	 * When true, each parsed config file is dumped to standard output and the in-memory database
	 * is also written to dbPath with ".bak" appended.
	 */
	public static boolean _debug = false;
	protected CloudTraceInterface cti;
	/**
	 * Opened by openDatabase and closed by closeDatabase within each menu build; getSubmenuItem,
	 * getDatabaseEntries and ConfigDB use it in between, so they only work while it is open.
	 */
	protected Connection connection = null;
	/**
	 * Taken from the first device at construction; getContributionItems reads the device ID afresh
	 * for each build instead.
	 */
	protected int deviceIdentifier;
	/**
	 * The file name is appended with no separator, so the directory string must end with one for
	 * the path to fall inside it.
	 */
	String dbPath;
	/**
	 * Title of the MenuTable row whose children form the top level of this menu.
	 */
	String topMenuName;
	/**
	 * Matched as a substring of each row's comma-joined HostType, as in 'win,linux,mac'; "unknown"
	 * matches only rows whose HostType contains it or "all".
	 */
	String hostArch;
	String dbgtrcDir;
	
	/**
	 * Caches keyed by MenuTable ID. Submenus keep the same menu objects on every rebuild, and the
	 * first label seen for an ID stays; items are built anew on each rebuild.
	 */
	HashMap<Integer, MenuManager> menuMap;
	HashMap<Integer, IMenuListener> listenerMap;
	HashMap<Integer, ActionContributionItem> itemMap;
	
	private void init(String topMenu) {
		cti = CloudTraceInterface.getInstance();
		
		try {
			// Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL used
			// in openDatabase; a failure here is only printed.
			Class.forName("org.sqlite.JDBC");
		}catch(Throwable t) {
			t.printStackTrace();
		}
		
		dbgtrcDir = cti.getDbgTrcDir();
		dbPath = cti.getDbgTrcDir() + "usecasedb.sqlite3";
		
		menuMap = new HashMap<Integer, MenuManager>();
		itemMap = new HashMap<Integer, ActionContributionItem>();
		topMenuName = topMenu;
		
		if(Platform.getOS().equals(Platform.OS_WIN32)) {
			hostArch = "win";
		}else if(Platform.getOS().equals(Platform.OS_LINUX)) {
			hostArch = "linux";
		}else if(Platform.getOS().equals(Platform.OS_MACOSX)) {
			hostArch = "mac";
		}else {
			hostArch = "unknown";
		}
		
		deviceIdentifier = 0;
		if(cti.getNumDevicesJava() > 0) {
			deviceIdentifier = cti.getDeviceIDJava(0);
		}
	}
	
	public CloudTraceMenuContribution(String topMenu) {
		init(topMenu);
	}
	
	public CloudTraceMenuContribution(String id, String topMenu) {
		super(id);
		init(topMenu);
	}

	protected Object openView(String url, String title, String tooltip ) { 
		
		try {
			IWorkbenchPage wbp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The decorated URL is the view's secondary ID. decorateUrl gives each call a new
			// viewInstance, so each call opens a new view, the same URL included. Any failure,
			// including having no active window, is printed and null is returned.
			WebAppView part = (WebAppView) wbp.showView( "com.ti.dbgtrc.webapp.WebAppView", WebAppViewRegistry.decorateUrl( url ), IWorkbenchPage.VIEW_ACTIVATE );
			part.setPartName( title );
			if ( tooltip != null ){
				part.setToolTip( tooltip );
			}
			
			return part; 
		} 
		catch ( Throwable t ){
			t.printStackTrace();
		}
		
		return null; 
	}
	
	/**
	 * Same as the other overload but opens the view with the given ID; the result is still cast to
	 * WebAppView, so another view type fails the cast, which is printed, and null is returned.
	 */
	protected Object openView(String viewID, String url, String title, String tooltip ) { 

		try {
			IWorkbenchPage wbp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			WebAppView part = (WebAppView) wbp.showView( viewID , WebAppViewRegistry.decorateUrl( url ), IWorkbenchPage.VIEW_ACTIVATE );
			part.setPartName( title );
			if ( tooltip != null ){
				part.setToolTip( tooltip );
			}
			
			return part; 
		} 
		catch ( Throwable t ){
			t.printStackTrace();
		}
		
		return null; 
	}
	/**
	 * Items are cached by row ID for one build of the menu, and the Action keeps the url, core,
	 * use-case and args values of the call that created it.
	 */
	private ActionContributionItem getMenuItem(Integer id, String label, String viewLabel, String viewToolTip, String url, String coreName, String coreType, String useCase, String args) {
		ActionContributionItem item;
		// Within one build the same row ID yields the same item; itemMap is cleared at the start
		// of each build, so a later build makes new Actions carrying the current core.
		if (itemMap.containsKey(id)) {
			item = itemMap.get(id);
		}else {
			item = new ActionContributionItem(new Action(label) {  public void run(){ 
				try {
					String params = "";
					// The first added parameter starts with "?" unless the URL already has a
					// query, then every later one with "&". For url "app/index.html?x=1", coreName
					// "c1", coreType null, useCase "u" and args "a=b", params becomes
					// "&coreName=c1&useCase=u&a=b".
					String prefix = url.indexOf('?') >=0 ? "&" : "?";
					String fullUrl = url;
					
					if (coreName != null) {
						params = prefix + "coreName=" + coreName;
						prefix = "&";
					}
					
					if (coreType != null) {
						params = params + prefix +"coreType=" + coreType;
						prefix = "&";
					}
					
	                if(useCase != null) {
	                	params = params + prefix + "useCase=" + useCase;
	                	prefix = "&";
	                }
	                
	                // args is appended as it stands, so it must already be in name=value form,
	                // several pairs joined by "&"; none of the values are URL-encoded.
	                if (args != null) {
	                	params = params + prefix + args;
	                	prefix = "&";
	                }
	                
	                fullUrl = fullUrl + params;
			
	                openView(fullUrl.replaceFirst("http://", ""), viewLabel, viewToolTip);
					
				}catch(Throwable t) {
					t.printStackTrace();
				} 
			}});
			
			itemMap.put(id, item);
		}
		return item; 
		
	}
	
	/**
	 * Returns the cached submenu for this row ID, refilled from the row's children; MENU children
	 * recurse, so the whole subtree is built now, while the connection is open, with the same
	 * device, core and tooltip at every level.
	 */
	private MenuManager getSubmenuItem(Integer deviceID, Integer id, String label, String coreName, String coreType, String viewToolTip) {
		MenuManager mm;
		if (menuMap.containsKey(id)) {
			mm = menuMap.get(id);
		}else {
			mm = new MenuManager(label, label);
			menuMap.put(id, mm);
		}
		// The menu is rebuilt each time it is shown, so the entries of the last build go first.
		mm.removeAll();

		try {
			// A fresh Statement per level, because the caller's loop is still reading its own
			// ResultSet while this nested query runs, and a second query on one Statement would
			// close that ResultSet.
			Statement stmt = connection.createStatement();

			// A row with no DeviceTable link gets a NULL dt.DeviceID through the outer join and
			// shows for every device. Otherwise the device ID is masked and compared: DeviceIDMask
			// 0xFF00 and device ID 0x1B80 give 0x1B00, so only a row with DeviceID 0x1B00 matches.
			// The alias p resolves to mt.Parent.
			String qs = "SELECT  mt.ID as id, mt.Parent as p, mt.EntryType as et,  " +
			"mt.Title as t, mt.ViewTitle as vt, mt.URL as url, mt.UseCase as useCase, mt.Args as args " +
			"FROM MenuTable AS mt " + 
			"LEFT OUTER JOIN DeviceTable as dt ON dt.ID = mt.DeviceTableID " +
			"WHERE " +
			"(dt.DeviceID = (dt.DeviceIDMask & " + Integer.toString(deviceID) + ") OR dt.DeviceID IS NULL) " +
			"AND p = " + Integer.toString(id) + " " +
			"AND (mt.HostType LIKE '%" + hostArch + "%' OR mt.HostType LIKE '%all%') ";
			
			// Without a core (no thread, or no processor info) only core-independent rows remain;
			// with one, rows for that core name and rows with no core name both show. Core type is
			// filtered the same way.
			if (coreName != null) {
				qs += "AND (mt.CoreName IS NULL OR mt.CoreName = '" + escapeSql(coreName) + "') ";
			}else {
				qs += "AND mt.CoreName IS NULL ";
			}
			
			if (coreType != null) {
				qs += "AND (mt.CoreType IS NULL OR mt.CoreType = '" + escapeSql(coreType) + "') ";
			}else {
				qs += "AND mt.CoreType IS NULL ";
			}
			
			// Rows with Enable = 0 are left out, as at the top level.
			qs += "AND mt.Enable = 1 ";
			
			// Ascending Priority; rows sharing a priority come in whatever order SQLite returns
			// them.
			qs += "ORDER BY mt.Priority";
			
			ResultSet rs = stmt.executeQuery(qs);
			
			while (rs.next()) {
				// Rows whose EntryType is neither MENU nor ENTRY are skipped.
				if (rs.getString("et").equals("MENU")) {
					mm.add(getSubmenuItem(deviceID, rs.getInt("id"), rs.getString("t"), coreName, coreType, viewToolTip));
				}else if (rs.getString("et").equals("ENTRY")){
					mm.add(getMenuItem(rs.getInt("id"), rs.getString("t"), rs.getString("vt"), viewToolTip, rs.getString("url"), coreName, coreType, rs.getString("useCase"), rs.getString("args")));
				}		
			}	

		} catch (SQLException e) {
			// A failed query still returns the submenu, empty or partly filled, so it still
			// appears in its parent.
			e.printStackTrace();
		}
		
		return mm;
	}
	
	
	@Override
	protected IContributionItem[] getContributionItems() {
	
		// The list is reused across calls, so it is emptied before each rebuild, and so are the
		// items, which carry the selected thread's core.
		menuItems.clear();
		itemMap.clear();

		try {
			ThreadDMContext[] threadDmcs = DebugUIUtils.getDebugThreadDMContexts();
			if(threadDmcs.length > 1) {
				// Multiple threads selected
				return menuItems.toArray(new IContributionItem[0]);
			}
			
			String coreName = null;
			String coreType = null;
			String viewToolTip = null;
			
			// With no thread, coreName, coreType and viewToolTip stay null, so only rows with no
			// core name and no core type are listed and the views get no tooltip.
			if(threadDmcs.length == 0) {
				// No thread selected
			}else {
				ThreadDMContext threadDmc = threadDmcs[0];
				String fullPathName = threadDmc.getTask().getFullPathName();
				viewToolTip = fullPathName;
				
				// Element 0 is taken as the core name and element 1 as the core type; a null
				// result leaves both null, as with no thread.
				String[] procInfo = cti.getProcessorInfoJava(fullPathName);
				
				if(procInfo != null) {
					coreName = procInfo[0];
					coreType = procInfo[1];
				}
			}
			
			// With no device reported, 0 is used, and 0 ANDed with any mask only matches device
			// rows whose DeviceID is 0.
			int deviceID = 0;
			if(cti.getNumDevicesJava() > 0) {
				deviceID = cti.getDeviceIDJava(0);
			}	
			
			// Each build starts from a fresh in-memory copy; nothing ConfigDB writes reaches the
			// file at dbPath.
			openDatabase();
			
			// Null when the connection is null or a query fails, which leaves the menu empty.
			ResultSet rs = getDatabaseEntries(deviceID, coreName, coreType);
			if(rs != null) {
				while (rs.next()) {
					if (rs.getString("et").equals("MENU")) {
						menuItems.add(getSubmenuItem(deviceID, rs.getInt("id"), rs.getString("t"), coreName, coreType, viewToolTip));
					}else if (rs.getString("et").equals("ENTRY")){
						menuItems.add(getMenuItem(rs.getInt("id"), rs.getString("t"), rs.getString("vt"), viewToolTip, rs.getString("url"), coreName, coreType, rs.getString("useCase"), rs.getString("args")));
					}		
				}
			}
			
		}catch(SQLException | CoreException e) {
			e.printStackTrace();
		}finally {
			// Runs on every path out of the try, including the early return for several threads,
			// and only after all submenus have been filled.
			closeDatabase();
		}
		
		return menuItems.toArray(new IContributionItem[0]);
	}
	
	protected void openDatabase() {
		try {
			// An in-memory database, so its contents end with the connection; "restore from" is a
			// sqlite-jdbc command that copies the file at dbPath into it.
			connection = DriverManager.getConnection("jdbc:sqlite::memory:");
			
			Statement stmt = connection.createStatement();
			
			String strQuery = "restore from " + dbPath;
			stmt.execute(strQuery);		  
			    
			// The JSON config and feature files are parsed and their rows appended on every open.
			// Any exception, including a failed restore or bad JSON, is printed and skips the rest
			// of this method, leaving the connection open with whatever it holds so far.
			ConfigDB objDB = new ConfigDB();
			objDB.read();
			objDB.appendSQLiteDB();
		}catch(Exception e) {
		      e.printStackTrace();
		}
	}
	
	protected void closeDatabase() {
		try {
			if(connection != null) {
				// Closing drops the in-memory database, including every row ConfigDB added.
				connection.close();
			}
		}catch(SQLException e) {
			e.printStackTrace();
		}
	}
	
	// Doubles single quotes so the value can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		if(value == null) {
			return null;
		}
		// Example: it's becomes it''s.
		return value.replace("'", "''");
	}
	
	/**
	 * Runs two queries. The first finds the ID of the top menu row by Title and host, taking the
	 * first match; the second lists that row's children with the same filters as getSubmenuItem.
	 * If no title matches, the exhausted first ResultSet is returned, so the caller's loop adds
	 * nothing.
	 */
	protected ResultSet getDatabaseEntries(int deviceID, String coreName, String coreType) {
		
		ResultSet rs = null;
		
		try {
		
			if(connection == null) return null;
			
			Statement stmt = connection.createStatement();
			// A five-second limit for each query run on this Statement.
			stmt.setQueryTimeout(5);
			
			String socQ = "SELECT ID FROM MenuTable WHERE Title = '" + escapeSql(topMenuName) + "' " +
	                  "AND (HostType LIKE '%" + hostArch + "%' OR HostType LIKE '%all%')";
			rs = stmt.executeQuery(socQ);
			int pid = 0;
			
			// Running the second query on the same Statement closes this ResultSet, which is not
			// needed once pid is read.
			if(rs.next()) {
				pid = rs.getInt("id");

				String qs = "SELECT  mt.ID as id, mt.EntryType as et, mt.Title as t, mt.ViewTitle as vt, mt.URL as url, mt.UseCase as useCase, mt.Args as args " +
						    	"FROM MenuTable AS mt " +
						    	"LEFT OUTER JOIN DeviceTable as dt ON dt.ID = mt.DeviceTableID " +				    	
						    	"WHERE " +
						    	"(dt.DeviceID = (dt.DeviceIDMask & " + Integer.toString(deviceID) + ") OR dt.DeviceID IS NULL) " +
						    	"AND mt.Parent = " + Integer.toString(pid) + " " +
								"AND (mt.HostType LIKE '%" + hostArch + "%' OR mt.HostType LIKE '%all%') ";
				
				if (coreName != null) {
					qs += "AND (mt.CoreName IS NULL OR mt.CoreName = '" + escapeSql(coreName) + "') ";
				}else {
					qs += "AND mt.CoreName IS NULL ";
				}
				
				if (coreType != null) {
					qs += "AND (mt.CoreType IS NULL OR mt.CoreType = '" + escapeSql(coreType) + "') ";
				}else {
					qs += "AND mt.CoreType IS NULL ";
				}
				
		        // Rows with Enable = 0 are left out here and in getSubmenuItem.
		        qs += "AND mt.Enable = 1 ";
				
				qs += "ORDER BY mt.Priority";
				
				rs = stmt.executeQuery(qs);
			}
			
		}catch(SQLException e) {
			e.printStackTrace();
			rs = null;
		}
		
		return rs;
	}
	
	private String preProcessJsoncFile(String filePath) throws IOException {
		File file = new File(filePath);
		if(!file.exists()) {
			throw new IOException("File not exists: " + filePath);
		}
		
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		byte[] bytes = stream.readAllBytes();
		stream.close();
		
		// Decoded with the platform default charset.
		String body = new String(bytes);
		
		// A string literal matches first and is put back as it was, so "//" and "/*" inside a
		// string, as in a URL, start no comment.
		String strLiteral = "(\"(?:[^\"\\\\]|\\\\.)*\")|";
		
		// Block comments may span lines, since [^*] also matches line breaks.
		String regEx = strLiteral + "/[*]([^*]|([*][^/]))*[*]+/";
		String processed = body.replaceAll(regEx, "$1");
		
		// Line comments run to the end of the line, because . does not match a line break.
		regEx = strLiteral + "//(.*)";
		processed = processed.replaceAll(regEx, "$1");
		
		return processed;
	} 
	
	/**
	 * Returns the last top-level JSON object in the file, skipping other top-level values; a
	 * missing file, a read error or a parse error all give null.
	 */
	private JSONObject readJsonObjectFile(String filePath) {
		JSONObject jsonObj = null;
		
		try {
			String body = preProcessJsoncFile(filePath);
			JSONTokener tokener = new JSONTokener(body.trim());
			
			while(tokener.more()) {
				Object o = tokener.nextValue();
				if(o instanceof JSONObject) {
					jsonObj = (JSONObject)o;
				}
			}
		}catch(Exception e) {
			jsonObj = null;
		}
		return jsonObj;
	}
	
	/**
	 * Same as readJsonObjectFile but keeps the last top-level array, and the body is not trimmed
	 * first.
	 */
	private JSONArray readJsonArrayFile(String filePath) {
		JSONArray jsonArray = null;
		
		try {
			String body = preProcessJsoncFile(filePath);
			JSONTokener tokener = new JSONTokener(body);
			
			while(tokener.more()) {
				Object o = tokener.nextValue();
				if(o instanceof JSONArray) {
					jsonArray = (JSONArray)o;
				}
			}
		}catch(Exception e) {
			jsonArray = null;
		}
		return jsonArray;
	}
	
	/**
	 * One device from a feature file: its name is the JSON key, and id and mask come from deviceID
	 * and deviceMask.
	 */
	class DeviceRecord {
		long id;
		long mask;
		String name;
		
		DeviceRecord() {
			id = 0;
			mask = 0;
			name = null;
		}
	}
	
	/**
	 * A menu named in the config's menus object. Only its title is used later, to find the
	 * existing MenuTable row that feature entries go under; no MenuTable row is created from it.
	 */
	class MenuRecord {
		String id;
		String title;
		String description;
		String parent;
		
		MenuRecord() {
			id = null;
			title = null;
			description = null;
			parent = null;
		}
		
		/**
		 * A null id returns null instead of this. title is required and a missing one throws
		 * JSONException, while parent and description are optional.
		 */
		MenuRecord fromJsonObj(String _id, JSONObject jsonObj) throws JSONException {
			
			if(_id == null) return null;
			id = _id;
			
			try {
				title = jsonObj.getString("title");
				String key = "parent";
				if(jsonObj.has(key)) parent = jsonObj.getString(key);
				
				key = "description";
				if(jsonObj.has(key)) description = jsonObj.getString(key);
				
			}catch(JSONException e) {
				throw e;
			}
			return this;
		}
		
		private void _debugDump() {
			System.out.println("{");
			System.out.println("  id: " + id);
			System.out.println("  title: " + title);
			System.out.println("  description: " + description);
			System.out.println("  parent: " + parent);
			System.out.println("}");
		}
	}	
	
	/**
	 * A feature app from featureApps, keyed by its id; it supplies the title, view title, URL,
	 * priority and use case of every MenuTable entry whose feature names it.
	 */
	class FeatureAppRecord {
		String id;
		String parent;
		String title;
		String viewTitle;
		String url;
		int priority;
		String useCase;
		
		FeatureAppRecord() {
			id = null;
			parent = null;
			title = null;
			viewTitle = null;
			url = null;
			priority = 0;
			useCase = null;
		}
		
		/**
		 * parent, title, viewTitle and url are required; priority defaults to 0 and useCase to
		 * null.
		 */
		FeatureAppRecord fromJsonObj(String _id, JSONObject jsonObj) throws JSONException {
			
			id = _id;
			
			try {
				parent = jsonObj.getString("parent");
				title = jsonObj.getString("title");
				viewTitle = jsonObj.getString("viewTitle");
				url = jsonObj.getString("url");
				
				String key = "priority";
				if(jsonObj.has(key)) priority = jsonObj.getInt(key);
				
				key = "useCase";
				if(jsonObj.has(key)) useCase = jsonObj.getString(key);
				
			}catch(JSONException e) {
				throw e;
			}
			return this;
		}
		
		private void _debugDump() {
			System.out.println("{");
			System.out.println("  id: " + id);
			System.out.println("  title: " + title);
			System.out.println("  viewTitle: " + viewTitle);
			System.out.println("  parent: " + parent);
			System.out.println("  url: " + url);
			System.out.println("  priority: " + priority);
			System.out.println("  useCase: " + useCase);
			System.out.println("}");
		}
	}	
	
	/**
	 * One feature to add: which app (feature), on which hosts and cores, enabled or not, with
	 * optional args. deviceName is null for entries in feature_config.json itself.
	 */
	class FeatureRecord {
		
		String deviceName;
		String feature;
		boolean enable;
		ArrayList<String> hosts;
		String coreType;
		String coreName;
		String args;
		
		/**
		 * By default the entry is enabled, shown on all three hosts and tied to no core.
		 */
		FeatureRecord() {
			deviceName = null;
			feature = null;
			enable = true;
			hosts = new ArrayList<String>(Arrays.asList("win", "linux", "mac"));
			coreType = null;
			coreName = null;
			args = null;
		}
		
		FeatureRecord fromJsonObj(String devName, JSONObject jsonObj) throws JSONException {
			
			deviceName = devName;
			
			try {
				feature = jsonObj.getString("feature");
				
				String key = "enable";
				if(jsonObj.has(key)) enable = jsonObj.getBoolean(key);
				
				key = "coreType";
				if(jsonObj.has(key)) coreType = jsonObj.getString(key);
				
				key = "coreName";
				if(jsonObj.has(key)) coreName = jsonObj.getString(key);
				
				key = "args";
				if(jsonObj.has(key)) args = jsonObj.getString(key);
				
				// A hostType array replaces the default hosts entirely; an empty array leaves
				// none, so the row never passes a host filter.
				key = "hostType";
				if(jsonObj.has(key)) {
					hosts.clear();
					JSONArray jarray = jsonObj.getJSONArray(key);
					for(int idx =0; idx < jarray.length(); ++idx) {
						hosts.add(jarray.getString(idx));
					}
				}
			}catch(JSONException e) {
				throw e;
			}
			return this;
		}
		
		private void _debugDump() {
			System.out.println("{");
			System.out.println("  feature: " + feature);
			System.out.println("  enable: " + enable);
			System.out.println("  coreType: " + coreType);
			System.out.println("  coreName: " + coreName);
			System.out.println("  args: " + args);
			System.out.println("  hosts: " + hosts.toString());
			System.out.println("}");
		}
	}
	
	/**
	 * Parses the config shipped in this bundle at db/feature_config.json: menus, featureApps and
	 * features, plus deviceFeatureRootDir, the directory FeatureFile searches.
	 */
	class FeatureConfigFile {
		ArrayList<MenuRecord> menuTable;
		ArrayList<FeatureAppRecord> appTable;
		ArrayList<FeatureRecord> featureTable;
		String deviceFeatureRootDir;
		private String _currentFile;

		FeatureConfigFile() {
			menuTable = new ArrayList<MenuRecord>();
			appTable = new ArrayList<FeatureAppRecord>();
			featureTable = new ArrayList<FeatureRecord>();
			deviceFeatureRootDir = null;
		}
		
		private String getFilePath() throws IOException {
			URL find = Activator.getDefault().getBundle().getEntry("db/feature_config.json");
			// FileLocator.toFileURL gives a file: URL that plain file APIs can read.
			URL fileURL = FileLocator.toFileURL(find);
			return fileURL.getFile();
		}
		
		protected void read() throws IOException, JSONException {
			String filePath = getFilePath();
			_currentFile = filePath;
			
			JSONObject jsonObj = readJsonObjectFile(filePath);
			// A missing or unparsable file gives null and adds nothing.
			if(jsonObj != null) {
				processJsonObj(jsonObj);
			}
		}
		
		/**
		 * Each section is optional. Keys of menus and featureApps become record IDs, and features
		 * carry no device. A JSONException is rethrown with the file path in its message, and
		 * records parsed before it stay in the lists.
		 */
		protected void processJsonObj(JSONObject jsonObj) throws JSONException {
			try {
				if(jsonObj.has("menus")) {
					JSONObject menusObj = jsonObj.getJSONObject("menus");
					Iterator<String> keys = menusObj.keys();
		
					while(keys.hasNext()) {
						String key = keys.next();
					    JSONObject val = menusObj.getJSONObject(key);
					
					    MenuRecord item = (new MenuRecord()).fromJsonObj(key, val);
					    menuTable.add(item);
					}
				}
		        
				if(jsonObj.has("featureApps")) {
					JSONObject featureAppsObj = jsonObj.getJSONObject("featureApps");
					Iterator<String> keys = featureAppsObj.keys();
		
					while(keys.hasNext()) {
						String key = keys.next();
					    JSONObject val = featureAppsObj.getJSONObject(key);
					
					    FeatureAppRecord item = (new FeatureAppRecord()).fromJsonObj(key, val);
					    appTable.add(item);
					}
				}
		        
				if(jsonObj.has("features")) {
					JSONArray featuresArray = jsonObj.getJSONArray("features");
					
					for(int i = 0; i < featuresArray.length(); ++i) {
						JSONObject val = featuresArray.getJSONObject(i);
						
						FeatureRecord item = (new FeatureRecord()).fromJsonObj(null, val);
						
						featureTable.add(item);
					}
				}
				
				if(jsonObj.has("deviceFeatureRootDir")) {
					deviceFeatureRootDir = jsonObj.getString("deviceFeatureRootDir");
				}
				
			}catch(JSONException e) {
				throw new JSONException("Invalid JSON file " + _currentFile + " : " + e.getMessage());
			}
			
			if(_debug) {
				_debugDump();
			}
		}
		
		private void _debugDump() {
			System.out.println("Menus:");
			for(int i=0; i < menuTable.size(); ++i) {
				menuTable.get(i)._debugDump();
			}
			System.out.println("FeatureApps:");
			for(int i=0; i < appTable.size(); ++i) {
				appTable.get(i)._debugDump();
			}
			System.out.println("Features:");
			for(int i=0; i < featureTable.size(); ++i) {
				featureTable.get(i)._debugDump();
			}
		}
	}

	/**
	 * Collects devices and their features from every matching file under the feature root.
	 * deviceTable and featureTables are parallel lists: entry i of featureTables holds the
	 * features of device i.
	 */
	class FeatureFile {
		ArrayList<DeviceRecord> deviceTable;
		ArrayList<ArrayList<FeatureRecord>> featureTables;
		private String _currentFile;
		
		FeatureFile() {
			deviceTable = new ArrayList<DeviceRecord>();
			featureTables = new ArrayList<ArrayList<FeatureRecord>>();
		}

		private List<String> getFilePaths(String basedir) throws IOException {
			
			List<String> filePaths = new ArrayList<>();
			
			// A null root, as when the config has no deviceFeatureRootDir, gives no files.
			if(basedir == null) return filePaths;
			
			// String.replace swaps every occurrence of "/dbgtrc/" for dbgtrcDir, not just the
			// leading one.
			if(basedir.startsWith("/dbgtrc/")) {
				basedir = basedir.replace("/dbgtrc/", dbgtrcDir);
			}
			
			Path rootPath = Paths.get(basedir);
			
			try {
				// Files.walk descends into all subdirectories; only paths containing
				// AETT_ccs_features and ending in .json or .jsonc are kept. An IOException from
				// the walk leaves the list empty.
				try (Stream<Path> paths = Files.walk(rootPath)) {
				    filePaths = paths
				        .map(path -> path.toString())
				        .filter(f -> f.contains("AETT_ccs_features") && (f.endsWith(".json") || f.endsWith(".jsonc")))
				        .collect(Collectors.toList());
				} 	
			}catch(IOException e) {
				if(_debug) System.out.println("walk exception: " + e.getMessage());
			}
			
			return filePaths;
		}
		
		/**
		 * Files are read in walk order; a file that cannot be parsed is skipped, but one with a
		 * bad record throws and stops the files after it.
		 */
		protected void read(String rootPath) throws IOException, JSONException {
			
			List<String> filePaths = getFilePaths(rootPath);
			for(int idx=0; idx < filePaths.size(); ++idx) {
				_currentFile = filePaths.get(idx);
				
				JSONObject jsonObj = readJsonObjectFile(_currentFile);
				if(jsonObj != null) {
					processJsonObj(jsonObj);
				}
			}
			
		}
		
		/**
		 * Each top-level key is a device name whose object needs deviceID and deviceMask, each a
		 * string in decimal or in hex with a 0x prefix: "0x1B00" and "6912" both give 6912. A
		 * device without features still gets an empty list, so the two lists stay aligned.
		 */
		protected void processJsonObj(JSONObject jsonObj) throws JSONException {	
			try {
				Iterator<String> keys = jsonObj.keys();
			
			
				while(keys.hasNext()) {
					DeviceRecord deviceInfo = new DeviceRecord();
					ArrayList<FeatureRecord> featureTable = new ArrayList<FeatureRecord>();
			
					String key = keys.next();
					JSONObject val = jsonObj.getJSONObject(key);
			
					deviceInfo.name = key;
					// A value that is not a number throws NumberFormatException, which is not
					// wrapped here and reaches the handler in openDatabase.
					String strVal = val.getString("deviceID");
			
					if(strVal.startsWith("0x")) {
						strVal = strVal.substring(2);
						deviceInfo.id = Long.parseLong(strVal, 16);
					}else {
						deviceInfo.id =  Long.parseLong(strVal);
					}
			
					strVal = val.getString("deviceMask");
			
					if(strVal.startsWith("0x")) {
						strVal = strVal.substring(2);
						deviceInfo.mask= Long.parseLong(strVal, 16);
					}else {
						deviceInfo.mask =  Long.parseLong(strVal);
					}
					
					if(val.has("features")) {
						JSONArray featuresArray = val.getJSONArray("features");
					
						for(int i = 0; i < featuresArray.length(); ++i) {
							JSONObject fval = featuresArray.getJSONObject(i);
						
							FeatureRecord item = (new FeatureRecord()).fromJsonObj(deviceInfo.name, fval);
						
							featureTable.add(item);
						}
					}
						
					deviceTable.add(deviceInfo);
					featureTables.add(featureTable);
				}
			}catch(JSONException e) {
				throw new JSONException("Invalid JSON file " + _currentFile + " : " + e.getMessage());
			}

			if(_debug) {
				_debugDump();
			}
		}
		
		private void _debugDump() {
			System.out.println("FeatureFile dump:");
			for (int i=0; i < deviceTable.size(); ++i) {
				System.out.println("deviceID: " + deviceTable.get(i).id);
				System.out.println("deviceMask: " + deviceTable.get(i).mask);
				System.out.println("deviceName: " + deviceTable.get(i).name);
				
				System.out.println("Features:");
				for (int j=0; j < featureTables.get(i).size(); ++j) {
					featureTables.get(i).get(j)._debugDump();
				}
			}
		}
	}
	
	/**
	 * Reads both kinds of file, then writes them into the open connection; read must run before
	 * appendSQLiteDB.
	 */
	class ConfigDB {
		FeatureConfigFile cfgFile;
		FeatureFile featureFile;
		
		ConfigDB() {
			cfgFile = new FeatureConfigFile();
			featureFile = new FeatureFile();
		}
		
		/**
		 * The config is read first because it names the directory the feature files are searched
		 * in.
		 */
		protected void read() throws IOException, JSONException {
			cfgFile.read();
			featureFile.read(cfgFile.deviceFeatureRootDir);
		}
		
		/**
		 * Adds the device only if no row has the same name, so a device repeated across files
		 * keeps the ID and mask of the first. Returns the update count, 1 or 0.
		 */
		protected int insertDeviceTable(DeviceRecord dev) throws SQLException {
			Statement stmt = connection.createStatement();
			
			String sql = "INSERT INTO DeviceTable (DeviceID, DeviceIDMask, DeviceName) " +
			                  "SELECT " + Long.toString(dev.id) + ", " + Long.toString(dev.mask) + ", " +
			                   "'" + escapeSql(dev.name) + "' " +
			                  "WHERE NOT EXISTS (SELECT 1 FROM DeviceTable WHERE DeviceName='" +
			                   escapeSql(dev.name) + "')" + ";";
			
			return stmt.executeUpdate(sql);
		}
		
		/**
		 * Returns 0 when the name is absent or the query fails; AUTOINCREMENT IDs start at 1, so 0
		 * never names a real row.
		 */
		protected int getDeviceTableID(String deviceName) {
			try {
				Statement stmt = connection.createStatement();
			
				String sql = "SELECT ID FROM DeviceTable WHERE DeviceName='" + escapeSql(deviceName) + "' LIMIT 1";
				ResultSet rs = stmt.executeQuery(sql);
				if(rs.next() == false) {
					return 0;
				}
				
				return rs.getInt(1);
			}catch(SQLException e) {
				return 0;
			}
		}
		
		/**
		 * Matches the feature name to an app ID ignoring case; the first match wins, and null
		 * means none.
		 */
		protected FeatureAppRecord selectFeatureApp(String id) {
			for(int i = 0; i < cfgFile.appTable.size(); ++i) {
				FeatureAppRecord app = cfgFile.appTable.get(i);
				if(app.id.compareToIgnoreCase(id) == 0) {
					return app;
				}
			}
			return null;
		}
		
		protected MenuRecord selectMenu(String id) {
			for(int i = 0; i < cfgFile.menuTable.size(); ++i) {
				MenuRecord menu = cfgFile.menuTable.get(i);
				if(menu.id.compareToIgnoreCase(id) == 0) {
					return menu;
				}
			}
			return null;
		}
		
		/**
		 * Turns null into the SQL keyword NULL and anything else into an escaped literal: it's
		 * becomes 'it''s'.
		 */
		protected String singleQuote(String value) {
			if(value == null) {
				return "NULL";
			}
			return "'" + escapeSql(value) + "'";
		}
		
		/**
		 * Joins the hosts with commas, as ["win","linux"] into 'win,linux', for the LIKE tests in
		 * the menu queries.
		 */
		protected String getHostTypeString(FeatureRecord item) {
			String result = "";
			for(int i=0; i<item.hosts.size(); ++i) {
				if(i != 0) {
					result += ",";
				}
				result += item.hosts.get(i);
			}
			
			return singleQuote(result);
		}
		
		/**
		 * Inserts a MenuTable entry for each feature, under its app's menu.
		 */
		protected void insertFeatures(Statement stmt, ArrayList<FeatureRecord> features) throws SQLException {
			final String SEP = ", ";
			
			for(int i=0; i<features.size(); ++i) {
				FeatureRecord item = features.get(i);
				
				FeatureAppRecord app = selectFeatureApp(item.feature);
				// An unknown feature or menu throws, ending the inserts there; rows inserted
				// before it stay.
				if(app == null) {
					throw new SQLException("Invalid feature: " + item.feature);
				}
				
				MenuRecord menu = selectMenu(app.parent);
				if(menu == null) {
					throw new SQLException("Invalid menu: " + app.parent);
				}
				
				// Parent is looked up by the menu's Title in MenuTable, so that menu row must
				// already exist; with none, Parent is NULL and the entry never shows.
				// DeviceTableID comes from the device name, and a null name matches nothing,
				// leaving the entry with no device so it shows for every device.
				String sql = "INSERT INTO MenuTable (DeviceTableID, Parent, HostType, CoreType, CoreName, EntryType, Title, ViewTitle, URL, Priority, UseCase, Args, Enable) VALUES " +
					   "((" + "SELECT ID FROM DeviceTable WHERE DeviceName=" + singleQuote(item.deviceName) + ")" + SEP +
					   "(" + "SELECT ID FROM MenuTable WHERE Title=" + singleQuote(menu.title) + ")" + SEP +
					   getHostTypeString(item) + SEP +
					   singleQuote(item.coreType) + SEP +
					   singleQuote(item.coreName) + SEP +
					   singleQuote("ENTRY") + SEP +
					   singleQuote(app.title) + SEP +
					   singleQuote(app.viewTitle) + SEP +
					   singleQuote(app.url) + SEP +
					   app.priority + SEP +
					   singleQuote(app.useCase) + SEP +
					   singleQuote(item.args) + SEP +
					   (item.enable ? "1" : "0") + ")";
				
				stmt.executeUpdate(sql);
			}
		}
		
		/**
		 * Creates the tables if the restored file lacked them, then adds the Enable and Args
		 * columns, which the CREATE statement does not define.
		 */
		protected void appendSQLiteDB() throws SQLException {
			try {
				
				Statement stmt = connection.createStatement();
				
				String sql = "CREATE TABLE IF NOT EXISTS DeviceTable (ID INTEGER PRIMARY KEY ASC AUTOINCREMENT, DeviceID INTEGER NOT NULL," +
						"DeviceIDMask INTEGER NOT NULL," +
						"DeviceName TEXT NOT NULL)";
				
				stmt.execute(sql);
				
				sql = "CREATE TABLE IF NOT EXISTS MenuTable (ID INTEGER PRIMARY KEY ASC AUTOINCREMENT, " +
						"DeviceTableID INTEGER," +
						"Parent INTEGER," +
						"HostType TEXT," +
						"CoreType TEXT," +
						"CoreName TEXT," +
						"EntryType TEXT NOT NULL," +
						"Title TEXT NOT NULL," +
						"ViewTitle TEXT," +
						"URL TEXT," +
    					"Priority INTEGER," +
    					"UseCase TEXT," +
						"FOREIGN KEY (DeviceTableID) REFERENCES DeviceTable(ID) ON DELETE CASCADE ON UPDATE CASCADE)";
				
				stmt.execute(sql);
				
				// SQLite refuses to add a column that already exists; the resulting SQLException
				// ends this method before any row is inserted.
				sql = "ALTER TABLE MenuTable ADD Enable INTEGER DEFAULT 1";
				stmt.execute(sql);
				
				sql = "ALTER TABLE MenuTable ADD Args TEXT";
				stmt.execute(sql);
				
				// Insert menu item rows for each Feature in each feature Table
				for(int idx =0; idx < featureFile.deviceTable.size(); ++idx) {
					DeviceRecord devInfo = featureFile.deviceTable.get(idx);
					// Device rows are created before their features so the DeviceTableID subquery
					// in insertFeatures finds them.
					int devTableID = getDeviceTableID(devInfo.name);
					if(devTableID == 0) {
						insertDeviceTable(devInfo);
						devTableID = getDeviceTableID(devInfo.name);
					}
					
					insertFeatures(stmt, featureFile.featureTables.get(idx));
				}
				
				// Features of feature_config.json itself have no device, so they apply to every device.
				insertFeatures(stmt, cfgFile.featureTable);
				
				// Backup to sqlite file if debug mode is on
				if(_debug) {
					// sqlite-jdbc's "backup to" command writes the in-memory database, appended
					// rows included, to a file beside dbPath.
					sql = "backup to " + dbPath + ".bak";
					stmt.executeUpdate(sql);
				}
				
				stmt.close();
				
			}catch(SQLException e) {
				throw e;
			}
		}
	}
}
