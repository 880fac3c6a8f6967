<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to the form rows of the report query named qName, with the fields that the query
	edit action reads (qName, translate, query, oldName). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="qName"/>
	<xsl:template match="/">
		<xsl:for-each select="NAuditUserConfiguration/QueryList/Query[@name = $qName][1]">
			<tr><td>Name</td><td><input type="text" name="qName" value="{@name}"/><input type="hidden" name="oldName" value="{@name}"/></td></tr>
			<tr>
				<td>Translate</td>
				<td>
					<select name="translate">
						<option value="true"><xsl:if test="@translate = 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>true</option>
						<option value="false"><xsl:if test="@translate != 'true'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>false</option>
					</select>
				</td>
			</tr>
			<tr><td>SQL statement</td><td><textarea name="query" rows="5" cols="60"><xsl:value-of select="SQLStatement"/></textarea></td></tr>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
