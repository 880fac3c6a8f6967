<?xml version="1.0" encoding="UTF-8"?>
<!-- Query result to an HTML file: a table of the column names, then one row per RowData sorted by column
	number sortCol (from 1) in sortOrder, numerically when the Column's data-type is "number". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="sortCol" select="1"/>
	<xsl:param name="sortOrder" select="'ascending'"/>
	<xsl:variable name="column" select="number($sortCol)"/>
	<xsl:template match="/">
		<xsl:variable name="dataType">
			<xsl:choose>
				<xsl:when test="NAuditReportOutput/ColumnList/Column[$column]/@data-type = 'number'">number</xsl:when>
				<xsl:otherwise>text</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<html>
			<body>
				<table border="1">
					<tr><xsl:apply-templates select="NAuditReportOutput/ColumnList/Column"/></tr>
					<xsl:apply-templates select="NAuditReportOutput/DataList/RowData">
						<xsl:sort select="Data[$column]" data-type="{$dataType}" order="{$sortOrder}"/>
					</xsl:apply-templates>
				</table>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="Column">
		<th><xsl:value-of select="@name"/></th>
	</xsl:template>
	<xsl:template match="RowData">
		<tr><xsl:apply-templates select="Data"/></tr>
	</xsl:template>
	<xsl:template match="Data">
		<td><xsl:value-of select="."/></td>
	</xsl:template>
</xsl:stylesheet>
