/*
 * Builds the HTML summary of a directory object's audit channel, filter and application containers
 * for a property-book page, and applies enable or disable requests made from that summary. show
 * reads the page's directory object. For each container-list attribute present it calls a builder
 * that walks every listed container and its children. It stores the returned markup in
 * m_JSPDataObject under fixed keys before the superclass renders the page. The builders rely on
 * m_res and m_ctx, which show sets first, so they expect show to have run on the instance.
 * escapeHtml and escapeJs encode every directory value put into markup or into quoted script
 * strings. cache handles a channelAction of enable or disable for the entry named by channelDN by
 * writing NAuditDisabled as "1" or "0", then defers to the superclass.
 */
package com.novell.naudit.server;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.AdminNamespace;
import com.novell.admin.ns.AttributeDefinition;
import com.novell.admin.ns.NSObject;
import com.novell.admin.ns.NamespaceException;
import com.novell.admin.ns.ObjectAttribute;
import com.novell.admin.ns.Syntax;
import com.novell.admin.ns.ValueComponent;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.emframe.dev.DirPropertyBookPage;
import com.novell.emframe.dev.PageException;
import com.novell.emframe.dev.PropertyPageContext;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.naudit.util.PluginUtil;

import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ServerConfigSummary extends DirPropertyBookPage
{
	/**
	 * Loaded once per instance by show using the first request's locale; later requests reuse it
	 * whatever their locale.
	 */
	ResourceBundle m_res = null;
	/**
	 * Set by show so the builder methods can report SPIException failures through
	 * eMFrameUtils.setErrorMessage; it is null until show has run.
	 */
	TaskContext m_ctx = null;
	/**
	 * show
	 */
	public void show( PropertyPageContext context ) throws PageException
	{
		HttpServletRequest req = context.getHttpServletRequest();
		// Stored before any builder is called, because each builder's error path passes m_ctx to
		// setErrorMessage.
		m_ctx = context;

		if ( m_res == null )
		{	m_res = ResourceBundle.getBundle( "com.novell.naudit.server.NAuditResources",context.getLocale() );
		}

		// A fresh Properties on each show means no key carries over from an earlier display; a
		// missing key means the matching attribute was absent on the object.
		m_JSPDataObject = new Properties();

		String channelAction = req.getParameter( "channelAction" );
		String filterAction = req.getParameter( "filterAction" );
		String appAction = req.getParameter( "appAction" );

		try
		{
			NSObject nsObj	= getDirPropertyBook().getNSObject();
			AdminNamespace namespace = nsObj.getObjectEntry().getAdminNamespace();
			String channelDefault = "";

			//default channel
			ObjectAttribute channelDefaultAttr = nsObj.getAttribute( "NAuditChannel" );
			if( channelDefaultAttr != null )
			{
				// Only the first value of NAuditChannel is used. If the attribute is absent,
				// channelDefault stays empty and createChannelContainers then marks no channel as
				// the logging channel.
				channelDefault = channelDefaultAttr.getValueComponents().nextElement().toString();
				m_JSPDataObject.put( "DefaultChannel", channelDefault );
			}

			//channel containers
			ObjectAttribute objAttr = nsObj.getAttribute( "NAuditChannelContainers" );
			if ( objAttr != null )
			{
				m_JSPDataObject.put( "NAuditChannelContainers", createChannelContainers( namespace, objAttr, channelDefault ) );
			}

			//filter containers
			objAttr = nsObj.getAttribute( "NAuditFilterContainers" );
			if ( objAttr != null )
			{
				m_JSPDataObject.put( "NAuditFilterContainers", createFilterContainers( namespace, objAttr ) );
			}

			//app containers
			objAttr = nsObj.getAttribute( "NAuditAppContainers" );
			if ( objAttr != null )
			{
				m_JSPDataObject.put( "NAuditLogAppContainers", createAppContainers( namespace, objAttr ) );
			}
		}
		catch( Exception spie )
		{	eMFrameUtils.setErrorMessage( spie, context );
			return;
		}
		// Reached only after all present container attributes have been turned into markup in
		// m_JSPDataObject.
		super.show( context );
	}

	/**
	 * createChannelContainers()
	 * @param namespace
	 * @param objAttr
	 * @param channelDefault
	 * @return String
	 */
	public String createChannelContainers( AdminNamespace namespace,  ObjectAttribute objAttr, String channelDefault )
	{
		// Accumulates the output: for each container, a header table followed by that container's
		// div of channel rows.
		String containerTableChannel = "";
		String channelTables = "";
		try
		{
			//loop through the containers
			int count = 0;
			Enumeration containers = objAttr.getValueComponents();
			while( containers.hasMoreElements() )
			{
				// Numbering starts at 1 and pairs each header with its div through element ids,
				// e.g. the second container yields the toggle target channel_2 and the image
				// channel_2Img.
				count++;
				// Each attribute value is taken as the full name of a container and resolved to
				// its entry; children are read from that entry below.
				ObjectEntry containerOe = namespace.getObjectEntry( (containers.nextElement()).toString() );
				String containerTypeName = containerOe.getObjectType().getName();
				//create container table
				containerTableChannel += "<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
														"cellpadding=\"3\">";
 				containerTableChannel += "\t<tr>\n" +
													"\t<td class=\"smalltext\" width=\"10\"><a href=\"javascript:toggleNav('channel_"+count+"','channel_"+count+"Img'); \">"+
	        								"<IMG alt=\""+m_res.getString( "NA_MINUS_ALT_TEXT" ) + "\" border=\"0\" align=\"absMiddle\" width=\"12\" "+
	              			    					"src=\"/nps/portal/modules/naudit/images/minus.gif\" height=\"15\" id=\"channel_"+count+"Img\"></a></td>\n" +
													"\t<td class=\"smalltext\" colspan=\"4\" align=\"left\">"+escapeHtml( containerOe.getName() )+"</td>\n" +
													"\t</tr>\n" +
													"\t<tr>\n" +
													"\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
													"\t</tr>\n" +
													"</table>\n";

				// Assigned, not appended, so each div holds only this container's channels; it is
				// added to the result after its closing tags are written.
				channelTables = "<div style=\"display:block; overflow: auto;\" id=\"channel_"+count+"\">\n";

				//create tables for the channels in the container
				channelTables += "\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
										 		     "cellpadding=\"3\">\n";

				ObjectEntryEnumeration children = namespace.getChildren( containerOe );
				// A container with no children still gets its div, holding a single row with the
				// localized no-channels text.
				if( !children.hasMoreElements() )
				{
					channelTables +="\t<tr bgcolor=\"#efeee9\">\n" +
						"\t<td class=\"smalltext\" align=\"center\">"+ m_res.getString( "NAUDIT_NO_CHANNELS_TO_DISPLAY" ) +"</td>\n" +
						"\t</tr>\n" +
						"\t<tr>\n" +
						"\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
						"\t</tr>\n";
				}

				while( children.hasMoreElements() )
				{
					ObjectEntry channel = (children.next());
					String channelDn = channel.getFullName();
					String channelName = channel.getName();
					String channelTypeName = channel.getObjectType().getName();
					// The alt text is the type name with its first six characters removed, while
					// the full type name picks the icon file.
					String channelType = channel.getObjectType().getName().substring(6);

					//disabled
					String disabled = "0";
					// The first NAuditDisabled value decides the state; if the attribute is
					// absent, the default "0" makes the channel show as enabled.
					ObjectAttribute disabledChannelAttr = namespace.getAttribute( channel, "NAuditDisabled" );
					if( disabledChannelAttr != null )
					{	disabled = disabledChannelAttr.getValueComponents().nextElement().toString();
					}

					//create channels table
					channelTables +="\t<tr>\n" +
										  "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
										  "\t</tr>\n" +
										  "\t<tr bgcolor=\"#efeee9\">\n" +
										  "\t<td width=\"15\"></td>\n" +
										  "\t<td width=\"200\" class=\"smalltext\">&nbsp;&nbsp;&nbsp;&nbsp;<img alt=\""+escapeHtml( channelType )+"\" border=\"0\" "+
										  "src=\"/nps/portal/modules/dev/images/dir/"+escapeHtml( channelTypeName )+".gif\">&nbsp;<a href=\"#\" onclick=\"doServer('" +escapeJs( channelDn )+ "')\">"+escapeHtml( channel.getName() )+"</a></td>\n";
				
					// Only the exact string "0" counts as enabled; any other value, such as "1",
					// shows the disabled icon. Each link calls status with the opposite action,
					// which cache later applies.
					if( disabled.equals( "0" ) )
					{
						channelTables += "\t\t<td width=\"65\" class=\"smalltext\">&nbsp;<a href=\"#\" onclick=\"status('disable','" +escapeJs( channelDn )+ "');return false\"><img border=\"0\" id=\"enable\" "+
						"src=\"/nps/portal/modules/naudit/images/enabled16.gif\" title=\""+m_res.getString( "NAuditStatus.Enabled" )+"\"/></a></td>\n";
					}
					else
					{
						channelTables += "\t\t<td width=\"65\" class=\"smalltext\">&nbsp;<a href=\"#\" onclick=\"status('enable','" +escapeJs( channelDn )+ "');return false\"><img border=\"0\" id=\"disable\" "+
						"src=\"/nps/portal/modules/naudit/images/disabled16.gif\" title=\""+m_res.getString( "NAuditStatus.Disabled" )+"\"/></a></td>\n";
					}

					// The match is by prefix of the full name, e.g. a default of
					// "Chan1.Channels.Org" matches a channel whose DN is that same text. Each
					// matching row writes a defaultName assignment, so if several match, the last
					// one written wins in the browser.
					if( channelDefault.length() > 0 && channelDn.startsWith( channelDefault ) )
					{
						channelTables +="\t<td width=\"125\" class=\"smalltext\">"+m_res.getString( "NAUDIT_SUMMARY_LOGGING_CHANNEL" )+"<script>defaultName=\""+escapeJs( channelDn )+"\";</script></td>\n" +
							 "\t<td></td>\n" +
										 "\t</tr>\n" +
										 "\t<tr>\n" +
										 "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
										 "\t</tr>\n";
					}
					else
					{
						channelTables +="\t<td width=\"125\"></td>\n"+
										  "\t<td></td>\n" +
										  "\t</tr>\n"+
										  "\t<tr>\n"+ 
										  "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n"+
										  "\t</tr>\n";
					}

				}
				
				//end channelTables
				channelTables += "</table></div>\n" ;

				// Container header and channel div are appended in that order, so the toggle link
				// always sits directly above the block it hides.
				containerTableChannel += channelTables;
			}
		}
		catch( SPIException spi )
		{	spi.printStackTrace();
			// Any SPIException drops the whole channel section, including containers already
			// built, and the page shows the error instead.
			eMFrameUtils.setErrorMessage( spi, m_ctx );
			return "";
		}
		return containerTableChannel;
	}

	/**
	 * createFilterContainers()
	 * @param namespace
	 * @param objAttr
	 * @return String
	 */
	public String createFilterContainers( AdminNamespace namespace,  ObjectAttribute objAttr )
	{
		String containerTableFilter = "";
		String filterTables = "";
		try
		{
			//loop through the containers
			int count = 0;
			// Same layout as the channel builder, with ids prefixed filter_ and a fourth column
			// listing the channels each filter points to.
			Enumeration containers = objAttr.getValueComponents();
			while( containers.hasMoreElements() )
			{
				count++;
				ObjectEntry containerOe = namespace.getObjectEntry( (containers.nextElement()).toString() );
				String containerTypeName = containerOe.getObjectType().getName();
				//create container table
				containerTableFilter += "<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
										"cellpadding=\"3\">";
										
  				containerTableFilter += "\t<tr>\n" +
										"\t<td class=\"smalltext\" width=\"10\"><a href=\"javascript:toggleNav('filter_"+count+"','filter_"+count+"Img'); \">"+
	        							"<IMG alt=\""+m_res.getString( "NA_MINUS_ALT_TEXT" ) + "\" border=\"0\" align=\"absMiddle\" width=\"12\" "+
	              			    		"src=\"/nps/portal/modules/naudit/images/minus.gif\" height=\"15\" id=\"filter_"+count+"Img\"></a></td>\n" +
										"\t<td class=\"smalltext\" colspan=\"4\" align=\"left\">"+escapeHtml( containerOe.getName() )+"</td>\n" +
										"\t</tr>\n" +
										"\t<tr>\n" +
										"\t<td colspan=\"5\" height=\"1\" class=\"tableline\"></td>\n" +
										"\t</tr>\n" +
										"</table>\n";

				filterTables = "<div style=\"display:block; overflow: auto;\" id=\"filter_"+count+"\">\n";

				//create tables for the filters in the container
				filterTables += "\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
										 		     "cellpadding=\"3\">\n";

				// An empty container gets a single row with the localized no-filters text.
				ObjectEntryEnumeration children = namespace.getChildren( containerOe );
				if( !children.hasMoreElements() )
				{
					filterTables +="\t<tr bgcolor=\"#efeee9\">\n" +
						"\t<td class=\"smalltext\" align=\"center\">"+m_res.getString( "NAUDIT_NO_FILTERS_TO_DISPLAY" ) +"</td>\n" +
						"\t</tr>\n"+
						"\t<tr>\n" +
						"\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
						"\t</tr>\n";
				}


				while( children.hasMoreElements() )
				{
					ObjectEntry filter = (children.next());
					// The full object details are fetched so the filter's NAuditChannel values can
					// be read; the entry alone is used only for name, DN and type.
					NSObject filterObject = namespace.getDetails( filter );
					String filterDn = filter.getFullName();
					String filterTypeName = filter.getObjectType().getName();
					String filterType = filter.getObjectType().getName().substring(6);

					ObjectAttribute filterChannelAttr = filterObject.getAttribute( "NAuditChannel" );
					String filterChannel = "";
					String fChannel = "";

					if( filterChannelAttr != null )
					{
						
						//if more than one channel put commas between channels
						Enumeration filterChannels = filterChannelAttr.getValueComponents();
						while( filterChannels.hasMoreElements() )
						{
							// Values are walked in enumeration order, so the displayed list keeps
							// the attribute's value order.
							fChannel = filterChannels.nextElement().toString(); // gets the channel dn
							
							// on iManager 2.6 the NDS namespace delimits DN parts with ','
							String separator = "."; //default
				 			// The separator becomes "," only when PluginUtil.isIManager26 holds
				 			// and the namespace supports NVDS; a NamespaceException from the check
				 			// leaves ".".
				 			if ( PluginUtil.isIManager26( m_ctx ) )
				 			{
				 				try 
				 				{
				 					if (namespace.isSupported("NVDS"))
				 					{
				 						separator = ",";
				 					}
								} 
				 				catch (NamespaceException ne) 
								{
									// keep the default separator
								}
				 			}
				 			
				 			// Only the text before the first separator is kept, so each channel
				 			// shows by its leading name part, e.g. "Chan1.Channels.Org" becomes
				 			// "Chan1". A value without the separator is shown whole.
				 			int index = fChannel.indexOf(separator);
							if ( index != -1 )
							{	fChannel = fChannel.substring(0, index);
							}
							// Each name part is followed by ", ", and the trim after the loop cuts
							// the last two characters, e.g. "Chan1, Chan2, " becomes "Chan1,
							// Chan2".
							filterChannel += fChannel + ", ";
						}
						
						// trim trailing comma...
						filterChannel = filterChannel.substring( 0, filterChannel.length() - 2 );
						
					}
					
	
					//disabled
					String disabled = "0";
					// Read through the namespace from the entry, as for channels; an absent
					// attribute leaves the filter shown as enabled.
					ObjectAttribute disabledFilterAttr = namespace.getAttribute( filter, "NAuditDisabled" );
					if( disabledFilterAttr != null )
					{	disabled = disabledFilterAttr.getValueComponents().nextElement().toString();
					}

					//create filters table
					filterTables +="\t<tr>\n" +
										  "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
										  "\t</tr>\n" +
										  "\t<tr bgcolor=\"#efeee9\">\n" +
										  "\t<td width=\"15\"></td>\n" +
										  "\t<td width=\"200\" class=\"smalltext\">&nbsp;&nbsp;&nbsp;&nbsp;<img alt=\""+escapeHtml( filterType )+"\" border=\"0\" "+
										  "src=\"/nps/portal/modules/dev/images/dir/"+escapeHtml( filterTypeName )+".gif\">&nbsp;<a href=\"#\" onclick=\"doServer('" +escapeJs( filterDn )+ "')\">"+escapeHtml( filter.getName() )+"</a></td>\n";

					// The same rule as for channels: only "0" shows enabled, and the link asks for
					// the opposite state.
					if( disabled.equals( "0" ) )
					{
						filterTables += "\t\t<td width=\"65\" class=\"smalltext\">&nbsp;<a href=\"#\" onclick=\"status('disable','" +escapeJs( filterDn )+ "');return false\"><img border=\"0\" "+ 
						"src=\"/nps/portal/modules/naudit/images/enabled16.gif\" title=\""+m_res.getString( "NAuditStatus.Enabled" )+"\"/></a></td>\n";
					}
					else
					{
						filterTables += "\t\t<td width=\"65\" class=\"smalltext\">&nbsp;<a href=\"#\" onclick=\"status('enable','" +escapeJs( filterDn )+ "');return false\"><img border=\"0\" "+
						"src=\"/nps/portal/modules/naudit/images/disabled16.gif\" title=\""+m_res.getString( "NAuditStatus.Disabled" )+"\"/></a></td>\n";
					}

					// The joined channel list is escaped as a whole and is empty when the filter
					// has no NAuditChannel attribute.
					filterTables +="\t<td width=\"125\" class=\"smalltext\">"+escapeHtml( filterChannel )+"</td>\n" +
										  "\t<td></td>\n" +
										  "\t</tr>\n" +
										  "\t<tr>\n" +
										  "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
										  "\t</tr>\n";
					 

				}
				
				//end filtertables
				filterTables += "</table></div>\n" ;

				// As with channels, each container's header precedes its div of filter rows.
				containerTableFilter += filterTables;
			}
		}
		catch( SPIException spi )
		{	spi.printStackTrace();
			eMFrameUtils.setErrorMessage( spi, m_ctx );
			// Any SPIException drops the whole filter section, including containers already built,
			// and the page shows the error.
			return "";
		}
		return containerTableFilter;
	}

	/**
	 * createAppContainers()
	 * @param namespace
	 * @param objAttr
	 * @return String
	 */
	public String createAppContainers( AdminNamespace namespace,  ObjectAttribute objAttr )
	{
		String containerTableApp = "";
		String appTables = "";
		try
		{
			//loop through the containers
			int count = 0;
			Enumeration containers = objAttr.getValueComponents();
			while( containers.hasMoreElements() )
			{
				// Ids use the application_ prefix, so the three sections never share toggle
				// targets even when their counters match.
				count++;
				ObjectEntry containerOe = namespace.getObjectEntry( (containers.nextElement()).toString() );
				String containerTypeName = containerOe.getObjectType().getName();
 				//create container table
 				containerTableApp += "<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
										"cellpadding=\"3\">";
							
  				containerTableApp += "\t<tr>\n" +
										"\t<td class=\"smalltext\" align=\"left\" width=\"10\"><a href=\"javascript:toggleNav('application_"+count+"','application_"+count+"Img'); \">"+
	        							"<IMG alt=\""+m_res.getString( "NA_MINUS_ALT_TEXT" ) + "\" border=\"0\" align=\"absMiddle\" width=\"12\" "+
	              			    		"src=\"/nps/portal/modules/naudit/images/minus.gif\" height=\"15\" id=\"application_"+count+"Img\"></a></td>\n" +
										"\t<td class=\"smalltext\" colspan=\"6\" align=\"left\">"+escapeHtml( containerOe.getName() )+"</td>\n" +
										"\t</tr>\n" +
										"\t<tr>\n" +
										"\t<td colspan=\"7\" height=\"1\" class=\"tableline\"></td>\n" +
										"\t</tr>\n" +
										"</table>\n";

				appTables = "<div style=\"display:block; overflow: auto;\" id=\"application_"+count+"\">\n";

				//create tables for the applications in the container
				appTables += "\t<table width=\"100%\" border=\"0\" cellspacing=\"0\" " +
										 		     "cellpadding=\"3\">\n";

				// An empty container gets a single row with the localized no-applications text.
				ObjectEntryEnumeration children = namespace.getChildren( containerOe );
				if( !children.hasMoreElements() )
				{
					appTables +="\t<tr bgcolor=\"#efeee9\">\n" +
						"\t<td class=\"smalltext\" align=\"center\">"+m_res.getString( "NAUDIT_NO_APPS_TO_DISPLAY" ) +"</td>\n" +
						"\t</tr>\n";
				}

				while( children.hasMoreElements() )
				{
					ObjectEntry app = children.next();
					// Details are fetched so the application name and ID attributes can be read.
					NSObject appObject = namespace.getDetails( app );
					String appDn = app.getFullName();
					String appTypeName = app.getObjectType().getName();

					//app name
					String appName = "";
					// Only the first value of NAuditAppName and of NAuditAppID is shown; each
					// stays empty when its attribute is absent.
					ObjectAttribute appNameAttr = appObject.getAttribute( "NAuditAppName" );
					if( appNameAttr != null )
					{	appName = appNameAttr.getValueComponents().nextElement().toString();
					}

					//app ID
					String appID = "";
					ObjectAttribute appIDAttr = appObject.getAttribute( "NAuditAppID" );
					if( appIDAttr != null )
					{	appID = appIDAttr.getValueComponents().nextElement().toString();
					}

					String appType = app.getObjectType().getName().substring(6);

					//disabled
					String disabled = "0";
					ObjectAttribute disabledAppAttr = namespace.getAttribute( app, "NAuditDisabled" );
					if( disabledAppAttr != null )
					{	disabled = disabledAppAttr.getValueComponents().nextElement().toString();
					}

					//create apps table
					appTables +="\t<tr>\n" +
										  "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
										  "\t</tr>\n" +
										  "\t<tr bgcolor=\"#efeee9\">\n" +
										  "\t<td width=\"15\"></td>\n" +
										  "\t<td width=\"200\" class=\"smalltext\" nowrap>&nbsp;&nbsp;&nbsp;&nbsp;<img alt=\""+escapeHtml( app.getName() )+"\" border=\"0\" " +
										  "src=\"/nps/portal/modules/dev/images/dir/"+escapeHtml( appTypeName )+".gif\">&nbsp;<a href=\"#\" onclick=\"doServer('" +escapeJs( appDn )+ "')\">"+escapeHtml( app.getName() )+"</a></td>\n";

						// Same enabled rule as channels and filters: "0" or an absent attribute
						// shows enabled.
						if( disabled.equals( "0" ) )
						{
							appTables += "\t\t<td width=\"65\" class=\"smalltext\">&nbsp;<a href=\"#\" onclick=\"status('disable','" +escapeJs( appDn )+ "');return false\"><img border=\"0\" "+
							"src=\"/nps/portal/modules/naudit/images/enabled16.gif\" title=\""+m_res.getString( "NAuditStatus.Enabled" )+"\"/></a></td>\n";
						}
						else
						{
							appTables += "\t\t<td width=\"65\" class=\"smalltext\">&nbsp;<a href=\"#\" onclick=\"status('enable','" +escapeJs( appDn )+ "');return false\"><img border=\"0\" "+
							"src=\"/nps/portal/modules/naudit/images/disabled16.gif\" title=\""+m_res.getString( "NAuditStatus.Disabled" )+"\"/></a></td>\n";
						}							  

					// The application name and ID fill the columns where channel rows show the
					// logging label and filter rows show channel lists.
					appTables +="\t<td width=\"125\" class=\"smalltext\">&nbsp;"+escapeHtml( appName )+"</td>\n" +
										 "\t<td class=\"smalltext\">&nbsp;"+escapeHtml( appID )+"</td>\n" +
										 "\t<td></td>\n" +
										 "\t</tr>\n" +
										 "\t<tr>\n" +
										 "\t<td colspan=\"6\" height=\"1\" class=\"tableline\"></td>\n" +
										 "\t</tr>\n";


				}
				
				//end apptables
				appTables += "</table></div>\n" ;

				containerTableApp += appTables;
			}
		}
		catch( SPIException spi )
		{	spi.printStackTrace();
			eMFrameUtils.setErrorMessage( spi, m_ctx );
			// Any SPIException drops the whole application section and sets the page error
			// message.
			return "";
		}
		return containerTableApp;
	}

	/**
	 * escapeHtml()
	 * @param s
	 * @return String
	 */
	static String escapeHtml( String s )
	{
		// A null value renders as empty text instead of the word "null".
		if ( s == null )
		{	return "";
		}
		// The extra 16 characters of capacity leave some room for entity expansion before the
		// buffer must grow.
		StringBuffer buf = new StringBuffer( s.length() + 16 );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			switch ( c )
			{
				// '&' is handled like the other four characters, and each character is replaced
				// only once, so existing entities come out double-escaped. For example, "&lt;"
				// becomes "&amp;lt;".
				case '&': buf.append( "&amp;" ); break;
				case '<': buf.append( "&lt;" ); break;
				case '>': buf.append( "&gt;" ); break;
				case '"': buf.append( "&quot;" ); break;
				// Apostrophes become a numeric reference so values also stay inside single-quoted
				// attribute values.
				case '\'': buf.append( "&#39;" ); break;
				default: buf.append( c );
			}
		}
		return buf.toString();
	}

	/**
	 * escapeJs() - encodes a value for a quoted JavaScript string literal
	 * @param s
	 * @return String
	 */
	static String escapeJs( String s )
	{
		// A null value becomes an empty literal body.
		if ( s == null )
		{	return "";
		}
		StringBuffer buf = new StringBuffer( s.length() + 16 );
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt( i );
			// Control characters, backslash, both quotes, angle brackets, ampersand and the two
			// Unicode line separators are written as escapes. This keeps the value from closing
			// the quoted string, breaking the line, or being read as markup inside a script
			// element.
			if ( c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
				|| c == '\u2028' || c == '\u2029' )
			{
				String hex = Integer.toHexString( c );
				buf.append( "\\u" );
				for ( int j = hex.length(); j < 4; j++ )
				{	buf.append( '0' );
				}
				buf.append( hex );
			}
			else
			{	buf.append( c );
			}
		}
		return buf.toString();
	}

	/**
	 * cache
	 */
	public void cache( PropertyPageContext context ) throws PageException
	{
		// Same directory object as show, but here the namespace is taken through the entry's
		// object type.
		NSObject nsObj	= getDirPropertyBook().getNSObject();
		ObjectEntry oe = nsObj.getObjectEntry();
		AdminNamespace namespace = oe.getObjectType().getAdminNamespace();
		
		HttpServletRequest req = context.getHttpServletRequest();
		String channelAction = req.getParameter( "channelAction" );
		// channelDN is the DN a status link passed in, so it can name a channel, a filter or an
		// application row.
		String channelDN = req.getParameter( "channelDN" );
		// now we set the channel enabled or disabled if requested
		if( "disable".equalsIgnoreCase(channelAction) || "enable".equalsIgnoreCase(channelAction) )
		{
	 
			try
			{
				// The target is resolved and its full details loaded so NAuditDisabled can be
				// changed and written back.
				ObjectEntry channelOE = namespace.getObjectEntry(channelDN);
				NSObject nauditNSObject = namespace.getDetails( channelOE );
				ObjectAttribute objAttr = nauditNSObject.getAttribute("NAuditDisabled");
				
				// When the target has no NAuditDisabled yet, a new attribute is built from the
				// namespace definition with one value and added to the object.
				if( objAttr == null )
				{
					// attribute doesnt exist, need to add it for modification
					AttributeDefinition attrDef = namespace.getAttributeDefinition(channelOE, "NAuditDisabled");
	            	Syntax syntax = attrDef.getSyntax();
	            	ValueComponent val = syntax.createValueComponent(
	                	 channelAction.equalsIgnoreCase("disable") ? "1" : "0");
	        	    objAttr = new ObjectAttribute(attrDef);
	        	    objAttr.addComponent(val);
	        	    nauditNSObject.addAttribute(objAttr);
	        	}    
	        	
	        	else 
				{
					// attribute exists
	        		Syntax syntax = objAttr.getAttributeDefinition().getSyntax();
	        		ValueComponent val = syntax.createValueComponent(
	        				channelAction.equalsIgnoreCase("disable") ? "1" : "0");
	        		// Only the first value is replaced, since the display reads only the first
	        		// value.
	        		ValueComponent oldValue = (ValueComponent)objAttr.getValueComponents().nextElement();
	        		objAttr.replaceComponent(oldValue, val);
	        	}
				
				// write our new enabled status
				namespace.update( nauditNSObject ); 
			}
			catch( Exception  e )
			{  
				e.printStackTrace();
				// Any failure, such as an unknown DN, is rethrown as a PageException, so
				// super.cache is not reached.
				throw new PageException(e);
			}
		}
		// This runs when no status change was requested or the change succeeded.
		super.cache( context );
	}
}
