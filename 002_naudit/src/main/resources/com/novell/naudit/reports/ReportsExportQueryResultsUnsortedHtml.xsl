<?xml version="1.0" encoding="UTF-8"?>
<!-- Query result to an HTML file: a table of the column names, then one row per RowData in stored order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:template match="/">
		<html>
			<body>
				<table border="1">
					<tr><xsl:apply-templates select="NAuditReportOutput/ColumnList/Column"/></tr>
					<xsl:apply-templates select="NAuditReportOutput/DataList/RowData"/>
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
