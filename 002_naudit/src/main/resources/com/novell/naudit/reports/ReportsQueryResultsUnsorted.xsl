<?xml version="1.0" encoding="UTF-8"?>
<!-- Query result to a heading row (each column name links to sorting by it) and one row per RowData in
	stored order, each cell titled with the Data title. A row with noResults when there is no row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="noResults"/>
	<xsl:template match="/">
		<xsl:variable name="columns" select="NAuditReportOutput/ColumnList/Column"/>
		<tr>
			<xsl:for-each select="$columns">
				<th><a href="#" onclick="sort({position()}, 'ascending');return false"><xsl:value-of select="@name"/></a></th>
			</xsl:for-each>
		</tr>
		<xsl:apply-templates select="NAuditReportOutput/DataList/RowData"/>
		<xsl:if test="not(NAuditReportOutput/DataList/RowData)">
			<tr><td colspan="{count($columns)}"><b><xsl:value-of select="$noResults"/></b></td></tr>
		</xsl:if>
	</xsl:template>
	<xsl:template match="RowData">
		<tr><xsl:apply-templates select="Data"/></tr>
	</xsl:template>
	<xsl:template match="Data">
		<td><xsl:copy-of select="@title"/><xsl:value-of select="."/></td>
	</xsl:template>
</xsl:stylesheet>
