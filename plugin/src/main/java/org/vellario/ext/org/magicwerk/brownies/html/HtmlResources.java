/*
 * Keeps resources in the order given and lets them be iterated, as HtmlDocument.addResources does
 * to place each in the head.
 */
package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Group of HTML resources.
 */
public class HtmlResources implements Iterable<HtmlResource> {

	List<HtmlResource> resources;

	public HtmlResources(HtmlResource... resources) {
		this.resources = Arrays.asList(resources);
	}

	@Override
	public Iterator<HtmlResource> iterator() {
		return resources.iterator();
	}
}
