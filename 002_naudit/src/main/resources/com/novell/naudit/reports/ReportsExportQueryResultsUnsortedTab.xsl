<?xml version="1.0" encoding="UTF-8"?>
<!-- Query result to tab-separated text: a line of the column names, then one line per RowData in stored
	order; tabs and line breaks inside a field become spaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/">
		<xsl:apply-templates select="NAuditReportOutput/ColumnList"/>
		<xsl:apply-templates select="NAuditReportOutput/DataList/RowData"/>
	</xsl:template>
	<xsl:template match="ColumnList | RowData">
		<xsl:apply-templates select="Column | Data"/>
		<xsl:text>&#10;</xsl:text>
	</xsl:template>
	<!-- a Column's field is its name, a Data's its text -->
	<xsl:template match="Column | Data">
		<xsl:if test="position() != 1"><xsl:text>&#9;</xsl:text></xsl:if>
		<xsl:value-of select="translate(concat(@name, .), '&#9;&#10;&#13;', '   ')"/>
	</xsl:template>
</xsl:stylesheet>
