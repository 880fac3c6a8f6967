<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to one row per database: a check box "db" (the delete action's values) and the
	name, then the JDBC URL. A row with noDatabases when there is none. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="noDatabases"/>
	<xsl:template match="/">
		<xsl:for-each select="NAuditUserConfiguration/DatabaseList/Database">
			<tr>
				<td><input type="checkbox" name="db" value="{@name}"/><xsl:value-of select="@name"/></td>
				<td><xsl:value-of select="@host"/></td>
			</tr>
		</xsl:for-each>
		<xsl:if test="not(NAuditUserConfiguration/DatabaseList/Database)">
			<tr><td colspan="2"><b><xsl:value-of select="$noDatabases"/></b></td></tr>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
