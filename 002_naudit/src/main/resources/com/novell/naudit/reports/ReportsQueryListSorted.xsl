<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to the report query list sorted by name in sortOrder (ascending or descending):
	a heading row (select-all box, queryName linking to the other order), then one row per query with a
	check box "q" (the delete and edit actions' values). A row with noQueries when there is none. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="queryName"/>
	<xsl:param name="noQueries"/>
	<xsl:param name="sortColumnUp"/>
	<xsl:param name="sortColumnDown"/>
	<xsl:param name="selectDeselectAll"/>
	<xsl:param name="sortOrder" select="'ascending'"/>
	<xsl:template match="/">
		<xsl:variable name="queries" select="NAuditUserConfiguration/QueryList/Query"/>
		<tr>
			<td><input type="checkbox" name="selectAll" title="{$selectDeselectAll}" onclick="selectAll(this)"/></td>
			<td>
				<xsl:choose>
					<xsl:when test="$sortOrder = 'descending'">
						<a href="#" onclick="sort('ascending');return false" title="{$sortColumnUp}"><xsl:value-of select="$queryName"/></a>
					</xsl:when>
					<xsl:otherwise>
						<a href="#" onclick="sort('descending');return false" title="{$sortColumnDown}"><xsl:value-of select="$queryName"/></a>
					</xsl:otherwise>
				</xsl:choose>
			</td>
		</tr>
		<xsl:for-each select="$queries">
			<xsl:sort select="@name" order="{$sortOrder}"/>
			<tr>
				<td><input type="checkbox" name="q" value="{@name}"/></td>
				<td><xsl:value-of select="@name"/></td>
			</tr>
		</xsl:for-each>
		<xsl:if test="not($queries)">
			<tr><td colspan="2"><b><xsl:value-of select="$noQueries"/></b></td></tr>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
