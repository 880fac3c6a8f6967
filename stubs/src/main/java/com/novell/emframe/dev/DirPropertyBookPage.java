// Stand-in for the portal host's API: a page of a property book; the host calls show, and cache when the page is saved.
package com.novell.emframe.dev;

import java.util.Properties;

public class DirPropertyBookPage
{
	/** the data object the host hands to the page's view */
	protected Properties m_JSPDataObject;
	/** the view (JSP) the page chose, if not its default one */
	protected String m_template;
	/** set by the host when it opens the page */
	protected DirPropertyBook m_propertyBook;

	public DirPropertyBook getDirPropertyBook()
	{
		return m_propertyBook;
	}

	public void show(PropertyPageContext context) throws PageException
	{
	}

	/** The host commits the book's object after cache returns. */
	public void cache(PropertyPageContext context) throws PageException
	{
	}
}
