<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration plus AppSchema (the application, its stored EventConfiguration and its
	groups of events) to table rows: an "enabled" checkbox, then per group a heading row and one
	row per event with an "event" checkbox, checked when the stored configuration lists the event.
	sortBy names the event attribute to sort the events of a group by (eventID or description);
	without it they keep the schema's order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="sortBy"/>
	<xsl:template match="/">
		<xsl:variable name="configuration" select="NAuditUserConfiguration/AppSchema/EventConfiguration"/>
		<tr>
			<td><input type="checkbox" name="enabled" value="true"><xsl:if test="$configuration/@enabled = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td>
			<td colspan="2"><b><xsl:value-of select="NAuditUserConfiguration/AppSchema/LoggingSchema/@name"/></b></td>
		</tr>
		<xsl:for-each select="NAuditUserConfiguration/AppSchema/Group">
			<tr><td colspan="3"><b><xsl:value-of select="@name"/></b></td></tr>
			<xsl:for-each select="Event">
				<xsl:sort select="@*[name() = $sortBy]"/>
				<tr>
					<td><input type="checkbox" name="event" value="{@eventID}"><xsl:if test="$configuration/event = current()/@eventID"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td>
					<td><xsl:value-of select="@eventID"/></td>
					<td><xsl:value-of select="@description"/></td>
				</tr>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
