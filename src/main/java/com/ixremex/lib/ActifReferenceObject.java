package com.ixremex.lib;

// What ChkServer hands over in msg.obj for a plugin sync (4000): the answer and the plugin it is for
public class ActifReferenceObject {
	public Object obj = null;
	public ActifPluggin actifPluggin = null;
}
