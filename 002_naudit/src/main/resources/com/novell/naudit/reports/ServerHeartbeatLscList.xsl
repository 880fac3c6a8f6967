<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration plus the logging schema list to table rows to build heartbeat filter
	lines from: per product a heading row, then its events, each with an "lscEvent" checkbox
	holding the event ID. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/">
		<xsl:for-each select="NAuditUserConfiguration/LoggingSchemaList/LoggingSchema">
			<tr><td colspan="3"><b><xsl:value-of select="@name"/></b> (<xsl:value-of select="@id"/>)</td></tr>
			<xsl:for-each select="Event">
				<tr>
					<td><input type="checkbox" name="lscEvent" value="{@eventID}"/></td>
					<td><xsl:value-of select="@eventID"/></td>
					<td><xsl:value-of select="@description"/></td>
				</tr>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
