/*
 * Holds an ordered list of tag numbers, outermost first, that TlvNode.findAll follows one level
 * per entry.
 */
package com.torbetix.tlv;

import java.util.ArrayList;

public class TagPath {
	
	private ArrayList<Integer> tags = new ArrayList<Integer>();
    private boolean explicit;

	public TagPath() {
        this.explicit = false;
    }
	
    public TagPath(int tag) {
        this.tags.add(tag);
        this.explicit = true;
    }
	
	public TagPath(Integer... newTags) {
	    for (Integer tag : newTags) {
	        this.tags.add(tag);
	    }
        this.explicit = true;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Integer> getTags() {
		return this.tags;
	}
}
