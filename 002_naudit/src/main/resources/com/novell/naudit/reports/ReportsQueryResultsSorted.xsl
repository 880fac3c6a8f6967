<?xml version="1.0" encoding="UTF-8"?>
<!-- Query result sorted by column number sortCol (from 1) in sortOrder (ascending or descending), numerically
	when the Column's data-type is "number": a heading row (each column name links to sorting by it, the
	sorted column to the other order) and one row per RowData. A row with noResults when there is no row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="sortCol" select="1"/>
	<xsl:param name="sortOrder" select="'ascending'"/>
	<xsl:param name="noResults"/>
	<xsl:variable name="column" select="number($sortCol)"/>
	<xsl:template match="/">
		<xsl:variable name="columns" select="NAuditReportOutput/ColumnList/Column"/>
		<xsl:variable name="dataType">
			<xsl:choose>
				<xsl:when test="$columns[$column]/@data-type = 'number'">number</xsl:when>
				<xsl:otherwise>text</xsl:otherwise>
			</xsl:choose>
		</xsl:variable>
		<tr>
			<xsl:for-each select="$columns">
				<xsl:variable name="order">
					<xsl:choose>
						<xsl:when test="position() = $column and $sortOrder = 'ascending'">descending</xsl:when>
						<xsl:otherwise>ascending</xsl:otherwise>
					</xsl:choose>
				</xsl:variable>
				<th><a href="#" onclick="sort({position()}, '{$order}');return false"><xsl:value-of select="@name"/></a></th>
			</xsl:for-each>
		</tr>
		<xsl:apply-templates select="NAuditReportOutput/DataList/RowData">
			<xsl:sort select="Data[$column]" data-type="{$dataType}" order="{$sortOrder}"/>
		</xsl:apply-templates>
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
