/*
 * Orders AppInfo objects by name, installation date or size, ascending or descending, according to
 * the SortType given at construction. Names are compared with the default-locale Collator, and
 * missing dates are handled by compareMissing.
 */
package com.selbenex.uygulamapaylas;

import java.text.Collator;
import java.util.Comparator;

public class Comparer  implements Comparator<AppInfo> {
	SortType st;
	public Comparer(SortType st) {
		this.st=st;
	}

	@Override
	public int compare(AppInfo first, AppInfo second) {
		Collator collator = Collator.getInstance();
	    // Stays -1 when no branch sets it: either name is null in a name mode, or st matches none
	    // of the six modes. In those cases the first argument is always ranked first.
	    int returnCode = -1;
	    if(st==SortType.byNameAsc)
	    {
	    	if(second.getAppname()!=null && first.getAppname()!=null)
	    		returnCode = collator.compare(first.getAppname(),second.getAppname());
	    }else if(st==SortType.byNameDsc)
	    {
	    	if(second.getAppname()!=null && first.getAppname()!=null)
	    		returnCode = collator.compare(second.getAppname(),first.getAppname());
	    }
	    else if(st==SortType.byDateAsc)
	    {
	    	if(first.getInstallitionDate()!=null && second.getInstallitionDate()!=null)
	    		returnCode = first.getInstallitionDate().compareTo(second.getInstallitionDate());
	    	else
	    		returnCode = compareMissing(first.getInstallitionDate(),second.getInstallitionDate());
	    }else if(st==SortType.byDateDsc)
	    {
	    	if(first.getInstallitionDate()!=null && second.getInstallitionDate()!=null)
	    		returnCode = second.getInstallitionDate().compareTo(first.getInstallitionDate());
	    	else
	    		returnCode = compareMissing(first.getInstallitionDate(),second.getInstallitionDate());
	    }
	    else if(st==SortType.bySizeAsc)
	    {
	    	// Sizes are compared with > and == rather than subtracted, so large long values can't
	    	// overflow the int result.
	    	if(second.getSize()>first.getSize())
	    		returnCode = -1;
	    	else if(second.getSize()==first.getSize())
	    		returnCode = 0;
	    	else
	    		returnCode = 1;
	    	
	    }else if(st==SortType.bySizeDsc)
	    {
	    	if(first.getSize()>second.getSize())
	    		returnCode = -1;
	    	else if(first.getSize()==second.getSize())
	    		returnCode = 0;
	    	else
	    		returnCode = 1;
	    }
	    
	    return returnCode;
	}

	/**
	 * Apps without an installation date go after the others in both directions, and two such apps
	 * are equal.
	 */
	private static int compareMissing(Object first, Object second) {
		// The caller reaches this only when at least one date is null. A null first date with a
		// set second date gives 1, so first goes later. A set first date can only mean the second
		// is null, which gives -1.
		if(first==null)
			return second==null ? 0 : 1;
		return -1;
	}
}
