<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration plus the logging schema list to table rows: one row per product that
	expands to its events, each event with an "event" checkbox (the IDs removed on deleteEvent)
	and a link to its details popup. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="noEvents"/>
	<xsl:param name="detailsTitle"/>
	<xsl:param name="tableExpand"/>
	<xsl:param name="plusAltText"/>
	<xsl:template match="/">
		<xsl:variable name="products" select="NAuditUserConfiguration/LoggingSchemaList/LoggingSchema"/>
		<xsl:if test="not($products/Event)">
			<tr><td><b><xsl:value-of select="$noEvents"/></b></td></tr>
			<tr><td height="1" class="tableline"></td></tr>
		</xsl:if>
		<xsl:for-each select="$products">
			<xsl:variable name="rows" select="concat('events_', generate-id())"/>
			<tr>
				<td colspan="3">
					<a href="#" title="{$tableExpand}" onclick="var r=document.getElementById('{$rows}');r.style.display=(r.style.display=='none')?'':'none';return false;"><img src="/nps/portal/modules/naudit/images/plus.gif" border="0" alt="{$plusAltText}"/></a>
					<b><xsl:value-of select="@name"/></b> (<xsl:value-of select="@id"/>) <xsl:value-of select="@description"/>
				</td>
			</tr>
			<tr id="{$rows}" style="display:none">
				<td colspan="3">
					<table width="100%">
						<xsl:for-each select="Event">
							<tr>
								<td><input type="checkbox" name="event" value="{@eventID}"/></td>
								<td><a href="javascript:eventDetails('{@eventID}')" title="{$detailsTitle}"><xsl:value-of select="@eventID"/></a></td>
								<td><xsl:value-of select="@description"/></td>
							</tr>
						</xsl:for-each>
					</table>
				</td>
			</tr>
			<tr><td colspan="3" height="1" class="tableline"></td></tr>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
