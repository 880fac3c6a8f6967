<?xml version="1.0" encoding="UTF-8"?>
<!-- Stored configuration to a row with the database drop-down "_databases" (selected_db, else the first,
	selected) and the add, edit and delete links; edit and delete are plain text titled editIsDisabled and
	deleteIsDisabled when there is no database, and a row with noDatabases follows. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html"/>
	<xsl:param name="addNewDatabaseToList"/>
	<xsl:param name="editSelectedDatabase"/>
	<xsl:param name="deleteSelectedDatabase"/>
	<xsl:param name="editIsDisabled"/>
	<xsl:param name="deleteIsDisabled"/>
	<xsl:param name="noDatabases"/>
	<xsl:param name="selected_db"/>
	<xsl:template match="/">
		<xsl:variable name="databases" select="NAuditUserConfiguration/DatabaseList/Database"/>
		<tr>
			<td>
				<select name="_databases">
					<xsl:for-each select="$databases">
						<option value="{@name}">
							<xsl:if test="@name = $selected_db"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>
							<xsl:value-of select="@name"/>
						</option>
					</xsl:for-each>
				</select>
			</td>
			<td>
				<a href="#" onclick="doAction('newDB');return false"><xsl:value-of select="$addNewDatabaseToList"/></a>
				<xsl:text> </xsl:text>
				<xsl:choose>
					<xsl:when test="$databases">
						<a href="#" onclick="doAction('editDB');return false"><xsl:value-of select="$editSelectedDatabase"/></a>
						<xsl:text> </xsl:text>
						<a href="#" onclick="doAction('deleteDB');return false"><xsl:value-of select="$deleteSelectedDatabase"/></a>
					</xsl:when>
					<xsl:otherwise>
						<span title="{$editIsDisabled}"><xsl:value-of select="$editSelectedDatabase"/></span>
						<xsl:text> </xsl:text>
						<span title="{$deleteIsDisabled}"><xsl:value-of select="$deleteSelectedDatabase"/></span>
					</xsl:otherwise>
				</xsl:choose>
			</td>
		</tr>
		<xsl:if test="not($databases)">
			<tr><td colspan="2"><b><xsl:value-of select="$noDatabases"/></b></td></tr>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
