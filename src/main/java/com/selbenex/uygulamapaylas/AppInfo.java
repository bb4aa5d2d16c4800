/*
 * Holds one installed app's data for listing and sorting: name, package, version, icons, sizes,
 * dates, expansion file names and a checked flag. The size, cache-size and installation-date
 * setters also store a readable string made by Formatter, so those strings follow the raw value
 * only when it is set through those setters. Setting the icon calls each listener registered
 * through addOnCacheChanged with the new drawable, directly on the calling thread. Comparer orders
 * these objects by name, installation date or size.
 */
package com.selbenex.uygulamapaylas;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import com.valbeto.EventListenerList;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;

public class AppInfo {
	private int iconId;
	private Drawable icon;
	private Drawable iconNonResized;
	private long size;
	private long cacheSize;
	private Date installitionDate;
	private Date lastUpdate;
	public Home.ViewHolder viewHolder; 
	private ApplicationInfo applicationInfo;
	/**
	 * Kept apart from installitionDate: setInstallitionDate never touches it, so it changes only
	 * through setInstallitionDateLong.
	 */
	private long installitionDateLong;
	
	/**
	 * Stored apart from the expansions list; neither setter updates the other.
	 */
	private boolean hasExpansion;
	
	public ArrayList<String> getExpansions() {
		return expansions;
	}

	public void setExpansions(ArrayList<String> expansions) {
		this.expansions = expansions;
	}

	public String getHumanreadableSize() {
		return humanreadableSize;
	}

	public void setHumanreadableSize(String humanreadableSize) {
		this.humanreadableSize = humanreadableSize;
	}

	

	public String getSourceDir() {
		return sourceDir;
	}

	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	
	public String getHumanreadableCache() {
		return humanreadableCache;
	}

	public void setHumanreadableCache(String humanreadableCache) {
		this.humanreadableCache = humanreadableCache;
	}

	public String getHumanreadableInstallitionDate() {
		return humanreadableInstallitionDate;
	}

	public void setHumanreadableInstallitionDate(
			String humanreadableInstallitionDate) {
		this.humanreadableInstallitionDate = humanreadableInstallitionDate;
	}

	public String getPublicSourceDir() {
		return PublicSourceDir;
	}

	public void setPublicSourceDir(String publicSourceDir) {
		PublicSourceDir = publicSourceDir;
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
		// The field must be assigned before this line, because the readable text is built from
		// getCacheSize().
		setHumanreadableCache(Formatter.GetHumanReadableByteCount(this.getCacheSize(),true));
	}

	public Date getInstallitionDate() {
		return installitionDate;
	}

	public void setInstallitionDate(Date installitionDate) {
		this.installitionDate = installitionDate;
		this.setHumanreadableInstallitionDate(Formatter.GetDate(installitionDate));
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		// The stored size stays raw, but the text is built from size/1024 truncated toward zero,
		// made positive, then times 1000. For example, 2048 gives 2000, 1500 gives 1000, and -2048
		// gives 2000.
		this.humanreadableSize = Formatter.GetHumanReadableByteCount(Math.abs(size / 1024) * 1000,true);
		this.size = size;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
		
	/**
	 * Text fields start as empty strings, so their getters return "" before any setter runs; only
	 * expansions starts as null.
	 */
	private String appname = "";
	private String appDescription ="";
	private String versionName = "";
	private int versionCode = 0;
	private String packageName = "";
	private String humanreadableCache = "";
	private String humanreadableSize = "";
	private ArrayList<String> expansions = null;
	private String humanreadableInstallitionDate = "";
	private boolean checked = false;
	private String PublicSourceDir = "";
	private String sourceDir = "";
	
	
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public String getAppname() {
		return appname;
	}
	public void setAppname(String appname) {
		this.appname = appname;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public Drawable getIcon() {
		return icon;
	}
	public void setIcon(Drawable icon) {
		this.icon = icon;
		// Listeners are told only here; setIconNonResized changes its drawable without notifying
		// anyone.
		CacheChanged(icon);
	}
	protected EventListenerList listenerList = new EventListenerList();
	public void addOnCacheChanged(onCacheChanged listener) {
		listenerList.add(onCacheChanged.class, listener);
	}
	public AppInfo() {
		
	}
	public void setIconId(int iconid) {
		this.iconId = iconid;
	}
	public int getIconID() {
		return this.iconId;
	}
	public long getInstallitionDateLong() {
		return installitionDateLong;		
	}
	public void setInstallitionDateLong(long lastModified) {
		this.installitionDateLong = lastModified;			
	}
	
	public interface onCacheChanged extends EventListener
	{
	    void myEventOccurred( Drawable drawable);
	}
	
	private void CacheChanged(Drawable drawable)
	{
	    Object[] listeners = listenerList.getListenerList();
	    
	    // The listener array is read as pairs, a class followed by its listener, so the index
	    // steps by two and only pairs tagged onCacheChanged are called.
	    for (int i = 0; i < listeners.length; i+=2) {
	        if (listeners[i]==onCacheChanged.class) {
	            ((onCacheChanged)listeners[i+1]).myEventOccurred(drawable);
	        }
	    }
	}

	public Drawable getIconNonResized() {
		return iconNonResized;
	}

	public void setIconNonResized(Drawable iconNonResized) {
		this.iconNonResized = iconNonResized;
	}
	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public boolean hasExpansion() {
		return hasExpansion;
	}

	public void setHasExpansion(boolean hasExpansion) {
		this.hasExpansion = hasExpansion;
	}


}
